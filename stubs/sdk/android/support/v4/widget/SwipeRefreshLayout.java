// Stand-in for the support library's SwipeRefreshLayout: a FrameLayout where
// pulling down past a threshold starts a refresh and calls the listener.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Unlike the support library's class, this draws no spinner and lets a pull start while its child
 * can still scroll up, which the library refuses.
 */
public class SwipeRefreshLayout extends FrameLayout {
    /**
     * Fixed pixels, whereas the library scales its pull distance by screen density.
     */
    private static final float PULL_THRESHOLD_PX = 48f;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean tracking;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                tracking = true;
                return false;
            case MotionEvent.ACTION_MOVE:
                return tracking && isEnabled() && !refreshing
                        && ev.getY() - downY > PULL_THRESHOLD_PX;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                tracking = true;
                return isEnabled();
            case MotionEvent.ACTION_UP:
                boolean pulled = tracking && ev.getY() - downY > PULL_THRESHOLD_PX;
                tracking = false;
                if (pulled && isEnabled() && !refreshing) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return true;
            default:
                return tracking;
        }
    }
}
