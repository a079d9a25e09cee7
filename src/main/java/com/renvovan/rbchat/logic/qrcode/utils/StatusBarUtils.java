/*
 * Lets the window's content extend under the status bar and colors the bar black at a given
 * opacity. A given toolbar is pushed down by the status bar's height so the bar does not cover it.
 */
package com.renvovan.rbchat.logic.qrcode.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏：内容延伸到状态栏下面，状态栏为按给定透明度的黑色，
 * 标题栏向下让出状态栏的高度。
 */
public class StatusBarUtils {

    /**
     * @param toolbar 顶部标题栏（可为null），其上边距加上状态栏的高度
     * @param alpha   状态栏黑色的不透明度（0为全透明，1为不透明）
     */
    public static void immersiveStatusBar(Activity activity, View toolbar, float alpha) {
        Window window = activity.getWindow();
        // The translucent flag is cleared and system bar background drawing is enabled, so that
        // setStatusBarColor takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // alpha 0.5 gives an alpha byte of 128 (255 × 0.5 = 127.5, rounded up).
        window.setStatusBarColor(Color.argb(Math.round(255 * alpha), 0, 0, 0));

        if (toolbar != null) {
            int statusBarHeight = getStatusBarHeight(activity);
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            // Margin layouts move the toolbar down; other layouts get extra top padding instead.
            // Either way, a second call adds the height again.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin += statusBarHeight;
                toolbar.setLayoutParams(lp);
            } else {
                toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
                        toolbar.getPaddingRight(), toolbar.getPaddingBottom());
            }
        }
    }

    private static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // When the system dimension is absent the height is 0, and the toolbar stays where it is.
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }
}
