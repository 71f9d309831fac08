/*
 * Stand-in for the ByteDance app-log SDK's entry point, under the SDK's own short names: b starts
 * it with its settings, d switches its logging, f sets the user id and e asks for the device's
 * OAID. No log is sent anywhere; the OAID is one the stand-in generates for this process, handed
 * over through the main looper.
 */
package com.bytedance.applog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class a_2 {
    private static final String TAG = "AppLog";
    private static String oaid;

    public static void b(Context context, o config) {
        Log.i(TAG, "started");
    }

    public static void d(boolean enableLog) {
    }

    public static void f(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static void e(final i callback) {
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(new i.a_2(oaid));
            }
        });
    }
}
