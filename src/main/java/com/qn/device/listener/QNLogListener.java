/*
 * Receives SDK log output, one line of text per call.
 */
package com.qn.device.listener;

public interface QNLogListener {
    void onLog(String log);
}
