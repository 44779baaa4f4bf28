package com.qn.device.constant;

/**
 * Region for the physique estimate; Asia selects its own body-composition method.
 */
public enum QNAreaType {
    AreaTypeOther(0),
    AreaTypeAsia(1),
    AreaTypeEurope(2),
    AreaTypeAmerica(3);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
