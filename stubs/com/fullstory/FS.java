// Stand-in for FullStory's session-recording agent (com.fullstory, not served by any registry here). Its log calls
// go to Android's log; the calls its build tooling puts in place of platform calls do those platform calls.
package com.fullstory;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

public final class FS {
    private FS() {
    }

    public static void log_d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log_e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void log_i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void log_v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void bitmap_recycle(Bitmap bitmap) {
        bitmap.recycle();
    }

    public static void Resources_setImageResource(ImageView view, int resId) {
        view.setImageResource(resId);
    }
}
