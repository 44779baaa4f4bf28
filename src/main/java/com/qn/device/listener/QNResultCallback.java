package com.qn.device.listener;

public interface QNResultCallback {
    /**
     * @param code a CheckStatus code, 0 on success
     */
    void onResult(int code, String msg);
}
