/*
 * Drives TwitterServiceManager against the local Twitter replacement. setUp stores an access token
 * as a local account and verifies it into the account id both tests use. One test reads a fetched
 * home timeline back from the provider; the other checks that a refused delete surfaces as a
 * ConnectionException and leaves the tweet in place.
 */
package com.veldalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentUris;
import android.database.Cursor;

import com.veldalin.Host;
import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.ConnectionException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;

import stubs.Replacements;

/** Twitter requests through TwitterServiceManager and TwitterStreamManager, against the local Twitter replacement. */
@RunWith(RobolectricTestRunner.class)
public class TwitterServiceManagerTest {

    private TwitterServiceManager manager;
    private String accountId;

    @Rule
    public final TestRule host = Host.app();

    @Before
    public void setUp() throws Exception {
        manager = TwitterServiceManager.getInstance();
        // alice's access token in stubs/data/twitter.json, stored as Welcome does after the browser login
        String local = AccountManager.addLocalAccount("101-aliceToken", "aliceSecret", 0,
                BaseServiceManager.serviceUrl("https://api.twitter.com/1.1"));
        // The order matters: the token is stored first, then verifyCredentials turns the local id
        // into the account id the tests use.
        accountId = manager.verifyCredentials(local, true);
    }

    @Test
    public void signedHomeTimelineLandsInProvider() throws Exception {
        assertEquals("0#101", accountId);

        // The test relies only on result[1] being a positive Integer, then looks for one known
        // tweet in timeline 0.
        Object[] result = manager.getTimeline(accountId, 0, -1, -1, 50, false, null);

        assertTrue((Integer) result[1] > 0);
        Cursor c = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Timelines.URI, 0),
                new String[] {"screen_name", "message"}, "timelines.account_id = ? AND tweet_id = ?",
                new String[] {accountId, "2002"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("bruno", c.getString(0));
        assertEquals("Coffee first, photos later.", c.getString(1));
        c.close();
    }

    @Test
    public void refusedPostComesBackAsConnectionException() throws Exception {
        try {
            // The replacement refuses to delete another user's tweet with HTTP 403; the manager
            // must map that to the forbidden text id and keep the raw body, which holds error code
            // 183.
            manager.removeStatus(accountId, 2002); // bruno's tweet
            fail("no exception");
        } catch (ConnectionException e) {
            assertEquals(403, e.getStatusCode());
            assertEquals(R.string.error_connection_forbidden, e.getTextId());
            assertTrue(e.getResponseBody(), e.getResponseBody().contains("\"code\":183"));
        }
        // The tweet still exists afterwards, so the refused request changed nothing in the
        // replacement.
        assertNotNull(Replacements.twitter.tweet(2002));
    }
}
