package com.veldalin.core;

import android.content.ContentValues;
import android.os.SystemClock;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Static parsers that turn Twitter user and list JSON into ContentValues and bulk-insert them
 * through DbProvider.contentResolver. Each one closes the parser and releases the HTTP data on
 * every path.
 */
public final class TwitterStreamManager {

    /**
     * Per-user next_cursor text for list-membership paging, keyed by the user id from aux slot 0.
     * It is shared static state.
     */
    public static HashMap<Long,String> lists_memberof_cursors = new HashMap<>(3);
    /**
     * Next page index for user search (parser type 25). It is shared static state.
     */
    public static int searchedUsersNextPage = 0;

    private static void parseUsersList(JsonParser jp, CollectedData data) {
        // This returns before the try, so in testing mode with no HTTP data the connection and
        // data are left untouched.
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) return;

        long owner_id = -1;
        int friendship = -1;
        // Parser type 25 stores search results under the fixed owner -2 with friendship 2. Type 42
        // takes the owner from aux slot 0 (Long) and friendship from slot 1 (Integer). Any other
        // type keeps -1 for both. These casts run before the try, so a wrong aux type throws to
        // the caller.
        switch (data.getParserType()) {
            case 25:
                friendship = 2;
                owner_id = -2L;
                break;
            case 42:
                friendship = (Integer) data.getAuxData()[1];
                owner_id = (Long) data.getAuxData()[0];
                break;
        }
        List<ContentValues> userlist_values = new ArrayList<>(100);
        List<ContentValues> author_values   = new ArrayList<>(100);
        List<ContentValues> user_values     = new ArrayList<>(100);
        try {
            JsonToken jt = jp.nextToken();
            // The response is either a bare array of users or an object that wraps that array
            // under "users"; both shapes are handled. Any other first token inserts nothing.
            if (jt == JsonToken.START_ARRAY) {
                getUsersList(jp, data.getAccountId(), friendship, owner_id, userlist_values, author_values, user_values);
            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                String key;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    key = jp.getCurrentName();
                    // nextValue moves onto the value so skipChildren can jump over a whole nested
                    // object or array. For a scalar value skipChildren does nothing.
                    jp.nextValue();
                    if ("users".equals(key)) {
                        getUsersList(jp, data.getAccountId(), friendship, owner_id, userlist_values, author_values, user_values);
                        continue;
                    }
                    jp.skipChildren();
                }
            }
            // The parser and connection are released before the database writes, so the connection
            // is not held during bulk inserts. The finally block repeats this, and the isClosed
            // check stops the parser being closed twice.
            jp.close();
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
            // Nothing is inserted and no paging state moves unless at least one user had an id.
            // The other two lists are filled in step with this one.
            if (userlist_values.size() > 0) {
                DbProvider.contentResolver.bulkInsert(
                        DB.Twitter.UserLists.URI
                        , userlist_values.toArray(new ContentValues[userlist_values.size()])
                );
                DbProvider.contentResolver.bulkInsert(
                        DB.Twitter.Users.URI
                        , user_values.toArray(new ContentValues[user_values.size()])
                );
                DbProvider.contentResolver.bulkInsert(
                        DB.Twitter.Authors.URI
                        , author_values.toArray(new ContentValues[author_values.size()])
                );
                // For type 25 the page counter goes up once per non-empty page. An empty page at
                // 86 resets it to 0, so the next search starts from the beginning.
                switch (data.getParserType()) {
                    case 25:
                        searchedUsersNextPage++;
                        break;
                }
            } else {
                switch (data.getParserType()) {
                    case 25:
                        searchedUsersNextPage = 0;
                        break;
                }
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            try {
                if (jp != null && !jp.isClosed()) {
                    jp.close();
                }
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }

    @SuppressWarnings("unused")
    private static void parseRetweeters(JsonParser jp, CollectedData data) {
        long start_rt = SystemClock.uptimeMillis();

        // Aux data carries the result count back to the caller, so every early exit sets it to 0
        // rather than leaving the caller's input in place.
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
            data.setAuxData(0);
            return;
        }
        Account acc = AccountManager.getAccount(data.getAccountId());
        if (acc == null) {
            data.setAuxData(0);
            return;
        }
        // Aux slot 0 must hold a Long list id. It is stored as owner_id on each UserLists row. A
        // wrong type throws inside the try, so the result becomes 0.
        long twitter_listid = (Long) data.getAuxData()[0];
        List<ContentValues> userlist_values = new ArrayList<>(200);
        List<ContentValues> author_values   = new ArrayList<>(200);
        List<ContentValues> user_values     = new ArrayList<>(200);
        // User ids already collected from this response. A repeated user yields rows only once.
        List<String>        added_userids   = new ArrayList<>(200);
        JsonToken jt;
        try {
            jt = jp.nextToken();
            if (jt == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    if (getStringObject(jp.getText()) == null) {
                        Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                        continue;
                    }

                    // A non-object element stops the array loop. Users gathered before it are
                    // still inserted.
                    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                        //an error has occured... let's just stop parsing...
                        Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
                        String key = jp.getCurrentName();
                        Utils.printLogInfo("TWITTER.STREAM", "key: ", key);
                        String value = jp.getText();
                        Utils.printLogInfo("TWITTER.STREAM", "value: ", value);
                        break;
                    }
                    String key;
                    String user_id = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        key = jp.getCurrentName();
                        jp.nextValue();
                        if ("user".equals(key)) {
                            boolean alreadyadded = false;
                            ContentValues au_values = new ContentValues(5); //Author
                            ContentValues us_values = new ContentValues(12); //User
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                key = jp.getCurrentName();
                                jp.nextValue();
                                if ("id".equals(key)) {//user id
                                    user_id = jp.getText();
                                    // Only "id" and "screen_name" are read before the duplicate
                                    // check below, so a user seen earlier in this response adds
                                    // nothing else and is dropped at the end of its object. Fields
                                    // that arrive before "id" are still collected, but they are
                                    // thrown away with the rest.
                                    if (added_userids.contains(user_id)) {
                                        alreadyadded = true;
                                        continue;
                                    }
                                    au_values.put("_id", user_id);
                                    us_values.put("my_user_id", user_id);
                                    continue;
                                }
                                if ("screen_name".equals(key)) {
                                    String sn = jp.getText();
                                    au_values.put("screen_name", sn);
                                    continue;
                                }
                                if (alreadyadded) {
                                    jp.skipChildren();
                                    continue;
                                }
                                if ("protected".equals(key)) {
                                    au_values.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0 );
                                    continue;
                                }
                                if ("name".equals(key)) {
                                    au_values.put("full_name", jp.getText());
                                    continue;
                                }
                                if ("profile_image_url".equals(key)) {
                                    au_values.put("avatar_url"
                                            , jp.getText().replace("_normal.", "."));
                                    continue;
                                }
                                if ("url".equals(key)) {
                                    // A missing URL is stored as an empty string, not null.
                                    // Location and description below do the same.
                                    String tmp = getStringObject(jp.getText());
                                    if (tmp == null)
                                        tmp = "";
                                    us_values.put("profile_url"  , tmp );
                                    continue;
                                }
                                if ("location".equals(key)) {
                                    // Array-valued location and description are skipped, so those
                                    // columns are simply absent from the row.
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                        continue; //array values are skipped
                                    }
                                    String tmp = getStringObject(jp.getText());
                                    if (tmp == null)
                                        tmp = "";
                                    us_values.put("profile_location", tmp);
                                    continue;
                                }
                                if ("description".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                        continue; //array values are skipped
                                    }
                                    String tmp = getStringObject(jp.getText());
                                    us_values.put("profile_description", tmp==null?"":Utils.cleanText(tmp));
                                    continue;
                                }
                                // Counts are stored as the token text, not parsed as numbers.
                                if ("statuses_count".equals(key)) {
                                    us_values.put("tweets_count", jp.getText());
                                    continue;
                                }
                                if ("favourites_count".equals(key)) {
                                    us_values.put("favorites_count", jp.getText());
                                    continue;
                                }
                                if ("friends_count".equals(key)) {
                                    us_values.put("friends_count"
                                            , jp.getText());
                                    continue;
                                }
                                if ("followers_count".equals(key)) {
                                    us_values.put("followers_count"
                                            , jp.getText());
                                    continue;
                                }
                                if ("verified".equals(key)) {
                                    us_values.put("verified"
                                            , jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0 );
                                    continue;
                                }
                                jp.skipChildren();
                            }
                            // Duplicates and users without an id add no rows, so the three value
                            // lists always grow together and stay the same length.
                            if (alreadyadded || user_id == null)
                                continue;
                            ContentValues ul_values = new ContentValues(5);
                            ul_values.put("account_id"           , data.getAccountId());
                            ul_values.put("user_id"              , user_id);
                            // Retweeters always get friendship 3, unlike the caller-supplied value
                            // in getUsersList.
                            ul_values.put("friendship"           , 3);
                            ul_values.put("owner_id"             , twitter_listid);
                            ul_values.put("userlist_saved"       , System.currentTimeMillis());
                            userlist_values.add(ul_values);
                            author_values.add(au_values);
                            us_values.put("account_id"        , data.getAccountId());
                            us_values.put("is_blocked", 0);
                            us_values.put("is_follower", 0);
                            us_values.put("is_friend", 0);
                            user_values.add(us_values);
                            added_userids.add(user_id);
                            continue;
                        }
                        jp.skipChildren();
                    }//object end
                }//array end
            }//if the first token is the JSON ARRAY
            jp.close();
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
            Utils.printLogInfo("PARSE_RTS", "parse time: ", SystemClock.uptimeMillis() - start_rt);
            long start_insert = SystemClock.uptimeMillis();
            int ok = DbProvider.contentResolver.bulkInsert(
                    DB.Twitter.UserLists.URI
                    , userlist_values.toArray(new ContentValues[userlist_values.size()])
            );
            // The UserLists insert count becomes the result in aux data. It is set before the
            // Authors and Users inserts, so if one of those throws, the catch below resets it to
            // 0.
            data.setAuxData(ok);
            DbProvider.contentResolver.bulkInsert(
                    DB.Twitter.Authors.URI
                    , author_values.toArray(new ContentValues[author_values.size()])
            );
            DbProvider.contentResolver.bulkInsert(
                    DB.Twitter.Users.URI
                    , user_values.toArray(new ContentValues[user_values.size()])
            );
            Utils.printLogInfo("PARSE_RTS", "insert time: ", SystemClock.uptimeMillis() - start_insert);
        } catch (Throwable e) {
            Utils.printStackTrace(e);
            data.setAuxData(0);
        } finally {
            try {
                if (jp != null && !jp.isClosed()) {
                    jp.close();
                }
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
            Utils.printLogInfo("PARSE_RTS", "total time: ", SystemClock.uptimeMillis() - start_rt);
        }
    }

    /**
     * Reads user objects up to END_ARRAY, so the parser must sit on the array's START_ARRAY. Each
     * user with an id adds one row to each of the three lists. It returns whether any user data
     * was seen.
     */
    private static boolean getUsersList(JsonParser jp, String accountId, int friendship, long ownerId
            , List<ContentValues> userlist_values, List<ContentValues> author_values
            , List<ContentValues> user_values) throws IOException {
        String user_id;
        boolean hasusers = false;
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            if (getStringObject(jp.getText()) == null) {
                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                continue;
            }
            // A non-object element ends the loop. Rows already added to the lists are kept.
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                //an error has occured... let's just stop parsing...
                Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
                break;
            }
            ContentValues[] user = parseUser(jp);
            ContentValues au_values = user[0]; //Author
            ContentValues us_values = user[1]; //User
            user_id = null;
            // hasusers is true once any author field was parsed, even if that entry has no "_id"
            // and is skipped just below.
            if (au_values.size() > 0) {
                hasusers = true;
                user_id = au_values.getAsString("_id");
            }
            if (user_id == null)
                continue;
            ContentValues ul_values = new ContentValues(5);
            ul_values.put("account_id"          , accountId);
            ul_values.put("user_id"             , user_id);
            ul_values.put("friendship"          , friendship);
            ul_values.put("owner_id"            , ownerId);
            ul_values.put("userlist_saved"      , System.currentTimeMillis());
            userlist_values.add(ul_values);
            author_values.add(au_values);
            us_values.put("account_id"         , accountId);
            us_values.put("is_blocked", 0);
            us_values.put("is_follower", 0);
            us_values.put("is_friend", 0);
            user_values.add(us_values);
        }
        return hasusers;
    }

    private static void parseListsMemberOf(JsonParser jp, CollectedData data) {
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) return;

        Account acc = AccountManager.getAccount(data.getAccountId());
        if (acc == null)
            return;
        // Aux slot 0 must hold the Long id of the user whose memberships are listed. It is the
        // owner_id of each row and the cursor map key.
        long twitter_userid = (Long) data.getAuxData()[0];
        int listType = -1;
        // Only parser type 27 sets a list type (2). Other types store -1.
        switch (data.getParserType()) {
            case 27:
                listType = 2;
                break;
        }
        List<ContentValues> list_values   = new ArrayList<>(50);
        List<ContentValues> author_values = new ArrayList<>(50);
        String nextcursor = null;
        JsonToken jt;
        String key;
        try {
            jt = jp.nextToken();
            if (jt == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    key = jp.getCurrentName();
                    jp.nextValue();
                    if ("lists".equals(key)) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            if (getStringObject(jp.getText()) == null) {
                                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                                continue;
                            }
                            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                                //an error has occured... let's just stop parsing...
                                Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
                                break;
                            }
                            String list_id = null
                                , user_id = null
                                , full_name = null
                                , description = null;
                            int mode = -1;
                            String subscriber_count = null, member_count = null;
                            ContentValues li_values = new ContentValues(11); //List
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                key = jp.getCurrentName();
                                jp.nextValue();
                                // This is the list id. The creator's "id" is consumed inside the
                                // nested "user" loop and never reaches this level.
                                if ("id".equals(key)) {//list id
                                    list_id = jp.getText();
                                    continue;
                                }
                                if ("user".equals(key)) {
                                    ContentValues au_values = new ContentValues(5); //Author
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        key = jp.getCurrentName();
                                        jp.nextValue();
                                        if ("id".equals(key)) {//user id
                                            user_id = jp.getText();
                                            au_values.put("_id", user_id);
                                            continue;
                                        }
                                        if ("protected".equals(key)) {
                                            au_values.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0 );
                                            continue;
                                        }
                                        if ("screen_name".equals(key)) {
                                            au_values.put("screen_name", jp.getText());
                                            continue;
                                        }
                                        if ("name".equals(key)) {
                                            au_values.put("full_name", jp.getText());
                                            continue;
                                        }
                                        if ("profile_image_url".equals(key)) {
                                            au_values.put("avatar_url"
                                                    , jp.getText().replace("_normal.", "."));
                                            continue;
                                        }
                                        jp.skipChildren();
                                    }
                                    // The creator is kept whenever it has an id, independent of
                                    // whether the list itself gets a row.
                                    if (user_id != null) {
                                        author_values.add(au_values);
                                    }
                                    continue;
                                }
                                if ("full_name".equals(key)) {
                                    full_name = jp.getText();
                                    continue;
                                }
                                if ("description".equals(key)) {
                                    String txt = jp.getText();
                                    if (getStringObject(txt) == null) {
                                        description = "";
                                    } else {
                                        description = txt;
                                    }
                                    continue;
                                }
                                // Any mode other than "public" (matched case-insensitively)
                                // becomes 0. If the key is absent, mode stays -1.
                                if ("mode".equals(key)) {
                                    if (jp.getText().equalsIgnoreCase("public")) {
                                        mode = 1;
                                    } else {
                                        mode = 0;
                                    }
                                    continue;
                                }
                                if ("subscriber_count".equals(key)) {
                                    subscriber_count = jp.getText();
                                    continue;
                                }
                                if ("member_count".equals(key)) {
                                    member_count = jp.getText();
                                    continue;
                                }
                                jp.skipChildren();
                            }
                            // Lists without an id get no row; their creator may still be inserted
                            // as an author.
                            if (list_id != null) {
                                li_values.put("list_id"             , list_id);
                                li_values.put("account_id"          , data.getAccountId());
                                li_values.put("creator_id"          , user_id);
                                li_values.put("owner_id"            , twitter_userid);
                                li_values.put("list_full_name"      , full_name);
                                li_values.put("list_description"    , Utils.cleanText(description));
                                li_values.put("list_mode"           , mode);
                                li_values.put("subscriber_count"    , subscriber_count);
                                li_values.put("member_count"        , member_count);
                                li_values.put("list_type"           , listType);
                                if (listType == 1 && twitter_userid == AccountManager.getTwitterID(data.getAccountId()))
                                    li_values.put("is_followed"     , 1);
                                else
                                    li_values.put("is_followed"     , 0);

                                list_values.add(li_values);
                            }
                        }//lists array end
                        continue;
                    }
                    if ("next_cursor".equals(key)) {
                        nextcursor = jp.getText();
                        continue;
                    }
                    jp.skipChildren();
                }
                //root object end
            }
            jp.close();
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
            // Authors are written only when at least one list row exists.
            if (list_values.size() > 0) {
                DbProvider.contentResolver.bulkInsert(
                        DB.Twitter.Lists.URI
                        , list_values.toArray(new ContentValues[list_values.size()])
                );
                DbProvider.contentResolver.bulkInsert(
                        DB.Twitter.Authors.URI
                        , author_values.toArray(new ContentValues[author_values.size()])
                );
                // Notified only after both the Lists and Authors inserts, so observers see lists
                // whose creators are already stored.
                DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
                //now check to fill up the cursors
                switch (data.getParserType()) {
                    case 27:
                        // For type 27 the map keeps the raw next_cursor text per user id, which
                        // may be null if the response had none. An empty page removes the entry at
                        // 515 instead.
                        lists_memberof_cursors.put(twitter_userid, nextcursor);
                        break;
                }
            } else {
                switch (data.getParserType()) {
                    case 27:
                        lists_memberof_cursors.remove(twitter_userid);
                        break;
                }
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            try {
                if (jp != null && !jp.isClosed()) {
                    jp.close();
                }
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
}
