/*
 * Signs in a Graph account through FacebookServiceManager against the local replacement, then
 * checks that the returned id and the row written to the accounts table agree.
 */
package com.veldalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.veldalin.Host;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;

/** A Graph request through FacebookServiceManager and FacebookStreamManager, against the local Graph replacement. */
@RunWith(RobolectricTestRunner.class)
public class GraphRequestTest {

    @Rule
    public final TestRule host = Host.app();

    @Test
    public void loginDetailsStoreTheAccount() throws Exception {

        // anna's token in stubs/data/facebook.json; "0" = never expires
        Object[] result = FacebookServiceManager.getInstance().getLoginDetails("fb-token-anna", "0", true);

        // The returned id is also the stored row's _id, and the 4 before '#' matches the row's
        // type column checked below.
        assertEquals("4#100001", result[0]);
        // Reads back through DbProvider.contentResolver, picking the row by the id just returned,
        // so it finds what the sign-in wrote.
        Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[] {"name", "token", "type", "main"},
                "_id = ?", new String[] {"4#100001"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Anna Berg", c.getString(0));
        assertEquals("fb-token-anna", c.getString(1));
        assertEquals(4, c.getInt(2));
        assertEquals(1, c.getInt(3));
        c.close();
    }
}
