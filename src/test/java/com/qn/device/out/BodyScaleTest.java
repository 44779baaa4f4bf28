package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qn.device.constant.CheckStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BodyScaleTest {

    private QNBleApi api;

    @Before
    public void setUp() {
        // Tests begin behind the licence check.
        QNBleApi.sdkReady = true;
        api = QNBleApi.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void buildUserRejectsUnknownGender() {
        int[] code = {-1};
        Date birthday = new Date(System.currentTimeMillis() - 30L * 365 * 24 * 3600 * 1000);
        QNUser user = api.buildUser("u1", 170, "other", birthday, (c, msg) -> code[0] = c);
        assertNull(user);
        assertEquals(CheckStatus.ERROR_USER_GENDER.getCode(), code[0]);
    }
}
