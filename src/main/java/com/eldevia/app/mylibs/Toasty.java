package com.eldevia.app.mylibs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages for the user; callers run on background threads too, so each toast is posted to
 * the main thread.
 */
public class Toasty {
    public static void show(Context context, String text) {
        post(context, text, Toast.LENGTH_SHORT);
    }

    public static void error(Context context, String text) {
        post(context, text, Toast.LENGTH_LONG);
    }

    public static void success(Context context, String text) {
        post(context, text, Toast.LENGTH_SHORT);
    }

    private static void post(Context context, String text, int duration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
    }
}
