package com.dravanex.qnble.utils;

/**
 * Receives every line the SDK logs, so that an app can show or store the SDK's log.
 */
public interface QNExternalLogListener {

    /**
     * How many log files the app wants kept; the SDK itself writes no files.
     */
    int maxFileSave();

    void onExternalLog(String log);
}
