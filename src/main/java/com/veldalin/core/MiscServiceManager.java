/*
 * Builds requests to the URL shorteners, TwitLonger, YouTube and Hootsuite, and sends them through
 * the base class's collect. Most calls go through send: the reply lands in a CollectedData tagged
 * with a parser type and goes to MiscStreamManager.parseResponse, and results come back in that
 * data's aux data or in static fields of MiscStreamManager. sendForText reads the whole body as a
 * string and closes the connection instead; YouTube parses that text here, and TinyURL feeds it to
 * a parser afterwards. Every address passes through serviceUrl, so the veldalin.services property
 * redirects all hosts. Error statuses surface as ConnectionException through checkStatus.
 */
package com.veldalin.core;

import android.content.ContentValues;

import com.veldalin.common.CollectedData;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the services besides Twitter and Facebook: URL shorteners, TwitLonger, the YouTube
 * upload and the Hootsuite sign-up and import. Replies go to MiscStreamManager.
 */
public class MiscServiceManager extends BaseServiceManager {

    private static final String TAG = "MISC.SERVICE.MANAGER";

    private static final String TINYURL_URL = "http://tinyurl.com/api-create.php";
    private static final String GOOGLE_SHORTENER_URL = "https://www.googleapis.com/urlshortener/v1/url";
    private static final String TWITLONGER_URL = "http://www.twitlonger.com/";
    private static final String TWITLONGER_APPLICATION = "veldalin";
    private static final String YOUTUBE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
    private static final String YOUTUBE_UPLOAD_URL = "https://uploads.gdata.youtube.com/feeds/api/users/default/uploads";
    private static final String YOUTUBE_SHORT_URL = "http://youtu.be/";
    private static final String HOOTSUITE_URL = "https://hootsuite.com/api/2/";

    /**
     * Multiline mode lets ^ and $ match at each line of the ClientLogin reply, so
     * "SID=x\nAuth=abc\n" yields group 1 "abc".
     */
    private static final Pattern YOUTUBE_AUTH = Pattern.compile("(?m)^Auth=(.*)$");
    /**
     * Takes the text of the first yt:videoid element in the upload reply.
     */
    private static final Pattern YOUTUBE_VIDEO_ID = Pattern.compile("<yt:videoid>([^<]+)</yt:videoid>");

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The JVM creates INSTANCE once, on the first getInstance call, and class initialisation is
     * synchronised.
     */
    private static class MiscServiceManagerHolder {
        public static final MiscServiceManager INSTANCE = new MiscServiceManager();
    }

    private MiscServiceManager() {
    }

    public static MiscServiceManager getInstance() {
        return MiscServiceManagerHolder.INSTANCE;
    }

    @Override
    protected void parseHttpResponse(HttpResponse response) throws ConnectionException {
        // A status other than 2xx or 304 throws, and executeMethod then aborts the request and
        // closes the client.
        checkStatus(response);
    }

    private static HttpGet get(String url, String... pairs) {
        return new HttpGet(serviceUrl(url) + "?" + URLEncodedUtils.format(params(pairs), "UTF-8"));
    }

    private static HttpPost post(String url, String... pairs) throws ConnectionException {
        final HttpPost post = new HttpPost(serviceUrl(url));
        try {
            // The form body uses the same null-dropping pairs. The encoding exception is wrapped
            // so callers see only ConnectionException.
            post.setEntity(new UrlEncodedFormEntity(params(pairs), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ConnectionException(e);
        }
        return post;
    }

    private void send(CollectedData data, HttpRequestBase request) throws ConnectionException {
        Utils.printLogInfo(TAG, request.getMethod(), " URL: ", request.getURI());
        // collect leaves either the body string (testing mode) or the open client, request and
        // buffered entity in data. The parser chosen by data's type reads from there.
        collect(data, request);
        MiscStreamManager.parseResponse(data);
    }

    /** The whole reply body; for the replies no MiscStreamManager parser reads. */
    private String sendForText(HttpRequestBase request) throws ConnectionException {
        Utils.printLogInfo(TAG, request.getMethod(), " URL: ", request.getURI());
        final CollectedData data = new CollectedData(MiscStreamManager.TYPE_PARSER_NONE);
        collect(data, request);
        // In testing mode collect has already read the body and closed the client, so there is no
        // connection to close.
        if (IS_TESTING_MODE) {
            return data.getHttpData();
        }
        try {
            return convertToString(data.getHttpEntity());
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            // The client is closed whether or not reading the body succeeded.
            data.closeConnection();
        }
    }

    /*------------------------------------------------------------ short urls */

    /** The short form lands in MiscStreamManager.shortUrls under url. */
    public void shortUrlTiny(String url) throws ConnectionException {
        final HttpGet request = get(TINYURL_URL, "url", url);
        // The reply body is the short URL itself, read as plain text.
        final String shortUrl = sendForText(request);
        // The tinyurl parser reads the plain text reply from the http data.
        final CollectedData data = new CollectedData(MiscStreamManager.TYPE_PARSER_TINY);
        // The long url is the aux data, so the parser can file the short form under it.
        data.setAuxData(url);
        data.setHttpData(shortUrl);
        if (!IS_TESTING_MODE) {
            // A fresh in-memory entity with a null client lets the parser read the text the same
            // way as a live reply. closeConnection then has only the entity to release.
            data.setConnection(null, request, new ByteArrayEntity(shortUrl.getBytes(UTF8)));
        }
        MiscStreamManager.parseResponse(data);
    }

    public void shortUrlGoogle(String accountId, String url) throws ConnectionException {
        final CollectedData data = new CollectedData(MiscStreamManager.TYPE_PARSER_GOOGLE_SHORT_URL, accountId);
        data.setAuxData(url);
        final HttpPost post = new HttpPost(serviceUrl(GOOGLE_SHORTENER_URL));
        try {
            // The body is the JSON object {"longUrl": url}, sent as application/json.
            final ByteArrayEntity body = new ByteArrayEntity(new JSONObject().put("longUrl", url).toString().getBytes(UTF8));
            body.setContentType("application/json");
            post.setEntity(body);
        } catch (JSONException e) {
            throw new ConnectionException(e);
        }
        send(data, post);
    }

    /** serviceUrl is the bit.ly-style shorten address of the chosen service. */
    public void shortUrlBitly(String serviceUrl, String user, String apiKey, String accountId, String url)
            throws ConnectionException {
        final CollectedData data = new CollectedData(MiscStreamManager.TYPE_PARSER_BITLY, accountId);
        data.setAuxData(url);
        // A null user or apiKey drops that parameter from the query.
        send(data, get(serviceUrl, "login", user, "apiKey", apiKey, "longUrl", url, "format", "json"));
    }

    /*------------------------------------------------------------ twitlonger */

    /** Posts the full text; returns (String short tweet, String message id), or null. */
    public Object[] postTwitlonger(String accountId, String message, String inReplyToId) throws ConnectionException {
        final CollectedData data = new CollectedData(MiscStreamManager.TYPE_PARSER_TWITLONGER_UPDATE, accountId);
        // A null inReplyToId leaves in_reply out of the form.
        send(data, post(TWITLONGER_URL + "api_post", "application", TWITLONGER_APPLICATION,
                "api_key", apiKey("twitlonger"), "username", AccountManager.getAccount(accountId).getName(),
                "message", message, "in_reply", inReplyToId));
        // The aux data is whatever the TWITLONGER_UPDATE parser stored. It stays null if the
        // parser stored nothing.
        return data.getAuxData();
    }

    /** Tells TwitLonger the id of the tweet that carries its message. */
    public void setMessageIdTwitlonger(String accountId, String messageId, String tweetId) throws ConnectionException {
        send(new CollectedData(MiscStreamManager.TYPE_PARSER_NONE, accountId), post(TWITLONGER_URL + "api_set_id",
                "application", TWITLONGER_APPLICATION, "api_key", apiKey("twitlonger"), "message_id", messageId,
                "twitter_id", tweetId));
    }

    /** Returns (String full text, String message id), or null. */
    public Object[] getTwitLongerMessage(String accountId, String messageId) throws ConnectionException {
        final CollectedData data = new CollectedData(MiscStreamManager.TYPE_PARSER_TWITLONGER_UPDATE, accountId);
        send(data, new HttpGet(serviceUrl(TWITLONGER_URL + "api_read/" + messageId)));
        return data.getAuxData();
    }

    /*------------------------------------------------------------ youtube */

    /**
     * Logs in to YouTube and uploads the video; its link goes to MiscStreamManager.mediaUrl and
     * to the attachment row of filePath.
     */
    public void uploadYoutube(String user, String pass, String source, String filePath, String message,
            String accountId) throws ConnectionException {
        // The login must succeed before the upload is built. A reply without an Auth line throws,
        // and nothing is uploaded.
        final Matcher auth = YOUTUBE_AUTH.matcher(sendForText(post(YOUTUBE_LOGIN_URL, "Email", user, "Passwd", pass,
                "service", "youtube", "source", source)));
        if (!auth.find()) {
            throw new ConnectionException("no YouTube auth token");
        }

        final HttpPost upload = new HttpPost(serviceUrl(YOUTUBE_UPLOAD_URL));
        final File file = new File(filePath);
        // $ matches before \n, so a \r line ending would remain in the group; trim removes it.
        upload.setHeader("Authorization", "GoogleLogin auth=" + auth.group(1).trim());
        upload.setHeader("X-GData-Key", "key=" + apiKey("youtube"));
        upload.setHeader("GData-Version", "2");
        upload.setHeader("Slug", file.getName());
        final MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("title", new StringBody(message, UTF8));
            entity.addPart("description", new StringBody(message, UTF8));
        } catch (UnsupportedEncodingException e) {
            throw new ConnectionException(e);
        }
        entity.addPart("video", new FileBody(file));
        upload.setEntity(entity);

        // The upload reply goes to no parser. Without a video id, nothing is recorded and no error
        // is raised.
        final Matcher videoId = YOUTUBE_VIDEO_ID.matcher(sendForText(upload));
        if (videoId.find()) {
            // A static field shared with MiscStreamManager, so it holds the last link found, not
            // one per call.
            MiscStreamManager.mediaUrl = YOUTUBE_SHORT_URL + videoId.group(1);
            final ContentValues values = new ContentValues(1);
            values.put("url", MiscStreamManager.mediaUrl);
            // Every attachment row whose path equals filePath gets the link. notifyChange then
            // tells observers of the attachments URI to reload.
            DbProvider.contentResolver.update(DB.Attachments.URI, values, "path = ?", new String[] { filePath });
            DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
        }
    }

    /*------------------------------------------------------------ hootsuite */

    /** Errors come as ConnectionException, a refused sign-up with status 400 and {"error":{"message":...}}. */
    public void createHSAccount(String email, String pass) throws ConnectionException {
        // Sign-up has no account id, so the data is built with the one-argument constructor.
        send(new CollectedData(MiscStreamManager.TYPE_PARSER_HS_CREATE_ACCOUNT),
                post(HOOTSUITE_URL + "members", "email", email, "password", pass));
    }

    /** type is TWITTER, FACEBOOK or FACEBOOKPAGE. */
    public void importHSNetworks(String email, String pass, String type, String serviceId, String name, String token,
            String secret, String avatarUrl) throws ConnectionException {
        // A null value, such as an absent secret or avatar, drops that field from the form.
        send(new CollectedData(MiscStreamManager.TYPE_PARSER_HS_NETWORKS), post(HOOTSUITE_URL + "social-networks",
                "email", email, "password", pass, "type", type, "userid", serviceId, "username", name,
                "token", token, "secret", secret, "avatar", avatarUrl));
    }
}
