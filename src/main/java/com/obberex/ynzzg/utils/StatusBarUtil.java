/*
 * Paints the window's status bar with a color, then reads the current system UI flags and sets or
 * clears only the light-status-bar flag, so every other flag survives.
 */
package com.obberex.ynzzg.utils;

import android.app.Activity;
import android.view.View;

public class StatusBarUtil {
    /**
     * 设置状态栏颜色; isWhiteText 为 false 时状态栏文字和图标为深色
     */
    public static void setStatusBarColorAndStatusBarMode(Activity activity, int color, boolean isWhiteText) {
        activity.getWindow().setStatusBarColor(color);
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(isWhiteText ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
