package com.veldalin.core;

import android.content.ContentValues;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.AndroidHttpClient;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Static-only parser that turns Twitter REST responses held in a CollectedData into rows for the
 * content provider. Each parse method reports its result to the caller through the data's aux
 * data.
 */
public final class TwitterStreamManager {
    
    
    /**
     * Parser type ids read from CollectedData.getParserType() and dispatched in parseResponse. The
     * values are not contiguous, so a new type must not reuse one that is already taken.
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
    
    
    private static final String TAG = "TWITTER.STREAM";
    
    // responses
    private static final String STATUSES_KEY = "statuses";
    private static final String USERS_KEY = "users";
    private static final String IDS_KEY = "ids";
    private static final String LISTS_KEY = "lists";
    
    private static final String USER_KEY = "user";
    private static final String RECIPIENT_KEY = "recipient";
    private static final String SENDER_KEY = "sender";
    private static final String TARGET_KEY = "target";
    private static final String FROM_USER_KEY = "from_user";
    private static final String FROM_USERID_KEY = "from_user_id";
    
    private static final String ENTITIES_KEY = "entities";
    private static final String URLS_KEY = "urls";
    private static final String MEDIA_KEY = "media";
    private static final String EXPANDED_URL_KEY = "expanded_url";
    private static final String DISPLAY_URL_KEY = "display_url";
    private static final String URL_KEY = "url";
    private static final String MEDIA_URL_KEY = "media_url";
    
    // relationship
    private static final String RELATIONSHIP_KEY = "relationship";
    private static final String FOLLOWED_KEY = "followed_by";
    private static final String FOLLOWING_KEY = "following";
    private static final String BLOCKING_KEY = "blocking";
    
    // account
    private static final String GEO_ENABLED_KEY = "geo_enabled";
    private static final String VERIFIED_KEY = "verified";
    private static final String PROTECTED_KEY = "protected";
    
    private static final String MODE_KEY = "mode";
    
    private static final String TRENDS_KEY = "trends";
    private static final String QUERY_KEY = "query";
    private static final String RETWEETED_STATUS_KEY = "retweeted_status";
    
    private static final String NEXT_CURSOR_KEY = "next_cursor";
    private static final String OAUTH_TOKEN_KEY = "oauth_token";
    private static final String OAUTH_TOKEN_SECRET_KEY = "oauth_token_secret";
    private static final String SCREENNAME_KEY = "screen_name";
    private static final String USER_ID_KEY = "user_id";
    
    /**
     * Created on the first parseResponse call and reused by every later call.
     */
    private static JsonFactory JSON_FACTORY = null;
    
    // tweet value
    private static final String TEXT_KEY = "text";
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
    private static final String FAVORITES_COUNT_KEY = "favourites_count";
    private static final String LOCATION_KEY = "location";
    private static final String DESCRIPTION_KEY = "description";
    private static final String FRIENDS_COUNT_KEY = "friends_count";
    private static final String FOLLOWERS_COUNT_KEY = "followers_count";
    private static final String SUBSCRIBER_COUNT_KEY = "subscriber_count";
    private static final String MEMBER_COUNT_KEY = "member_count";
    
    public static HashMap<Long, String> lists_memberof_cursors = new HashMap<Long, String>(3);
    
    public static int searchedUsersNextPage = 0;
    
    public static boolean geoTagging;
    
    private static final int DAY_MONTH_TIME_LEN = 19;
    private static final int YEAR_LEN = 4;
    private static final int SEARCH_DATE_LEN = 25;
    
    
    
    private TwitterStreamManager() {
        // stop creation
    }
    
    /**
     * Builds a JSON parser over the response and hands it to the parser chosen by the data's
     * parser type. In testing mode the body is a string held in the data; otherwise it is the
     * ungzipped HTTP entity. Whatever the type, the parser and the connection are released before
     * returning.
     */
    protected static void parseResponse(final CollectedData data) {
        
        if (JSON_FACTORY == null) {
            JSON_FACTORY = new JsonFactory();
        }
        
        final int type_parser = data.getParserType();

        // in testing mode the raw response is logged
        if (BaseServiceManager.IS_TESTING_MODE) {
            Utils.printLogInfo(TAG, data.getHttpData());
        }
        
        JsonParser jp = null;
        try {
            if (BaseServiceManager.IS_TESTING_MODE) {
                jp = JSON_FACTORY.createJsonParser(data.getHttpData());
            } else {
                jp = JSON_FACTORY.createJsonParser(AndroidHttpClient.getUngzippedContent(
                        data.getHttpEntity()));
            }
        } catch (final Exception e) {
            // If the parser cannot be created, the connection is released here, and jp stays null
            // when the switch runs.
            Utils.printStackTrace(e);
            
            // close connection
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
        // NONE and unknown types parse nothing but still fall through to the cleanup below.
        switch (type_parser) {
            case TYPE_PARSER_HOME_TIMELINE:
            case TYPE_PARSER_USER_TIMELINE:
            case TYPE_PARSER_FAVORITES:
            case TYPE_PARSER_MENTIONS:
            case TYPE_PARSER_LIST_TIMELINE:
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
                parseUserIds(jp, data);
                break;
            case TYPE_PARSER_REMOVE_STATUS:
                parseRemoveTweet(jp, data);
                break;
            case TYPE_PARSER_UPDATE_STATUS:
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
                parseUsersList(jp, data);
                break;
            case TYPE_PARSER_RETWEETERS:
                parseRetweeters(jp, data);
                break;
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
     * Reads the account's own user object and upserts it into Accounts, and also adds it to
     * Twitter Authors. On success the aux data becomes the account id; on failure it becomes "".
     * The incoming aux data, when present, holds the token at [0], the secret at [1] and the
     * default-account Boolean at [2].
     */
    private static void parseAccount(final JsonParser jp,
            final CollectedData data) {
        
        if (BaseServiceManager.IS_TESTING_MODE) {
            // if httpData is null due wrong json data
            if (getStringObject(data.getHttpData()) == null) {
                data.setAuxData("");
                return;
            }
        }
        
        final ContentValues[] accountValues = new ContentValues[1];
        final ContentValues[] authorValues = new ContentValues[1];
        
        accountValues[0] = new ContentValues(5);
        authorValues[0] = new ContentValues(5); 
        String user_id = null;
        // Account id in the form "0#" followed by the user id, so user 42 gives "0#42".
        // parseTwitterCredentials builds the same form, so the update below finds rows inserted
        // there.
        final StringBuilder _dbId = new StringBuilder(64);
        
        String token = null;
        String secret = null;
        boolean defaultAccount = false;
        final Object[] dataObject = data.getAuxData();
        if (dataObject != null) {
            token = (String) dataObject[0];
            secret = (String) dataObject[1];
            defaultAccount = (Boolean) dataObject[2];
        }
        
        try {

            String keyter;
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    keyter = jp.getCurrentName();
                    // Moves from the field name to its value, so that getText reads the value and
                    // not the key.
                    jp.nextValue(); 

                    
                    if (ID_KEY.equals(keyter)) {
                        user_id = jp.getText();
                        authorValues[0].put("_id", user_id);
                        _dbId.append(0);
                        _dbId.append('#');
                        _dbId.append(user_id);
                    } else if (SCREENNAME_KEY.equals(keyter)) {
                        accountValues[0].put("name", jp.getText());
                        authorValues[0].put("screen_name", 
                                jp.getText());
                    } else if (NAME_KEY.equals(keyter)) {
                        accountValues[0].put("fullname", jp.getText());
                        authorValues[0].put("full_name", jp.getText());
                    } else if (IMG_URL_KEY.equals(keyter)) {
                        // Drops the "_normal" size suffix from the avatar URL, so
                        // ".../pic_normal.png" becomes ".../pic.png".
                        final String img_url = jp.getText().replace("_normal.", ".");
                        accountValues[0].put("avatar_url", img_url);
                        authorValues[0].put("avatar_url", img_url);
                    } else if (PROTECTED_KEY.equals(keyter)) {
                        authorValues[0].put("protected", 
                                (jp.getCurrentToken() == JsonToken.VALUE_TRUE) ? 1 : 0);
                    } else {
                        // Skips nested objects and arrays of unused keys, so the loop stays at the
                        // top level and stops at the matching END_OBJECT.
                        jp.skipChildren();
                    }
                }
            }
            

            // The body is fully read by now, so the parser and connection are released before the
            // database work. The finally block repeats this only where the parser is still open.
            jp.close();
            
            // close connection if connection is open
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
            
            // Defaults and credentials are added only when the response carried an id. On an
            // existing row they also reset the stored positions to 0.
            if (user_id != null) {
                accountValues[0].put("added_index", System.currentTimeMillis());
                accountValues[0].put("home_pos", 0);
                accountValues[0].put("home_y", 0);
                accountValues[0].put("mentions_pos", 0);
                accountValues[0].put("mentions_y", 0);
                accountValues[0].put("type", 0);
                
                if (dataObject != null) {
                    accountValues[0].put("token", token);
                    accountValues[0].put("secret", secret);
                }

                accountValues[0].put("password", "");
                accountValues[0].put("rest_api", "https://api.twitter.com/1.1");
                accountValues[0].put("search_api", "https://search.twitter.com");
            }
            
            // Update first, and insert only when no row matched. The _id and main flag are written
            // only on insert, so an existing account keeps its id and default status.
            final int changed = DbProvider.contentResolver.update(DB.Accounts.URI, accountValues[0], "_id=?", new String[] { _dbId.toString()});
            // The author row is inserted whether the account was updated or inserted.
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorValues);
            if (changed == 0) {
                accountValues[0].put("_id", _dbId.toString());
                if (dataObject != null) {
                    accountValues[0].put("main", (defaultAccount) ? 1 : 0);
                }
                DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, accountValues);
            }
            DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
            data.setAuxData(_dbId.toString());
        } catch (final Exception e) {
            Utils.printStackTrace(e);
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
     * The credentials response is form-encoded key=value pairs joined by '&', not JSON, so the
     * parser is only closed and never read. In non-testing mode the entity is read into a string,
     * its content consumed and the connection closed, even when reading fails.
     */
    private static void parseTwitterCredentials(JsonParser jp, CollectedData data) {        
        
        String httpData = null;
        if (BaseServiceManager.IS_TESTING_MODE) {
            httpData = data.getHttpData();
        } else {
            try {
                HttpEntity httpEntity = data.getHttpEntity(); 
                try {
                    httpData = BaseServiceManager.convertToString(httpEntity);
                } catch (Exception e) {
                    Utils.printStackTrace(e);
                } finally {
                    try {
                        httpEntity.consumeContent();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
            } finally {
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
        
        // An empty or unread body counts as a connection error and yields "" as the result.
        if (TextUtils.isEmpty(httpData)) {
            Utils.printLogInfo(TAG, "Connection error");
            data.setAuxData("");
            return;
        }
        
        String tokens[] = httpData.split("&");
        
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
        
        // Fewer than four pairs means one of user_id, screen_name, oauth_token or
        // oauth_token_secret is missing, so no account is created.
        if (tokens == null || tokens.length < 4) {
            Utils.printLogInfo(TAG, "Connection error");
            data.setAuxData("");
            return;
        }
        
        long     userId = 0;
        String screenName = null;
        String   oauth_token = null, 
                 oauth_token_secret = null;
        
        // the secret key starts with the token key, so it is tested first
        for (String token : tokens) {
            if (token.startsWith(USER_ID_KEY)) {
                // Takes the text after the first '=', so "user_id=42" gives 42. A value that is
                // not a number throws NumberFormatException out of this method.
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
        
        // Same "0#" id form as parseAccount, so user 42 gives "0#42" and later account parses
        // update this row.
        StringBuilder accountId = new StringBuilder(128);
        accountId.append(0);
        accountId.append('#');
        accountId.append(userId);
        values[0].put("_id", accountId.toString());
        values[0].put("name", screenName);
        values[0].put("added_index", System.currentTimeMillis());
        values[0].put("home_pos", 0);
        values[0].put("home_y", 0);
        values[0].put("mentions_pos", 0);
        values[0].put("mentions_y", 0);
        values[0].put("type", 0);
        values[0].put("token", oauth_token);
        values[0].put("secret", oauth_token_secret);
        values[0].put("password", "");
        
        // Inserted without a prior update, unlike parseAccount. The new id is returned through the
        // aux data.
        DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, values);
        DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
        
        data.setAuxData(accountId.toString());
    }
    
    
    /**
     * Reads only geo_enabled from the account settings into the static geoTagging flag. If the key
     * is missing or parsing fails, the previous flag value is kept.
     */
    private static void parseAccountSettings(final JsonParser jp,
            final CollectedData data) {        
        
        if (BaseServiceManager.IS_TESTING_MODE) {
            // if httpData is null due wrong json data
            if (getStringObject(data.getHttpData()) == null) {
                return;
            }
        }
        
        String keyter;
        
        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {

                    keyter = jp.getCurrentName();
                    jp.nextValue(); 
                    
                    if (GEO_ENABLED_KEY.equals(keyter)) {
                        // Only JSON true enables geotagging; false or null disables it.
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
    
    
    
    
}
