/*
 * Registers DbProvider under the Twitter authority and fills it with one author and five tweets on
 * timeline 0 of account "0#1". It then checks PagedCursorAdapter paging. The adapter keeps the
 * URI, projection, selection, arguments and sort order it was built with, and runQuery runs that
 * stored query with the LIMIT clause it is given. changeCursor swaps the result in. updateMe
 * replaces the stored query, so later runQuery calls page the new one.
 */
package com.veldalin.util.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Timeline paging: the adapter re-issues its query through DbProvider with a growing LIMIT. */
@RunWith(RobolectricTestRunner.class)
public class PagedCursorAdapterTest {

    /**
     * tweets.account_id is qualified because the tweet rows and the timeline rows both carry an
     * account_id column, as the WHERE clause shows.
     */
    private static final String[] PROJECTION = {"_id", "my_tweet_id", "tweets.account_id", "message", "screen_name"};
    /**
     * The three placeholders take the args in order: the timeline's account, its owner and the
     * tweet's account.
     */
    private static final String WHERE = "timelines.account_id = ? AND owner_id = ? AND tweets.account_id = ?";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DbProvider.class, DB.TWITTER_AUTHORITY);
        ContentValues author = new ContentValues();
        author.put("_id", "7");
        author.put("screen_name", "bob");
        // The author's _id 7 matches each tweet's sender_id, and screen_name is part of the
        // projection.
        DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, new ContentValues[] {author});
        for (int id = 1; id <= 5; id++) {
            ContentValues tweet = new ContentValues();
            tweet.put("account_id", "0#1");
            tweet.put("my_tweet_id", String.valueOf(id));
            tweet.put("sender_id", "7");
            tweet.put("message", "t" + id);
            ContentValues line = new ContentValues();
            line.put("account_id", "0#1");
            // owner_id "1" matches the second query argument.
            line.put("owner_id", "1");
            line.put("timeline", "0");
            line.put("tweet_id", String.valueOf(id));
            // Each tweet is inserted with its timeline row, and the row's tweet_id carries the
            // same id as my_tweet_id.
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Tweets.URI, new ContentValues[] {tweet});
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI, new ContentValues[] {line});
        }
    }

    @Test
    public void runQueryPagesTheStoredQueryAndUpdateMeReplacesIt() {
        // Timeline number 0 is appended to the URI as its id, matching the rows' timeline value.
        Uri home = ContentUris.withAppendedId(DB.Twitter.Timelines.URI, 0);
        String[] args = {"0#1", "1", "0#1"};
        // The first page holds the two highest ids, 5 and 4, because of the DESC order and LIMIT
        // 0,2.
        Cursor first = DbProvider.contentResolver.query(home, PROJECTION, WHERE, args, "my_tweet_id DESC LIMIT 0,2");
        PagedCursorAdapter adapter = new PagedCursorAdapter(RuntimeEnvironment.getApplication(),
                new int[] {android.R.layout.simple_list_item_1}, first, new String[] {"message"},
                new int[] {android.R.id.text1}, home, PROJECTION, WHERE, args, "my_tweet_id DESC", "screen_name");
        assertEquals(2, adapter.getCount());

        // With LIMIT 0,4 the stored query returns tweets 5 down to 2. The adapter shows them only
        // after changeCursor.
        Cursor more = adapter.runQuery("LIMIT 0,4");
        adapter.changeCursor(more);
        assertEquals(4, adapter.getCount());
        more.moveToFirst();
        assertEquals("t5", more.getString(more.getColumnIndex("message")));

        // A conversation replaces the clause with the ids it has collected.
        adapter.updateMe(DB.Twitter.Tweets.URI, PROJECTION, "tweets.account_id = ? AND my_tweet_id IN (2,3)",
                new String[] {"0#1"}, "my_tweet_id DESC");
        // LIMIT 0,50 is more than the new clause matches, so only tweets 2 and 3 come back, with
        // t3 first because of the DESC order.
        Cursor conversation = adapter.runQuery("LIMIT 0,50");
        assertEquals(2, conversation.getCount());
        conversation.moveToFirst();
        assertEquals("t3", conversation.getString(conversation.getColumnIndex("message")));
    }
}
