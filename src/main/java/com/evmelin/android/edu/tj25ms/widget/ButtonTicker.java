package com.evmelin.android.edu.tj25ms.widget;

import android.view.View;

/**
 * Lets a button's click through at most once a second.
 */
public class ButtonTicker {
    private static final long TICK = 1000;
    private long lastClick = 0;

    /** The view is the button that the ticker guards; it may be null. */
    public ButtonTicker(View view) {
    }

    public boolean canClick() {
        long now = System.currentTimeMillis();
        // The first call always passes, because lastClick starts at 0. A rejected click does not
        // restart the second.
        if (now - lastClick < TICK) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
