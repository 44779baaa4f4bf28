package com.dravanex.scale.wsp.model.send;

/**
 * A user place on the scale, as listed for deletion.
 */
public class VisitUser {
    private int userIndex;

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
