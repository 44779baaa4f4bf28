package com.dravanex.scale.model;

/**
 * One queued WSP write: the characteristic UUID string the BLE manager switches on, the bytes and
 * the user the command belongs to. -1 means "no user" and leaves the manager's current index as is.
 */
public class WspCmd {
    private String uuid;
    private byte[] data;
    private int userIndex = -1;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
