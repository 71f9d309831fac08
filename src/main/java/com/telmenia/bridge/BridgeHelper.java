package com.telmenia.bridge;

import android.util.Log;

import org.json.JSONObject;

/**
 * Hands Java-side events on to the game through the callback GameActivity sets.
 */
public class BridgeHelper {
    /**
     * Static, so one callback serves the whole process; a new one replaces the old, and null stops
     * delivery.
     */
    private static BridgeCallback callback;

    public static void setCallback(BridgeCallback bridgeCallback) {
        callback = bridgeCallback;
    }

    /**
     * Events are dropped, and only logged, until a callback is set.
     */
    public static void sendEvent(JSONObject event) {
        // Logged first, so every event appears in the log whether it is delivered or dropped.
        Log.i("BridgeHelper", event.toString());
        if (callback != null) {
            callback.onEvent(event.toString());
        } else {
            Log.e("BridgeHelper", "no callback set, event dropped");
        }
    }
}
