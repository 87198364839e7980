/*
 * Turns Twitter API responses into database rows. Most responses are JSON; the credentials
 * response is form-encoded. Rows for accounts, tweets, timelines, authors, users, lists, direct
 * messages, saved searches and topics are written through DbProvider's content resolver.
 * parseResponse is the entry point: it builds a streaming Jackson JsonParser over either the test
 * string or the HTTP entity, then hands it to one private parse method chosen by the CollectedData
 * parser type. Most parse methods read extra inputs from positional aux slots, walk the token
 * stream once, close the parser and connection before any database work, and often write a result
 * back into the aux data. Static fields carry state across calls: the lazily built JsonFactory,
 * the geotagging flag, the user-search page counter and the per-user list cursors.
 */
package com.veldalin.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.AndroidHttpClient;
import com.veldalin.util.DateTime;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Not instantiable, and every member is static. Concurrent calls therefore share JSON_FACTORY,
 * geoTagging, searchedUsersNextPage and lists_memberof_cursors.
 */
public final class TwitterStreamManager {
    
    
    /**
     * Codes returned by CollectedData.getParserType(). parseResponse maps each listed code to one
     * parse method, and several codes share a method: the timeline kinds, the four relation
     * changes, list follow and unfollow, and the two user-list kinds. TYPE_PARSER_NONE or any code
     * the switch does not list runs no parser at all.
     */
    protected static final int TYPE_PARSER_NONE = 0;
    protected static final int TYPE_PARSER_HOME_TIMELINE = 1;
    protected static final int TYPE_PARSER_USER_TIMELINE = 2;
    protected static final int TYPE_PARSER_FAVORITES = 3;
    protected static final int TYPE_PARSER_DM = 4;
    protected static final int TYPE_PARSER_REMOVE_DM = 5;
    protected static final int TYPE_PARSER_MENTIONS = 6;
    protected static final int TYPE_PARSER_USER = 7;
    protected static final int TYPE_PARSER_RELATION = 8;
    protected static final int TYPE_PARSER_FOLLOWERS_IDS = 9;
    protected static final int TYPE_PARSER_FRIENDS_IDS = 10;
    protected static final int TYPE_PARSER_STATUS = 11;
    protected static final int TYPE_PARSER_REMOVE_STATUS = 12;
    protected static final int TYPE_PARSER_ADD_FAVORITE = 13;
    protected static final int TYPE_PARSER_REMOVE_FAVORITE = 14;
    protected static final int TYPE_PARSER_FOLLOW_USER = 15;
    protected static final int TYPE_PARSER_UNFOLLOW_USER = 16;
    protected static final int TYPE_PARSER_BLOCK_USER = 17;
    protected static final int TYPE_PARSER_UNBLOCK_USER = 18;
    protected static final int TYPE_PARSER_UPDATE_STATUS = 19;
    protected static final int TYPE_PARSER_SEARCHES = 20;
    protected static final int TYPE_PARSER_REMOVE_SEARCH = 21;
    protected static final int TYPE_PARSER_SEARCH_TIMELINE = 23;
    protected static final int TYPE_PARSER_TRENDING_TOPICS = 24;
    protected static final int TYPE_PARSER_SEARCHED_USERS = 25;
    protected static final int TYPE_PARSER_LISTS_MEMBER_OF = 27;
    protected static final int TYPE_PARSER_LISTS = 28;
    protected static final int TYPE_PARSER_LIST_TIMELINE = 29;
    protected static final int TYPE_PARSER_LIST_DELETE = 30;
    protected static final int TYPE_PARSER_SAVE_SEARCH = 31;
    protected static final int TYPE_PARSER_FOLLOW_LIST = 32;
    protected static final int TYPE_PARSER_UNFOLLOW_LIST = 33;
    protected static final int TYPE_PARSER_LIST_SUBSCRIPTION = 34;
    protected static final int TYPE_PARSER_ACCOUNT = 35;
    protected static final int TYPE_PARSER_SETTINGS_ACCOUNT = 36;
    protected static final int TYPE_PARSER_RT_BY_OTHERS = 37;
    protected static final int TYPE_PARSER_RT_BY_ME = 38;
    protected static final int TYPE_PARSER_RT_OF_ME = 39;
    protected static final int TYPE_PARSER_CREDENTIALS = 40;
    protected static final int TYPE_PARSER_RETWEETERS = 41;
    protected static final int TYPE_PARSER_USERS_LOOKUP = 42;
    
    
    /**
     * Log tag for parse errors and for the raw response dump in testing mode. The timing logs in
     * the timeline, search, direct message and retweeter parsers use their own tags.
     */
    private static final String TAG = "TWITTER.STREAM";
    
    // responses
    private static final String STATUSES_KEY = "statuses";
    /**
     * Member names as they appear in the JSON responses. parseAccount, parseTwitterCredentials and
     * parseAccountSettings compare keys against these constants. Other methods compare against the
     * same text written inline as string literals.
     */
    private static final String USERS_KEY = "users";
    private static final String IDS_KEY = "ids";
    private static final String LISTS_KEY = "lists";
    
    /**
     * Names of nested objects that hold a user, such as the sender and recipient of a direct
     * message or the target of a relationship answer.
     */
    private static final String USER_KEY = "user";
    private static final String RECIPIENT_KEY = "recipient";
    private static final String SENDER_KEY = "sender";
    private static final String TARGET_KEY = "target";
    private static final String FROM_USER_KEY = "from_user";
    private static final String FROM_USERID_KEY = "from_user_id";
    
    /**
     * Members of a status's entities object. urls and media entries supply the short url, the
     * expanded or display url and the media url, which the tweet parsers use to rewrite the
     * message text and fill the urls and media columns.
     */
    private static final String ENTITIES_KEY = "entities";
    private static final String URLS_KEY = "urls";
    private static final String MEDIA_KEY = "media";
    private static final String EXPANDED_URL_KEY = "expanded_url";
    private static final String DISPLAY_URL_KEY = "display_url";
    private static final String URL_KEY = "url";
    private static final String MEDIA_URL_KEY = "media_url";
    
    // relationship
    private static final String RELATIONSHIP_KEY = "relationship";
    /**
     * In parseRelationship, target.followed_by feeds the is_friend column, target.following feeds
     * is_follower and source.blocking feeds is_blocked.
     */
    private static final String FOLLOWED_KEY = "followed_by";
    private static final String FOLLOWING_KEY = "following";
    private static final String BLOCKING_KEY = "blocking";
    
    // account
    private static final String GEO_ENABLED_KEY = "geo_enabled";
    private static final String VERIFIED_KEY = "verified";
    private static final String PROTECTED_KEY = "protected";
    
    /**
     * Member holding a list's mode. The list parsers store 1 when it equals public (case ignored),
     * 0 for any other text, and leave -1 when the member is absent.
     */
    private static final String MODE_KEY = "mode";
    
    /**
     * trends and query are read by parseTrendingTopics. retweeted_status marks a retweet whose
     * inner status supplies the text, entities and original author.
     */
    private static final String TRENDS_KEY = "trends";
    private static final String QUERY_KEY = "query";
    private static final String RETWEETED_STATUS_KEY = "retweeted_status";
    
    /**
     * The next_cursor of a member-of lists response is kept as raw text in lists_memberof_cursors.
     */
    private static final String NEXT_CURSOR_KEY = "next_cursor";
    /**
     * Keys of the form-encoded access-token response that parseTwitterCredentials splits on '&'
     * and '='.
     */
    private static final String OAUTH_TOKEN_KEY = "oauth_token";
    private static final String OAUTH_TOKEN_SECRET_KEY = "oauth_token_secret";
    private static final String SCREENNAME_KEY = "screen_name";
    private static final String USER_ID_KEY = "user_id";
    
    /**
     * Created on the first parseResponse call and reused afterwards. A Jackson JsonFactory is
     * meant to be built once and shared, while each response gets its own JsonParser.
     */
    private static JsonFactory JSON_FACTORY = null;
    
    // tweet value
    private static final String TEXT_KEY = "text";
    /**
     * created_at text is cut with DAY_MONTH_TIME_LEN and YEAR_LEN before DateTime.parse, in
     * tweets, direct messages and saved searches.
     */
    private static final String CREATED_KEY = "created_at";
    private static final String IMG_URL_KEY = "profile_image_url";
    private static final String NAME_KEY = "name";
    private static final String FULL_NAME_ID = "full_name";
    private static final String ID_KEY = "id";
    private static final String SOURCE_KEY = "source";
    private static final String INREPLY_ID_KEY = "in_reply_to_user_id";
    private static final String INREPLY_SCREENNAME_KEY = "in_reply_to_screen_name";
    private static final String INREPLY_STATUS_KEY = "in_reply_to_status_id";
    private static final String COORDS_KEY = "coordinates";
    private static final String GEO_KEY = "geo";
    private static final String RETWEET_COUNT_KEY = "retweet_count";
    private static final String FAVORITED_KEY = "favorited";
    
    // user value
    private static final String STATUSES_COUNT_KEY = "statuses_count";
    /**
     * The JSON spells this favourites_count, while the column written by the parsers is
     * favorites_count.
     */
    private static final String FAVORITES_COUNT_KEY = "favourites_count";
    private static final String LOCATION_KEY = "location";
    private static final String DESCRIPTION_KEY = "description";
    private static final String FRIENDS_COUNT_KEY = "friends_count";
    private static final String FOLLOWERS_COUNT_KEY = "followers_count";
    /**
     * Subscriber and member counts, like the user counts, are copied with getText, so they reach
     * the database as strings.
     */
    private static final String SUBSCRIBER_COUNT_KEY = "subscriber_count";
    private static final String MEMBER_COUNT_KEY = "member_count";
    
    /**
     * Next-page cursor text per user id for the member-of lists query. Only parseListsMemberOf
     * writes to or removes from it. Being public and static, one map is shared by every account
     * and thread, with an initial capacity of 3.
     */
    public static HashMap<Long, String> lists_memberof_cursors = new HashMap<Long, String>(3);
    
    /**
     * Page counter for user search results. parseUsersList adds one for each non-empty page and
     * resets it to 0 on an empty one.
     */
    public static int searchedUsersNextPage = 0;
    
    /**
     * Last geo_enabled value seen by parseAccountSettings. It keeps its previous value when a
     * settings response lacks that member or fails to parse.
     */
    public static boolean geoTagging;
    
    /**
     * Length of the day, month and time prefix of created_at. For a 30-character value
     * (19-character prefix, space, five-character offset, space, four-digit year), delete(19, 30 -
     * 4 - 1 = 25) removes the space and the offset. That leaves the prefix, one space and the year
     * for DateTime.parse.
     */
    private static final int DAY_MONTH_TIME_LEN = 19;
    /**
     * Length of the trailing year. The cut stops YEAR_LEN + 1 characters before the end, so the
     * space before the year survives.
     */
    private static final int YEAR_LEN = 4;
    private static final int SEARCH_DATE_LEN = 25;
    
    
    
    /**
     * Private so no instance can be made. All work happens in static methods.
     */
    private TwitterStreamManager() {
        // stop creation
    }
    
    /**
     * Runs once a request has finished: it builds a parser over the response, dispatches on the
     * parser type, then closes the parser and releases the response. Many parse methods already
     * close both in their own finally blocks. The isClosed guard below keeps the parser from being
     * closed twice, and this final pass also covers types that reach no parser.
     */
    protected static void parseResponse(final CollectedData data) {
        
        // Lazy creation on first use. Later calls reuse the same factory.
        if (JSON_FACTORY == null) {
            JSON_FACTORY = new JsonFactory();
        }
        
        // Read before parsing because both the switch below and several parse methods branch on
        // it.
        final int type_parser = data.getParserType();

        // in testing mode the raw response is logged
        if (BaseServiceManager.IS_TESTING_MODE) {
            // Testing mode logs the raw response string, so the log shows exactly what the parser
            // is about to read.
            Utils.printLogInfo(TAG, data.getHttpData());
        }
        
        JsonParser jp = null;
        try {
            // In testing mode the body is a String held in CollectedData. Otherwise the parser
            // streams from the HTTP entity through AndroidHttpClient.getUngzippedContent.
            if (BaseServiceManager.IS_TESTING_MODE) {
                jp = JSON_FACTORY.createJsonParser(data.getHttpData());
            } else {
                jp = JSON_FACTORY.createJsonParser(AndroidHttpClient.getUngzippedContent(
                        data.getHttpEntity()));
            }
        } catch (final Exception e) {
            // If the parser cannot be built, the response is released at once and jp stays null.
            // The switch still runs and passes that null to the chosen parse method.
            Utils.printStackTrace(e);
            
            // close connection
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
        // Each case hands the same parser and CollectedData to one method. That method consumes
        // the stream, stores rows and sets any result in the aux data.
        switch (type_parser) {
            case TYPE_PARSER_HOME_TIMELINE:
            case TYPE_PARSER_USER_TIMELINE:
            case TYPE_PARSER_FAVORITES:
            case TYPE_PARSER_MENTIONS:
            case TYPE_PARSER_LIST_TIMELINE:
                // Home, user, favorites, mentions and list timelines share one parser.
                // parseTimeline tells them apart again by parser type to pick the aux layout, the
                // owner and the timeline code.
                parseTimeline(jp, data);
                break;
            case TYPE_PARSER_DM:
                parseDirectMessages(jp, data);
                break;
            case TYPE_PARSER_USER:
                parseUserInfo(jp, data);
                break;
            case TYPE_PARSER_RELATION:
                parseRelationship(jp, data);
                break;
            case TYPE_PARSER_FOLLOWERS_IDS:
            case TYPE_PARSER_FRIENDS_IDS:
                // Follower and friend id lists share a parser. The friendship type that gets
                // stored comes from the aux data, not from the parser type.
                parseUserIds(jp, data);
                break;
            case TYPE_PARSER_REMOVE_STATUS:
                parseRemoveTweet(jp, data);
                break;
            case TYPE_PARSER_UPDATE_STATUS:
                // Posting a status only needs the new tweet's id back, so
                // TYPE_PARSER_UPDATE_STATUS goes to parseTweetId. A fetched status goes to
                // parseTweet, which stores the whole tweet.
                parseTweetId(jp, data);
                break;
            case TYPE_PARSER_STATUS:
                parseTweet(jp, data);
                break;
            case TYPE_PARSER_REMOVE_DM:
                parseRemoveDM(jp, data);
                break;
            case TYPE_PARSER_FOLLOW_USER:
            case TYPE_PARSER_UNFOLLOW_USER:
            case TYPE_PARSER_BLOCK_USER:
            case TYPE_PARSER_UNBLOCK_USER:
                // The four relation changes share one method. It never reads the response body and
                // updates the local rows from the ids in the aux data.
                parseUserRelation(jp, data);
                break;
            case TYPE_PARSER_FOLLOW_LIST:
            case TYPE_PARSER_UNFOLLOW_LIST:
                parseListFollow(jp, data);
                break;
            case TYPE_PARSER_ADD_FAVORITE:
                parseAddFavorite(jp, data);
                break;
            case TYPE_PARSER_REMOVE_FAVORITE:
                parseRemoveFavorite(jp, data);
                break;
            case TYPE_PARSER_SEARCHES:
                parseSearches(jp, data);
                break;
            case TYPE_PARSER_REMOVE_SEARCH:
                parseRemoveSearch(jp, data);
                break;
            case TYPE_PARSER_SEARCH_TIMELINE:
                parseSearchTimeline(jp, data);
                break;
            case TYPE_PARSER_TRENDING_TOPICS:
                parseTrendingTopics(jp, data);
                break;
            case TYPE_PARSER_LIST_DELETE:
                parseDeleteList(jp, data);
                break;
            case TYPE_PARSER_LISTS_MEMBER_OF:
                parseListsMemberOf(jp, data);
                break;
            case TYPE_PARSER_SAVE_SEARCH:
                parseSaveSearch(jp, data);
                break;
            case TYPE_PARSER_RT_BY_OTHERS:
            case TYPE_PARSER_RT_BY_ME:
            case TYPE_PARSER_RT_OF_ME:
                // The three retweet views reuse parseTimeline, which gives each its own timeline
                // code and the account's own user id as owner.
                parseTimeline(jp, data);
                break;
            case TYPE_PARSER_LIST_SUBSCRIPTION:
                parseListSubscription(jp, data);
                break;
            case TYPE_PARSER_LISTS:
                parseLists(jp, data);
                break;
            case TYPE_PARSER_ACCOUNT:
                parseAccount(jp, data);
                break;
            case TYPE_PARSER_SETTINGS_ACCOUNT:
                parseAccountSettings(jp, data);
                break;
            case TYPE_PARSER_CREDENTIALS:
                parseTwitterCredentials(jp, data);
                break;
            case TYPE_PARSER_SEARCHED_USERS:
            case TYPE_PARSER_USERS_LOOKUP:
                // User search and user lookup both yield arrays of users. parseUsersList picks the
                // owner and friendship values by type.
                parseUsersList(jp, data);
                break;
            case TYPE_PARSER_RETWEETERS:
                parseRetweeters(jp, data);
                break;
            // No parser runs. The stream is left unread and only the cleanup below happens.
            case TYPE_PARSER_NONE:
            default:
                break;
        }
        
        // close parser
        if (jp != null && !jp.isClosed()) {
            try {
                jp.close();
            } catch (final IOException e) {
                Utils.printStackTrace(e);
            }
        }
        
        // close connection
        if (BaseServiceManager.IS_TESTING_MODE) {
            data.setHttpData(null);
        } else {
            data.closeConnection();
        }
    }
    
    /**
     * Stores the account described by a user object: one account row keyed by TYPE_TWITTER, '#'
     * and the user id, plus a matching author row. Aux data in is either null or [token String,
     * secret String, default Boolean]. Aux data out is the account key on success, or an empty
     * string when the id is absent or anything throws.
     */
    private static void parseAccount(final JsonParser jp,
            final CollectedData data) {
        
        // In testing mode a null or 'null' response string means there is no JSON to read. The
        // empty result is set and nothing is stored.
        if (BaseServiceManager.IS_TESTING_MODE) {
            // if httpData is null due wrong json data
            if (getStringObject(data.getHttpData()) == null) {
                data.setAuxData("");
                return;
            }
        }
        
        // One-element arrays because ContentResolver.bulkInsert takes an array of ContentValues.
        final ContentValues[] accountValues = new ContentValues[1];
        final ContentValues[] authorValues = new ContentValues[1];
        
        accountValues[0] = new ContentValues(5);
        authorValues[0] = new ContentValues(5); 
        String user_id = null;
        // Filled only when the id member is read. With an id of 42 the key becomes the
        // TYPE_TWITTER value followed by '#42', the same format parseTwitterCredentials builds.
        final StringBuilder accountId = new StringBuilder(64);
        
        String token = null;
        String secret = null;
        boolean defaultAccount = false;
        // These casts run before the try block. A non-null aux array therefore needs three entries
        // of these types, or the ClassCastException or index error leaves this method uncaught.
        final Object[] dataObject = data.getAuxData();
        if (dataObject != null) {
            token = (String) dataObject[0];
            secret = (String) dataObject[1];
            defaultAccount = (Boolean) dataObject[2];
        }
        
        try {

            String key;
            // Only a root object is read. Any other first token leaves user_id null, which ends in
            // the empty result below.
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    key = jp.getCurrentName();
                    // Moves from the member name to its value. For an object or array value that
                    // is the opening token, which skipChildren can then jump past as a whole.
                    jp.nextValue(); 

                    
                    if (ID_KEY.equals(key)) {
                        // The id text serves twice: as the author row's _id and as the tail of the
                        // account key.
                        user_id = jp.getText();
                        authorValues[0].put("_id", user_id);
                        accountId.append(DB.Accounts.TYPE_TWITTER);
                        accountId.append('#');
                        accountId.append(user_id);
                    } else if (SCREENNAME_KEY.equals(key)) {
                        accountValues[0].put("name", jp.getText());
                        authorValues[0].put("screen_name", 
                                jp.getText());
                    } else if (NAME_KEY.equals(key)) {
                        accountValues[0].put("fullname", jp.getText());
                        authorValues[0].put("full_name", jp.getText());
                    } else if (IMG_URL_KEY.equals(key)) {
                        // Removes the '_normal' size suffix from the avatar file name, e.g.
                        // 'pic_normal.png' becomes 'pic.png'. The same address goes to both rows.
                        final String img_url = jp.getText().replace("_normal.", ".");
                        accountValues[0].put("avatar_url", img_url);
                        authorValues[0].put("avatar_url", img_url);
                    } else if (PROTECTED_KEY.equals(key)) {
                        // Stored as 1 only for a JSON true. false, null or any other token gives
                        // 0.
                        authorValues[0].put("protected", 
                                (jp.getCurrentToken() == JsonToken.VALUE_TRUE) ? 1 : 0);
                    } else {
                        // Unwanted members are skipped whole, nested objects and arrays included,
                        // so the loop keeps reading the root object's own members.
                        jp.skipChildren();
                    }
                }
            }
            

            // Closing before the database work releases the stream early. The finally block checks
            // isClosed before closing again.
            jp.close();
            
            // close connection if connection is open
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
            
            // A response without an id stores nothing.
            if (user_id == null) {
                data.setAuxData("");
                return;
            }

            // Defaults and credentials. On an existing row they also reset the stored positions
            // to 0.
            accountValues[0].put("added_index", System.currentTimeMillis());
            accountValues[0].put("home_pos", 0);
            accountValues[0].put("home_y", 0);
            accountValues[0].put("mentions_pos", 0);
            accountValues[0].put("mentions_y", 0);
            accountValues[0].put("type", DB.Accounts.TYPE_TWITTER);

            if (dataObject != null) {
                // Credentials go into the values only when aux data was given. Without it, the
                // values contain no token or secret columns at all.
                accountValues[0].put("token", token);
                accountValues[0].put("secret", secret);
            }

            // The password column is blanked and both API base addresses are fixed text, so every
            // account stored here gets the same endpoints.
            accountValues[0].put("password", "");
            accountValues[0].put("rest_api", "https://api.twitter.com/1.1");
            accountValues[0].put("search_api", "https://search.twitter.com");

            // The update comes first, matched on the composite key. Its row count decides whether
            // an insert is needed.
            final int changed = DbProvider.contentResolver.update(DB.Accounts.URI, accountValues[0], "_id=?", new String[] { accountId.toString()});
            // Author rows are bulk-inserted on both paths, whether the account is new or already
            // stored.
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorValues);
            // Zero updated rows means no account has this key yet. The row is then inserted with
            // its _id and, when aux data exists, main set to 1 or 0 from the default Boolean. The
            // update path never writes main.
            if (changed == 0) {
                accountValues[0].put("_id", accountId.toString());
                if (dataObject != null) {
                    accountValues[0].put("main", (defaultAccount) ? 1 : 0);
                }
                DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, accountValues);
            }
            // Notified after either path, so anything observing the accounts URI sees the change.
            DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
            // On success the result is the account key, e.g. the type value followed by '#42'.
            data.setAuxData(accountId.toString());
        } catch (final Exception e) {
            Utils.printStackTrace(e);
            // Any exception yields the empty result, even when the update or an insert had already
            // written rows before it.
            data.setAuxData("");
        } finally {
            // close parser
            if (jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (final IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            
            // close connection
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
    
    /**
     * Reads the form-encoded access-token response, key=value pairs joined by '&', instead of
     * JSON, and inserts a new account row from user_id, screen_name, oauth_token and
     * oauth_token_secret. Aux data out is the account key, or an empty string when the body is
     * empty or splits into fewer than four parts. The JsonParser is never read; it is only closed.
     */
    private static void parseTwitterCredentials(JsonParser jp, CollectedData data) {        
        
        String httpData = null;
        if (BaseServiceManager.IS_TESTING_MODE) {
            // Testing mode takes the stored string directly and does no closing here.
            httpData = data.getHttpData();
        } else {
            try {
                HttpEntity httpEntity = data.getHttpEntity(); 
                try {
                    // Live mode reads the whole entity into a String. If the read fails, httpData
                    // stays null and the emptiness check below ends the method.
                    httpData = BaseServiceManager.convertToString(httpEntity);
                } catch (Exception e) {
                    Utils.printStackTrace(e);
                } finally {
                    try {
                        // consumeContent releases the entity's stream whether or not the read
                        // succeeded.
                        httpEntity.consumeContent();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
            } finally {
                // The parser from parseResponse wraps this same entity. It is closed here together
                // with the connection, because the body has already been read as text.
                if (jp != null && !jp.isClosed()) {
                    try {
                        jp.close();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
                
                // close connection no matter what
                data.closeConnection();
            }
        }
        
        // Catches both a null result from a failed read and an empty body.
        if (TextUtils.isEmpty(httpData)) {
            Utils.printLogInfo(TAG, "Connection error");
            data.setAuxData("");
            return;
        }
        
        // Example body: 'oauth_token=A&oauth_token_secret=B&user_id=42&screen_name=sam' splits
        // into four parts.
        String tokens[] = httpData.split("&");
        
        // In live mode this repeats the close done in the finally block above. In testing mode it
        // is the first close.
        if (jp != null && !jp.isClosed()) {
            try {
                jp.close();
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
        }
        
        // close connection no matter what
        if (BaseServiceManager.IS_TESTING_MODE) {
            data.setHttpData(null);
        } else {
            data.closeConnection();
        }
        
        // String.split never returns null, so only the length test can trigger. Fewer than four
        // parts is treated as a connection error and stores nothing.
        if (tokens == null || tokens.length < 4) {
            Utils.printLogInfo(TAG, "Connection error");
            data.setAuxData("");
            return;
        }
        
        // userId stays 0 when no user_id part appears, which gives an account key ending in '#0'.
        long     userId = 0;
        String screenName = null;
        String   oauth_token = null, 
                 oauth_token_secret = null;
        
        // the secret key starts with the token key, so it is tested first
        for (String token : tokens) {
            // Each value is the text after the first '=', so 'user_id=42' gives 42. Values are
            // taken as they are, without URL decoding. Long.parseLong throws NumberFormatException
            // for a non-numeric id, and nothing in this method catches it.
            if (token.startsWith(USER_ID_KEY)) {
                userId = Long.parseLong(token.substring(token.indexOf('=') + 1));
            } else if (token.startsWith(SCREENNAME_KEY)) {
                screenName = token.substring(token.indexOf('=') + 1);
            } else if (token.startsWith(OAUTH_TOKEN_SECRET_KEY)) {
                oauth_token_secret = token.substring(token.indexOf('=') + 1);
            } else if (token.startsWith(OAUTH_TOKEN_KEY)) {
                oauth_token = token.substring(token.indexOf('=') + 1);
            }
        }
        
        
        // Add account
        ContentValues[] values = {new ContentValues(11)};
        
        StringBuilder accountId = new StringBuilder(128);
        // Same key format as parseAccount: TYPE_TWITTER, '#', then the numeric user id.
        accountId.append(DB.Accounts.TYPE_TWITTER);
        accountId.append('#');
        accountId.append(userId);
        values[0].put("_id", accountId.toString());
        values[0].put("name", screenName);
        // added_index records the insert time in milliseconds, and the saved home and mentions
        // positions start at 0.
        values[0].put("added_index", System.currentTimeMillis());
        values[0].put("home_pos", 0);
        values[0].put("home_y", 0);
        values[0].put("mentions_pos", 0);
        values[0].put("mentions_y", 0);
        values[0].put("type", DB.Accounts.TYPE_TWITTER);
        values[0].put("token", oauth_token);
        values[0].put("secret", oauth_token_secret);
        values[0].put("password", "");
        
        // Inserted with no update beforehand, unlike parseAccount. This path never sets the main
        // flag or the API base columns.
        DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, values);
        DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
        
        // The result is the same key that was written as _id.
        data.setAuxData(accountId.toString());
    }
    
    
    /**
     * Reads only geo_enabled from the settings object into the static geoTagging flag. Nothing is
     * written to the database and no aux result is set.
     */
    private static void parseAccountSettings(final JsonParser jp,
            final CollectedData data) {        
        
        if (BaseServiceManager.IS_TESTING_MODE) {
            // if httpData is null due wrong json data
            if (getStringObject(data.getHttpData()) == null) {
                // This early return comes before the try, so only parseResponse's own cleanup
                // releases the response afterwards.
                return;
            }
        }
        
        String key;
        
        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {

                    key = jp.getCurrentName();
                    jp.nextValue(); 
                    
                    // Stopping at this member leaves the rest of the object unread. The finally
                    // block closes the parser anyway, so the unread tokens are discarded.
                    if (GEO_ENABLED_KEY.equals(key)) {
                        // true only for a JSON true token. false, null and a string all give
                        // false.
                        geoTagging = (jp.getCurrentToken() == JsonToken.VALUE_TRUE);
                        
                        // we only care about the geoTagging 
                        break;
                    } else {
                        jp.skipChildren();
                    }
                }
            }
            
        } catch (final Exception e) {
            Utils.printStackTrace(e);
        } finally {
            
            // close parser
            if (jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (final IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            
            // close connection
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
    
    
    
    

    /**
     * parsing utility for a single user's info;
     * stores the user and its author entry
     *
     * @param jp
     * @param cdata
     */
    private static void parseUserInfo(JsonParser jp, CollectedData cdata) {
        // In testing mode a null or 'null' body stores nothing and sets no result. The return
        // comes before the try, so parseResponse releases the response.
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null)
            return;

        ContentValues[] a_values = new ContentValues[1];
        ContentValues[] u_values = new ContentValues[1];

        try {
            // retrieve the values for each property of a user
            jp.nextToken();
            // The nextToken just before moves a fresh parser onto the root START_OBJECT, which
            // parseUser needs. On any other token parseUser returns two empty sets.
            ContentValues[] user = parseUser(jp);
            a_values[0] = user[0];
            u_values[0] = user[1];

            // get the user's id (if possible)
            String uid = a_values[0].getAsString("_id");

            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // Without an id, the user row gets no account or relation columns, but both value sets
            // still go to bulkInsert below.
            if(null != uid) {
                // bind the user to the account and reset its relation flags
                u_values[0].put("account_id", cdata.getAccountId());
                u_values[0].put("is_blocked", 0);
                u_values[0].put("is_follower", 0);
                u_values[0].put("is_friend", 0);
            }

            // Users are inserted before authors. Only the users URI is notified.
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, u_values);
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, a_values);
            DbProvider.contentResolver.notifyChange(DB.Twitter.Users.URI, null, false);

        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }

    /**
     * updates the stored relation to a user after a follow, unfollow,
     * block or unblock request
     *
     * @param jp
     * @param cdata
     */
    private static void parseUserRelation(JsonParser jp, CollectedData cdata) {
        // we already know the result of this action
        if(BaseServiceManager.IS_TESTING_MODE) {
            // ignore the content of the relationship object
            cdata.setHttpData(null);
        } else {
            // The response body is never read. The connection is released first, and the local
            // rows are changed from the aux ids alone.
            cdata.closeConnection();
        }

        // Aux data in: [own user id Long, target user id Long]. A null aux array or another type
        // throws here, and nothing in this method catches it.
        long my_user_id = (Long) cdata.getAuxData()[0];
        long user_id = (Long) cdata.getAuxData()[1];

        // the values to update for the user
        ContentValues user_values = new ContentValues(2);

        // Each case fills user_values for the target's Users row and adjusts the UserLists rows.
        // TYPE_PARSER_UNBLOCK_USER only clears is_blocked and touches no list row.
        switch(cdata.getParserType()) {
        case TYPE_PARSER_FOLLOW_USER:
            //update user's friendship
            user_values.put("is_friend", 1);
            // Following a user also clears is_blocked on that user.
            user_values.put("is_blocked", 0);
            // the values to update for the user list (friendship)
            ContentValues[] ul_values = new ContentValues[1];
            // One UserLists row links the target into this account's friends list, owned by the
            // account's own user id and stamped with the save time.
            ul_values[0] = new ContentValues(5);
            ul_values[0].put("account_id", cdata.getAccountId());
            ul_values[0].put("user_id", user_id);
            ul_values[0].put("friendship", DB.Twitter.UserLists.TYPE_FRIENDS);
            ul_values[0].put("owner_id", my_user_id);
            // save current time to determine data freshness
            ul_values[0].put("userlist_saved", System.currentTimeMillis());

            DbProvider.contentResolver.bulkInsert(DB.Twitter.UserLists.URI, ul_values);
            // only notify on "all-users" queries
            DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.UserLists.URI, 0L), null, false);
            break;
        case TYPE_PARSER_UNFOLLOW_USER:
            //update user's friendship
            user_values.put("is_friend", 0);

            // Where clause built by concatenation. account_id is quoted and the numbers are bare,
            // e.g. account_id='A' AND user_id=7 AND owner_id=3 AND friendship=0.
            StringBuilder qBuilder = new StringBuilder(100);
            qBuilder.append("account_id")
            .append("='").append(cdata.getAccountId()).append("' AND ")
            .append("user_id").append('=').append(user_id).append(" AND ")
            .append("owner_id").append('=').append(my_user_id).append(" AND ")
            .append("friendship").append('=').append(0);
            // remove the user from the following list
            DbProvider.contentResolver.delete(DB.Twitter.UserLists.URI, qBuilder.toString(), null);
            DbProvider.contentResolver.notifyChange(DB.Twitter.UserLists.URI, null, false);
            break;
        case TYPE_PARSER_BLOCK_USER:
            //update user's friendship
            user_values.put("is_blocked", 1);
            user_values.put("is_friend", 0);

            // Same clause shape as in the unfollow case. It is deleted once as written and then
            // once more with the friendship digit changed.
            StringBuilder whereBuilder = new StringBuilder(100);
            whereBuilder.append("account_id")
            .append("='").append(cdata.getAccountId()).append("' AND ")
            .append("user_id").append('=').append(user_id).append(" AND ")
            .append("owner_id").append('=').append(my_user_id).append(" AND ")
            .append("friendship").append('=').append(0);
            // remove the user from the list of friendship type 0
            DbProvider.contentResolver.delete(DB.Twitter.UserLists.URI, whereBuilder.toString(), null);
            // Turns the trailing 'friendship=0' into 'friendship=1' by dropping the last character
            // and appending 1. This works only because the value is a single digit.
            whereBuilder.deleteCharAt(whereBuilder.length() - 1);
            whereBuilder.append(1);
            // remove the user from the list of friendship type 1
            DbProvider.contentResolver.delete(DB.Twitter.UserLists.URI, whereBuilder.toString(), null);
            DbProvider.contentResolver.notifyChange(DB.Twitter.UserLists.URI, null, false);
            break;
        case TYPE_PARSER_UNBLOCK_USER:
            user_values.put("is_blocked", 0);
            break;
        }

        // The target row is addressed by appending the user id to the users URI and narrowed to
        // this account. The notify happens only when a row changed.
        Uri myUri = ContentUris.withAppendedId(DB.Twitter.Users.URI, user_id);
        int updated = DbProvider.contentResolver.update(myUri, user_values, "account_id = ?", new String[]{cdata.getAccountId()});

        if(updated > 0) {
            DbProvider.contentResolver.notifyChange(myUri, null, false);
        }
    }

    /**
     * parsing utility for the <code>relationship</code> object
     *
     * @param jp
     * @param cdata
     */
    private static void parseRelationship(JsonParser jp, CollectedData cdata) {
        // Absent test data gives the all-false result without touching the database.
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null) {
            // nothing to parse; store an empty relation
            cdata.setAuxData(false, false, false);
            return;
        }

        String field;
        // Only the flags actually present in the response are put, so the update writes just those
        // columns.
        ContentValues values = new ContentValues(3);
        // The result order for setAuxData is (i_follow_them, they_follow_me, iam_blocking), and
        // every path out of this method sets it.
        String uid = null; boolean iam_blocking = false, i_follow_them = false; boolean they_follow_me = false;

        try {
            JsonToken token = jp.nextToken();
            // A non-object root ends early. The return sits inside the try, so the finally cleanup
            // still runs.
            if(token != JsonToken.START_OBJECT) {
                cdata.setAuxData(i_follow_them, they_follow_me, iam_blocking);
                return;
            }
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                // field-name
                field = jp.getCurrentName();
                jp.nextValue();
                // Three levels deep: root, then relationship, then target or source. Each inner
                // loop stops at its own END_OBJECT, which leaves the parser ready for the next
                // sibling member.
                if("relationship".equals(field)) {
                    // rip all the sub-object children
                    while(jp.nextToken() != JsonToken.END_OBJECT) {
                        // field-name
                        field = jp.getCurrentName();
                        jp.nextValue();
                        if("target".equals(field)) {
                            while(jp.nextToken() != JsonToken.END_OBJECT) {
                                // field-name
                                field = jp.getCurrentName();
                                jp.nextValue();
                                if("id".equals(field)) {
                                    // The target's id selects the Users row to update, matched
                                    // against my_user_id.
                                    uid = jp.getText();
                                } else if("followed_by".equals(field)) {
                                    i_follow_them = (jp.getCurrentToken() == JsonToken.VALUE_TRUE);
                                    // stored as 0/1
                                    values.put("is_friend", (i_follow_them ? 1 : 0));
                                } else if("following".equals(field)) {
                                    they_follow_me = (jp.getCurrentToken() == JsonToken.VALUE_TRUE);
                                    // stored as 0/1
                                    values.put("is_follower", (they_follow_me ? 1 : 0));
                                } else {
                                    jp.skipChildren();
                                }
                            }
                        } else if("source".equals(field)) {
                            while(jp.nextToken() != JsonToken.END_OBJECT) {
                                // field-name
                                field = jp.getCurrentName();
                                jp.nextValue();
                                // Only the source side's blocking member is read. Every other
                                // source member is skipped whole.
                                if("blocking".equals(field)) {
                                    iam_blocking = (jp.getCurrentToken() == JsonToken.VALUE_TRUE);
                                    // stored as 0/1
                                    values.put("is_blocked", (iam_blocking ? 1 : 0));
                                } else {
                                    jp.skipChildren();
                                }
                            }
                        } else {
                            jp.skipChildren();
                        }
                    }
                } else {
                    jp.skipChildren();
                }
            }

            // close the JsonParser
            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // Worked example: target {id 7, followed_by false, following true} and source
            // {blocking true} update user 7 with is_friend 0, is_follower 1, is_blocked 1, and the
            // result is (false, true, true). Without a target id nothing is written, but the flags
            // are still returned.
            if(uid != null) {
                Uri myUri = DB.Twitter.Users.URI;
                // Updated through the plain users URI, with my_user_id and account_id in the where
                // clause rather than an id appended to the URI.
                int updated = DbProvider.contentResolver.update(myUri, values, "my_user_id=? AND account_id=?", new String[]{uid, cdata.getAccountId()});

                if(updated > 0) {
                    DbProvider.contentResolver.notifyChange(myUri, null, false);
                }
            }

            cdata.setAuxData(i_follow_them, they_follow_me, iam_blocking);
        } catch (Exception e) {
            Utils.printStackTrace(e);
            cdata.setAuxData(i_follow_them, they_follow_me, iam_blocking);
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }

    /**
     * Changes a list's local subscription state after a follow or unfollow request, without
     * reading the response. Aux data in: [list id Long]. No aux result is set.
     */
    private static void parseListFollow(JsonParser jp, CollectedData cdata) {
        // we already know the result of this action
        if(BaseServiceManager.IS_TESTING_MODE) {
            // ignore the content of the response
            cdata.setHttpData(null);
        } else {
            cdata.closeConnection();
        }

        // The cast runs outside any try, so a null aux array or a non-Long slot throws out of this
        // method.
        long list_id = (Long) cdata.getAuxData()[0];

        // the values to update for the list
        ContentValues list_values = new ContentValues(1);

        switch(cdata.getParserType()) {
        case TYPE_PARSER_FOLLOW_LIST:
            //update list's subscription
            list_values.put("is_followed", 1);
            break;

        case TYPE_PARSER_UNFOLLOW_LIST:
            //update list's subscription
            list_values.put("is_followed", 0);
            break;
        }

        // Every stored row of this list for the account gets the new is_followed value, whatever
        // its list_type.
        int updated = DbProvider.contentResolver.update(DB.Twitter.Lists.URI, list_values,
                                                     "list_id = ? AND account_id = ?",
                                                     new String[]{String.valueOf(list_id), cdata.getAccountId()});

        if(updated > 0) {
            DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
        }

        switch(cdata.getParserType()) {
        case TYPE_PARSER_UNFOLLOW_LIST:
            // on unsubscription the account's own entry of type 1 for this list is removed
            StringBuilder reqLB = new StringBuilder(100);
            reqLB.append("account_id")
            .append("='").append(cdata.getAccountId()).append("' AND ")
            .append("list_id").append('=').append(list_id).append(" AND ")
            .append("owner_id").append('=').append(AccountManager.getTwitterID(cdata.getAccountId())).append(" AND ")
            .append("list_type").append('=').append(DB.Twitter.Lists.SUBSCRIBED_TO);

            // The owner in the where clause is the account's own user id from AccountManager, so
            // rows owned by other users stay.
            DbProvider.contentResolver.delete(DB.Twitter.Lists.URI, reqLB.toString(), null);
            DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
            break;
        }
    }

    /**
     * Reads a subscription response and marks the list followed when the response's id member
     * equals the account's own user id. Aux data in: [list id Long]. No aux result is set.
     */
    private static void parseListSubscription(JsonParser jp, CollectedData cdata) {
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null)
            return;

        // The Account object is used only to stop early when the account id is unknown.
        final Account account = AccountManager.getAccount(cdata.getAccountId());
        if(account == null)
            return;

        long list_id = (Long) cdata.getAuxData()[0];

        try {
            String field;
            String subscriber_id = null;

            // Scans members until the first END_OBJECT. Only id is kept; everything else is
            // skipped whole.
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                // field-name
                field = jp.getCurrentName();
                jp.nextValue();
                if("id".equals(field)) {
                    subscriber_id = jp.getText();
                } else {
                    jp.skipChildren();
                }
            }

            // close the JsonParser
            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // An empty or absent id changes nothing.
            if(!TextUtils.isEmpty(subscriber_id)) {
                // The own id is turned into text so it can be compared with the id text from the
                // JSON.
                String twitter_id = String.valueOf(AccountManager.getTwitterID(cdata.getAccountId()));
                if(subscriber_id.equals(twitter_id)) {
                    // if this user just followed this list notify the update
                    ContentValues list_values = new ContentValues(1);
                    list_values.put("is_followed", 1);

                    StringBuilder reqLB = new StringBuilder(50);
                    // Builds 'list_id=<id> AND account_id='<account>'', covering every list_type
                    // row of this list for the account.
                    reqLB.append("list_id").append('=').append(list_id)
                    .append(" AND ")
                    .append("account_id").append("='").append(cdata.getAccountId()).append('\'');

                    int updated = DbProvider.contentResolver.update(DB.Twitter.Lists.URI, list_values, reqLB.toString(), null);
                    if(updated > 0) {
                        DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
                    }
                }
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }

    /**
     * parsing utility for a list of user ids;
     * stores them in the user lists with the given friendship type
     *
     * @param jp
     * @param cdata
     */
    private static void parseUserIds(JsonParser jp, CollectedData cdata) {
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null)
            return;

        // Aux data in: [own user id Long, friendship type Integer]. The type is copied onto every
        // row exactly as given.
        long my_user_id = (Long) cdata.getAuxData()[0];
        int f_type = (Integer) cdata.getAuxData()[1];
        // the values to insert for the user list
        List<ContentValues> vals = new ArrayList<ContentValues>(250);
        // a_vals gets one author row per id with only _id set.
        List<ContentValues> a_vals = new ArrayList<ContentValues>(250);

        try {
            String field;
            JsonToken token = jp.nextToken();
            // Only an object root is read. A bare array root reads nothing and stores nothing.
            if(null != token && token == JsonToken.START_OBJECT) {
                while(jp.nextToken() != JsonToken.END_OBJECT) {
                    field = jp.getCurrentName();
                    jp.nextValue();
                    if("ids".equals(field)) {
                        String account_id = cdata.getAccountId();
                        while(jp.nextToken() != JsonToken.END_ARRAY) {
                            // A JSON null element has the text 'null', which getStringObject maps
                            // to null, so that element is skipped and logged.
                            if(null == getStringObject(jp.getText())) {
                                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                                continue;
                            }
                            field = jp.getText();
                            if(null != field) {
                                ContentValues insert_value = new ContentValues(5);
                                insert_value.put("account_id", account_id);
                                // the ids field is an array of user ids
                                insert_value.put("user_id", field);
                                // the friendship type of this list
                                insert_value.put("friendship", f_type);
                                insert_value.put("owner_id", my_user_id);
                                // save current time to determine data freshness
                                insert_value.put("userlist_saved", System.currentTimeMillis());
                                vals.add(insert_value);

                                ContentValues auValues = new ContentValues(2);
                                auValues.put("_id", field);
                                a_vals.add(auValues);
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                }
            }
            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // Both inserts run only when at least one id was read. Authors go through
            // DbProvider.bulkInsertOnly instead of the resolver's bulkInsert.
            if(vals.size() > 0) {
                ContentValues[] content = vals.toArray(new ContentValues[vals.size()]);
                DbProvider.contentResolver.bulkInsert(DB.Twitter.UserLists.URI, content);
                content = a_vals.toArray(new ContentValues[a_vals.size()]);
                DbProvider.bulkInsertOnly(DB.Twitter.Authors.URI, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }


    /**
     * Stores user arrays from user search or user lookup as UserLists, Users and Authors rows.
     * Search uses friendship TYPE_USERS_SEARCH and owner -2. Lookup takes [owner id Long,
     * friendship Integer] from the aux data. Either a root array of users or a root object whose
     * users member holds the array is accepted.
     */
    private static void parseUsersList(JsonParser jp, CollectedData data) {
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) return;

        // These -1 values remain only for a parser type neither case covers.
        long owner_id = -1;
        int friendship = -1;
        switch (data.getParserType()) {
            case TYPE_PARSER_SEARCHED_USERS:
                friendship = DB.Twitter.UserLists.TYPE_USERS_SEARCH;
                owner_id = -2L;
                break;
            case TYPE_PARSER_USERS_LOOKUP:
                friendship = (Integer) data.getAuxData()[1];
                owner_id = (Long) data.getAuxData()[0];
                break;
        }
        List<ContentValues> userlist_values = new ArrayList<>(100);
        List<ContentValues> author_values   = new ArrayList<>(100);
        List<ContentValues> user_values     = new ArrayList<>(100);
        try {
            // An array root is read as a plain user list. With an object root, the users member is
            // read and every other member is skipped.
            JsonToken jt = jp.nextToken();
            if (jt == JsonToken.START_ARRAY) {
                getUsersList(jp, data.getAccountId(), friendship, owner_id, userlist_values, author_values, user_values);
            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                String key;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    key = jp.getCurrentName();
                    jp.nextValue();
                    if ("users".equals(key)) {
                        getUsersList(jp, data.getAccountId(), friendship, owner_id, userlist_values, author_values, user_values);
                        continue;
                    }
                    jp.skipChildren();
                }
            }
            jp.close();
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
            // All three lists grow together in getUsersList, so they have equal size. Users and
            // Authors are therefore written exactly when UserLists rows exist.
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
                // For type 25 the page counter goes up once per non-empty page. An empty page
                // resets it to 0, so the next search starts from the beginning.
                switch (data.getParserType()) {
                    case TYPE_PARSER_SEARCHED_USERS:
                        searchedUsersNextPage++;
                        break;
                }
            } else {
                switch (data.getParserType()) {
                    case TYPE_PARSER_SEARCHED_USERS:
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

    /**
     * Stores the users who retweeted a tweet, taken from a root array of retweet statuses. They
     * become UserLists rows of type TYPE_RETWEETERS owned by the tweet id, plus Users and Authors
     * rows. Aux data out is the count bulkInsert returns for the UserLists rows, or 0 on absent
     * test data, an unknown account or any Throwable.
     */
    @SuppressWarnings("unused")
    private static void parseRetweeters(JsonParser jp, CollectedData data) {
        // Start time shared by the parse, insert and total timing logs.
        long start_rt = SystemClock.uptimeMillis();

        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
            data.setAuxData(0);
            return;
        }
        Account acc = AccountManager.getAccount(data.getAccountId());
        if (acc == null) {
            data.setAuxData(0);
            return;
        }
        // Aux slot 0 must hold a Long tweet id. It is stored as owner_id on each UserLists row. A
        // wrong type throws inside the try, so the result becomes 0.
        long tweetId = (Long) data.getAuxData()[0];
        List<ContentValues> userlist_values = new ArrayList<>(200);
        List<ContentValues> author_values   = new ArrayList<>(200);
        List<ContentValues> user_values     = new ArrayList<>(200);
        // Ids already queued from this response. A user who retweeted twice yields one row: the
        // second status finds the id here.
        List<String>        added_userids   = new ArrayList<>(200);
        JsonToken jt;
        try {
            jt = jp.nextToken();
            if (jt == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // A JSON null element reads as 'null' and is skipped with a log line.
                    if (getStringObject(jp.getText()) == null) {
                        Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                        continue;
                    }

                    // A non-object element stops the whole array scan after logging its name and
                    // text. Rows gathered so far are still inserted.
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
                    // Reset for every retweet status, so a status with no user object adds
                    // nothing.
                    String user_id = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        key = jp.getCurrentName();
                        jp.nextValue();
                        // Only the user member of each retweet status is read. The retweet's own
                        // text and ids are skipped.
                        if ("user".equals(key)) {
                            boolean alreadyadded = false;
                            ContentValues au_values = new ContentValues(5); //Author
                            ContentValues us_values = new ContentValues(12); //User
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                key = jp.getCurrentName();
                                jp.nextValue();
                                if ("id".equals(key)) {//user id
                                    user_id = jp.getText();
                                    // A repeated id sets alreadyadded. screen_name is still read
                                    // into au_values, but those values are thrown away after the
                                    // loop.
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
                                // For a repeated user, every member from here on is skipped whole.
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
                                    String tmp = getStringObject(jp.getText());
                                    if (tmp == null)
                                        tmp = "";
                                    us_values.put("profile_url"  , tmp );
                                    continue;
                                }
                                if ("location".equals(key)) {
                                    // An array value for location, and likewise for description
                                    // below, is skipped, and the column stays unset.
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
                            // Rows are queued only for a first-seen user that has an id.
                            if (alreadyadded || user_id == null)
                                continue;
                            ContentValues ul_values = new ContentValues(5);
                            ul_values.put("account_id"           , data.getAccountId());
                            ul_values.put("user_id"              , user_id);
                            ul_values.put("friendship", DB.Twitter.UserLists.TYPE_RETWEETERS);
                            // owner_id holds the tweet id here, not a user id, which ties these
                            // rows to that tweet.
                            ul_values.put("owner_id"             , tweetId);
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
            // Only the UserLists count becomes the result. The Authors and Users counts are not
            // used.
            int ok = DbProvider.contentResolver.bulkInsert(
                    DB.Twitter.UserLists.URI
                    , userlist_values.toArray(new ContentValues[userlist_values.size()])
            );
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
            // Throwable is caught, so errors as well as exceptions give 0.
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
     * Reads a JSON array of user objects from the current START_ARRAY to its END_ARRAY. For each
     * user with an id it appends one UserLists row, one Authors row and one Users row, so the
     * three lists stay the same size. Returns true when any element produced author values, even
     * one without an id. It stops early at the first element that is not an object, leaving the
     * rest of the array unread.
     */
    private static boolean getUsersList(JsonParser jp, String accountId, int friendship, long ownerId
            , List<ContentValues> userlist_values, List<ContentValues> author_values
            , List<ContentValues> user_values) throws IOException {
        String user_id;
        boolean hasusers = false;
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            // A JSON null element reads as 'null' and is skipped.
            if (getStringObject(jp.getText()) == null) {
                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                continue;
            }
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                //an error has occured... let's just stop parsing...
                Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
                break;
            }
            // parseUser leaves the parser on this user's END_OBJECT, so the next nextToken reaches
            // the next element or the array end.
            ContentValues[] user = parseUser(jp);
            ContentValues au_values = user[0]; //Author
            ContentValues us_values = user[1]; //User
            user_id = null;
            // au_values is empty only for an object with none of the author members. Such a user
            // neither sets hasusers nor adds rows.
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
            // The account id binds the user row to this account, and all relation flags start at
            // 0.
            us_values.put("account_id"         , accountId);
            us_values.put("is_blocked", 0);
            us_values.put("is_follower", 0);
            us_values.put("is_friend", 0);
            user_values.add(us_values);
        }
        return hasusers;
    }

    /**
     * Stores the lists a user belongs to as Lists rows, plus an Authors row for each list's
     * creator. The input is an object holding a lists array and a next_cursor. Aux data in: [user
     * id Long], used both as owner_id and as the cursor map key. No aux result is set.
     */
    private static void parseListsMemberOf(JsonParser jp, CollectedData data) {
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) return;

        Account acc = AccountManager.getAccount(data.getAccountId());
        if (acc == null)
            return;
        // The cast runs before the try, so a null aux array or a non-Long slot throws out of this
        // method.
        long twitter_userid = (Long) data.getAuxData()[0];
        // Stays -1 unless the parser type is TYPE_PARSER_LISTS_MEMBER_OF.
        int listType = -1;
        switch (data.getParserType()) {
            case TYPE_PARSER_LISTS_MEMBER_OF:
                listType = DB.Twitter.Lists.MEMBER_OF;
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
                            // Per-list fields, declared fresh for every array element so no value
                            // carries over.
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
                                if ("id".equals(key)) {//list id
                                    list_id = jp.getText();
                                    continue;
                                }
                                // The nested user is the list's creator. Its id becomes
                                // creator_id, and its profile becomes an Authors row.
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
                                    // The creator's author row is kept only when that user had an
                                    // id.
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
                                    // A null or 'null' description becomes an empty string before
                                    // cleanText.
                                    if (getStringObject(txt) == null) {
                                        description = "";
                                    } else {
                                        description = txt;
                                    }
                                    continue;
                                }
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
                            // A list without an id is dropped along with its counts. Its creator's
                            // author row was already queued.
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
                                // is_followed is 1 only for a SUBSCRIBED_TO list whose owner is
                                // this account's own user, and 0 otherwise.
                                if (listType == DB.Twitter.Lists.SUBSCRIBED_TO && twitter_userid == AccountManager.getTwitterID(data.getAccountId()))
                                    li_values.put("is_followed"     , 1);
                                else
                                    li_values.put("is_followed"     , 0);

                                list_values.add(li_values);
                            }
                        }//lists array end
                        continue;
                    }
                    // The cursor is read at root level, before or after the lists array, as raw
                    // text.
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
            // With lists, the method inserts, notifies and stores the cursor for this user. With
            // none, it removes the cursor entry for this user.
            if (list_values.size() > 0) {
                DbProvider.contentResolver.bulkInsert(
                        DB.Twitter.Lists.URI
                        , list_values.toArray(new ContentValues[list_values.size()])
                );
                DbProvider.contentResolver.bulkInsert(
                        DB.Twitter.Authors.URI
                        , author_values.toArray(new ContentValues[author_values.size()])
                );
                DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
                //now check to fill up the cursors
                switch (data.getParserType()) {
                    case TYPE_PARSER_LISTS_MEMBER_OF:
                        // For type 27 the map keeps the raw next_cursor text per user id, which
                        // may be null if the response had none. An empty page removes the entry
                        // instead.
                        lists_memberof_cursors.put(twitter_userid, nextcursor);
                        break;
                }
            } else {
                switch (data.getParserType()) {
                    case TYPE_PARSER_LISTS_MEMBER_OF:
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

	/**
	 * Stores a root array of list objects as Lists rows of type SUBSCRIBED_TO owned by the aux
	 * user id, plus Authors rows for their creators. Aux data in: [owner id Long]. Lists without
	 * an id are dropped, and nothing is written when the array holds none.
	 */
	private static void parseLists(final JsonParser jp, final CollectedData data) {
		if(BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
			return;
		}
		final Account account = AccountManager.getAccount(data.getAccountId());
		if(account == null) {
			return;
		}
		// The cast runs outside the try, so a null aux array or a non-Long slot throws out of this
		// method.
		final long ownerId = (Long)data.getAuxData()[0];
		String txt, key;
		ContentValues values, authorValues;
		final List<ContentValues> listValues = new ArrayList<ContentValues>(50);
		final List<ContentValues> authorListValues = new ArrayList<ContentValues>(50);
		// Declared once and reset per element below, so one list's values never leak into the
		// next.
		String listId = null, usId = null, description = null, subscribers = null, members = null, listFullName = null;
		int listMode = -1;
		try {
			if(jp.nextToken() == JsonToken.START_ARRAY) {
				while(jp.nextToken() != JsonToken.END_ARRAY) {
					// A JSON null element reads as 'null' and is skipped. A non-object element
					// ends the scan with whatever was gathered.
					if((txt = getStringObject(jp.getText())) == null) {
						Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
						continue;
					} else if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
						Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
						break;
					}
					listId = null;
					usId = null;
					listFullName = null;
					description = null;
					listMode = -1;
					subscribers = null;
					members = null;
					values = new ContentValues(11);
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if("id".equals(key)) {
							listId = jp.getText();
						} else if("user".equals(key)) {
							// The creator's author values, fresh for every list. They are kept
							// only if the user object had an id.
							authorValues = new ContentValues(5);
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								key = jp.getCurrentName();
								jp.nextValue();
								if("id".equals(key)) {
									usId = jp.getText();
									authorValues.put("_id", usId);
								} else if("protected".equals(key)) {
									authorValues.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0);
								} else if("screen_name".equals(key)) {
									authorValues.put("screen_name", jp.getText());
								} else if("name".equals(key)){
									authorValues.put("full_name", jp.getText());
								} else if("profile_image_url".equals(key)) {
									authorValues.put("avatar_url", jp.getText().replace("_normal.", "."));
								} else {
									jp.skipChildren();
								}
							}
							if(usId != null) {
								authorListValues.add(authorValues);
							}
						} else if("full_name".equals(key)) {
							listFullName = jp.getText();
						} else if("description".equals(key)) {
							// A null or 'null' description becomes an empty string.
							txt = jp.getText();
							if(getStringObject(txt) == null) {
								description = "";
							} else {
								description = txt;
							}
						} else if("mode".equals(key)) {
							if(jp.getText().equalsIgnoreCase("public")) {
								listMode = 1;
							} else {
								listMode = 0;
							}
						} else if("subscriber_count".equals(key)) {
							subscribers = jp.getText();
						} else if("member_count".equals(key)) {
							members = jp.getText();
						} else {
							jp.skipChildren();
						}
					}
					if(listId != null) {
						values.put("list_id", listId);
						values.put("account_id", data.getAccountId());
						values.put("creator_id", usId);
						values.put("owner_id", ownerId);
						values.put("list_full_name", listFullName);
						values.put("list_description", Utils.cleanText(description));
						values.put("list_mode", listMode);
						values.put("subscriber_count", subscribers);
						values.put("member_count", members);
						values.put("list_type", DB.Twitter.Lists.SUBSCRIBED_TO);
						// is_followed is 1 when the owner passed in is this account's own user id,
						// so lists fetched for another user get 0.
						if(ownerId == AccountManager.getTwitterID(data.getAccountId())) {
							values.put("is_followed", 1);
						} else {
							values.put("is_followed", 0);
						}
						listValues.add(values);
					}
				}
			}
			jp.close();
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// Lists are inserted, then authors, then a single notify on the lists URI. An empty
			// result writes and notifies nothing.
			if(listValues.size() > 0) {
				DbProvider.contentResolver.bulkInsert(DB.Twitter.Lists.URI, listValues.toArray(new ContentValues[listValues.size()]));
				DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorListValues.toArray(new ContentValues[authorListValues.size()]));
				DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
			}
		} catch(Exception ex) {
			Utils.printStackTrace(ex);
		} finally {
			if(jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch(IOException ex) {
					Utils.printStackTrace(ex);
				}
			}
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
		}
	}

	/**
	 * Stores a root array of direct messages as DirectMessages rows, with their senders and
	 * recipients as Authors and Users rows. Short URLs in the text are replaced by their expanded
	 * form, and the pairs are kept in a urls column. dm_type is TYPE_SENT when the sender is this
	 * account's own user and TYPE_RECEIVED otherwise. No aux result is set.
	 */
	private static void parseDirectMessages(final JsonParser jp, final CollectedData data) {
		final long startTime = SystemClock.uptimeMillis();
		if(BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
			return;
		}
		final Account account = AccountManager.getAccount(data.getAccountId());
		if(account == null) {
			return;
		}
		// The own user id as text, compared with the sender id text of each message.
		final String myId = String.valueOf(AccountManager.getTwitterID(data.getAccountId()));
		String txt, urlOrig, urlExpanded, key;
		ContentValues values, authorValues, userValues;
		final List<ContentValues> dmListValues = new ArrayList<ContentValues>(200);
		final List<ContentValues> authorListValues = new ArrayList<ContentValues>(200);
		final List<ContentValues> userListValues = new ArrayList<ContentValues>(200);
		// User ids already queued from this response, so a user who sends or receives several
		// messages is stored once.
		final List<String> userIds = new ArrayList<String>(200);
		String dmSent, dmId;
		ContentValues[] user;
		String usId;
		String sender = null, recipient = null;
		boolean isUserDuplicate;
		HashMap<String, String> urls;
		// Reused for every message. setLength(0) clears it before each one.
		StringBuilder sbUrls = new StringBuilder(128);
		try {
			if(jp.nextToken() == JsonToken.START_ARRAY) {
				while(jp.nextToken() != JsonToken.END_ARRAY) {
					if((txt = getStringObject(jp.getText())) == null) {
						Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
						continue;
					} else if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
						Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
						break;
					}
					// Per-message values reset at the start of each array element.
					dmId = null; txt = null; dmSent = null; sender = null; recipient = null;
					// Maps expanded URL to short URL. A fresh map per message keeps one message's
					// links out of the next.
					urls = new HashMap<String, String>();
					values = new ContentValues(12);
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if("id".equals(key)) {
							dmId = jp.getText();
						} else if("sender".equals(key) || "recipient".equals(key)) {
							isUserDuplicate = false;
							user = parseUser(jp);
							authorValues = user[0];
							userValues = user[1];
							usId = authorValues.getAsString("_id");
							if("sender".equals(key)) {
								sender = usId;
							} else if("recipient".equals(key)) {
								recipient = usId;
							}
							// A repeated user still fills sender or recipient but is not queued
							// again.
							if(userIds.contains(usId)) {
								isUserDuplicate = true;
							}
							if(!isUserDuplicate && usId != null) {
								authorListValues.add(authorValues);
								userValues.put("account_id", data.getAccountId());
								userValues.put("is_blocked", 0);
								userValues.put("is_follower", 0);
								userValues.put("is_friend", 0);
								userListValues.add(userValues);
								userIds.add(usId);
							}
						} else if("text".equals(key)) {
							txt = jp.getText();
							// A JSON null text becomes an empty string.
							if(getStringObject(txt) == null) {
								txt = "";
							}
						} else if("created_at".equals(key)) {
							dmSent = jp.getText();
						} else if("entities".equals(key)) {
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								key = jp.getCurrentName();
								jp.nextValue();
								// Only entities.urls is read. A pair counts only when both url and
								// expanded_url are present and not null.
								if("urls".equals(key)) {
									while(jp.nextToken() != JsonToken.END_ARRAY) {
										urlOrig = null; urlExpanded = null;
										while(jp.nextToken() != JsonToken.END_OBJECT) {
											key = jp.getCurrentName();
											jp.nextValue();
											if("url".equals(key)) {
												urlOrig = getStringObject(jp.getText());
											} else if("expanded_url".equals(key)) {
												urlExpanded = getStringObject(jp.getText());
											} else {
												jp.skipChildren();
											}
										}
										if(urlOrig != null && urlExpanded != null) {
											// Keyed by the expanded URL, so two entries with the
											// same expanded URL keep the later short URL.
											urls.put(urlExpanded, urlOrig);
										}
									}
								} else {
									jp.skipChildren();
								}
							}
						} else {
							jp.skipChildren();
						}
					}
					// A message without an id is dropped, though its users may already be queued.
					if(dmId != null) {
						values.put("my_dm_id", dmId);
						values.put("account_id", data.getAccountId());
						values.put("sender_id", sender);
						values.put("recipient_id", recipient);
						sbUrls.setLength(0);
						Iterator<String> it = urls.keySet().iterator();
						String originalUrl;
						// Example: one pair E to S gives the urls column 'E^S' once the trailing
						// '|' is cut, and every S in the message text becomes E.
						while(it.hasNext()) {
							urlExpanded = it.next();
							originalUrl = urls.get(urlExpanded);
							sbUrls.append(urlExpanded);
							sbUrls.append('^');
							sbUrls.append(originalUrl);
							sbUrls.append('|');
							txt = txt.replace(originalUrl, urlExpanded);
						}
						if(sbUrls.length() > 0) {
							values.put("urls", sbUrls.substring(0, sbUrls.length() - 1));
						}
						values.put("message", Utils.cleanText(txt));
						if(dmSent != null) {
							StringBuilder sentDate = new StringBuilder(dmSent);
							// Same created_at cut as in the tweet parsers: the offset and its
							// leading space go before parsing. An unparsable date leaves dm_sent
							// unset.
							sentDate.delete(DAY_MONTH_TIME_LEN, dmSent.length() - YEAR_LEN - 1);
							try {
								values.put("dm_sent", DateTime.parse(sentDate.toString(), 0));
							} catch(IllegalArgumentException ex) {
								Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", ex.getMessage());
							}
						} else {
							// Without created_at, the current time in milliseconds is stored.
							values.put("dm_sent", System.currentTimeMillis());
						}
						values.put("dm_type", sender.equals(myId)
								? DB.Twitter.DirectMessages.TYPE_SENT
								: DB.Twitter.DirectMessages.TYPE_RECEIVED);
						dmListValues.add(values);
					}
				}
			}
			jp.close();
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			Utils.printLogInfo("PARSE_DM", "parse time: ", SystemClock.uptimeMillis() - startTime);
			long start = SystemClock.uptimeMillis();
			// DirectMessages are inserted first, then authors, then users. The returned counts are
			// not used.
			DbProvider.contentResolver.bulkInsert(DB.Twitter.DirectMessages.URI, dmListValues.toArray(new ContentValues[dmListValues.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorListValues.toArray(new ContentValues[authorListValues.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, userListValues.toArray(new ContentValues[userListValues.size()]));
			Utils.printLogInfo("PARSE_DM", "insert time: ", SystemClock.uptimeMillis() - start);
		} catch(Exception ex) {
			Utils.printStackTrace(ex);
		} finally {
			if(jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch(IOException ex) {
					Utils.printStackTrace(ex);
				}
			}
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			Utils.printLogInfo("PARSE_DM", "total time: ", SystemClock.uptimeMillis() - startTime);
		}
	}


    /**
     * Parses a Twitter timeline JSON stream and stores the tweets, authors, users and
     * timeline entries in the database.
     */
    private static void parseTimeline(final JsonParser jp, final CollectedData data) {
        // Start time for the parse, insert and total timing logs.
        long startTime = SystemClock.uptimeMillis();

        // Every early exit and the catch set the same (true, 0) result: sinceIdFound true and no
        // new rows.
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
            data.setAuxData(true, 0);

            return;
        }

        Account account = AccountManager.getAccount(data.getAccountId());

        if (account == null) {
            data.setAuxData(true, 0);

            return;
        }

        // The own id and login decide the tweet type: own tweet, reply to or mention of this
        // account, or plain tweet.
        String sMyId = String.valueOf(AccountManager.getTwitterID(data.getAccountId()));
        String sMyLogin = account.getName();
        boolean notify = false;

        long maxId = -1, sinceId = -1;
        long ownerId = -1;
        long listId = -1;
        int timeline = 0;

        String parentId = null;

        // Aux layouts by type. Home and mentions: [notify, maxId, sinceId, parentId]. User
        // timeline and favorites: [notify, ownerId, maxId, sinceId]. List timeline: [notify,
        // ownerId, listId, maxId, sinceId]. The three retweet views: [notify, maxId, sinceId].
        // notify is Boolean, ids are Long and parentId is String.
        switch (data.getParserType()) {
            case TYPE_PARSER_HOME_TIMELINE:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                parentId = (String) data.getAuxData()[3];
                // parentId, read only for home and mentions, names the account whose saved
                // position is raised after insertion instead of this one.
                timeline = DB.Twitter.Timelines.TYPE_HOME_TIMELINE;
                break;
            case TYPE_PARSER_USER_TIMELINE:
                ownerId = (Long) data.getAuxData()[1];
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[2];
                sinceId = (Long) data.getAuxData()[3];
                timeline = DB.Twitter.Timelines.TYPE_USER_TIMELINE;
                break;
            case TYPE_PARSER_FAVORITES:
                ownerId = (Long) data.getAuxData()[1];
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[2];
                sinceId = (Long) data.getAuxData()[3];
                timeline = DB.Twitter.Timelines.TYPE_FAVORITES;
                break;
            case TYPE_PARSER_MENTIONS:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                timeline = DB.Twitter.Timelines.TYPE_MENTIONS;
                parentId = (String) data.getAuxData()[3];
                break;
            // A list timeline leaves timeline at 0. Its rows go to ListInfo instead of Timelines.
            case TYPE_PARSER_LIST_TIMELINE:
                ownerId = (Long) data.getAuxData()[1];
                listId = (Long) data.getAuxData()[2];
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[3];
                sinceId = (Long) data.getAuxData()[4];
                break;
            case TYPE_PARSER_RT_BY_OTHERS:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                timeline = 4;
                break;
            case TYPE_PARSER_RT_BY_ME:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                timeline = 5;
                break;
            case TYPE_PARSER_RT_OF_ME:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                timeline = DB.Twitter.Timelines.TYPE_RT_OF_ME;
                break;
            default:
                // nothing to do
                break;
        }

        // The bounds as text, for comparison with each tweet's id text.
        String sMaxId = String.valueOf(maxId);
        String sSinceId = String.valueOf(sinceId);
        // A negative sinceId or maxId means that bound was not requested, so it counts as already
        // met. Example: sinceId -1 gives sinceIdFound true from the start.
        boolean sinceIdFound = sinceId < 0;
        boolean lastTweetCollected = maxId < 0;

        // temp data
        boolean fRetweet = false;

        // Per-tweet values, reset at the top of every array element.
        String text = null, tweetId = null, senderId = null,
                source = null, sent = null;
        String retweetedBy = null, retweetedById = null;

        int favorite = 0;

        String fromUserName = null; // tweet author ~

        String replyTo = null, replyToStatus = null, replyToUserId = null;

        String retweetCount = null;

        String originalId = null;

        // arrays to hold database insert data
        ArrayList<ContentValues> timelinesArray = new ArrayList<ContentValues>(200);
        ArrayList<ContentValues> tweetsArray = new ArrayList<ContentValues>(200);
        ArrayList<ContentValues> authorsArray = new ArrayList<ContentValues>(200);
        ArrayList<ContentValues> usersArray = new ArrayList<ContentValues>(200);
        // Holds each user id's first occurrence in this response. Later appearances skip their
        // detail fields and add no rows.
        ArrayList<String> userIdsArray = new ArrayList<String>(200);

        ContentValues timeline_CV, tweet_CV, author_CV, user_CV;
        float lat = 0.0f, lng = 0.0f;
        // urls maps expanded or display URL to short URL, and media maps display URL to media URL.
        // Both are cleared for every tweet.
        HashMap<String, String> urls = new HashMap<String, String>();
        HashMap<String, String> media = new HashMap<String, String>();

        try {
            String tmp, aux, aux2;
            // Id of the last tweet seen in the array. A gap row is placed there when sinceId was
            // not reached.
            String oldestTweetId = null;

            // first, move to array beginning:
            if (jp.nextToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // A JSON null element reads as 'null' and is skipped.
                    if (getStringObject(jp.getText()) == null) {
                        Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                        continue;
                    }

                    // reset temp vars ~
                    fRetweet = false;

                    text = null;
                    tweetId = null;
                    senderId = null;
                    source = null;
                    sent = null;

                    fromUserName = null;

                    replyTo = null;
                    replyToStatus = null;
                    replyToUserId = null;

                    favorite = 0;

                    lat = 0.0f;
                    lng = 0.0f;

                    retweetedBy = null;
                    retweetedById = null;

                    retweetCount = null;

                    originalId = null;

                    urls.clear();
                    media.clear();

                    tweet_CV = new ContentValues(24);

                    // A non-object element ends the scan after logging its name and text. Rows
                    // gathered so far are still stored.
                    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                        Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");

                        String key = jp.getCurrentName();
                        Utils.printLogInfo("TWITTER.STREAM", "key: ", key);
                        Utils.printLogInfo("TWITTER.STREAM", "value: ", jp.getText());

                        break;
                    }

                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String key = jp.getCurrentName();

                        jp.nextValue();

                        // Each id is checked against both bounds, so one pass tells whether the
                        // page reached sinceId and whether it contained maxId.
                        if ("id".equals(key)) {
                            aux = jp.getText();

                            tweetId = aux;
                            oldestTweetId = tweetId;

                            if (!sinceIdFound && tweetId.equalsIgnoreCase(sSinceId)) {
                                sinceIdFound = true;
                            }

                            if (!lastTweetCollected && tweetId.equalsIgnoreCase(sMaxId)) {
                                lastTweetCollected = true;
                            }
                        } else if ("user".equals(key)) {
                            // The top-level user is the tweet's sender, unless retweeted_status
                            // came first and set fRetweet. In that case it is the retweeter.
                            boolean dup = false;

                            author_CV = new ContentValues(5);
                            user_CV = new ContentValues(12);

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                key = jp.getCurrentName();

                                jp.nextValue();

                                if ("id".equals(key)) {
                                    // fRetweet files the id as retweeter or sender. A repeated id
                                    // sets dup, and from then on only screen_name is read.
                                    if (fRetweet) {
                                        retweetedById = jp.getText();

                                        if (userIdsArray.contains(retweetedById)) {
                                            dup = true;

                                            continue;
                                        }

                                        author_CV.put("_id", retweetedById);
                                        user_CV.put("my_user_id", retweetedById);
                                    } else {
                                        senderId = jp.getText();

                                        if (userIdsArray.contains(senderId)) {
                                            dup = true;

                                            continue;
                                        }

                                        author_CV.put("_id", senderId);
                                        user_CV.put("my_user_id", senderId);
                                    }
                                } else if ("screen_name".equals(key)) {
                                    aux = jp.getText();

                                    if (fRetweet) {
                                        retweetedBy = aux;
                                    } else {
                                        fromUserName = aux;
                                    }

                                    // screen_name is read even for a duplicate user, so the sender
                                    // or retweeter name is always known. The duplicate's author
                                    // values are discarded below.
                                    author_CV.put("screen_name", aux);
                                } else if (dup) {
                                    jp.skipChildren();
                                } else if ("protected".equals(key)) {
                                    int isProtected = 0;

                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        isProtected = 1;
                                    }

                                    author_CV.put("protected", isProtected);
                                } else if ("name".equals(key)) {
                                    author_CV.put("full_name", jp.getText());
                                } else if ("profile_image_url".equals(key)) {
                                    // Removes the '_normal' size suffix from the avatar file name,
                                    // e.g. 'pic_normal.png' becomes 'pic.png'.
                                    aux = jp.getText().replace("_normal.", ".");
                                    author_CV.put("avatar_url", aux);
                                } else if ("url".equals(key)) {
                                    aux = jp.getText();
                                    aux = getStringObject(aux);

                                    if (aux == null) {
                                        aux = "";
                                    }

                                    user_CV.put("profile_url", aux);
                                } else if ("location".equals(key)) {
                                    // An array value for location, and likewise for description
                                    // below, is skipped, and the column stays unset.
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    aux = jp.getText();
                                    aux = getStringObject(aux);

                                    if (aux == null) {
                                        aux = "";
                                    }

                                    user_CV.put("profile_location", aux);
                                } else if ("description".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    aux = jp.getText();
                                    aux = getStringObject(aux);

                                    if (aux == null) {
                                        aux = "";
                                    } else {
                                        aux = Utils.cleanText(aux);
                                    }

                                    user_CV.put("profile_description", aux);
                                } else if ("statuses_count".equals(key)) {
                                    user_CV.put("tweets_count", jp.getText());
                                } else if ("favourites_count".equals(key)) {
                                    user_CV.put("favorites_count", jp.getText());
                                } else if ("friends_count".equals(key)) {
                                    user_CV.put("friends_count", jp.getText());
                                } else if ("followers_count".equals(key)) {
                                    user_CV.put("followers_count", jp.getText());
                                } else if ("verified".equals(key)) {
                                    int isVerified = 0;

                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        isVerified = 1;
                                    }

                                    user_CV.put("verified", isVerified);
                                } else {
                                    jp.skipChildren();
                                }
                            }

                            // for each user we are taking just first occurrence of its data

                            // put collected author's data to array only
                            // if we have valid twitter ID ~
                            if (!dup) {
                                // A first-seen user with an id is queued once in authors and
                                // users, with relation flags 0, and its id is recorded against
                                // later repeats.
                                if (fRetweet) {
                                    if (retweetedById != null) {
                                        authorsArray.add(author_CV);

                                        user_CV.put("account_id", data.getAccountId());
                                        user_CV.put("is_blocked", 0);
                                        user_CV.put("is_follower", 0);
                                        user_CV.put("is_friend", 0);

                                        usersArray.add(user_CV);
                                        userIdsArray.add(retweetedById);
                                    }
                                } else if (senderId != null) {
                                    authorsArray.add(author_CV);

                                    user_CV.put("account_id", data.getAccountId());
                                    user_CV.put("is_blocked", 0);
                                    user_CV.put("is_follower", 0);
                                    user_CV.put("is_friend", 0);

                                    usersArray.add(user_CV);
                                    userIdsArray.add(senderId);
                                }
                            }

                        } else if ("retweeted_status".equals(key)) {
                            // retweeted_status holds the original tweet: its id, user, text,
                            // entities and other fields are read here. After it, every later
                            // top-level member except id and user is skipped, because fRetweet is
                            // set.
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                key = jp.getCurrentName();
                                jp.nextValue();

                                if ("id".equals(key)) {
                                    // Seeing the inner id is what marks the tweet as a retweet.
                                    // originalId keeps the original tweet's id.
                                    fRetweet = true;

                                    aux = jp.getText();
                                    originalId = aux;
                                } else if ("user".equals(key)) {
                                    boolean dup = false;
                                    ContentValues author_vals = new ContentValues(5);
                                    ContentValues user_vals = new ContentValues(12);

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        key = jp.getCurrentName();

                                        jp.nextValue();

                                        if ("id".equals(key)) {
                                            // The id already in senderId, from a top-level user
                                            // read before this object, moves to retweetedById, and
                                            // the original author becomes the sender. Example:
                                            // top-level user 10, then original author 20, gives
                                            // sender 20 retweeted by 10. If the top-level user
                                            // comes later, fRetweet files 10 as retweeter
                                            // directly.
                                            retweetedById = senderId; // before
                                            senderId = jp.getText(); // now

                                            if (userIdsArray.contains(senderId)) {
                                                dup = true;

                                                continue;
                                            }

                                            author_vals.put("_id", senderId);
                                            user_vals.put("my_user_id", senderId);
                                        } else if ("screen_name".equals(key)) {
                                            // before
                                            retweetedBy = fromUserName;
                                            // now
                                            fromUserName = jp.getText();

                                            author_vals.put("screen_name", fromUserName);
                                        } else if (dup) {
                                            jp.skipChildren();
                                        } else if ("protected".equals(key)) {
                                            int isProtected = 0;

                                            if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                                isProtected = 1;
                                            }

                                            author_vals.put("protected", isProtected);
                                        } else if ("name".equals(key)) {
                                            author_vals.put("full_name", jp.getText());
                                        } else if ("profile_image_url".equals(key)) {
                                            aux = jp.getText().replace("_normal.", ".");
                                            author_vals.put("avatar_url", aux);
                                        } else if ("url".equals(key)) {
                                            aux = jp.getText();
                                            aux = getStringObject(aux);

                                            if (aux == null) {
                                                aux = "";
                                            }

                                            user_vals.put("profile_url", aux);
                                        } else if ("location".equals(key)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();

                                                continue;
                                            }

                                            aux = jp.getText();
                                            aux = getStringObject(aux);

                                            if (aux == null) {
                                                aux = "";
                                            }

                                            user_vals.put("profile_location", aux);
                                        } else if ("description".equals(key)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();

                                                continue;
                                            }

                                            aux = jp.getText();
                                            aux = getStringObject(aux);

                                            if (aux == null) {
                                                aux = "";
                                            } else {
                                                aux = Utils.cleanText(aux);
                                            }

                                            user_vals.put("profile_description", aux);
                                        } else if ("statuses_count".equals(key)) {
                                            user_vals.put("tweets_count", jp.getText());
                                        } else if ("favourites_count".equals(key)) {
                                            user_vals.put("favorites_count", jp.getText());
                                        } else if ("friends_count".equals(key)) {
                                            user_vals.put("friends_count", jp.getText());
                                        } else if ("followers_count".equals(key)) {
                                            user_vals.put("followers_count", jp.getText());
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }

                                    // put collected author's data to array only
                                    // if we have valid twitter ID ~
                                    if (!dup && senderId != null) {
                                        authorsArray.add(author_vals);

                                        user_vals.put("account_id", data.getAccountId());
                                        user_vals.put("is_blocked", 0);
                                        user_vals.put("is_follower", 0);
                                        user_vals.put("is_friend", 0);

                                        usersArray.add(user_vals);
                                        userIdsArray.add(senderId);
                                    }
                                } else if ("text".equals(key)) {
                                    // The original tweet's text replaces any top-level text read
                                    // before retweeted_status. A JSON null becomes an empty
                                    // string.
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    if (aux2 == null) {
                                        text = "";
                                    } else {
                                        text = aux;
                                    }
                                } else if ("source".equals(key)) {
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    if (aux2 == null) {
                                        source = "";
                                    } else {
                                        source = aux;
                                    }
                                } else if ("favorited".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        favorite = 1;
                                    } else {
                                        favorite = 0;
                                    }
                                }
                                // following fields are twitter specific:
                                // original date
                                else if ("created_at".equals(key)) {
                                    sent = jp.getText();
                                }
                                // reply-to info
                                else if ("in_reply_to_screen_name".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    replyTo = jp.getText();
                                    replyTo = getStringObject(replyTo);
                                } else if ("in_reply_to_status_id".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    replyToStatus = jp.getText();
                                } else if ("in_reply_to_user_id".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    replyToUserId = jp.getText();
                                } else if ("retweet_count".equals(key)) {
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    if (aux2 == null) {
                                        retweetCount = "0";
                                    } else {
                                        retweetCount = aux;
                                    }
                                } else if ("coordinates".equals(key)) {
                                    // A JSON null coordinates value reads as 'null' and is
                                    // skipped. Otherwise the object's inner coordinates array is
                                    // read.
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    if (aux2 == null) {
                                        continue;
                                    }

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        key = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("coordinates".equals(key)) {
                                            // first float is longitude, second is latitude
                                            int i = 0;

                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                // Only float tokens fill the two slots. Other tokens
                                                // in the array are passed over without moving to the
                                                // next slot.
                                                if (jp.getCurrentToken() != JsonToken.VALUE_NUMBER_FLOAT) {
                                                    continue;
                                                }

                                                switch (i) {
                                                    case 0:
                                                        lng = jp.getFloatValue();
                                                        break;
                                                    case 1:
                                                        lat = jp.getFloatValue();
                                                        break;
                                                } // switch()

                                                i++;
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                } else if ("entities".equals(key)) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        key = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("urls".equals(key)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String eurl = null;

                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    key = jp.getCurrentName();

                                                    jp.nextValue();

                                                    // read only needed ~
                                                    if ("url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        url = aux;
                                                    } else if ("expanded_url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        eurl = aux;
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }

                                                // null check ~
                                                if (url != null && eurl != null) {
                                                    urls.put(eurl, url);
                                                }
                                            }
                                        } else if ("media".equals(key)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String eurl = null;
                                                String murl = null;

                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    key = jp.getCurrentName();

                                                    jp.nextValue();

                                                    // read only needed ~
                                                    if ("url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        url = aux;
                                                    } else if ("display_url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        // fix if not containing http ~
                                                        if (!aux.contains("http")) {
                                                            aux = "http://" + aux;
                                                        }

                                                        eurl = aux;
                                                    } else if ("media_url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        murl = aux;
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }

                                                // null check ~
                                                if (url != null && eurl != null) {
                                                    // media keeps the media_url for each display URL.
                                                    // The short URL also goes into urls, so the text
                                                    // rewrite covers media links.
                                                    media.put(eurl, murl);
                                                    urls.put(eurl, url);
                                                }
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                } else {
                                    jp.skipChildren();
                                }
                            }
                        } else {
                            // handle case when we just collected retweeted_status object
                            if (fRetweet) {
                                // Top-level fields after retweeted_status are skipped, so they
                                // cannot overwrite the original tweet's values.
                                jp.skipChildren();

                                continue;
                            }

                            // Same field handling as inside retweeted_status, applied to a plain
                            // tweet or to top-level fields that come before retweeted_status.
                            if ("text".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    text = "";
                                } else {
                                    text = aux;
                                }
                            } else if ("source".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    source = "";
                                } else {
                                    source = aux;
                                }
                            } else if ("favorited".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                    favorite = 1;
                                } else {
                                    favorite = 0;
                                }
                            }
                            // following fields are twitter specific:
                            // original date
                            else if ("created_at".equals(key)) {
                                sent = jp.getText();
                            }
                            // reply-to info
                            else if ("in_reply_to_screen_name".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    jp.skipChildren();

                                    continue;
                                }

                                replyTo = jp.getText();
                                replyTo = getStringObject(replyTo);
                            } else if ("in_reply_to_status_id".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    jp.skipChildren();

                                    continue;
                                }

                                replyToStatus = jp.getText();
                            } else if ("in_reply_to_user_id".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    jp.skipChildren();

                                    continue;
                                }

                                replyToUserId = jp.getText();
                            } else if ("retweet_count".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    retweetCount = "0";
                                } else {
                                    retweetCount = aux;
                                }
                            } else if ("coordinates".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    continue;
                                }

                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    key = jp.getCurrentName();
                                    jp.nextValue();

                                    if ("coordinates".equals(key)) {
                                        // first float is longitude, second is latitude
                                        int i = 0;

                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            if (jp.getCurrentToken() != JsonToken.VALUE_NUMBER_FLOAT) {
                                                continue;
                                            }

                                            switch (i) {
                                                case 0:
                                                    lng = jp.getFloatValue();
                                                    break;
                                                case 1:
                                                    lat = jp.getFloatValue();
                                                    break;
                                            } // switch()

                                            i++;
                                        }
                                    } else {
                                        jp.skipChildren();
                                    }
                                }
                            } else if ("entities".equals(key)) {
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    key = jp.getCurrentName();
                                    jp.nextValue();

                                    if ("urls".equals(key)) {
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            String url = null;
                                            String eurl = null;

                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                key = jp.getCurrentName();

                                                jp.nextValue();

                                                // read only needed ~
                                                if ("url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    url = aux;
                                                } else if ("expanded_url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    eurl = aux;
                                                } else {
                                                    jp.skipChildren();
                                                }
                                            }

                                            // null check ~
                                            if (url != null && eurl != null) {
                                                urls.put(eurl, url);
                                            }
                                        }
                                    } else if ("media".equals(key)) {
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            String url = null;
                                            String eurl = null;
                                            String murl = null;

                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                key = jp.getCurrentName();

                                                jp.nextValue();

                                                // read only needed ~
                                                if ("url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    url = aux;
                                                } else if ("display_url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    // fix if not containing http ~
                                                    if (!aux.contains("http")) {
                                                        aux = "http://" + aux;
                                                    }

                                                    eurl = aux;
                                                } else if ("media_url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    murl = aux;
                                                } else {
                                                    jp.skipChildren();
                                                }
                                            }

                                            // null check ~
                                            if (url != null && eurl != null) {
                                                media.put(eurl, murl);
                                                urls.put(eurl, url);
                                            }
                                        }
                                    } else {
                                        jp.skipChildren();
                                    }
                                }
                            } else {
                                // misc unused fields...
                                jp.skipChildren();
                            }
                        }
                    }

                    // A status without an id adds no tweet or timeline row, though its users may
                    // already be queued.
                    if (tweetId == null) {
                        continue;
                    }

                    // List timelines record the list id and status id in ListInfo. Other timelines
                    // record account, tweet, timeline code and owner in Timelines.
                    if (data.getParserType() == TYPE_PARSER_LIST_TIMELINE) {
                        timeline_CV = new ContentValues(2);

                        timeline_CV.put("info_list_id", listId);
                        timeline_CV.put("info_status_id", tweetId);
                    } else {
                        timeline_CV = new ContentValues(4);

                        timeline_CV.put("account_id", data.getAccountId());
                        timeline_CV.put("tweet_id", tweetId);
                        timeline_CV.put("timeline", timeline);
                        timeline_CV.put("owner_id", ownerId);
                    }

                    timelinesArray.add(timeline_CV);

                    // parse and translate links if any ~
                    if (urls.size() > 0) {
                        // Builds 'long^short|long^short' and rewrites every short URL in the text
                        // to its long form. The trailing '|' is cut below.
                        StringBuilder cache = new StringBuilder(128);

                        for (String url : urls.keySet()) {
                            aux = urls.get(url);
                            cache.append(url);
                            cache.append('^');
                            cache.append(aux);
                            cache.append('|');

                            // String.replace changes every occurrence, so a short URL repeated in
                            // the text is expanded each time.
                            text = text.replace(aux, url);
                        }

                        if (cache.length() > 0) {
                            tweet_CV.put("urls",
                                    cache.substring(0, cache.length() - 1));
                        }
                    }

                    // The media column joins the media URLs in map iteration order. With one entry
                    // it is just that URL.
                    if (media.size() > 0) {
                        StringBuilder cache = new StringBuilder(128);

                        for (String url : media.keySet()) {
                            aux = media.get(url);

                            cache.append(aux);
                        }

                        if (cache.length() > 0) {
                            tweet_CV.put("media", cache.toString());
                        }
                    }

                    tweet_CV.put("my_tweet_id", tweetId);
                    tweet_CV.put("sender_id", senderId);
                    tweet_CV.put("account_id", data.getAccountId());

                    tweet_CV.put("message", Utils.cleanText(text));
                    // The source member may arrive as an HTML link. getLinkText keeps only its
                    // visible text.
                    tweet_CV.put("source", getLinkText(source));
                    tweet_CV.put("favorited", favorite);
                    tweet_CV.put("in_reply_to_screen_name", replyTo);
                    tweet_CV.put("in_reply_to_status_id", replyToStatus);

                    tweet_CV.put("retweeted_by_id", retweetedById);
                    tweet_CV.put("retweeted_by_screen_name", retweetedBy);

                    tweet_CV.put("retweet_count", retweetCount);
                    tweet_CV.put("original_id", originalId);

                    // Stored only when both values are nonzero. A tweet without coordinates, where
                    // both stay 0, stores neither column.
                    if (lat != 0.0 && lng != 0.0) {
                        tweet_CV.put("longitude", lng);
                        tweet_CV.put("latitude", lat);
                    }

                    if (sent != null) {
                        StringBuilder tmpD = new StringBuilder(sent);

                        // The offset and the space before it are cut, e.g. delete(19, 25) on a
                        // 30-character value. An unparsable date leaves tweet_sent unset.
                        tmpD.delete(DAY_MONTH_TIME_LEN, sent.length() - YEAR_LEN - 1);

                        try {
                            tweet_CV.put("tweet_sent", DateTime.parse(tmpD.toString(), 0));
                        } catch (IllegalArgumentException e) {
                            Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", e.getMessage());
                        }
                    } else {
                        // Without created_at, the current time in milliseconds is stored.
                        tweet_CV.put("tweet_sent", System.currentTimeMillis());
                    }

                    // add mentions/replyTo... here
                    int tweetType = DB.Twitter.Tweets.TYPE_TWEET;

                    // Order of tests: own tweet first, then anything on the mentions timeline,
                    // then a reply to this login or user id, then an @login match in the text.
                    // Example: 'hi @Sam' read by account sam gives TYPE_MENTION.
                    if (!TextUtils.isEmpty(senderId) && senderId.equals(sMyId)) {
                        // our tweet
                        tweetType = DB.Twitter.Tweets.TYPE_OWN;
                    } else if (timeline == DB.Twitter.Timelines.TYPE_MENTIONS) {
                        // when found in mentions timeline
                        tweetType = DB.Twitter.Tweets.TYPE_MENTION;
                    } else if (sMyLogin.equalsIgnoreCase(replyTo) || sMyId.equals(replyToUserId)) {
                        // when explicitly specified
                        tweetType = DB.Twitter.Tweets.TYPE_MENTION;
                    } else {
                        // look for a mention of us in the text
                        Matcher mentionMatch = Utils.MENTION_PATTERN.matcher(text);
                        // reply is '@' plus the login. Each MENTION_PATTERN match is compared with
                        // it ignoring case.
                        String reply = '@' + sMyLogin;

                        while (mentionMatch.find()) {
                            if (mentionMatch.group().equalsIgnoreCase(reply)) {
                                tweetType = DB.Twitter.Tweets.TYPE_MENTION;
                                break;
                            }
                        }
                    }

                    tweet_CV.put("tweet_type", tweetType);

                    tweetsArray.add(tweet_CV);
                }
            }

            // Closed before the database work, so the stream is released early. The finally block
            // checks isClosed.
            jp.close();

            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }

            // Counts gap marker rows deleted below. It is subtracted from the insert count in the
            // result and in the position update.
            int deletedRecords = 0;
            StringBuilder where;

            // handle gap if any ~
            if (maxId > 0 && lastTweetCollected && data.getParserType() != TYPE_PARSER_LIST_TIMELINE) {
                // drop the gap marker at maxId
                where = new StringBuilder(100);

                where.append("account_id");
                where.append("=? AND ");
                where.append("tweet_id");
                where.append("=? AND ");
                where.append("timeline");
                where.append("=? AND ");
                where.append("owner_id");
                where.append('=');
                where.append('?');

                // The marker has timeline code timeline + TYPE_GAP_LOADING and sits at maxId. It
                // is deleted only when the page contained maxId and the timeline is not a list
                // timeline.
                if (DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI, where.toString(),
                        new String[] {data.getAccountId(), sMaxId,
                            String.valueOf(timeline + DB.Twitter.Timelines.TYPE_GAP_LOADING),
                            String.valueOf(ownerId)}) > 0) {
                    Utils.printLogInfo("TWITTER.STREAM", "deleting gap #", maxId);

                    deletedRecords++;
                }
            }

            // if sinceId was reached, drop its gap marker; otherwise mark a gap at the oldest tweet
            if (sinceId > 0 && oldestTweetId != null) {
                // Both branches need sinceId > 0 and at least one tweet id in the page. The list
                // timeline never deletes a since marker here.
                if (sinceIdFound) {
                    if (data.getParserType() != TYPE_PARSER_LIST_TIMELINE) {
                        where = new StringBuilder(100);

                        where.append("account_id");
                        where.append("=? AND ");
                        where.append("tweet_id");
                        where.append("=? AND ");
                        where.append("timeline");
                        where.append("=? AND ");
                        where.append("owner_id");
                        where.append('=');
                        where.append('?');

                        if (DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI, where.toString(),
                                new String[] {data.getAccountId(), sSinceId,
                                    String.valueOf(timeline + DB.Twitter.Timelines.TYPE_GAP),
                                    String.valueOf(ownerId)}) > 0) {
                            Utils.printLogInfo("TWITTER.STREAM", "deleting gap #", sinceId);

                            deletedRecords++;
                        }
                    }
                } else if (timelinesArray.size() != deletedRecords) {
                    // The gap row is skipped when the queued rows equal the deleted markers. For
                    // example, a page holding only the maxId tweet whose loading marker was
                    // deleted gives 1 == 1 and adds no gap.
                    Utils.printLogInfo("TWITTER.STREAM", "GAP in timeline!");

                    if (data.getParserType() == TYPE_PARSER_LIST_TIMELINE) {
                        timeline_CV = new ContentValues(2);
                    } else {
                        timeline_CV = new ContentValues(4);

                        timeline_CV.put("account_id", data.getAccountId());
                        timeline_CV.put("tweet_id", oldestTweetId);
                        timeline_CV.put("timeline", timeline + DB.Twitter.Timelines.TYPE_GAP);
                        timeline_CV.put("owner_id", ownerId);
                    }

                    timelinesArray.add(timeline_CV);
                }
            }

            Utils.printLogInfo("PARSE_TIMELINE", "parse time: ", SystemClock.uptimeMillis() - startTime);

            // now, bulk insert arrays to db ~
            long startInsert = SystemClock.uptimeMillis();

            // bi is the count bulkInsert returns for the timeline or ListInfo rows, gap row
            // included.
            int bi = 0;

            // timelines ~
            if (data.getParserType() == TYPE_PARSER_LIST_TIMELINE) {
                bi = DbProvider.contentResolver.bulkInsert(DB.Twitter.ListInfo.URI, timelinesArray.toArray(new ContentValues[timelinesArray.size()]));

                // The result is (sinceIdFound, bi - deletedRecords). For example, 20 rows inserted
                // and 1 marker deleted reports 19.
                data.setAuxData(sinceIdFound, (bi - deletedRecords));
            } else {
                bi = DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI, timelinesArray.toArray(new ContentValues[timelinesArray.size()]));

                data.setAuxData(sinceIdFound, (bi - deletedRecords));
            }

            // tweets ~
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Tweets.URI, tweetsArray.toArray(new ContentValues[tweetsArray.size()]));

            // authors ~
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorsArray.toArray(new ContentValues[authorsArray.size()]));

            // users ~
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, usersArray.toArray(new ContentValues[usersArray.size()]));

            // update account if home or mentions ~
            if ((bi - deletedRecords) > 0 && (timeline == DB.Twitter.Timelines.TYPE_HOME_TIMELINE
                    || timeline == DB.Twitter.Timelines.TYPE_MENTIONS)) {
                // Only home and mentions with a positive net count move the saved position, and
                // only when the account, or the parent account, is known.
                if (parentId != null) {
                    account = AccountManager.getAccount(parentId);
                }

                ContentValues cvAccount = null;

                if (account != null) {
                    cvAccount = new ContentValues(1);

                    switch (timeline) {
                        case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
                            // Example: home_pos 5 and 19 new rows give 24, set on the Account
                            // object and written to the row. iPos is declared in this case, and
                            // switch-block scope lets the mentions case assign it.
                            int iPos = account.getHomePos() + (bi - deletedRecords);

                            account.setHomePos(iPos);
                            cvAccount.put("home_pos", iPos);

                            break;
                        case DB.Twitter.Timelines.TYPE_MENTIONS:
                            iPos = account.getMentionsPos() + (bi - deletedRecords);

                            account.setMentionsPos(iPos);
                            cvAccount.put("mentions_pos", iPos);
                            break;
                    }

                    // The row updated is the parent account when parentId is set, and this account
                    // otherwise.
                    DbProvider.contentResolver.update(DB.Accounts.URI, cvAccount, "_id=?", new String[] {(parentId != null) ? parentId : data.getAccountId()});
                }
            }

            Utils.printLogInfo("PARSE_TIMELINE", "insert time: ", SystemClock.uptimeMillis() - startInsert);

            // The notify goes to the id-appended URI: the list id for list timelines, the timeline
            // code for the rest.
            if (notify) {
                if (data.getParserType() == TYPE_PARSER_LIST_TIMELINE) {
                    DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.ListInfo.URI, listId), null, false);
                } else {
                    DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.Timelines.URI, timeline), null, false);
                }
            }
        } catch (Throwable e) {
            Utils.printStackTrace(e);

            // Any Throwable gives the (true, 0) result, even if some inserts had already run.
            data.setAuxData(true, 0);
        } finally {
            // close the parser ~
            if (jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }

            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }

            Utils.printLogInfo("PARSE_TIMELINE", "total time: ", SystemClock.uptimeMillis() - startTime);
        }
    }

	/**
	 * We get the tweet's id and store it as aux data (-1 on failure).
	 * @param jp
	 * @param data
	 */
	private static void parseTweetId(final JsonParser jp, final CollectedData data) {
		// Testing
		if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
			// In testing mode a null or 'null' body returns -1. Closing is left to parseResponse.
			data.setAuxData(-1);
			return;
		}

		final Account account = AccountManager.getAccount(data.getAccountId());
		if (account == null) {
			data.setAuxData(-1);
			return;
		}

		try {
			// A fresh parser has no current token, so this step moves onto the root START_OBJECT
			// before the loop reads member names.
			if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
				jp.nextToken();
			}
			String currentName, id = null;

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				currentName = jp.getCurrentName();
				jp.nextValue();

				if ("id".equals(currentName)) {
					id = jp.getText();
					// Stops at the first id member. The rest of the object stays unread and is
					// closed in finally.
					break;
				} else {
					jp.skipChildren();
				}
			}
			// Without an id member the aux data keeps whatever it held before. Only exceptions and
			// early exits set -1.
			if (id != null) {
				// Long.parseLong on a non-numeric id throws, and the catch then sets -1.
				data.setAuxData(Long.parseLong(id)); // our tweet id
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(-1);
		} finally {
			if (jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch (IOException e) {
					Utils.printStackTrace(e);
				}
			}
			
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
		}
	}
	
	
	

    /**
     * Stores one status as a Tweets row, with up to two author and user rows: slot 0 for the
     * top-level user, slot 1 for the original author of a retweet. The tweet id is written to the
     * aux data as soon as it is read. Text, entities and other fields come from retweeted_status
     * when present, and the tweet type follows the same order as in parseTimeline.
     */
    private static void parseTweet(JsonParser jp, final CollectedData data) {
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
            return;
        }

        final Account account = AccountManager.getAccount(data.getAccountId());
        if (account == null) {
            return;
        }

        final String myId = String.valueOf(AccountManager.getTwitterID(data.getAccountId()));
        final String myName = account.getName();

        final ContentValues[] tweet = new ContentValues[1];
        // Slot 0 holds the top-level user. Slot 1 stays null unless retweeted_status has a user.
        final ContentValues[] authors = new ContentValues[2];
        final ContentValues[] users = new ContentValues[2];

        tweet[0] = new ContentValues(18);

        String myTweetId = null;
        int tweetType = DB.Twitter.Tweets.TYPE_TWEET;
        boolean retweet = false;
        String message = null;
        String source = null;
        int favorite = 0;
        String sent = null;
        String screen_name = null;
        String senderId = null;
        String inReplyTo = null;
        String inReplyToUserId = null;
        String inReplyToStatus = null;
        String retweetedById = null;
        String retweetedBy = null;
        String retweetCount = null;
        String originalId = null;
        float latitude = 0;
        float longitude = 0;
        HashMap<String, String> urls = new HashMap<String, String>();
        HashMap<String, String> media = new HashMap<String, String>();

        try {
            // Moves a fresh parser onto the root START_OBJECT. A parser already on it is left
            // where it is.
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                jp.nextToken();
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextValue(); // move to the value, or "[", or "{"
                if ("id".equals(fieldname)) {
                    myTweetId = jp.getText();
                    // Set as soon as the id is read, so the caller has the id even if a later step
                    // throws.
                    data.setAuxData(Long.parseLong(myTweetId));
                } else if ("user".equals(fieldname)) {
                    final ContentValues[] user = parseUser(jp);
                    authors[0] = user[0];
                    users[0] = user[1];
                    String id = authors[0].getAsString("_id");
                    String name = authors[0].getAsString("screen_name");
                    // When retweeted_status came first, the top-level user is the retweeter.
                    // Otherwise it is, for now, the sender.
                    if (retweet) {
                        retweetedById = id;
                        retweetedBy = name;
                    } else {
                        senderId = id;
                    }
                    // Account and relation columns are added only when the user had an id.
                    if ((retweet && retweetedById != null) || (!retweet && senderId != null)) {
                        users[0].put("account_id", data.getAccountId());
                        users[0].put("is_blocked", 0);
                        users[0].put("is_follower", 0);
                        users[0].put("is_friend", 0);
                    }
                } else if ("retweeted_status".equals(fieldname)) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String fieldnamer = jp.getCurrentName();
                        jp.nextValue(); // move to the value, or "[", or "{"
                        if ("id".equals(fieldnamer)) {
                            retweet = true;
                            originalId = jp.getText();
                        } else if ("user".equals(fieldnamer)) {
                            authors[1] = new ContentValues(5);
                            users[1] = new ContentValues(12);

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String fieldnameu = jp.getCurrentName();
                                jp.nextValue(); // move to value
                                if ("id".equals(fieldnameu)) {
                                    // Same swap as in parseTimeline: a sender read earlier becomes
                                    // the retweeter, and the original author becomes the sender.
                                    retweetedById = senderId;
                                    senderId = jp.getText();
                                    authors[1].put("_id", senderId);
                                    users[1].put("my_user_id", senderId);
                                } else if ("protected".equals(fieldnameu)) {
                                    authors[1].put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0);
                                } else if ("screen_name".equals(fieldnameu)) {
                                    retweetedBy = screen_name;
                                    screen_name = jp.getText();
                                    authors[1].put("screen_name", jp.getText());
                                } else if ("name".equals(fieldnameu)) {
                                    authors[1].put("full_name", jp.getText());
                                } else if ("profile_image_url".equals(fieldnameu)) {
                                    authors[1].put("avatar_url", jp.getText().replace("_normal.", "."));
                                } else if ("url".equals(fieldnameu)) {
                                    String url = getStringObject(jp.getText());
                                    users[1].put("profile_url", url != null ? url : "");
                                } else if ("location".equals(fieldnameu)) {
                                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                                        String location = getStringObject(jp.getText());
                                        users[1].put("profile_location", location != null ? location : "");
                                    } else {
                                        jp.skipChildren();
                                    }
                                } else if ("description".equals(fieldnameu)) {
                                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                                        String description = getStringObject(jp.getText());
                                        users[1].put("profile_description", description != null ? Utils.cleanText(description) : "");
                                    } else {
                                        jp.skipChildren();
                                    }
                                } else if ("statuses_count".equals(fieldnameu)) {
                                    users[1].put("tweets_count", jp.getText());
                                } else if ("favourites_count".equals(fieldnameu)) {
                                    users[1].put("favorites_count", jp.getText());
                                } else if ("friends_count".equals(fieldnameu)) {
                                    users[1].put("friends_count", jp.getText());
                                } else if ("followers_count".equals(fieldnameu)) {
                                    users[1].put("followers_count", jp.getText());
                                } else {
                                    jp.skipChildren();
                                }
                            }
                            // The original author's row gets account and relation columns once an
                            // id has been seen.
                            if (senderId != null) {
                                users[1].put("account_id", data.getAccountId());
                                users[1].put("is_blocked", 0);
                                users[1].put("is_follower", 0);
                                users[1].put("is_friend", 0);
                            }
                        } else if ("text".equals(fieldnamer)) {
                            String t = jp.getText();
                            message = getStringObject(t) != null ? t : "";
                        } else if ("source".equals(fieldnamer)) {
                            String s = jp.getText();
                            source = getStringObject(s) != null ? s : "";
                        } else if ("favorited".equals(fieldnamer)) {
                            favorite = jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0;
                        } else if ("created_at".equals(fieldnamer)) {
                            sent = jp.getText();
                        } else if ("in_reply_to_screen_name".equals(fieldnamer)) {
                            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                                inReplyTo = getStringObject(jp.getText());
                            } else {
                                jp.skipChildren();
                            }
                        } else if ("in_reply_to_status_id".equals(fieldnamer)) {
                            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                                inReplyToStatus = jp.getText();
                            } else {
                                jp.skipChildren();
                            }
                        } else if ("in_reply_to_user_id".equals(fieldnamer)) {
                            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                                inReplyToUserId = jp.getText();
                            } else {
                                jp.skipChildren();
                            }
                        } else if ("retweet_count".equals(fieldnamer)) {
                            String count = jp.getText();
                            retweetCount = getStringObject(count) != null ? count : "0";
                        } else if ("coordinates".equals(fieldnamer)) {
                            String coordinates = jp.getText();
                            if (getStringObject(coordinates) != null) {
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String fieldnamec = jp.getCurrentName();
                                    jp.nextValue(); // move to value
                                    if ("coordinates".equals(fieldnamec)) {
                                        int count = 0;
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                                                switch (count) {
                                                    case 0:
                                                        longitude = jp.getFloatValue();
                                                        break;
                                                    case 1:
                                                        latitude = jp.getFloatValue();
                                                        break;
                                                }
                                                count++;
                                            }
                                        }
                                    } else {
                                        jp.skipChildren();
                                    }
                                }
                            }
                        } else if ("entities".equals(fieldnamer)) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String fieldnamee = jp.getCurrentName();
                                jp.nextValue(); // move to value
                                if ("urls".equals(fieldnamee)) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        String short_url = null;
                                        String full_url = null;
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String fieldnameus = jp.getCurrentName();
                                            jp.nextValue(); // move to value
                                            if ("url".equals(fieldnameus)) {
                                                short_url = getStringObject(jp.getText());
                                            } else if ("expanded_url".equals(fieldnameus)) {
                                                full_url = getStringObject(jp.getText());
                                            } else {
                                                jp.skipChildren();
                                            }
                                        }
                                        if (short_url != null && full_url != null) {
                                            urls.put(full_url, short_url);
                                        }
                                    }
                                } else if ("media".equals(fieldnamee)) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        String short_url = null;
                                        String full_url = null;
                                        String thumb_url = null;
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String fieldnamems = jp.getCurrentName();
                                            jp.nextValue(); // move to value
                                            if ("url".equals(fieldnamems)) {
                                                short_url = getStringObject(jp.getText());
                                            } else if ("display_url".equals(fieldnamems)) {
                                                full_url = getStringObject(jp.getText());
                                                if (!full_url.contains("http")) {
                                                    full_url = "http://" + full_url;
                                                }
                                            } else if ("media_url".equals(fieldnamems)) {
                                                thumb_url = getStringObject(jp.getText());
                                            } else {
                                                jp.skipChildren();
                                            }
                                        }
                                        if (short_url != null && full_url != null) {
                                            media.put(full_url, thumb_url);
                                            urls.put(full_url, short_url);
                                        }
                                    }
                                } else {
                                    jp.skipChildren();
                                }
                            }
                        } else {
                            jp.skipChildren();
                        }
                    }
                } else if (retweet) {
                    // After retweeted_status, every top-level member other than id and user is
                    // skipped, so the original tweet's values stay.
                    jp.skipChildren();
                } else if ("text".equals(fieldname)) {
                    String t = jp.getText();
                    message = getStringObject(t) != null ? t : "";
                } else if ("source".equals(fieldname)) {
                    String s = jp.getText();
                    source = getStringObject(s) != null ? s : "";
                } else if ("favorited".equals(fieldname)) {
                    favorite = jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0;
                } else if ("created_at".equals(fieldname)) {
                    sent = jp.getText();
                } else if ("in_reply_to_screen_name".equals(fieldname)) {
                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                        inReplyTo = getStringObject(jp.getText());
                    } else {
                        jp.skipChildren();
                    }
                } else if ("in_reply_to_status_id".equals(fieldname)) {
                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                        inReplyToStatus = jp.getText();
                    } else {
                        jp.skipChildren();
                    }
                } else if ("in_reply_to_user_id".equals(fieldname)) {
                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                        inReplyToUserId = jp.getText();
                    } else {
                        jp.skipChildren();
                    }
                } else if ("retweet_count".equals(fieldname)) {
                    String count = jp.getText();
                    retweetCount = getStringObject(count) != null ? count : "0";
                } else if ("coordinates".equals(fieldname)) {
                    String coordinates = jp.getText();
                    if (getStringObject(coordinates) != null) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String fieldnamec = jp.getCurrentName();
                            jp.nextValue(); // move to value
                            if ("coordinates".equals(fieldnamec)) {
                                int count = 0;
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                                        switch (count) {
                                            case 0:
                                                longitude = jp.getFloatValue();
                                                break;
                                            case 1:
                                                latitude = jp.getFloatValue();
                                                break;
                                        }
                                        count++;
                                    }
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
                    }
                } else if ("entities".equals(fieldname)) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String fieldnamee = jp.getCurrentName();
                        jp.nextValue(); // move to value
                        if ("urls".equals(fieldnamee)) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                String short_url = null;
                                String full_url = null;
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String fieldnameus = jp.getCurrentName();
                                    jp.nextValue(); // move to value
                                    if ("url".equals(fieldnameus)) {
                                        short_url = getStringObject(jp.getText());
                                    } else if ("expanded_url".equals(fieldnameus)) {
                                        full_url = getStringObject(jp.getText());
                                    } else {
                                        jp.skipChildren();
                                    }
                                }
                                if (short_url != null && full_url != null) {
                                    urls.put(full_url, short_url);
                                }
                            }
                        } else if ("media".equals(fieldnamee)) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                String short_url = null;
                                String full_url = null;
                                String thumb_url = null;
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String fieldnamems = jp.getCurrentName();
                                    jp.nextValue(); // move to value
                                    if ("url".equals(fieldnamems)) {
                                        short_url = getStringObject(jp.getText());
                                    } else if ("display_url".equals(fieldnamems)) {
                                        full_url = getStringObject(jp.getText());
                                        if (!full_url.contains("http")) {
                                            full_url = "http://" + full_url;
                                        }
                                    } else if ("media_url".equals(fieldnamems)) {
                                        thumb_url = getStringObject(jp.getText());
                                    } else {
                                        jp.skipChildren();
                                    }
                                }
                                if (short_url != null && full_url != null) {
                                    media.put(full_url, thumb_url);
                                    urls.put(full_url, short_url);
                                }
                            }
                        } else {
                            jp.skipChildren();
                        }
                    }
                } else {
                    jp.skipChildren();
                }
            }
            jp.close();

            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }

            // Without an id, nothing is stored and nothing is notified.
            if (myTweetId != null) {

                StringBuilder buffer = new StringBuilder(128);
                String short_url;
                for (String full_url : urls.keySet()) {
                    short_url = urls.get(full_url);
                    buffer.append(full_url);
                    buffer.append('^');
                    buffer.append(short_url);
                    buffer.append('|');
                    // Every occurrence of the short URL in the message becomes its long form, and
                    // the pair is recorded as 'long^short'.
                    message = message.replace(short_url, full_url);
                }
                if (buffer.length() > 0) {
                    tweet[0].put("urls", buffer.substring(0, buffer.length() - 1));
                }

                buffer = new StringBuilder(128);
                for (String full_url : media.keySet()) {
                    buffer.append(media.get(full_url));
                }
                if (buffer.length() > 0) {
                    tweet[0].put("media", buffer.toString());
                }

                tweet[0].put("my_tweet_id", myTweetId);
                tweet[0].put("sender_id", senderId);
                tweet[0].put("account_id", data.getAccountId());
                tweet[0].put("message", Utils.cleanText(message));
                tweet[0].put("source", getLinkText(source));

                tweet[0].put("favorited", favorite);
                tweet[0].put("in_reply_to_screen_name", inReplyTo);
                tweet[0].put("in_reply_to_status_id", inReplyToStatus);
                tweet[0].put("retweeted_by_id", retweetedById);
                tweet[0].put("retweeted_by_screen_name", retweetedBy);
                tweet[0].put("retweet_count", retweetCount);
                tweet[0].put("original_id", originalId);

                // Coordinates are stored only when both are nonzero.
                if (latitude != 0 && longitude != 0) {
                    tweet[0].put("longitude", longitude);
                    tweet[0].put("latitude", latitude);
                }

                if (sent != null) {
                    // strip the time zone offset before parsing
                    final StringBuilder sb = new StringBuilder(sent);
                    // The offset and its leading space are cut, as in the other parsers. An
                    // unparsable date leaves tweet_sent unset.
                    sb.delete(DAY_MONTH_TIME_LEN, sent.length() - YEAR_LEN - 1);

                    try {
                        tweet[0].put("tweet_sent", DateTime.parse(sb.toString(), 0));
                    } catch (IllegalArgumentException e) {
                        Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", e.getMessage());
                    }
                } else {
                    tweet[0].put("tweet_sent", System.currentTimeMillis());
                }

                // Type 2 means the tweet was written by this account and is checked first. Type 1
                // means a reply to or a mention of the account. Otherwise the type is 0.
                // inReplyToUserId holds the in_reply_to_user_id value, hence the comparison with
                // myId.
                if (!TextUtils.isEmpty(senderId) && senderId.equals(myId)) {
                    tweetType = DB.Twitter.Tweets.TYPE_OWN;
                } else if (myName.equalsIgnoreCase(inReplyTo) || myId.equals(inReplyToUserId)) {
                    tweetType = DB.Twitter.Tweets.TYPE_MENTION;
                } else {
                    Matcher m = Utils.MENTION_PATTERN.matcher(message);
                    String atName = "@" + myName;
                    boolean found = false;
                    while (m.find()) {
                        if (m.group().equalsIgnoreCase(atName)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        tweetType = DB.Twitter.Tweets.TYPE_MENTION;
                    }
                }
                tweet[0].put("tweet_type", tweetType);

                DbProvider.contentResolver.bulkInsert(DB.Twitter.Tweets.URI, tweet);
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authors);
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, users);

                // Only the tweets URI is notified.
                DbProvider.contentResolver.notifyChange(DB.Twitter.Tweets.URI, null, false);
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if (jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }


// --------------------------------------------------------
// Parser
//

    //---- Removals
    private static void parseRemoveDM(JsonParser jp, CollectedData data) {
        // close HTTP connection
        if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
        else
            data.closeConnection();
        // Aux data in: [message id Long]. The body is ignored, and the row is deleted by id within
        // this account.
        long dmId = ((Long) data.getAuxData()[0]).longValue();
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
        // Aux data in: [tweet id Long]. The body is ignored.
        long tweetId = (Long) data.getAuxData()[0];
        // This delete filters only on tweet_id, so the tweet leaves every timeline of every
        // account. The notify happens only if a row went.
        if (DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI, "tweet_id = ?",
                new String[] {String.valueOf(tweetId)}) > 0)
            DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);
        // Then the tweet row itself goes, addressed by the id-appended URI with no account filter.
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
        // Every Lists row with this list id goes, for all accounts and list types, followed by the
        // list's ListInfo entries.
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
        // Adds a favorites timeline row owned by the account's own user id, then sets favorited 1
        // on this account's tweet row.
        ContentValues[] values = new ContentValues[1];
        values[0] = new ContentValues(4);
        values[0].put("account_id", data.getAccountId());
        values[0].put("tweet_id", tweetId);
        values[0].put("timeline", DB.Twitter.Timelines.TYPE_FAVORITES);
        values[0].put("owner_id", AccountManager.getTwitterID(data.getAccountId()));
        DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI, values);
        DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);

        ContentValues tdata = new ContentValues(1);
        tdata.put("favorited", 1);
        Uri myUri = ContentUris.withAppendedId(DB.Twitter.Tweets.URI, tweetId);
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
        // Builds account_id='A' AND tweet_id=T AND owner_id=U. The favorites timeline code goes
        // into the URI, not into the where clause.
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
        Uri tUri = ContentUris.withAppendedId(DB.Twitter.Timelines.URI,
                DB.Twitter.Timelines.TYPE_FAVORITES);
        DbProvider.contentResolver.delete(tUri, sbWhere.toString(), null);
        DbProvider.contentResolver.notifyChange(tUri, null, false);

        // Clears favorited on this account's tweet row and notifies only when a row changed.
        ContentValues values = new ContentValues(1);
        values.put("favorited", 0);
        Uri myUri = ContentUris.withAppendedId(DB.Twitter.Tweets.URI, tweetId);
        if (DbProvider.contentResolver.update(myUri, values, "account_id = ?",
                new String[] {data.getAccountId()}) > 0)
            DbProvider.contentResolver.notifyChange(myUri, null, false);
    }

    //---- Saved searches
    private static void parseSearches(JsonParser jp, CollectedData data) {
        // Stores a root array of saved searches, one row per object with _id, name, query,
        // created_time and account_id. The notify runs even when the array was empty. In testing
        // mode a null body stores nothing.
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
                    if (getStringObject(jp.getText()) == null) {
                        Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                        continue;   // null
                    }
                    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                        Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
                        break;      // some error occurred
                    }

                    // An object with none of the known members still yields a row holding only
                    // account_id.
                    ContentValues sValues = new ContentValues(5);
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String key = jp.getCurrentName();
                        jp.nextValue();

                        if ("id".equals(key)) {
                            sValues.put("_id", jp.getText());
                        } else if ("name".equals(key)) {
                            sValues.put("name", jp.getText());
                        } else if ("query".equals(key)) {
                            sValues.put("query", jp.getText());
                        } else if ("created_at".equals(key)) {
                            // chop off timezone string
                            String origDate = jp.getText();
                            final StringBuilder sbDate = new StringBuilder(origDate);
                            // The offset is cut as for tweets. An unparsable date leaves
                            // created_time unset.
                            sbDate.delete(DAY_MONTH_TIME_LEN, origDate.length() - YEAR_LEN - 1);
                            try {
                                sValues.put("created_time", DateTime.parse(sbDate.toString(), 0));
                            } catch (IllegalArgumentException iae) {
                                Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", iae.getMessage());
                            }
                        } else
                            // ignore unnecessary data
                            jp.skipChildren();
                    }

                    sValues.put("account_id", accountId);
                    searchValues.add(sValues);
                }
            }
            jp.close();

            // close HTTP connection
            if (BaseServiceManager.IS_TESTING_MODE) data.setHttpData(null);
            else
                data.closeConnection();

            if (searchValues.size() > 0)
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Searches.URI,
                        searchValues.toArray(new ContentValues[searchValues.size()]));

            // Notified even when no search was read.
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

    /**
     * Stores one saved-search object with the same columns as parseSearches. Only an object root
     * creates the row.
     */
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
                // searchValues[0] is created only for an object root.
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
                        sbDate.delete(DAY_MONTH_TIME_LEN, origDate.length() - YEAR_LEN - 1);
                        try {
                            searchValues[0].put("created_time", DateTime.parse(sbDate.toString(), 0));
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

            // account_id is added after parsing, and the single row is inserted and notified.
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
        // Aux data in: [search id Long]. The row is deleted through the id-appended URI with no
        // account filter.
        long searchId = (Long) data.getAuxData()[0];
        DbProvider.contentResolver.delete(ContentUris.withAppendedId(DB.Twitter.Searches.URI, searchId),
                null, null);
        DbProvider.contentResolver.notifyChange(DB.Twitter.Searches.URI, null, false);
    }

    //---- Trending topics
    private static void parseTrendingTopics(JsonParser jp, CollectedData data) {
        // Replaces the stored trending topics with the trends array of the first element of the
        // root array. Each trend gets a sequential _id, its name and its URL-decoded query. When
        // no trend is read, the old topics stay.
        if (BaseServiceManager.IS_TESTING_MODE
                && getStringObject(data.getHttpData()) == null)
            return;

        // Collect data bulk as we have to parse the entire tree for all jobs.
        List<ContentValues> values = new ArrayList<>(10);

        try {
            // Parse JSON stream
            int i = -1;
            // The first nextToken consumes the root START_ARRAY, and the second must be the first
            // element's START_OBJECT. Only that element is read.
            jp.nextToken();
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String tKey = jp.getCurrentName();
                    jp.nextValue();

                    if ("trends".equals(tKey)) {
                        while (jp.getCurrentToken() != JsonToken.START_ARRAY && jp.nextToken() != null);
                        // The empty loop before this advances to the array start or the end of
                        // input. Inside, each element is advanced to its START_OBJECT the same
                        // way.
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
                                    // i starts at -1, so three trends get _id 0, 1 and 2. The id
                                    // is set when name is read, so a trend without a name has no
                                    // _id.
                                    tValues.put("_id", ++i);  // assign (pseudo) ID
                                    tValues.put("name", jp.getText());
                                } else if ("query".equals(key)) {
                                    // URLDecoder turns %xx escapes into characters and '+' into a
                                    // space, e.g. '%23tag' becomes '#tag'. An invalid escape
                                    // throws, and the catch drops the whole batch.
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

            // Old topics are deleted only when new ones arrived, so an empty response keeps the
            // previous set.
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


    /**
     * Stores the statuses array of a search response as search-timeline rows, tweets, authors and
     * users. Retweets, URLs, media, coordinates and tweet type are handled the same way as in
     * parseTimeline. Aux data in: [owner id Integer, show Boolean]. Aux data out: the count
     * bulkInsert returns for the timeline rows, or 0 on early exit or any Throwable.
     */
    private static void parseSearchTimeline(JsonParser jp, CollectedData collectedData) {
        long startTime = SystemClock.uptimeMillis();

        String jsonAsString = null;

        if (BaseServiceManager.IS_TESTING_MODE) {
            // The test string is only checked for null here. The parser built by parseResponse
            // does the reading.
            jsonAsString = getStringObject(collectedData.getHttpData());
            if (jsonAsString == null) {
                collectedData.setAuxData(0);
                return;
            }
        }
        Account actualAccount = AccountManager.getAccount(collectedData.getAccountId());
        if (actualAccount == null) {
            collectedData.setAuxData(0);
            return;
        }

        final String myId = String.valueOf(AccountManager.getTwitterID(collectedData.getAccountId()));
        final String accountName = actualAccount.getName();

        // Stored as owner_id on every search timeline row.
        final int timelineOwnerId = ((Integer)collectedData.getAuxData()[0]).intValue();
        // show only decides whether the search timeline URI is notified at the end.
        final boolean show = ((Boolean)collectedData.getAuxData()[1]).booleanValue();

        final List<ContentValues> timelineValues = new ArrayList<ContentValues>(200);
        final List<ContentValues> tweetValues = new ArrayList<ContentValues>(200);
        final List<ContentValues> authorValues = new ArrayList<ContentValues>(200);
        final List<ContentValues> usersValues = new ArrayList<ContentValues>(200);
        // User ids already queued from this response, so each user is stored once.
        final List<String> fetchedUsers = new ArrayList<String>(200);

        try {
            JsonToken jt = jp.nextToken();
            if (jt == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextValue();

                    if ("statuses".equals(fieldName)) {

                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            String status = jp.getText();
                            // A JSON null element reads as 'null' and is skipped.
                            if (getStringObject(status) == null) {
                                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                                continue;
                            }
                            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                                Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");

                                String key = jp.getCurrentName();
                                Utils.printLogInfo("TWITTER.STREAM", "key: ", key);
                                String value = jp.getText();
                                Utils.printLogInfo("TWITTER.STREAM", "value: ", value);
                                break;
                            }

                            // PHASE 1: extract all data
                            boolean isRetweet = false;
                            // Every status starts with fresh locals, so nothing carries over from
                            // the previous one.
                            String tweetId = null;
                            String tweetMessage = null;
                            String tweetSource = null;
                            int tweetFavorited = 0;
                            String tweetDate = null;
                            String userName = null;
                            String userId = null;
                            String inReplyToId = null;
                            String inReplyToName = null;
                            String inReplyToTweetId = null;
                            String retweetedById = null;
                            String retweetedByName = null;
                            String retweetCount = null;
                            String originalId = null;
                            float latitude = 0, longitude = 0;
                            HashMap<String, String> urls = new HashMap<String, String>();
                            HashMap<String, String> media = new HashMap<String, String>();

                            final ContentValues twValues = new ContentValues(24);

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextValue();

                                if ("id".equals(fieldName)) {
                                    tweetId = jp.getText();
                                } else if ("user".equals(fieldName)) {
                                    boolean skip = false;
                                    final ContentValues auValues = new ContentValues(5);
                                    final ContentValues usValues = new ContentValues(12);

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("id".equals(fieldName)) {
                                            // fetchedUsers decides whether this user is new. A
                                            // repeated id sets skip, and only screen_name is read
                                            // after that.
                                            if (isRetweet) {
                                                retweetedById = jp.getText();
                                                if (fetchedUsers.contains(retweetedById)) {
                                                    skip = true;
                                                } else {
                                                    auValues.put("_id", retweetedById);
                                                    usValues.put("my_user_id", retweetedById);
                                                }
                                            } else {
                                                userId = jp.getText();
                                                if (fetchedUsers.contains(userId)) {
                                                    skip = true;
                                                } else {
                                                    auValues.put("_id", userId);
                                                    usValues.put("my_user_id", userId);
                                                }
                                            }
                                        } else if ("screen_name".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            if (isRetweet) {
                                                retweetedByName = fieldName;
                                            } else {
                                                userName = fieldName;
                                            }
                                            auValues.put("screen_name", fieldName);
                                        } else if (skip) {
                                            jp.skipChildren();
                                        } else if ("protected".equals(fieldName)) {
                                            auValues.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1
                                                    : 0);
                                        } else if ("name".equals(fieldName)) {
                                            auValues.put("full_name", jp.getText());
                                        } else if ("profile_image_url".equals(fieldName)) {
                                            auValues.put("avatar_url", jp.getText().replace("_normal.", "."));
                                        } else if ("url".equals(fieldName)) {
                                            String aux = getStringObject(jp.getText());
                                            if (aux == null)
                                                aux = "";
                                            usValues.put("profile_url", aux);
                                        } else if ("location".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                String aux = getStringObject(jp.getText());
                                                if (aux == null)
                                                    aux = "";
                                                usValues.put("profile_location", aux);
                                            }
                                        } else if ("description".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                String aux = getStringObject(jp.getText());
                                                usValues.put("profile_description", aux == null ? "" : Utils.cleanText(aux));
                                            }
                                        } else if ("statuses_count".equals(fieldName)) {
                                            usValues.put("tweets_count", jp.getText());
                                        } else if ("favourites_count".equals(fieldName)) {
                                            usValues.put("favorites_count", jp.getText());
                                        } else if ("friends_count".equals(fieldName)) {
                                            usValues.put("friends_count", jp.getText());
                                        } else if ("followers_count".equals(fieldName)) {
                                            usValues.put("followers_count", jp.getText());
                                        } else if ("verified".equals(fieldName)) {
                                            usValues.put("verified", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1
                                                    : 0);
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }

                                    // A user is queued once, and only with an id: the retweeter's
                                    // id if retweeted_status came first, otherwise the sender's.
                                    if (!skip
                                            && (isRetweet ? retweetedById != null : userId != null)) {
                                        authorValues.add(auValues);

                                        usValues.put("account_id", collectedData.getAccountId());
                                        usValues.put("is_blocked", 0);
                                        usValues.put("is_follower", 0);
                                        usValues.put("is_friend", 0);
                                        usersValues.add(usValues);
                                        fetchedUsers.add(isRetweet ? retweetedById : userId);
                                    }
                                } else if ("retweeted_status".equals(fieldName)) {

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("id".equals(fieldName)) {
                                            isRetweet = true;
                                            originalId = jp.getText();
                                        } else if ("user".equals(fieldName)) {
                                            boolean skip = false;
                                            final ContentValues auValues = new ContentValues(5);
                                            final ContentValues usValues = new ContentValues(12);

                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                fieldName = jp.getCurrentName();
                                                jp.nextValue();

                                                if ("id".equals(fieldName)) {
                                                    // Same swap as in parseTimeline. A sender read
                                                    // earlier becomes the retweeter, and the original
                                                    // author becomes the sender; screen names move the
                                                    // same way.
                                                    retweetedById = userId;
                                                    userId = jp.getText();

                                                    if (fetchedUsers.contains(userId)) {
                                                        skip = true;
                                                    } else {
                                                        auValues.put("_id", userId);
                                                        usValues.put("my_user_id", userId);
                                                    }
                                                } else if ("screen_name".equals(fieldName)) {
                                                    retweetedByName = userName;
                                                    userName = jp.getText();

                                                    auValues.put("screen_name", userName);
                                                } else if (skip) {
                                                    jp.skipChildren();
                                                } else if ("protected".equals(fieldName)) {
                                                    auValues.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1
                                                            : 0);
                                                } else if ("name".equals(fieldName)) {
                                                    auValues.put("full_name", jp.getText());
                                                } else if ("profile_image_url".equals(fieldName)) {
                                                    auValues.put("avatar_url", jp.getText().replace("_normal.", "."));
                                                } else if ("url".equals(fieldName)) {
                                                    String aux = getStringObject(jp.getText());
                                                    if (aux == null)
                                                        aux = "";
                                                    usValues.put("profile_url", aux);
                                                } else if ("location".equals(fieldName)) {
                                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                        jp.skipChildren();
                                                    } else {
                                                        String aux = getStringObject(jp.getText());
                                                        if (aux == null)
                                                            aux = "";
                                                        usValues.put("profile_location", aux);
                                                    }
                                                } else if ("description".equals(fieldName)) {
                                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                        jp.skipChildren();
                                                    } else {
                                                        String aux = getStringObject(jp.getText());
                                                        usValues.put("profile_description", aux == null ? "" : Utils.cleanText(aux));
                                                    }
                                                } else if ("statuses_count".equals(fieldName)) {
                                                    usValues.put("tweets_count", jp.getText());
                                                } else if ("favourites_count".equals(fieldName)) {
                                                    usValues.put("favorites_count", jp.getText());
                                                } else if ("friends_count".equals(fieldName)) {
                                                    usValues.put("friends_count", jp.getText());
                                                } else if ("followers_count".equals(fieldName)) {
                                                    usValues.put("followers_count", jp.getText());
                                                } else {
                                                    jp.skipChildren();
                                                }
                                            }

                                            if (!skip && userId != null) {
                                                authorValues.add(auValues);

                                                usValues.put("account_id", collectedData.getAccountId());
                                                usValues.put("is_blocked", 0);
                                                usValues.put("is_follower", 0);
                                                usValues.put("is_friend", 0);
                                                usersValues.add(usValues);
                                                fetchedUsers.add(userId);
                                            }
                                        } else if ("text".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            if (getStringObject(fieldName) == null) {
                                                tweetMessage = "";
                                            } else {
                                                tweetMessage = fieldName;
                                            }
                                        } else if ("source".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            if (getStringObject(fieldName) == null) {
                                                tweetSource = "";
                                            } else {
                                                tweetSource = fieldName;
                                            }
                                        } else if ("favorited".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                                tweetFavorited = 1;
                                            } else {
                                                tweetFavorited = 0;
                                            }
                                        } else if ("created_at".equals(fieldName)) {
                                            tweetDate = jp.getText();
                                        } else if ("in_reply_to_screen_name".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                inReplyToName = getStringObject(jp.getText());
                                            }
                                        } else if ("in_reply_to_status_id".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                inReplyToTweetId = jp.getText();
                                            }
                                        } else if ("in_reply_to_user_id".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                inReplyToId = jp.getText();
                                            }
                                        } else if ("retweet_count".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            if (getStringObject(fieldName) == null) {
                                                retweetCount = "0";
                                            } else {
                                                retweetCount = fieldName;
                                            }
                                        } else if ("coordinates".equals(fieldName)) { // {"type":"Point","coordinates":[longitude,latitude]}
                                            if (getStringObject(jp.getText()) != null) {
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    fieldName = jp.getCurrentName();
                                                    jp.nextValue();

                                                    if ("coordinates".equals(fieldName)) {
                                                        int i = 0;
                                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                                                                switch (i) {
                                                                    case 0:
                                                                        longitude = jp.getFloatValue();
                                                                        break;
                                                                    case 1:
                                                                        latitude = jp.getFloatValue();
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                ++i;
                                                            }
                                                        }
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }
                                            }
                                        } else if ("entities".equals(fieldName)) {
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                fieldName = jp.getCurrentName();
                                                jp.nextValue();

                                                if ("urls".equals(fieldName)) {
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        String url = null;
                                                        String expandedUrl = null;
                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                            fieldName = jp.getCurrentName();
                                                            jp.nextValue();

                                                            if ("url".equals(fieldName)) {
                                                                url = getStringObject(jp.getText());
                                                            } else if ("expanded_url".equals(fieldName)) {
                                                                expandedUrl = getStringObject(jp.getText());
                                                            } else {
                                                                jp.skipChildren();
                                                            }
                                                        }
                                                        if (url != null && expandedUrl != null) {
                                                            urls.put(expandedUrl, url);
                                                        }
                                                    }
                                                } else if ("media".equals(fieldName)) {
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        String url = null;
                                                        String displayUrl = null;
                                                        String mediaUrl = null;
                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                            fieldName = jp.getCurrentName();
                                                            jp.nextValue();

                                                            if ("url".equals(fieldName)) {
                                                                url = getStringObject(jp.getText());
                                                            } else if ("display_url".equals(fieldName)) {
                                                                displayUrl = getStringObject(jp.getText());
                                                                if (!displayUrl.contains("http")) {
                                                                    displayUrl = "http://" + displayUrl;
                                                                }
                                                            } else if ("media_url".equals(fieldName)) {
                                                                mediaUrl = getStringObject(jp.getText());
                                                            } else {
                                                                jp.skipChildren();
                                                            }
                                                        }
                                                        if (url != null && displayUrl != null) {
                                                            media.put(displayUrl, mediaUrl);
                                                            urls.put(displayUrl, url);
                                                        }
                                                    }
                                                } else {
                                                    jp.skipChildren();
                                                }
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                } else if (isRetweet) {
                                    jp.skipChildren();
                                } else if ("text".equals(fieldName)) {
                                    fieldName = jp.getText();

                                    if (getStringObject(fieldName) == null) {
                                        tweetMessage = "";
                                    } else {
                                        tweetMessage = fieldName;
                                    }
                                } else if ("source".equals(fieldName)) {
                                    fieldName = jp.getText();

                                    if (getStringObject(fieldName) == null) {
                                        tweetSource = "";
                                    } else {
                                        tweetSource = fieldName;
                                    }
                                } else if ("favorited".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        tweetFavorited = 1;
                                    } else {
                                        tweetFavorited = 0;
                                    }
                                } else if ("created_at".equals(fieldName)) {
                                    tweetDate = jp.getText();
                                } else if ("in_reply_to_screen_name".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                    } else {
                                        inReplyToName = getStringObject(jp.getText());
                                    }
                                } else if ("in_reply_to_status_id".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                    } else {
                                        inReplyToTweetId = jp.getText();
                                    }
                                } else if ("in_reply_to_user_id".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                    } else {
                                        inReplyToId = jp.getText();
                                    }
                                } else if ("retweet_count".equals(fieldName)) {
                                    fieldName = jp.getText();

                                    if (getStringObject(fieldName) == null) {
                                        retweetCount = "0";
                                    } else {
                                        retweetCount = fieldName;
                                    }
                                } else if ("coordinates".equals(fieldName)) { // {"type":"Point","coordinates":[longitude,latitude]}
                                    if (getStringObject(jp.getText()) != null) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            fieldName = jp.getCurrentName();
                                            jp.nextValue();

                                            if ("coordinates".equals(fieldName)) {
                                                int i = 0;
                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                    if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                                                        switch (i) {
                                                            case 0:
                                                                longitude = jp.getFloatValue();
                                                                break;
                                                            case 1:
                                                                latitude = jp.getFloatValue();
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        ++i;
                                                    }
                                                }
                                            } else {
                                                jp.skipChildren();
                                            }
                                        }
                                    }
                                } else if ("entities".equals(fieldName)) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("urls".equals(fieldName)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String expandedUrl = null;
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    fieldName = jp.getCurrentName();
                                                    jp.nextValue();

                                                    if ("url".equals(fieldName)) {
                                                        url = getStringObject(jp.getText());
                                                    } else if ("expanded_url".equals(fieldName)) {
                                                        expandedUrl = getStringObject(jp.getText());
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }
                                                if (url != null && expandedUrl != null) {
                                                    urls.put(expandedUrl, url);
                                                }
                                            }
                                        } else if ("media".equals(fieldName)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String displayUrl = null;
                                                String mediaUrl = null;
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    fieldName = jp.getCurrentName();
                                                    jp.nextValue();

                                                    if ("url".equals(fieldName)) {
                                                        url = getStringObject(jp.getText());
                                                    } else if ("display_url".equals(fieldName)) {
                                                        displayUrl = getStringObject(jp.getText());
                                                        if (!displayUrl.contains("http")) {
                                                            displayUrl = "http://" + displayUrl;
                                                        }
                                                    } else if ("media_url".equals(fieldName)) {
                                                        mediaUrl = getStringObject(jp.getText());
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }
                                                if (url != null && displayUrl != null) {
                                                    media.put(displayUrl, mediaUrl);
                                                    urls.put(displayUrl, url);
                                                }
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                } else {
                                    jp.skipChildren();
                                }
                            }

                            // PHASE 2: add all these suckers to the timeline, if non-null tweet
                            if (tweetId != null) {
                                // Timeline rows use TYPE_SEARCH_TIMELINE and the owner id from the
                                // aux data.
                                final ContentValues tiValues = new ContentValues(4);
                                tiValues.put("account_id", collectedData.getAccountId());
                                tiValues.put("tweet_id", tweetId);
                                tiValues.put("timeline", DB.Twitter.Timelines.TYPE_SEARCH_TIMELINE);
                                tiValues.put("owner_id", timelineOwnerId);
                                timelineValues.add(tiValues);

                                final StringBuilder sb = new StringBuilder(128);
                                String u;
                                // Iterates over a copied key array. Each short URL in the text
                                // becomes its long URL.
                                for (String s : urls.keySet().toArray(new String[0])) {
                                    u = urls.get(s);
                                    sb.append(s).append('^').append(u).append('|');

                                    tweetMessage = tweetMessage.replace(u, s);
                                }
                                if (sb.length() > 0) {
                                    // Drops the trailing '|' left by the last pair.
                                    sb.setLength(sb.length() - 1);
                                    twValues.put("urls", sb.toString());
                                }
                                // The same builder is cleared and reused for media and then for
                                // the date.
                                sb.setLength(0);
                                for (String s : media.keySet().toArray(new String[0])) {
                                    u = media.get(s);
                                    sb.append(u);
                                }
                                if (sb.length() > 0) {
                                    twValues.put("media", sb.toString());
                                }

                                twValues.put("my_tweet_id", tweetId);
                                twValues.put("sender_id", userId);
                                twValues.put("account_id", collectedData.getAccountId());
                                twValues.put("message", Utils.cleanText(tweetMessage));
                                twValues.put("source", getLinkText(tweetSource));
                                twValues.put("favorited", tweetFavorited);
                                twValues.put("in_reply_to_screen_name", inReplyToName);
                                twValues.put("in_reply_to_status_id", inReplyToTweetId);
                                twValues.put("retweeted_by_id", retweetedById);
                                twValues.put("retweeted_by_screen_name", retweetedByName);
                                twValues.put("retweet_count", retweetCount);
                                twValues.put("original_id", originalId);

                                if (latitude != 0 && longitude != 0) {
                                    twValues.put("longitude", longitude);
                                    twValues.put("latitude", latitude);
                                }

                                // Fri May 27 09:03:39 +0000 2011
                                if (tweetDate != null) {
                                    sb.setLength(0);
                                    sb.append(tweetDate);
                                    sb.delete(DAY_MONTH_TIME_LEN, tweetDate.length() - YEAR_LEN - 1); // minus utc offset minus space
                                    try {
                                        twValues.put("tweet_sent", DateTime.parse(sb.toString(), 0));
                                    } catch (IllegalArgumentException e) {
                                        Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", e.getMessage());
                                    }
                                } else {
                                    twValues.put("tweet_sent", System.currentTimeMillis());
                                }

                                // 2: sent by this account, 1: addressed to this account, 0: other
                                int tweetType = DB.Twitter.Tweets.TYPE_TWEET;
                                if (!TextUtils.isEmpty(userId) && userId.equals(myId)) {
                                    tweetType = DB.Twitter.Tweets.TYPE_OWN;
                                } else if (accountName.equalsIgnoreCase(inReplyToName) || myId.equals(inReplyToId)) {
                                    tweetType = DB.Twitter.Tweets.TYPE_MENTION;
                                } else {
                                    Matcher m = Utils.MENTION_PATTERN.matcher(tweetMessage);
                                    String atName = '@' + accountName;
                                    while (m.find()) {
                                        if (m.group().equalsIgnoreCase(atName)) {
                                            tweetType = DB.Twitter.Tweets.TYPE_MENTION;
                                            break; // while...
                                        }
                                    }
                                }
                                twValues.put("tweet_type", tweetType);

                                tweetValues.add(twValues);
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                }
            }

            jp.close();
            if (BaseServiceManager.IS_TESTING_MODE) {
                collectedData.setHttpData(null);
            } else {
                collectedData.closeConnection();
            }

            Utils.printLogInfo("PARSE_SEARCH", "parse time: ", SystemClock.uptimeMillis() - startTime);

            long insertStartTime = SystemClock.uptimeMillis();

            // The result is the timeline row count only. The other three counts are not used.
            final int newEntries = DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI,
                                                                         timelineValues.toArray(new ContentValues[timelineValues.size()]));
            collectedData.setAuxData(newEntries);

            DbProvider.contentResolver.bulkInsert(DB.Twitter.Tweets.URI, tweetValues.toArray(new ContentValues[tweetValues.size()]));
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorValues.toArray(new ContentValues[authorValues.size()]));
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, usersValues.toArray(new ContentValues[usersValues.size()]));

            Utils.printLogInfo("PARSE_SEARCH", "insert time: ", SystemClock.uptimeMillis() - insertStartTime);

            // Notifies the search timeline URI only when the caller asked for it.
            if (show) {
                DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(
                        DB.Twitter.Timelines.URI, DB.Twitter.Timelines.TYPE_SEARCH_TIMELINE),
                                                        null,
                                                        false);
            }

        } catch (Throwable e) {
            Utils.printStackTrace(e);
            collectedData.setAuxData(0);
            // A return inside catch still runs the finally block, which closes the parser and the
            // connection.
            return;
        } finally {
            if (jp != null) {
                if (!jp.isClosed()) {
                    try {
                        jp.close();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
            }
            if (BaseServiceManager.IS_TESTING_MODE) {
                collectedData.setHttpData(null);
            } else {
                collectedData.closeConnection();
            }
            Utils.printLogInfo("PARSE_SEARCH", "total time: ", SystemClock.uptimeMillis() - startTime);
        }
    }
	/**
	 * Parses a User object
	 * @param jp The JSON parser positioned on a User object's start
	 * @return a array of two content values objects, built from the parsed data. The first
	 * 	contains author data as stored in the cache, the second contains user data as
	 * 	stored in the cache.
	 * @throws IOException
	 */
	private static ContentValues[] parseUser(JsonParser jp) throws IOException {
		
		// Author columns: _id, protected, screen_name, full_name, avatar_url. User columns:
		// my_user_id, profile url, location and description, the four counts and verified.
		ContentValues user = new ContentValues(9);
		ContentValues author = new ContentValues(5);
	
		
		// On any other token nothing is read and two empty sets come back. On success the parser
		// ends on the object's END_OBJECT, ready for the caller's next member.
		if(jp.getCurrentToken() == JsonToken.START_OBJECT) {

			while(jp.nextToken() != JsonToken.END_OBJECT) {
				// name will contain the variable name ("id", "protected", etc)
				String userKey = jp.getCurrentName();
				
				jp.nextValue();
				// What data to read depends on the current variable
				if("id".equals(userKey)) {
					// The same id text goes to author _id and user my_user_id, which links the two
					// rows.
					String id = jp.getText();
					author.put("_id", id);
					user.put("my_user_id", id);
				} else if("protected".equals(userKey)) {
					author.put("protected",
							jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0);
				} else if("screen_name".equals(userKey)) {
					author.put("screen_name",
							jp.getText());
				} else if("name".equals(userKey)) {
					author.put("full_name",
							jp.getText());
				} else if("profile_image_url".equals(userKey)) {
					author.put("avatar_url",
							jp.getText().replace("_normal.", "."));
				} else if("url".equals(userKey)) {
					// A null or 'null' url becomes an empty string.
					String txt = getStringObject(jp.getText());
					if(txt == null) {
						txt = "";
					}
					user.put("profile_url",
						txt);
				} else if("location".equals(userKey)) {
					if(jp.getCurrentToken() == JsonToken.START_ARRAY) {
						// An array value here is skipped
						jp.skipChildren();
					} else {
						String txt = getStringObject(jp.getText());
						if(txt == null) {
							txt = "";
						}
						user.put("profile_location",
								txt);
					}
				} else if("description".equals(userKey)) {
					if(jp.getCurrentToken() == JsonToken.START_ARRAY) {
						// An array value here is skipped
						jp.skipChildren();
					} else {
						String txt = getStringObject(jp.getText());
						user.put("profile_description",
							txt == null ? "" : Utils.cleanText(txt));
					}
				} else if("statuses_count".equals(userKey)) {
					user.put("tweets_count",
							jp.getText());
				} else if("favourites_count".equals(userKey)) {
					user.put("favorites_count",
							jp.getText());
				} else if("friends_count".equals(userKey)) {
					user.put("friends_count",
							jp.getText());
				} else if("followers_count".equals(userKey)) {
					user.put("followers_count",
							jp.getText());
				} else if("verified".equals(userKey)) {
					user.put("verified",
							jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0);
				} else {
					// Nothing wrong with that, just not interested in it
					jp.skipChildren();
				}
			}
		}
		// Author first, user second, the order every caller relies on.
		return new ContentValues[] {author, user};
	}

	/**
	 * Used for User parsing. Turns a missing value or the text "null" into null.
	 * @param txt The text value
	 * @return The text, or null
	 */
	protected static String getStringObject(String txt) {
		// The comparison ignores case, so 'NULL' and 'Null' also map to null. Any other text comes
		// back unchanged.
		if(txt == null) {
			txt = null;
		} else if(txt.equalsIgnoreCase("null")) {
			txt = null;
		}
		return txt;
	}

	/**
	 * Some fields contain the link HTML code, this function used to get just the text
	 * inside.
	 * @param html The HTML link code, from a <a ...>1234</a> to just 1234
	 * @return The text
	 */
	private static String getLinkText(String html) {
		// Null or empty input comes back as it is.
		if(TextUtils.isEmpty(html)) {
			return html;
		}
		
		int srcLen = html.length();
		char[] buffer = new char[srcLen];
		html.getChars(0, srcLen, buffer, 0);
		
		boolean isEncoded;
		// Two forms are handled: raw HTML starting with '<' and escaped HTML starting with '&lt;'.
		// Anything else, e.g. plain 'web', is returned unchanged.
		if(buffer[0] == '<') {
			isEncoded = false;
		} else if(buffer[0] == '&' && buffer[1] == 'l' && buffer[2] == 't' && buffer[3] == ';') {
			isEncoded = true;
		} else {
			return html;
		}
		
		StringBuilder sb = new StringBuilder(20);
		
		int pos = 0;
		boolean isGreater;
		// The bound keeps room for the four-character "&gt;" check, or the one-character '>'
		// check.
		while(pos < srcLen - (isEncoded ? 4 : 1)) {
			if(isEncoded) {
				if(buffer[pos] == '&' && buffer[pos+1] == 'g' && buffer[pos+2] == 't'
						&& buffer[pos+3] == ';') {
					isGreater = true;
				} else {
					isGreater = false;
				}
			} else {
				if(buffer[pos] == '>') {
					isGreater = true;
				} else {
					isGreater = false;
				}
			}
			
			// After the first '>' or '&gt;', characters are copied up to the next '<' or '&'.
			// Example: '<a href="x">App</a>' gives 'App', and '&lt;a&gt;Web&lt;/a&gt;' gives
			// 'Web'.
			if(isGreater) {
				int i;
				for(i = pos + (isEncoded ? 4 : 1); i < srcLen; i++) {
					if(isEncoded) {
						if(buffer[i] != '&') {
							sb.append(buffer[i]);
						} else {
							break;
						}
					} else {
						if(buffer[i] != '<') {
							sb.append(buffer[i]);
						} else {
							break;
						}
					}
				}
				// Only the text after the first closing bracket is taken, then scanning stops.
				break;
			} else {
				pos++;
			}
		}
		
		// When no closing bracket is found nothing is copied, and the result is an empty string.
		html = sb.toString();
		
		return html;
	}

	/**
	 * Throws the given throwable without declaring it as checked.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so any Throwable passes through. At
		// the call site T can be inferred as an unchecked type, so a checked exception need not be
		// declared.
		throw (T) thrown;
	}
}
