/*
 * Shows short centered toasts, always built on the application context from MyApplication,
 * whatever context a caller passes. Each call makes a new Toast and stores it in the shared static
 * field. The string overloads drop null or empty text and swallow any exception from building or
 * showing the toast. The resource-id overload does neither, and the one-argument error variant
 * shows a localized unknown-error string.
 */
package com.renvovan.lan;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

public class ToastMessage {
    /**
     * Holds the most recently made toast; each show call overwrites it.
     */
    static Toast toast;

    public static void showError() {
        show(MyApplication.getLocalString(R.string.unknowError));
    }

    public static void show(String msg) {
        show(MyApplication.getInstance2(), msg, Toast.LENGTH_SHORT);
    }

    public static void show(String msg, int duration) {
        show(MyApplication.getInstance2(), msg, duration);
    }

    public static void showLong(String msg) {
        show(MyApplication.getInstance2(), msg, Toast.LENGTH_LONG);
    }

    public static void show(Context context, int resId) {
        show(MyApplication.getInstance2(),resId,Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        if (TextUtils.isEmpty(msg))
            return;
        try {
            // The toast is made with null text and filled in by setText.
            toast = Toast.makeText(MyApplication.getInstance2(), null, duration);
            toast.setText(msg);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
        }

    }

    /**
     * Unlike the string variant, there is no empty check and no try/catch, so a bad resource id or
     * other failure reaches the caller.
     */
    public static void show(Context context, int resId, int duration) {
        toast = Toast.makeText(MyApplication.getInstance2(), null, duration);
        toast.setText(resId);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
