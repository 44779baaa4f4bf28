package com.qn.device.constant;

/**
 * Result codes handed to QNResultCallback.onResult. OK is 0; every error has its own code, grouped
 * by area: 10xx SDK setup, 11xx phone Bluetooth, 12xx listeners and devices, 13xx user, 14xx WSP and
 * WiFi. The codes stay clear of the scale's own WiFi error numbers (1240, 1242, 1243), which arrive
 * through the error broadcast instead.
 */
public enum CheckStatus {
    OK(0, "success"),
    ERROR_NOT_INIT_SDK(1001, "the SDK has not been initialised"),
    ERROR_FIRST_DATA_FILE_URI(1002, "the SDK data file path is wrong or the file is empty"),
    ERROR_INIT_FILE(1003, "the SDK data file cannot be decoded"),
    ERROR_INVALIDATE_APP_ID(1004, "the appId is invalid"),
    ERROR_PACKAGE_NAME(1005, "the package name is not allowed for this appId"),
    ERROR_ILLEGAL_ARGUMENT(1006, "illegal argument"),
    ERROR_BLUETOOTH_UNSUPPORTED(1101, "this phone does not support Bluetooth LE"),
    ERROR_BLUETOOTH_CLOSED(1102, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1103, "the location permission is missing"),
    ERROR_MISS_DISCOVERY_LISTENER(1201, "no device discovery listener is set"),
    ERROR_MISS_DATA_LISTENER(1202, "no data listener is set"),
    ERROR_DEVICE_TYPE(1203, "this call does not support the device type"),
    ERROR_USER_ID_EMPTY(1301, "the user id is empty"),
    ERROR_USER_GENDER(1302, "the gender must be male or female"),
    ERROR_USER_BIRTHDAY(1303, "the birthday is missing or out of range"),
    ERROR_USER_ATHLETE_TYPE(1304, "the athlete type must be 0 or 1"),
    ERROR_USER_SHAPE_GOAL_TYPE(1305, "no algorithm exists for this shape and goal"),
    ERROR_WSP_USER_SECRET(1401, "the WSP user secret must be from 1 to 9999"),
    ERROR_WSP_USER_INDEX(1402, "the WSP user index must be from 1 to 8"),
    ERROR_WIFI_PARAMS(1403, "the WiFi settings are invalid"),
    ERROR_REGISTER_DEVICE(1404, "the device could not be registered");

    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
