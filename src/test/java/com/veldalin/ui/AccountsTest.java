package com.veldalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldalin.Host;
import com.veldalin.core.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void setUp() throws Exception {
        Host.startServices();
    }

    @Test
    public void addTwitterAccountThroughBrowserSignIn() throws Exception {
        Activity welcome = Host.signInTwitter();

        assertEquals(Welcome.class, welcome.getClass());
        assertTrue(Host.texts(welcome).toString(), Host.texts(welcome).contains("@alice"));
        assertEquals(0, AccountManager.getAccount("0#101").getServiceType());
    }
}
