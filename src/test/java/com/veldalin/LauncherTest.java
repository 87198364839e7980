package com.veldalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldalin.ui.Splash;
import com.veldalin.ui.Welcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void tearDown() throws Exception {
        Host.endApp();
    }

    @Test
    public void launcherWithoutAccountsOpensSplash() throws Exception {
        Host.startServices();
        Activity welcome = Host.start(Host.launcherIntent());
        assertEquals(Welcome.class, welcome.getClass());

        Activity first = Host.next(welcome);

        assertEquals(Splash.class, first.getClass());
        assertTrue(Host.texts(first).toString(), Host.texts(first).contains(first.getString(R.string.add_account)));
    }
}
