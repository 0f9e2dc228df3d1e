package com.garlenex.fourSecure.websocket;

/**
 * Told that data of a registered type changed on the server; the listener fetches it again.
 */
public interface OnDataChangeListener {
    void onDataChanged();
}
