package com.evmelin.android.edu.tj25ms.widget;

import android.view.View;

/**
 * Lets a button's click through at most once a second.
 */
public class ButtonTicker {
    private static final long TICK = 1000;
    private View view;
    private long lastClick = 0;

    public ButtonTicker(View view) {
        this.view = view;
    }

    public boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - lastClick < TICK) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
