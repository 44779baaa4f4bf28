package com.qn.device.constant;

/**
 * Region for the physique estimate; Asia selects its own body-composition method, and every
 * other region is estimated alike.
 */
public enum QNAreaType {
    AreaTypeOther(0),
    AreaTypeAsia(1);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
