/*
 * Builds Twitter REST and OAuth requests for one account at a time and routes each response to a
 * parser. Each public method puts a parser type, the account id and any aux values into a
 * CollectedData. It then goes through get or post, which take the URL from the account's REST
 * base, and through send, which signs with a fresh consumer holding that account's token, runs
 * collect and calls TwitterStreamManager.parseResponse. Results are whatever the parser leaves in
 * the aux data. Timeline pages mark a gap row in the timelines table as loading around the
 * request, and media uploads forward a signed but unsent credentials check as OAuth Echo headers.
 */
package com.veldalin.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Sends the Twitter API requests, signed with the account's OAuth token, and hands each response
 * to TwitterStreamManager (media uploads to MiscStreamManager) with the parser type and aux data
 * the parser reads. Methods return the aux data the parser leaves.
 */
public class TwitterServiceManager extends BaseServiceManager {

    /**
     * Tag for the request log line written in send.
     */
    private static final String TAG = "TWITTER.SERVICE.MANAGER";

    /**
     * Fallback base used by restUrl when the account has no REST base of its own.
     */
    private static final String REST_API = "https://api.twitter.com/1.1";
    /**
     * The constructor builds the request_token, access_token and authorize endpoints from this
     * base, and getCredentials posts to its access_token endpoint directly.
     */
    private static final String OAUTH_API = "https://api.twitter.com/oauth/";

    /**
     * Used only for the string parts of multipart bodies; form and query encoding name UTF-8 as a
     * string instead.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Shared consumer for the browser login. Account requests never use it, since sign(accountId,
     * ...) builds its own consumer, so signing a request leaves the token held here untouched.
     */
    private final CommonsHttpOAuthConsumer consumer;
    private final OAuthProvider provider;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class. Class
     * initialization runs once, so every caller gets the same object.
     */
    private static class TwitterServiceManagerHolder {
        public static final TwitterServiceManager INSTANCE = new TwitterServiceManager();
    }

    /**
     * Both the consumer and the provider are built once, here. Each provider URL goes through
     * serviceUrl, as every other URL in this class does.
     */
    private TwitterServiceManager() {
        this.consumer = newConsumer();
        this.provider = new CommonsHttpOAuthProvider(serviceUrl(OAUTH_API + "request_token"),
                serviceUrl(OAUTH_API + "access_token"), serviceUrl(OAUTH_API + "authorize"));
    }

    public static TwitterServiceManager getInstance() {
        return TwitterServiceManagerHolder.INSTANCE;
    }

    /** The consumer of the browser login; it holds the request token between its two steps. */
    public CommonsHttpOAuthConsumer getConsumer() {
        return this.consumer;
    }

    public OAuthProvider getProvider() {
        return this.provider;
    }

    /**
     * Key and secret come from the system properties veldalin.consumer_key and
     * veldalin.consumer_secret. Each call returns a new consumer, so setting a token on one never
     * affects another.
     */
    private static CommonsHttpOAuthConsumer newConsumer() {
        return new CommonsHttpOAuthConsumer(System.getProperty("veldalin.consumer_key", ""),
                System.getProperty("veldalin.consumer_secret", ""));
    }

    /*------------------------------------------------------------ requests */

    private static String restUrl(String accountId, String path) {
        // A missing account gives null here and so falls back to REST_API. For example, an account
        // whose REST base is null, with path "/statuses/show.json", yields serviceUrl(REST_API +
        // "/statuses/show.json").
        final Account account = AccountManager.getAccount(accountId);
        String base = account == null ? null : account.getRestApi();
        if (TextUtils.isEmpty(base)) {
            base = REST_API;
        }
        return serviceUrl(base + path);
    }

    /** An id parameter: null (left out) when the id is not positive. */
    private static String id(long id) {
        // Examples: id(0) and id(-5) give null, and id(123) gives "123". The timeline, DM and
        // search methods use this for max_id and since_id so that 0 means no bound.
        return id > 0 ? String.valueOf(id) : null;
    }

    /**
     * The string pairs are added first, as UTF-8 parts after going through params like any other
     * request, and the file part comes last under fileName. A null mimeType uses FileBody's
     * default content type.
     */
    private static MultipartEntity multipart(String fileName, String filePath, String mimeType, String... pairs)
            throws ConnectionException {
        final MultipartEntity entity = new MultipartEntity();
        try {
            for (NameValuePair pair : params(pairs)) {
                entity.addPart(pair.getName(), new StringBody(pair.getValue(), UTF8));
            }
        } catch (UnsupportedEncodingException e) {
            // StringBody declares UnsupportedEncodingException; wrapping it means callers only
            // ever handle ConnectionException.
            throw new ConnectionException(e);
        }
        final File file = new File(filePath);
        entity.addPart(fileName, mimeType == null ? new FileBody(file) : new FileBody(file, mimeType));
        return entity;
    }

    /**
     * OAuth signing failures are logged with their stack trace and then rethrown as
     * ConnectionException.
     */
    private static void sign(CommonsHttpOAuthConsumer oauthConsumer, HttpRequestBase request) throws ConnectionException {
        try {
            oauthConsumer.sign(request);
        } catch (OAuthException e) {
            Utils.printStackTrace(e);
            throw new ConnectionException(e);
        }
    }

    /**
     * Expects AccountManager to return an account for accountId, because its token and secret are
     * read with no null check. A consumer built per call keeps tokens of different accounts apart.
     */
    private static void sign(String accountId, HttpRequestBase request) throws ConnectionException {
        final Account account = AccountManager.getAccount(accountId);
        final CommonsHttpOAuthConsumer oauthConsumer = newConsumer();
        oauthConsumer.setTokenWithSecret(account.getToken(), account.getSecret());
        sign(oauthConsumer, request);
    }

    /**
     * Order matters: the URL and body are final before signing, so the signature covers the
     * request as sent. The parser runs only after collect has handled the signed request for this
     * data.
     */
    private void send(CollectedData data, HttpRequestBase request) throws ConnectionException {
        Utils.printLogInfo(TAG, request.getMethod(), " URL: ", request.getURI());
        sign(data.getAccountId(), request);
        collect(data, request);
        TwitterStreamManager.parseResponse(data);
    }

    /**
     * The query string is added only when there are parameters. For example, the pairs "count",
     * "20" give url + "?count=20", while no pairs give the bare url.
     */
    private void get(CollectedData data, String path, String... pairs) throws ConnectionException {
        final List<NameValuePair> list = params(pairs);
        final String url = restUrl(data.getAccountId(), path);
        send(data, new HttpGet(list.isEmpty() ? url : url + "?" + URLEncodedUtils.format(list, "UTF-8")));
    }

    /**
     * The form body is set before send signs the request. With no pairs, as in retweet, an empty
     * form body is posted.
     */
    private void post(CollectedData data, String path, String... pairs) throws ConnectionException {
        final HttpPost post = new HttpPost(restUrl(data.getAccountId(), path));
        try {
            post.setEntity(new UrlEncodedFormEntity(params(pairs), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ConnectionException(e);
        }
        send(data, post);
    }

    /** Posts a media file to a host that checks the account with OAuth Echo; MiscStreamManager parses the reply. */
    private void upload(String accountId, String url, int parserType, String filePath, String... pairs)
            throws ConnectionException {
        // The file path is the only aux value, so the media parser can tie its reply to the
        // uploaded file.
        final CollectedData data = new CollectedData(parserType, accountId);
        data.setAuxData(filePath);
        // This request goes to the media host, not to Twitter, and is never OAuth-signed itself.
        final HttpPost post = new HttpPost(serviceUrl(url));
        post.setEntity(multipart("media", filePath, null, pairs));
        // OAuth Echo: a GET to verify_credentials is signed with the account's token but never
        // sent. Its URL and Authorization header are handed to the media host, which can make that
        // call to check the user.
        final String verifyUrl = restUrl(accountId, "/account/verify_credentials.json");
        final HttpGet verify = new HttpGet(verifyUrl);
        sign(accountId, verify);
        post.setHeader("X-Auth-Service-Provider", verifyUrl);
        // Reads the Authorization header that sign has just put on the verify request; the request
        // is never executed.
        post.setHeader("X-Verify-Credentials-Authorization", verify.getFirstHeader("Authorization").getValue());
        // Unlike send, the reply is parsed by MiscStreamManager with the media parser type given
        // by the caller.
        collect(data, post);
        MiscStreamManager.parseResponse(data);
    }

    /**
     * Only checks the HTTP status through checkStatus; the parsers named by each request read the
     * response content.
     */
    @Override
    protected void parseHttpResponse(HttpResponse response) throws ConnectionException {
        checkStatus(response);
    }

    /*------------------------------------------------------------ account */

    public String verifyCredentials(String accountId) throws ConnectionException {
        // Same as verifyCredentials(accountId, false): the verified account is not made the
        // default.
        return verifyCredentials(accountId, false);
    }

    /** Stores the account of the token; returns its id ("0#" + user id) or "". */
    public String verifyCredentials(String accountId, boolean makeDefault) throws ConnectionException {
        final Account account = AccountManager.getAccount(accountId);
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_ACCOUNT, accountId);
        // Token and secret travel to the parser, which stores the account built from the response;
        // makeDefault is the third aux value.
        data.setAuxData(account.getToken(), account.getSecret(), makeDefault);
        get(data, "/account/verify_credentials.json");
        return (String) data.getAuxData()[0];
    }

    /** xAuth: trades user name and password for a token and stores the account; returns its id or "". */
    public String getCredentials(String accountId, String user, String pass) throws ConnectionException {
        // xAuth runs before the user has a token. It therefore bypasses send and signs with a
        // consumer that has no token set, posting user name, password and mode as a form to the
        // fixed OAuth base rather than the account's REST base.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_CREDENTIALS, accountId);
        final HttpPost post = new HttpPost(serviceUrl(OAUTH_API + "access_token"));
        try {
            post.setEntity(new UrlEncodedFormEntity(params("x_auth_username", user, "x_auth_password", pass,
                    "x_auth_mode", "client_auth"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ConnectionException(e);
        }
        sign(newConsumer(), post);
        collect(data, post);
        TwitterStreamManager.parseResponse(data);
        return (String) data.getAuxData()[0];
    }

    /**
     * The settings response goes to the account-settings parser; nothing is returned here.
     */
    public void verifyGeotagging(String accountId) throws ConnectionException {
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_SETTINGS_ACCOUNT, accountId), "/account/settings.json");
    }

    /*------------------------------------------------------------ timelines */

    /**
     * Callers ask for tweets above one below their newest stored tweet, so that this tweet comes
     * back when nothing is missing; the parser looks for it by id.
     */
    private static long known(long sinceId) {
        // Example: the newest stored tweet is 500 and the caller passes 499. since_id=499 is sent
        // and 500 is stored in the aux data for the parser to look for. Zero and negatives pass
        // through unchanged.
        return sinceId > 0 ? sinceId + 1 : sinceId;
    }

    /**
     * Gets a page of a timeline. A gap at maxId (its timeline + 100 row) shows as loading
     * (timeline + 200) meanwhile; the parser drops that row once maxId comes back. A failed
     * request leaves the gap as it was.
     */
    private Object[] getPage(CollectedData data, int timeline, long maxId, String path, String... params)
            throws ConnectionException {
        // Selects the gap row: this account, tweet_id equal to maxId, and timeline equal to the
        // timeline number plus TYPE_GAP. The third slot is reused below to find the row again once
        // it is marked loading.
        final String[] args = {data.getAccountId(), String.valueOf(maxId),
                String.valueOf(timeline + DB.Twitter.Timelines.TYPE_GAP)};
        final ContentValues loading = new ContentValues(1);
        loading.put("timeline", timeline + DB.Twitter.Timelines.TYPE_GAP_LOADING);
        // The update is tried only when maxId is positive, thanks to short-circuit evaluation, so
        // requests for the newest page never touch the table. gap records whether a row was
        // actually switched to loading.
        final boolean gap = maxId > 0 && DbProvider.contentResolver.update(DB.Twitter.Timelines.URI, loading,
                "account_id=? AND tweet_id=? AND timeline=?", args) > 0;
        try {
            get(data, path, params);
        } catch (ConnectionException e) {
            // Puts the loading row back to a plain gap by matching timeline + TYPE_GAP_LOADING and
            // writing timeline + TYPE_GAP. The original exception is then rethrown unchanged.
            if (gap) {
                loading.put("timeline", timeline + DB.Twitter.Timelines.TYPE_GAP);
                args[2] = String.valueOf(timeline + DB.Twitter.Timelines.TYPE_GAP_LOADING);
                DbProvider.contentResolver.update(DB.Twitter.Timelines.URI, loading,
                        "account_id=? AND tweet_id=? AND timeline=?", args);
            }
            throw e;
        }
        // On success the loading row is left for the parser to remove, as described above.
        return data.getAuxData();
    }

    /** type 0 home, 1 mentions, 4 retweets by others, 5 by me, 6 of me; returns (Boolean sinceIdFound, Integer newRows). */
    public Object[] getTimeline(String accountId, int type, long maxId, long sinceId, int count, boolean notify,
            String parentId) throws ConnectionException {
        // Types 0 and 1 arrive as the named constants and 4 to 6 as numbers. Any unlisted type
        // falls to the home timeline request, but getPage still gets the caller's type, so the gap
        // row looked up belongs to that number.
        int parserType;
        String path;
        switch (type) {
            case DB.Twitter.Timelines.TYPE_MENTIONS:
                parserType = TwitterStreamManager.TYPE_PARSER_MENTIONS;
                path = "/statuses/mentions_timeline.json";
                break;
            case 4:
                parserType = TwitterStreamManager.TYPE_PARSER_RT_BY_OTHERS;
                path = "/statuses/retweeted_to_me.json";
                break;
            case 5:
                parserType = TwitterStreamManager.TYPE_PARSER_RT_BY_ME;
                path = "/statuses/retweeted_by_me.json";
                break;
            case DB.Twitter.Timelines.TYPE_RT_OF_ME:
                parserType = TwitterStreamManager.TYPE_PARSER_RT_OF_ME;
                path = "/statuses/retweets_of_me.json";
                break;
            default:
                parserType = TwitterStreamManager.TYPE_PARSER_HOME_TIMELINE;
                path = "/statuses/home_timeline.json";
                break;
        }
        final CollectedData data = new CollectedData(parserType, accountId);
        // The parser reads aux values by position: notify, maxId, adjusted sinceId, parentId. The
        // other timeline methods use different orders, so the parser type and this order must
        // change together.
        data.setAuxData(notify, maxId, known(sinceId), parentId);
        // since_id is sent as the caller's raw sinceId, while the aux data carries known(sinceId).
        return getPage(data, type, maxId, path, "count", String.valueOf(count), "max_id", id(maxId),
                "since_id", id(sinceId), "include_entities", "true");
    }

    /**
     * Same flow as getTimeline, with userId second in the aux data and retweets requested in the
     * user's timeline. The gap row is looked up under TYPE_USER_TIMELINE.
     */
    public Object[] getUserTimeline(String accountId, long userId, long maxId, long sinceId, int count, boolean notify)
            throws ConnectionException {
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_USER_TIMELINE, accountId);
        data.setAuxData(notify, userId, maxId, known(sinceId));
        return getPage(data, DB.Twitter.Timelines.TYPE_USER_TIMELINE, maxId, "/statuses/user_timeline.json",
                "user_id", String.valueOf(userId),
                "count", String.valueOf(count), "max_id", id(maxId), "since_id", id(sinceId), "include_rts", "true",
                "include_entities", "true");
    }

    /**
     * The favorites of userId, with the aux order of getUserTimeline; gap rows are looked up under
     * TYPE_FAVORITES.
     */
    public Object[] getFavorites(String accountId, long userId, long maxId, long sinceId, int count, boolean notify)
            throws ConnectionException {
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_FAVORITES, accountId);
        data.setAuxData(notify, userId, maxId, known(sinceId));
        return getPage(data, DB.Twitter.Timelines.TYPE_FAVORITES, maxId, "/favorites/list.json",
                "user_id", String.valueOf(userId),
                "count", String.valueOf(count), "max_id", id(maxId), "since_id", id(sinceId), "include_entities", "true");
    }

    /**
     * Calls get directly instead of getPage, so no gap row is marked loading or restored here.
     * creatorId and listId come before maxId in the aux data.
     */
    public Object[] getListTimeline(String accountId, long creatorId, long listId, long maxId, long sinceId, int count,
            boolean notify) throws ConnectionException {
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_LIST_TIMELINE, accountId);
        data.setAuxData(notify, creatorId, listId, maxId, known(sinceId));
        get(data, "/lists/statuses.json", "list_id", String.valueOf(listId), "count", String.valueOf(count),
                "max_id", id(maxId), "since_id", id(sinceId), "include_entities", "true");
        return data.getAuxData();
    }

    /*------------------------------------------------------------ tweets */

    public void getTweet(String accountId, long tweetId) throws ConnectionException {
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_STATUS, accountId), "/statuses/show.json",
                "id", String.valueOf(tweetId), "include_entities", "true");
    }

    /** Returns (Long id of the retweet). */
    public Object[] retweet(String accountId, long tweetId) throws ConnectionException {
        // The status parser stores the returned retweet; the return value is whatever aux data it
        // leaves.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_STATUS, accountId);
        post(data, "/statuses/retweet/" + tweetId + ".json");
        return data.getAuxData();
    }

    public void removeStatus(String accountId, long tweetId) throws ConnectionException {
        // The tweet id is in the path and also in the aux data, so the parser can remove the
        // matching row. The form body is empty.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_REMOVE_STATUS, accountId);
        data.setAuxData(tweetId);
        post(data, "/statuses/destroy/" + tweetId + ".json");
    }

    public void addFavorite(String accountId, long tweetId) throws ConnectionException {
        // The id is sent as the form parameter and kept as aux data for the favorite parser.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_ADD_FAVORITE, accountId);
        data.setAuxData(tweetId);
        post(data, "/favorites/create.json", "id", String.valueOf(tweetId));
    }

    public void removeFavorite(String accountId, long tweetId) throws ConnectionException {
        // Mirrors addFavorite with the destroy endpoint and the remove-favorite parser.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_REMOVE_FAVORITE, accountId);
        data.setAuxData(tweetId);
        post(data, "/favorites/destroy.json", "id", String.valueOf(tweetId));
    }

    /**
     * Posts a tweet, with the photo at nativeMediaPath when not null; returns (Long id) or
     * (Integer -1). twitLonger is true when the text is TwitLonger's short form.
     */
    public Object[] updateStatus(String accountId, String text, String inReplyToId, boolean twitLonger,
            String nativeMediaPath) throws ConnectionException {
        // Passes null latitude and longitude, the same null form used for an absent reply id.
        return updateStatus(accountId, text, inReplyToId, null, null, nativeMediaPath);
    }

    public Object[] updateStatus(String accountId, String text, String inReplyToId, double lat, double lon,
            boolean twitLonger, String nativeMediaPath) throws ConnectionException {
        // The coordinates become strings through String.valueOf; for example 51.5 becomes "51.5".
        return updateStatus(accountId, text, inReplyToId, String.valueOf(lat), String.valueOf(lon), nativeMediaPath);
    }

    private Object[] updateStatus(String accountId, String text, String inReplyToId, String lat, String lon,
            String nativeMediaPath) throws ConnectionException {
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_UPDATE_STATUS, accountId);
        // An empty reply id is turned into null, so both the form and the multipart path treat it
        // as absent.
        final String replyTo = TextUtils.isEmpty(inReplyToId) ? null : inReplyToId;
        // Without media this is a plain form post. With media the same fields go as multipart
        // string parts, and the file goes under "media[]" with FileBody's default content type.
        if (nativeMediaPath == null) {
            post(data, "/statuses/update.json", "status", text, "in_reply_to_status_id", replyTo, "lat", lat,
                    "long", lon);
        } else {
            final HttpPost post = new HttpPost(restUrl(accountId, "/statuses/update_with_media.json"));
            post.setEntity(multipart("media[]", nativeMediaPath, null, "status", text,
                    "in_reply_to_status_id", replyTo, "lat", lat, "long", lon));
            send(data, post);
        }
        return data.getAuxData();
    }

    /*------------------------------------------------------------ direct messages */

    /** Received, then sent messages newer than sinceId; count -1 = the service's default. */
    public void getDirectMessages(String accountId, long sinceId, int count) throws ConnectionException {
        // Example: count 50 sends "50", while 0 or -1 gives null for the count. The received and
        // sent lists are separate requests, each parsed on its own, and a failure on the first
        // means the sent list is not fetched.
        final String countParam = count > 0 ? String.valueOf(count) : null;
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_DM, accountId), "/direct_messages.json",
                "since_id", id(sinceId), "count", countParam);
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_DM, accountId), "/direct_messages/sent.json",
                "since_id", id(sinceId), "count", countParam);
    }

    /** Returns how many of the older messages were not stored yet. */
    public int getOlderDirectMessages(String accountId, long maxId, int count) throws ConnectionException {
        // Counts all stored messages of the account before and after both requests. Example: 120
        // before and 150 after returns 30. Rows the parser removes during the requests lower the
        // result.
        final String countParam = count > 0 ? String.valueOf(count) : null;
        final String[] account = {accountId};
        final int stored = DbProvider.getRowsCount(DB.Twitter.DirectMessages.TABLE_NAME, "account_id=?", account);
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_DM, accountId), "/direct_messages.json",
                "max_id", id(maxId), "count", countParam);
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_DM, accountId), "/direct_messages/sent.json",
                "max_id", id(maxId), "count", countParam);
        return DbProvider.getRowsCount(DB.Twitter.DirectMessages.TABLE_NAME, "account_id=?", account) - stored;
    }

    public void removeDM(String accountId, long dmId) throws ConnectionException {
        // The message id goes both as the form id and as aux data for the remove-DM parser.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_REMOVE_DM, accountId);
        data.setAuxData(dmId);
        post(data, "/direct_messages/destroy.json", "id", String.valueOf(dmId));
    }

    /** to is the screen name, with or without '@'. */
    public void sendDM(String accountId, String text, String to) throws ConnectionException {
        // For example, "@example" is sent as "example", and a name without the leading '@' is sent
        // as is. The reply is not parsed into anything.
        post(new CollectedData(TwitterStreamManager.TYPE_PARSER_NONE, accountId), "/direct_messages/new.json",
                "screen_name", to.startsWith("@") ? to.substring(1) : to, "text", text);
    }

    /*------------------------------------------------------------ users */

    /** user is a user id or a screen name. */
    public void getUserDetails(String accountId, String user) throws ConnectionException {
        // A name made only of digits, such as "12345", is sent as user_id. Anything else, such as
        // "example", is sent as screen_name.
        final boolean isId = TextUtils.isDigitsOnly(user);
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_USER, accountId), "/users/show.json",
                isId ? "user_id" : "screen_name", user);
    }

    public void updateProfileImage(String accountId, String filePath, String mimeType) throws ConnectionException {
        // The image part is named "image" and gets the caller's mimeType, or FileBody's default
        // when that is null. The reply is parsed as a user.
        final HttpPost post = new HttpPost(restUrl(accountId, "/account/update_profile_image.json"));
        post.setEntity(multipart("image", filePath, mimeType));
        send(new CollectedData(TwitterStreamManager.TYPE_PARSER_USER, accountId), post);
    }

    /** target is a user id or a screen name; returns (Boolean iFollowThem, theyFollowMe, iAmBlocking). */
    public Object[] getFriendship(String accountId, String target) throws ConnectionException {
        // The source is this account's own Twitter id from AccountManager; the target is chosen as
        // user_id or screen_name by the same digits-only test as getUserDetails.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_RELATION, accountId);
        get(data, "/friendships/show.json", "source_id", String.valueOf(AccountManager.getTwitterID(accountId)),
                TextUtils.isDigitsOnly(target) ? "target_id" : "target_screen_name", target);
        return data.getAuxData();
    }

    /**
     * Aux order is myId, then userId; the parser type decides which relation is written.
     */
    private void userRelation(String accountId, int parserType, String path, long userId, long myId)
            throws ConnectionException {
        final CollectedData data = new CollectedData(parserType, accountId);
        data.setAuxData(myId, userId);
        post(data, path, "user_id", String.valueOf(userId));
    }

    public void followUser(String accountId, long userId, long myId) throws ConnectionException {
        userRelation(accountId, TwitterStreamManager.TYPE_PARSER_FOLLOW_USER, "/friendships/create.json", userId, myId);
    }

    public void unfollowUser(String accountId, long userId, long myId) throws ConnectionException {
        userRelation(accountId, TwitterStreamManager.TYPE_PARSER_UNFOLLOW_USER, "/friendships/destroy.json", userId, myId);
    }

    public void blockUser(String accountId, long userId, long myId) throws ConnectionException {
        userRelation(accountId, TwitterStreamManager.TYPE_PARSER_BLOCK_USER, "/blocks/create.json", userId, myId);
    }

    public void unblockUser(String accountId, long userId, long myId) throws ConnectionException {
        userRelation(accountId, TwitterStreamManager.TYPE_PARSER_UNBLOCK_USER, "/blocks/destroy.json", userId, myId);
    }

    /** Reporting also blocks the user. */
    public void reportSpam(String accountId, long userId, long myId) throws ConnectionException {
        // Uses the block-user parser, so the local data changes as for blockUser.
        userRelation(accountId, TwitterStreamManager.TYPE_PARSER_BLOCK_USER, "/users/report_spam.json", userId, myId);
    }

    public void getFriends(String accountId, long userId) throws ConnectionException {
        getUserList(accountId, userId, DB.Twitter.UserLists.TYPE_FRIENDS,
                TwitterStreamManager.TYPE_PARSER_FRIENDS_IDS, "/friends/ids.json");
    }

    public void getFollowers(String accountId, long userId) throws ConnectionException {
        getUserList(accountId, userId, DB.Twitter.UserLists.TYPE_FOLLOWERS,
                TwitterStreamManager.TYPE_PARSER_FOLLOWERS_IDS, "/followers/ids.json");
    }

    /**
     * Stores the ids of the list (friendship 0 friends, 1 followers), then looks up the next 100
     * users of it known only by id; each further call fills in the next 100.
     */
    private void getUserList(String accountId, long userId, int friendship, int parserType, String path)
            throws ConnectionException {
        // Only the first page of ids (cursor -1) is requested. The parser is expected to store
        // them as userlists rows, and the query below depends on those rows.
        final CollectedData ids = new CollectedData(parserType, accountId);
        ids.setAuxData(userId, friendship);
        get(ids, path, "user_id", String.valueOf(userId), "cursor", "-1");

        // The capacity is only an initial size; the builder grows if the ids need more.
        final StringBuilder userIds = new StringBuilder(1200);
        // Picks authors of this owner's list that still have a null screen_name, meaning they are
        // known only by id.
        final Cursor c = DbProvider.contentResolver.query(DB.Twitter.Authors.URI, new String[] { "_id" },
                "screen_name IS NULL AND _id IN (SELECT user_id FROM userlists WHERE account_id = ? AND owner_id = ? AND friendship = ?)",
                new String[] { accountId, String.valueOf(userId), String.valueOf(friendship) }, null);
        if (c != null) {
            // Joins at most 100 ids with commas, for example "11,12,13". With 250 such users this
            // call looks up 100, and a later call finds the next 100 once the first batch has
            // screen names.
            for (int i = 0; i < 100 && c.moveToNext(); i++) {
                if (i > 0) {
                    userIds.append(',');
                }
                userIds.append(c.getString(0));
            }
            c.close();
        }
        // No lookup is made when every user already has a screen name or when the query returned
        // no cursor.
        if (userIds.length() > 0) {
            final CollectedData users = new CollectedData(TwitterStreamManager.TYPE_PARSER_USERS_LOOKUP, accountId);
            users.setAuxData(userId, friendship);
            get(users, "/users/lookup.json", "user_id", userIds.toString());
        }
    }

    /** The first page of users matching query. */
    public void getSearchedUsers(String accountId, String query) throws ConnectionException {
        // Resets the shared page counter in TwitterStreamManager before the first page, so paging
        // starts again for the new query.
        TwitterStreamManager.searchedUsersNextPage = 1;
        getSearchedUsers(accountId, query, 1);
    }

    /**
     * Page size is fixed at 20; page comes from the caller, usually TwitterStreamManager's
     * next-page counter.
     */
    public void getSearchedUsers(String accountId, String query, int page) throws ConnectionException {
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_SEARCHED_USERS, accountId), "/users/search.json",
                "q", query, "page", String.valueOf(page), "count", "20");
    }

    /** Returns (Integer rows). */
    public Object[] getRetweeters(String accountId, long tweetId) throws ConnectionException {
        // Asks for up to 100 retweets of the tweet; the tweet id in the aux data tells the parser
        // which tweet they belong to.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_RETWEETERS, accountId);
        data.setAuxData(tweetId);
        get(data, "/statuses/retweets/" + tweetId + ".json", "count", "100");
        return data.getAuxData();
    }

    /*------------------------------------------------------------ lists */

    public void getLists(String accountId, long userId) throws ConnectionException {
        // userId goes as aux data so the parser can file the lists under that user.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_LISTS, accountId);
        data.setAuxData(userId);
        get(data, "/lists/list.json", "user_id", String.valueOf(userId));
    }

    /** cursor null = first page; the next one is left in TwitterStreamManager.lists_memberof_cursors. */
    public void getListsMemberOf(String accountId, long userId, String cursor) throws ConnectionException {
        // A null cursor becomes "-1", the first page.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_LISTS_MEMBER_OF, accountId);
        data.setAuxData(userId);
        get(data, "/lists/memberships.json", "user_id", String.valueOf(userId), "cursor", cursor == null ? "-1" : cursor);
    }

    /** Marks the list followed when myId subscribes to it; Twitter answers 404 when not. */
    public void getListSubscribedStatus(String accountId, long listId, long myId) throws ConnectionException {
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_LIST_SUBSCRIPTION, accountId);
        data.setAuxData(listId);
        // Only a 404 is absorbed, and the method then returns normally. Every other failure
        // propagates.
        try {
            get(data, "/lists/subscribers/show.json", "list_id", String.valueOf(listId), "user_id", String.valueOf(myId));
        } catch (ConnectionException e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
    }

    /**
     * Shared by the list subscription and delete calls: the list id goes as the form parameter and
     * as aux data for the parser.
     */
    private void listRequest(String accountId, int parserType, String path, long listId) throws ConnectionException {
        final CollectedData data = new CollectedData(parserType, accountId);
        data.setAuxData(listId);
        post(data, path, "list_id", String.valueOf(listId));
    }

    public void followList(String accountId, long listId) throws ConnectionException {
        listRequest(accountId, TwitterStreamManager.TYPE_PARSER_FOLLOW_LIST, "/lists/subscribers/create.json", listId);
    }

    public void unfollowList(String accountId, long listId) throws ConnectionException {
        listRequest(accountId, TwitterStreamManager.TYPE_PARSER_UNFOLLOW_LIST, "/lists/subscribers/destroy.json", listId);
    }

    public void deleteList(String accountId, long listId) throws ConnectionException {
        listRequest(accountId, TwitterStreamManager.TYPE_PARSER_LIST_DELETE, "/lists/destroy.json", listId);
    }

    public void addToList(String accountId, long listId, long userId) throws ConnectionException {
        // The reply is not parsed, so nothing local changes here.
        post(new CollectedData(TwitterStreamManager.TYPE_PARSER_NONE, accountId), "/lists/members/create.json",
                "list_id", String.valueOf(listId), "user_id", String.valueOf(userId));
    }

    /*------------------------------------------------------------ search */

    public void getSavedSearches(String accountId) throws ConnectionException {
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_SEARCHES, accountId), "/saved_searches/list.json");
    }

    public void saveSearch(String accountId, String query) throws ConnectionException {
        // The saved-search parser stores what the service returns for the new search.
        post(new CollectedData(TwitterStreamManager.TYPE_PARSER_SAVE_SEARCH, accountId), "/saved_searches/create.json",
                "query", query);
    }

    public void deleteSearch(String accountId, long searchId) throws ConnectionException {
        // The id is in the path, with an empty form body, and also in the aux data so the parser
        // can remove the stored search.
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_REMOVE_SEARCH, accountId);
        data.setAuxData(searchId);
        post(data, "/saved_searches/destroy/" + searchId + ".json");
    }

    public void getTrendingTopics(String accountId) throws ConnectionException {
        get(new CollectedData(TwitterStreamManager.TYPE_PARSER_TRENDING_TOPICS, accountId), "/trends/place.json", "id", "1");
    }

    /** Returns (Integer new rows). */
    public Object[] searchNew(String accountId, String query, long sinceId, int count) throws ConnectionException {
        // since_id asks for results newer than sinceId; a non-positive id drops the bound.
        return search(accountId, query, "since_id", id(sinceId), count);
    }

    public Object[] searchOlder(String accountId, String query, long maxId, int count) throws ConnectionException {
        // max_id asks for results up to maxId, the counterpart of searchNew.
        return search(accountId, query, "max_id", id(maxId), count);
    }

    private Object[] search(String accountId, String query, String idName, String idValue, int count)
            throws ConnectionException {
        final CollectedData data = new CollectedData(TwitterStreamManager.TYPE_PARSER_SEARCH_TIMELINE, accountId);
        // The query's hashCode tags the rows for this search in the parser; the second aux value
        // is true for both directions.
        data.setAuxData(query.hashCode(), true);
        get(data, "/search/tweets.json", "q", query, idName, idValue, "count", String.valueOf(count),
                "include_entities", "true", "result_type", "recent");
        return data.getAuxData();
    }

    /*------------------------------------------------------------ media hosts */

    public void uploadMediaXAuthYfrog(String accountId, String filePath) throws ConnectionException {
        // Each upload passes the host's URL, the MiscStreamManager parser type for that host and
        // the host's key from apiKey; upload adds the OAuth Echo headers.
        upload(accountId, "https://yfrog.com/api/xauth_upload", MiscStreamManager.TYPE_PARSER_MEDIA_SERVICE, filePath,
                "key", apiKey("yfrog"));
    }

    public void uploadMediaXAuthTwitPic(String accountId, String filePath) throws ConnectionException {
        upload(accountId, "https://api.twitpic.com/2/upload.json", MiscStreamManager.TYPE_PARSER_TWITPIC, filePath,
                "key", apiKey("twitpic"));
    }

    /**
     * Adds the message as one more string part beside the key.
     */
    public void uploadMediaXAuthMobyPicture(String accountId, String filePath, String message) throws ConnectionException {
        upload(accountId, "https://api.mobypicture.com/2.0/upload.json", MiscStreamManager.TYPE_PARSER_MOBYPICTURE,
                filePath, "key", apiKey("mobypicture"), "message", message);
    }

    public void uploadMediaXAuthTwitvid(String accountId, String filePath, String message) throws ConnectionException {
        // Adds a message part and asks the host to reply as JSON.
        upload(accountId, "https://im.twitvid.com/api/upload", MiscStreamManager.TYPE_PARSER_TWITVID, filePath,
                "key", apiKey("twitvid"), "message", message, "format", "json");
    }
}
