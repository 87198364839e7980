/*
 * Exercises DbProvider directly under Robolectric. One provider instance answers the Twitter,
 * Facebook and aggregate authorities; rows go in through bulkInsert, and reads go through the
 * provider's resolver and its static helpers. The tests cover an account upsert as AccountManager
 * sees it, duplicates in timelines, the joined home query, aggregate URIs that run a raw
 * statement, and cleanup for one account.
 */
package com.veldalin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.veldalin.core.AccountManager;
import com.veldalin.ui.adapter.ContactPickerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

    @Before
    public void setUp() {
        // All three authorities map to one instance, so rows inserted under one URI are visible to
        // queries under another, as the aggregate test needs.
        DbProvider provider = Robolectric.setupContentProvider(DbProvider.class, DB.TWITTER_AUTHORITY);
        ShadowContentResolver.registerProviderInternal(DB.FACEBOOK_AUTHORITY, provider);
        ShadowContentResolver.registerProviderInternal(DB.AGGREGATE_AUTHORITY, provider);
    }

    /**
     * Takes key/value pairs and needs an even count of arguments; every value is stored as its
     * string form, so row("_id", 7) puts "7".
     */
    private static ContentValues row(Object... keysAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cv.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        return cv;
    }

    private static int insert(android.net.Uri uri, ContentValues... rows) {
        return DbProvider.contentResolver.bulkInsert(uri, rows);
    }

    /** A tweet of account 0#1 by author 7 in the home timeline (owner 1), as parseTimeline stores it. */
    private static int homeTweet(String account, String tweetId, String message) {
        insert(DB.Twitter.Authors.URI, row("_id", 7, "screen_name", "bob", "full_name", "Bob"));
        insert(DB.Twitter.Tweets.URI, row("account_id", account, "my_tweet_id", tweetId, "sender_id", 7,
                "message", message, "tweet_type", 0));
        // Only the timelines insert count is returned, so callers see whether the timeline row was
        // new.
        return insert(DB.Twitter.Timelines.URI, row("account_id", account, "owner_id", 1, "timeline", 0, "tweet_id", tweetId));
    }

    @Test
    public void accountStoredTwiceIsReadBackRefreshedThroughAccountManager() {
        ContentValues account = row("_id", "0#1", "name", "alice", "token", "t1", "secret", "s1", "type", 0,
                "main", 1, "rest_api", "https://api.twitter.com/1.1", "home_pos", 5);
        assertEquals(1, insert(DB.Accounts.URI, account));
        account.put("token", "t2");
        // Inserting the same _id again counts 0 new rows, yet the row takes the new token, which
        // AccountManager then reads back as t2.
        assertEquals(0, insert(DB.Accounts.URI, account));

        Account read = AccountManager.getAccount("0#1");
        assertEquals("alice", read.getName());
        assertEquals("t2", read.getToken());
        assertEquals(5, read.getHomePos());
        // With this the only account and main set to 1, loadDefaultAccount returns it.
        assertEquals("0#1", AccountManager.loadDefaultAccount().getId());
    }

    @Test
    public void timelineBulkInsertCountsOnlyNewRows() {
        assertEquals(1, homeTweet("0#1", "100", "first"));
        ContentValues[] page = {
                row("account_id", "0#1", "owner_id", 1, "timeline", 0, "tweet_id", 100),
                row("account_id", "0#1", "owner_id", 1, "timeline", 0, "tweet_id", 101),
                row("account_id", "0#1", "owner_id", 1, "timeline", 100, "tweet_id", 101)};
        // The page repeats tweet 100 in timeline 0, already stored by homeTweet, so only 101 in
        // timeline 0 and 101 in timeline 100 count; the account then holds 1 + 2 = 3 timeline
        // rows.
        assertEquals(2, DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI, page));
        assertEquals(3, DbProvider.getRowsCount("timelines", "account_id=?", new String[] {"0#1"}));
    }

    @Test
    public void homeListReadsTweetsWithAuthorsNewestFirstWithGaps() {
        homeTweet("0#1", "9", "older");
        homeTweet("0#1", "10", "newer");
        insert(DB.Twitter.Timelines.URI, row("account_id", "0#1", "owner_id", 1, "timeline", 100, "tweet_id", 9));
        insert(DB.Twitter.Timelines.URI, row("account_id", "0#1", "owner_id", 1, "timeline", 1, "tweet_id", 9));
        // Tweet 11 belongs to account 0#2, so the selection on account 0#1 leaves it out.
        homeTweet("0#2", "11", "other account");

        android.net.Uri home = ContentUris.withAppendedId(DB.Twitter.Timelines.URI, 0);
        Cursor c = DbProvider.contentResolver.query(home,
                new String[] {"_id", "my_tweet_id", "tweets.account_id", "message", "screen_name", "timeline"},
                "timelines.account_id = ? AND owner_id = ? AND tweets.account_id = ? AND "
                        + "screen_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0)",
                new String[] {"0#1", "1", "0#1"}, "my_tweet_id DESC, timeline ASC LIMIT 0,50");
        // Three of account 0#1's four timeline rows come back; sorted by tweet id descending, then
        // timeline ascending, tweet 10 comes first and tweet 9's timeline-100 row comes last.
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("newer", c.getString(c.getColumnIndex("message")));
        assertEquals("bob", c.getString(c.getColumnIndex("screen_name")));
        c.moveToLast();
        assertEquals(100, c.getInt(c.getColumnIndex("timeline")));
        // The cursor is set to be notified on the queried home URI itself.
        assertEquals(home, c.getNotificationUri());
        c.close();
    }

    @Test
    public void aggregateUrisRunTheStatementGivenAsSelection() {
        insert(DB.Twitter.Authors.URI, row("_id", 7, "screen_name", "zed", "full_name", "Zed"));
        insert(DB.Facebook.Authors.URI, row("_id", 8, "full_name", "Ann"));
        // On aggregate URIs the selection is a whole statement, here the union of both author
        // tables; the test expects the Facebook author to come first.
        Cursor c = DbProvider.contentResolver.query(DB.Aggregate.Authors.URI, null,
                ContactPickerAdapter.getUnionAuthorsQuery(null), null, "aggregate_authors_screen_name ASC");
        c.moveToFirst();
        assertEquals("Ann", c.getString(c.getColumnIndex("aggregate_authors_screen_name")));
        c.close();

        homeTweet("0#1", "5", "hello");
        // The projection and sort order passed here differ from the statement's own, yet the one
        // column returned is the message, so the statement's SELECT and ORDER BY are what run; its
        // two ? take the account and the limit.
        c = DbProvider.contentResolver.query(DB.Aggregate.Timelines.URI, new String[] {"ignored"},
                "SELECT tweets.message as 'message' FROM timelines,tweets,authors WHERE tweet_id=my_tweet_id"
                        + " AND timelines.account_id=tweets.account_id AND sender_id=authors._id"
                        + " AND timelines.account_id IN (?) ORDER BY tweet_sent DESC LIMIT 0, ?",
                new String[] {"0#1", "20"}, "my_tweet_id DESC LIMIT 0,20");
        c.moveToFirst();
        assertEquals("hello", c.getString(0));
        c.close();
    }

    @Test
    public void accountRemovalDeletesOnlyThatAccountsRows() {
        homeTweet("0#1", "5", "mine");
        homeTweet("0#2", "5", "theirs");
        insert(DB.Twitter.Searches.URI, row("_id", 3, "account_id", "0#1", "query", "q"));
        // Both accounts hold a tweet with id 5, so the cleanup has to select by account, not by
        // tweet id.
        DbProvider.cleanupOnAccountRemoval("0#1", DB.Accounts.TYPE_TWITTER);

        String[] mine = {"0#1"};
        assertEquals(0, DbProvider.getRowsCount("tweets", "account_id=?", mine));
        assertEquals(0, DbProvider.getRowsCount("timelines", "account_id=?", mine));
        assertEquals(0, DbProvider.getRowsCount("searches", "account_id=?", mine));
        assertEquals("theirs", DbProvider.queryForString("SELECT message FROM tweets WHERE account_id=?", new String[] {"0#2"}));
        // queryForString gives null here because no row is left for 0#1.
        assertNull(DbProvider.queryForString("SELECT message FROM tweets WHERE account_id=?", mine));
    }
}
