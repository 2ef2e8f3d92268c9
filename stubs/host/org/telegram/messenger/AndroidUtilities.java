// Stand-in for the host messenger app's AndroidUtilities: only the members this plug-in calls.
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtilities {

    /**
     * Converts dp to pixels with the display density, rounding up; 0 stays 0.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        Context context = ApplicationLoader.applicationContext;
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return (int) Math.ceil(resources.getDisplayMetrics().density * value);
    }

    /**
     * The longest side, in pixels, of a photo prepared for sending.
     */
    public static int getPhotoSize() {
        return 1280;
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The stand-in always lays out for a phone.
     */
    public static boolean isTablet() {
        // The host app works this out from the device's screen configuration, so tablets get a
        // tablet layout there.
        return false;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * Posts the runnable to the main looper, after the delay in milliseconds.
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (delay == 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Stops the window from resizing or panning for the soft keyboard.
     */
    public static void setAdjustResizeToNothing(Activity activity, int classGuid) {
        if (activity == null) {
            return;
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
}
