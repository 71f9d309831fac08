package com.telmenia.bridge;

/**
 * Receives the events that BridgeHelper hands on to the game, as JSON text.
 */
public interface BridgeCallback {
    /**
     * event is a JSONObject's toString: one JSON text per call.
     */
    void onEvent(String event);
}
