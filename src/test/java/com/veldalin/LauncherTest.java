/*
 * Checks a first launch: the launcher intent opens Welcome, and with no account stored the next
 * screen is Splash, showing the add-account text.
 */
package com.veldalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldalin.ui.Splash;
import com.veldalin.ui.Welcome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Rule
    public final TestRule host = Host.app();

    @Test
    public void launcherWithoutAccountsOpensSplash() throws Exception {
        Activity welcome = Host.start(Host.launcherIntent());
        assertEquals(Welcome.class, welcome.getClass());

        Activity first = Host.next(welcome);

        assertEquals(Splash.class, first.getClass());
        // The message lists every text found on the screen, so a failure shows what Splash held
        // instead.
        assertTrue(Host.texts(first).toString(), Host.texts(first).contains(first.getString(R.string.add_account)));
    }
}
