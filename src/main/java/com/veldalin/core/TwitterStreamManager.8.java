package com.veldalin.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.veldalin.common.CollectedData;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.DateTime;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TwitterStreamManager {

// --------------------------------------------------------
// Parser
//

    //---- Removals
    private static void parseRemoveDM(JsonParser jp, CollectedData data) {
        // close HTTP connection
        if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
        else
            data.closeConnection();
        // Aux data slot 0 must hold a Long, otherwise the cast throws ClassCastException.
        long dmId = ((Long) data.getAuxData()[0]).longValue();
        // Both the row id and account_id must match, so another account's copy of the message is
        // kept.
        DbProvider.contentResolver.delete(ContentUris
                .withAppendedId(DB.Twitter.DirectMessages.URI, dmId), "account_id = ?",
                new String[] {data.getAccountId()});
        DbProvider.contentResolver.notifyChange(DB.Twitter.DirectMessages.URI, null, false);
    }

    private static void parseRemoveTweet(JsonParser jp, CollectedData data) {
        // close HTTP connection
        if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
        else
            data.closeConnection();
        long tweetId = (Long) data.getAuxData()[0];
        // Timeline rows are removed for every account holding the tweet. Notification is sent only
        // if a row went.
        if (DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI, "tweet_id = ?",
                new String[] {String.valueOf(tweetId)}) > 0)
            DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);
        // The tweet row is deleted and notified whether or not it existed.
        DbProvider.contentResolver.delete(ContentUris.withAppendedId(DB.Twitter.Tweets.URI, tweetId), null, null);
        DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.Tweets.URI, tweetId), null, false);
    }

    private static void parseDeleteList(JsonParser jp, CollectedData data) {
        // close HTTP connection
        if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
        else
            data.closeConnection();
        // we routed the list id thru the aux data
        long listId = (Long) data.getAuxData()[0];
        // Removes the list's membership rows by list_id, then its info row by id.
        DbProvider.contentResolver.delete(DB.Twitter.Lists.URI, "list_id = ?",
                new String[] {String.valueOf(listId)});
        DbProvider.contentResolver.delete(ContentUris
                .withAppendedId(DB.Twitter.ListInfo.URI, listId), null, null);
        DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
        DbProvider.contentResolver.notifyChange(ContentUris
                .withAppendedId(DB.Twitter.ListInfo.URI, listId), null, false);
    }

    //---- Favorites
    private static void parseAddFavorite(JsonParser jp, CollectedData data) {
        // close HTTP connection
        if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
        else
            data.closeConnection();
        // we routed the tweet id thru the aux data
        long tweetId = (Long) data.getAuxData()[0];
        ContentValues[] values = new ContentValues[1];
        values[0] = new ContentValues(4);
        values[0].put("account_id", data.getAccountId());
        values[0].put("tweet_id", tweetId);
        // This timeline value must match the id appended to the Timelines URI in
        // parseRemoveFavorite.
        values[0].put("timeline", 3);
        // owner_id is the account's Twitter ID, not the local account id.
        values[0].put("owner_id", AccountManager.getTwitterID(data.getAccountId()));
        DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI, values);
        DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);

        ContentValues tdata = new ContentValues(1);
        tdata.put("favorited", 1);
        Uri myUri = ContentUris.withAppendedId(DB.Twitter.Tweets.URI, tweetId);
        // Only this account's copy is flagged, and notification is sent only when a row changed.
        if (DbProvider.contentResolver.update(myUri, tdata, "account_id = ?",
                new String[] {data.getAccountId()}) > 0)
            DbProvider.contentResolver.notifyChange(myUri, null, false);
    }

    private static void parseRemoveFavorite(JsonParser jp, CollectedData data) {
        // close HTTP connection
        if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
        else
            data.closeConnection();
        // we routed the tweet id thru the aux data
        long tweetId = (Long) data.getAuxData()[0];
        // account_id is compared as a quoted string, while tweet_id and owner_id are compared as
        // bare numbers.
        StringBuilder sbWhere = new StringBuilder(100);
        sbWhere.append("account_id");
        sbWhere.append("='");
        sbWhere.append(data.getAccountId());
        sbWhere.append("' AND ");
        sbWhere.append("tweet_id");
        sbWhere.append('=');
        sbWhere.append(tweetId);
        sbWhere.append(" AND ");
        sbWhere.append("owner_id");
        sbWhere.append('=');
        sbWhere.append(AccountManager.getTwitterID(data.getAccountId()));
        // The appended id 3 must match the timeline value written in parseAddFavorite, so the
        // removal hits the same rows.
        Uri tUri = ContentUris.withAppendedId(DB.Twitter.Timelines.URI, 3L);
        DbProvider.contentResolver.delete(tUri, sbWhere.toString(), null);
        DbProvider.contentResolver.notifyChange(tUri, null, false);

        ContentValues values = new ContentValues(1);
        values.put("favorited", 0);
        Uri myUri = ContentUris.withAppendedId(DB.Twitter.Tweets.URI, tweetId);
        // Only this account's copy is unflagged, and notification is sent only when a row changed.
        if (DbProvider.contentResolver.update(myUri, values, "account_id = ?",
                new String[] {data.getAccountId()}) > 0)
            DbProvider.contentResolver.notifyChange(myUri, null, false);
    }

    //---- Saved searches
    private static void parseSearches(JsonParser jp, CollectedData data) {
        // In testing mode with no HTTP data, the method returns before parsing and closes nothing.
        if (BaseServiceManager.IS_TESTING_MODE
                && getStringObject(data.getHttpData()) == null)
            return;

        final String accountId = data.getAccountId();

        // Collect data bulk as we have to parse the entire tree for all jobs.
        List<ContentValues> searchValues = new ArrayList<>(10);

        try {
            // Parse JSON stream
            if (jp.nextToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // Entries whose text getStringObject maps to null are skipped, not stored.
                    if (getStringObject(jp.getText()) == null) {
                        Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                        continue;   // null
                    }
                    // Ends the whole array; searches already collected are still inserted below.
                    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                        Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
                        break;      // some error occurred
                    }

                    ContentValues sValues = new ContentValues(5);
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String key = jp.getCurrentName();
                        // Moves from the field name to its value. For unused keys, skipChildren
                        // then skips a nested object or array; on a scalar it does nothing.
                        jp.nextValue();

                        if ("id".equals(key)) {
                            // The search id is stored as text in _id, so re-inserting a known id
                            // targets the same row.
                            sValues.put("_id", jp.getText());
                        } else if ("name".equals(key)) {
                            sValues.put("name", jp.getText());
                        } else if ("query".equals(key)) {
                            sValues.put("query", jp.getText());
                        } else if ("created_at".equals(key)) {
                            // chop off timezone string
                            String origDate = jp.getText();
                            final StringBuilder sbDate = new StringBuilder(origDate);
                            // Keeps the first 19 characters and the last 5 and drops the span
                            // between them. For a 30-character value, delete(19, 25) removes
                            // indices 19 to 24, leaving 24 characters. Values shorter than 24
                            // characters make delete throw StringIndexOutOfBoundsException. The
                            // inner catch does not take it, so the outer catch ends the parse and
                            // no search is inserted.
                            sbDate.delete(19, origDate.length() - 4 - 1);
                            try {
                                sValues.put("created_time", DateTime.parse(sbDate.toString(), 0));
                            } catch (IllegalArgumentException iae) {
                                Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", iae.getMessage());
                            }
                        } else
                            // ignore unnecessary data
                            jp.skipChildren();
                    }

                    // Added after the fields so every row is tied to the requesting account.
                    sValues.put("account_id", accountId);
                    searchValues.add(sValues);
                }
            }
            // The finally block repeats both closes, so they also run when parsing throws.
            // isClosed guards the second parser close.
            jp.close();

            // close HTTP connection
            if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
            else
                data.closeConnection();

            // An empty result inserts nothing but still sends the change notification.
            if (searchValues.size() > 0)
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Searches.URI,
                        searchValues.toArray(new ContentValues[searchValues.size()]));

            DbProvider.contentResolver.notifyChange(DB.Twitter.Searches.URI, null, false);
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            try {
                if (jp != null && !jp.isClosed())
                    jp.close();
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
            if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
            else
                data.closeConnection();
        }
    }

    private static void parseSaveSearch(JsonParser jp, CollectedData data) {
        if (BaseServiceManager.IS_TESTING_MODE
                && getStringObject(data.getHttpData()) == null)
            return;

        final String accountId = data.getAccountId();

        // Collect data bulk as we have to parse the entire tree for all jobs.
        ContentValues[] searchValues = new ContentValues[1];

        try {
            // Parse JSON stream
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                searchValues[0] = new ContentValues(5);
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String key = jp.getCurrentName();
                    jp.nextValue();

                    if ("id".equals(key)) {
                        searchValues[0].put("_id", jp.getText());
                    } else if ("name".equals(key)) {
                        searchValues[0].put("name", jp.getText());
                    } else if ("query".equals(key)) {
                        searchValues[0].put("query", jp.getText());
                    } else if ("created_at".equals(key)) {
                        // chop off timezone string
                        String origDate = jp.getText();
                        final StringBuilder sbDate = new StringBuilder(origDate);
                        // Same cut as in parseSearches: the first 19 characters plus the last 5
                        // are kept, and values under 24 characters throw past the inner catch.
                        sbDate.delete(19, origDate.length() - 4 - 1);
                        try {
                            long time = DateTime.parse(sbDate.toString(), 0);
                            searchValues[0].put("created_time", time);
                        } catch (IllegalArgumentException iae) {
                            Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", iae.getMessage());
                        }
                    } else
                        // ignore unnecessary data
                        jp.skipChildren();
                }
            }
            jp.close();

            // close HTTP connection
            if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
            else
                data.closeConnection();

            // If the response did not start with an object, searchValues[0] is still null here.
            // The resulting NullPointerException is caught below and nothing is inserted.
            searchValues[0].put("account_id", accountId);
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Searches.URI, searchValues);

            DbProvider.contentResolver.notifyChange(DB.Twitter.Searches.URI, null, false);
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            try {
                if (jp != null && !jp.isClosed())
                    jp.close();
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
            if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
            else
                data.closeConnection();
        }
    }

    private static void parseRemoveSearch(JsonParser jp, CollectedData data) {
        // close HTTP connection
        if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
        else
            data.closeConnection();
        long searchId = (Long) data.getAuxData()[0];
        DbProvider.contentResolver.delete(ContentUris.withAppendedId(DB.Twitter.Searches.URI, searchId),
                null, null);
        DbProvider.contentResolver.notifyChange(DB.Twitter.Searches.URI, null, false);
    }

    //---- Trending topics
    private static void parseTrendingTopics(JsonParser jp, CollectedData data) {
        if (BaseServiceManager.IS_TESTING_MODE
                && getStringObject(data.getHttpData()) == null)
            return;

        // Collect data bulk as we have to parse the entire tree for all jobs.
        List<ContentValues> values = new ArrayList<>(10);

        try {
            // Parse JSON stream
            int i = -1;
            // The first token is consumed unread, and only the first object after it is parsed;
            // any later objects are ignored.
            jp.nextToken();
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String tKey = jp.getCurrentName();
                    jp.nextValue();

                    if ("trends".equals(tKey)) {
                        while (jp.getCurrentToken() != JsonToken.START_ARRAY && jp.nextToken() != null);
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            while (jp.getCurrentToken() != JsonToken.START_OBJECT && jp.nextToken() != null);
                            if (getStringObject(jp.getText()) == null) {
                                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                                continue;   // null
                            }
                            ContentValues tValues = new ContentValues(5);
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String key = jp.getCurrentName();
                                jp.nextValue();

                                if ("name".equals(key)) {
                                    // IDs count up from 0 in arrival order and are set only when a
                                    // "name" key appears, so an entry without a name gets no _id.
                                    tValues.put("_id", ++i);  // assign (pseudo) ID
                                    tValues.put("name", jp.getText());
                                } else if ("query".equals(key)) {
                                    // The query arrives URL-encoded and is stored decoded as
                                    // UTF-8, so "%23" becomes "#" and "+" becomes a space.
                                    tValues.put("query", URLDecoder.decode(jp.getText(), "UTF-8"));
                                } else
                                    // ignore unnecessary data
                                    jp.skipChildren();
                            }
                            values.add(tValues);
                        }
                    } else
                        // ignore unnecessary data
                        jp.skipChildren();
                }
            }
            jp.close();

            // close HTTP connection
            if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
            else
                data.closeConnection();

            // Old topics are deleted only when the new set is non-empty, so an empty or failed
            // response keeps the previous topics.
            if (values.size() > 0) {
                // Remove all old trending topics. The received set replaces them.
                DbProvider.contentResolver.delete(DB.Twitter.Topics.URI, null, null);
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Topics.URI,
                        values.toArray(new ContentValues[values.size()]));

                DbProvider.contentResolver.notifyChange(DB.Twitter.Topics.URI, null, false);
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            try {
                if (jp != null && !jp.isClosed())
                    jp.close();
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
            if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
            else
                data.closeConnection();
        }
    }

}
