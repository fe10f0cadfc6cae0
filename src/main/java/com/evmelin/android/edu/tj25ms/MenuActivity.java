package com.evmelin.android.edu.tj25ms;

/**
 * The options window (openMenu): a secondary window that also gets the opener's config.
 */
public class MenuActivity extends HtmlActivity {
}
