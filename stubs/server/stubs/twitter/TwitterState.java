/*
 * Replacement of Twitter's data, for TwitterReplacement (stubs/): the in-memory users, tweets,
 * direct messages, lists, saved searches, trends, OAuth tokens and images, seeded from
 * stubs/data/twitter.json, the rules that change them, and the REST API v1.1 JSON built from them.
 */
package stubs.twitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Holds all the data in one in-memory object; tweets and direct messages take ids from newId, one
 * counter shared with the users, lists and saved searches read from the seed, so ids are small
 * consecutive numbers, unlike Twitter's snowflake ids, which are not consecutive.
 */
public final class TwitterState {

    public static final class User {
        public long id;
        public String screenName, name, password, location, description, url;
        public boolean isProtected, verified, geoEnabled;
        /** Path of the avatar among the images, without Twitter's "_normal" size suffix. */
        public String avatar;
        public final Set<Long> following = new LinkedHashSet<Long>();
        public final Set<Long> blocking = new LinkedHashSet<Long>();
        public final Set<Long> reportedSpam = new LinkedHashSet<Long>();
    }

    public static final class Tweet {
        public long id, userId, createdAt, retweetOf, inReplyToStatusId, inReplyToUserId;
        public String text, source, inReplyToScreenName;
        String typed;
        public Double latitude, longitude;
        /** {t.co link, expanded link} of each link in the text. */
        public final List<String[]> links = new ArrayList<String[]>();
        /** Path of the attached photo among the images, and its t.co link at the end of the text. */
        public String photo, photoLink;
        public final Set<Long> favoritedBy = new LinkedHashSet<Long>();
    }

    public static final class DirectMessage {
        public long id, senderId, recipientId, createdAt;
        public String text;
        public final List<String[]> links = new ArrayList<String[]>();
        public final Set<Long> deletedFor = new LinkedHashSet<Long>();
    }

    public static final class TwitterList {
        public long id, ownerId;
        public String name, slug, description, mode;
        public final Set<Long> members = new LinkedHashSet<Long>();
        public final Set<Long> subscribers = new LinkedHashSet<Long>();
    }

    public static final class SavedSearch {
        public long id, userId, createdAt;
        public String query;
    }

    static final class Token {
        String token, secret, callback, verifier;
        long userId;
        boolean access;
    }

    /** A Twitter error: HTTP status and the code and message of {"errors":[...]}. */
    static final class Failure extends RuntimeException {
        final int status, code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final Pattern LINK = Pattern.compile("https?://\\S+");
    static final String SOURCE = "<a href=\"http://twitter.com\" rel=\"nofollow\">API</a>";

    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final TreeMap<Long, Tweet> tweets = new TreeMap<Long, Tweet>();
    final TreeMap<Long, DirectMessage> messages = new TreeMap<Long, DirectMessage>();
    final Map<Long, TwitterList> lists = new LinkedHashMap<Long, TwitterList>();
    final Map<Long, SavedSearch> searches = new LinkedHashMap<Long, SavedSearch>();
    final List<String> trends = new ArrayList<String>();
    final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
    private final String imageBase;
    private final SimpleDateFormat dates = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    private long lastId;
    private int shortLinks;

    TwitterState(String baseUrl, InputStream seed) throws IOException, JSONException, ParseException {
        imageBase = baseUrl + "/pbs.twimg.com/";
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = seed.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        seed.close();
        JSONObject root = new JSONObject(out.toString("UTF-8"));
        JSONArray a = root.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getLong("id");
            u.screenName = o.getString("screen_name");
            u.name = o.getString("name");
            u.password = o.getString("password");
            u.location = o.optString("location");
            u.description = o.optString("description");
            u.url = o.isNull("url") ? null : o.getString("url");
            u.isProtected = o.optBoolean("protected");
            u.verified = o.optBoolean("verified");
            u.geoEnabled = o.optBoolean("geo_enabled");
            u.avatar = "profile_images/" + u.id + "/avatar.png";
            images.put(u.avatar, png(48, 48, (int) (u.id * 0x2F6B3D) & 0xFFFFFF));
            addIds(u.following, o.optJSONArray("following"));
            addIds(u.blocking, o.optJSONArray("blocking"));
            users.put(u.id, u);
            Token t = new Token();
            t.token = o.getString("token");
            t.secret = o.getString("secret");
            t.userId = u.id;
            t.access = true;
            tokens.put(t.token, t);
            lastId = Math.max(lastId, u.id);
        }
        a = root.getJSONArray("tweets");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            lastId = o.getLong("id") - 1;
            User u = users.get(o.getLong("user"));
            long time = dates.parse(o.getString("created_at")).getTime();
            Tweet t;
            if (o.has("retweet_of")) {
                t = retweet(u, tweets.get(o.getLong("retweet_of")), time, "web");
            } else {
                JSONArray c = o.optJSONArray("coordinates");
                t = post(u, o.getString("text"), o.optLong("in_reply_to_status_id"),
                        c == null ? null : c.getDouble(1), c == null ? null : c.getDouble(0),
                        o.optBoolean("photo") ? png(64, 48, 0x5080B0) : null, "png", time, "web");
            }
            addIds(t.favoritedBy, o.optJSONArray("favorited_by"));
        }
        a = root.getJSONArray("direct_messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            lastId = o.getLong("id") - 1;
            send(users.get(o.getLong("sender")), users.get(o.getLong("recipient")), o.getString("text"),
                    dates.parse(o.getString("created_at")).getTime());
        }
        a = root.getJSONArray("lists");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            TwitterList l = new TwitterList();
            l.id = o.getLong("id");
            l.ownerId = o.getLong("owner");
            l.name = o.getString("name");
            l.slug = l.name.toLowerCase(Locale.US).replace(' ', '-');
            l.description = o.getString("description");
            l.mode = o.getString("mode");
            addIds(l.members, o.getJSONArray("members"));
            addIds(l.subscribers, o.getJSONArray("subscribers"));
            lists.put(l.id, l);
            lastId = Math.max(lastId, l.id);
        }
        a = root.getJSONArray("saved_searches");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            SavedSearch s = new SavedSearch();
            s.id = o.getLong("id");
            s.userId = o.getLong("user");
            s.query = o.getString("query");
            s.createdAt = dates.parse(o.getString("created_at")).getTime();
            searches.put(s.id, s);
            lastId = Math.max(lastId, s.id);
        }
        a = root.getJSONArray("trends");
        for (int i = 0; i < a.length(); i++) {
            trends.add(a.getString(i));
        }
        lastId = Math.max(lastId, Math.max(tweets.lastKey(), messages.lastKey()));
    }

    private static void addIds(Set<Long> set, JSONArray ids) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            set.add(ids.getLong(i));
        }
    }

    long newId() {
        return ++lastId;
    }

    // ---- rules

    User user(String idOrNull, String screenName) {
        if (idOrNull != null) {
            return users.get(Long.valueOf(idOrNull));
        }
        for (User u : users.values()) {
            if (u.screenName.equalsIgnoreCase(screenName)) {
                return u;
            }
        }
        return null;
    }

    boolean follows(User a, User b) {
        return a.following.contains(b.id);
    }

    int followers(User u) {
        int n = 0;
        for (User o : users.values()) {
            n += follows(o, u) ? 1 : 0;
        }
        return n;
    }

    /** A protected user's tweets are seen by that user and its followers; nobody sees who blocks him. */
    boolean visible(Tweet t, User viewer) {
        User author = users.get(t.userId);
        if (author.id != viewer.id && (author.isProtected && !follows(viewer, author)
                || author.blocking.contains(viewer.id) || viewer.blocking.contains(author.id))) {
            return false;
        }
        return t.retweetOf == 0 || visible(tweets.get(t.retweetOf), viewer);
    }

    static boolean mentions(String text, String screenName) {
        return Pattern.compile("(?i)(?<!\\w)@" + Pattern.quote(screenName) + "(?!\\w)").matcher(text).find();
    }

    /** Replaces each link by a new t.co link and records the pair. */
    private String wrap(String text, List<String[]> links) {
        StringBuffer sb = new StringBuffer();
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            String link = shortLink();
            links.add(new String[] {link, m.group()});
            m.appendReplacement(sb, Matcher.quoteReplacement(link));
        }
        return m.appendTail(sb).toString();
    }

    private String shortLink() {
        long first = 36L * 36 * 36 * 36 * 36 * 36 * 36 * 36 * 36;
        return "http://t.co/" + Long.toString(first + ++shortLinks * 2654435761L % (35 * first), 36);
    }

    /** statuses/update(_with_media): Twitter's length, duplicate, reply and geotag rules. */
    Tweet post(User u, String typed, long inReplyTo, Double lat, Double lng, byte[] photo, String ext,
            long time, String source) {
        if (typed == null || typed.trim().length() == 0) {
            throw new Failure(403, 170, "Missing required parameter: status.");
        }
        for (Tweet o : tweets.values()) {
            if (o.userId == u.id && typed.equals(o.typed)) {
                throw new Failure(403, 187, "Status is a duplicate.");
            }
        }
        Tweet t = new Tweet();
        t.id = newId();
        t.userId = u.id;
        t.createdAt = time;
        t.typed = typed;
        t.source = source;
        t.text = wrap(typed, t.links);
        if (photo != null) {
            t.photo = "media/" + t.id + "." + ext;
            t.photoLink = shortLink();
            t.text = t.text + " " + t.photoLink;
        }
        if (t.text.codePointCount(0, t.text.length()) > 140) {
            throw new Failure(403, 186, "Status is over 140 characters.");
        }
        Tweet parent = tweets.get(inReplyTo);
        if (parent != null && mentions(t.text, users.get(parent.userId).screenName)) {
            t.inReplyToStatusId = parent.id;
            t.inReplyToUserId = parent.userId;
            t.inReplyToScreenName = users.get(parent.userId).screenName;
        }
        if (u.geoEnabled && lat != null && lng != null) {
            t.latitude = lat;
            t.longitude = lng;
        }
        if (photo != null) {
            images.put(t.photo, photo);
        }
        tweets.put(t.id, t);
        return t;
    }

    Tweet post(User u, String typed, long inReplyTo, Double lat, Double lng, byte[] photo, String ext) {
        return post(u, typed, inReplyTo, lat, lng, photo, ext, System.currentTimeMillis(), SOURCE);
    }

    /**
     * This method makes no check that the original is protected, blocked or otherwise visible to
     * the retweeter. Twitter refuses to retweet a protected user's tweet.
     */
    Tweet retweet(User u, Tweet original, long time, String source) {
        if (original.retweetOf != 0) {
            original = tweets.get(original.retweetOf);
        }
        for (Tweet o : tweets.values()) {
            if (o.userId == u.id && o.retweetOf == original.id) {
                throw new Failure(403, 327, "You have already retweeted this Tweet.");
            }
        }
        Tweet t = new Tweet();
        t.id = newId();
        t.userId = u.id;
        t.createdAt = time;
        t.retweetOf = original.id;
        t.source = source;
        t.text = "RT @" + users.get(original.userId).screenName + ": " + original.text;
        t.links.addAll(original.links);
        t.photo = original.photo;
        t.photoLink = original.photoLink;
        tweets.put(t.id, t);
        return t;
    }

    int retweets(Tweet t) {
        int n = 0;
        for (Tweet o : tweets.values()) {
            n += o.retweetOf == t.id ? 1 : 0;
        }
        return n;
    }

    DirectMessage send(User from, User to, String text, long time) {
        if (text == null || text.trim().length() == 0) {
            throw new Failure(403, 151, "There was an error sending your message: Your message cannot be blank.");
        }
        if (!follows(to, from)) {
            throw new Failure(403, 150, "You cannot send messages to users who are not following you.");
        }
        DirectMessage m = new DirectMessage();
        m.id = newId();
        m.senderId = from.id;
        m.recipientId = to.id;
        m.createdAt = time;
        m.text = wrap(text, m.links);
        if (m.text.codePointCount(0, m.text.length()) > 140) {
            throw new Failure(403, 354, "The text of your direct message is over the max character limit.");
        }
        messages.put(m.id, m);
        return m;
    }

    // ---- JSON

    String date(long time) {
        return dates.format(new Date(time));
    }

    private static Object orNull(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    JSONObject userJson(User u) throws JSONException {
        int favourites = 0, statuses = 0;
        for (Tweet t : tweets.values()) {
            statuses += t.userId == u.id ? 1 : 0;
            favourites += t.favoritedBy.contains(u.id) ? 1 : 0;
        }
        int dot = u.avatar.lastIndexOf('.');
        // The user object carries only part of Twitter's user fields; created_at and the viewer's
        // following flag, for example, are absent. profile_image_url points under this server's
        // base URL rather than at pbs.twimg.com itself.
        return new JSONObject()
                .put("id", u.id)
                .put("id_str", String.valueOf(u.id))
                .put("name", u.name)
                .put("screen_name", u.screenName)
                .put("location", u.location)
                .put("description", u.description)
                .put("url", orNull(u.url))
                .put("protected", u.isProtected)
                .put("followers_count", followers(u))
                .put("friends_count", u.following.size())
                .put("favourites_count", favourites)
                .put("statuses_count", statuses)
                .put("verified", u.verified)
                .put("geo_enabled", u.geoEnabled)
                .put("profile_image_url", imageBase + u.avatar.substring(0, dot) + "_normal" + u.avatar.substring(dot));
    }

    private static JSONArray urls(List<String[]> links) throws JSONException {
        JSONArray urls = new JSONArray();
        for (String[] l : links) {
            urls.put(new JSONObject().put("url", l[0]).put("expanded_url", l[1])
                    .put("display_url", l[1].substring(l[1].indexOf("://") + 3)));
        }
        return urls;
    }

    JSONObject tweetJson(Tweet t, User viewer) throws JSONException {
        Tweet original = t.retweetOf == 0 ? t : tweets.get(t.retweetOf);
        boolean retweeted = false;
        for (Tweet o : tweets.values()) {
            retweeted |= o.userId == viewer.id && o.retweetOf == original.id;
        }
        JSONObject entities = new JSONObject().put("urls", urls(t.links));
        if (t.photo != null) {
            String code = t.photoLink.substring(t.photoLink.lastIndexOf('/') + 1);
            // The media entry's id is the original tweet's id, the same for a tweet and its
            // retweets. Twitter gives each uploaded photo its own media id, distinct from any
            // tweet id.
            entities.put("media", new JSONArray().put(new JSONObject()
                    .put("id", original.id)
                    .put("type", "photo")
                    .put("media_url", imageBase + t.photo)
                    .put("url", t.photoLink)
                    .put("display_url", "pic.twitter.com/" + code)
                    .put("expanded_url", "http://twitter.com/" + users.get(original.userId).screenName
                            + "/status/" + original.id + "/photo/1")));
        }
        JSONObject o = new JSONObject()
                .put("created_at", date(t.createdAt))
                .put("id", t.id)
                .put("id_str", String.valueOf(t.id))
                .put("text", t.text)
                .put("source", t.source)
                .put("in_reply_to_status_id", t.inReplyToStatusId == 0 ? JSONObject.NULL : (Object) t.inReplyToStatusId)
                .put("in_reply_to_user_id", t.inReplyToUserId == 0 ? JSONObject.NULL : (Object) t.inReplyToUserId)
                .put("in_reply_to_screen_name", orNull(t.inReplyToScreenName))
                .put("user", userJson(users.get(t.userId)))
                .put("coordinates", t.latitude == null ? JSONObject.NULL : new JSONObject().put("type", "Point")
                        .put("coordinates", new JSONArray().put(t.longitude.doubleValue()).put(t.latitude.doubleValue())));
        if (t.retweetOf != 0) {
            o.put("retweeted_status", tweetJson(original, viewer));
        }
        return o.put("retweet_count", retweets(original))
                .put("favorited", original.favoritedBy.contains(viewer.id))
                .put("retweeted", retweeted)
                .put("entities", entities);
    }

    JSONObject messageJson(DirectMessage m) throws JSONException {
        User from = users.get(m.senderId), to = users.get(m.recipientId);
        return new JSONObject()
                .put("id", m.id)
                .put("id_str", String.valueOf(m.id))
                .put("created_at", date(m.createdAt))
                .put("text", m.text)
                .put("sender_id", from.id)
                .put("sender_screen_name", from.screenName)
                .put("sender", userJson(from))
                .put("recipient_id", to.id)
                .put("recipient_screen_name", to.screenName)
                .put("recipient", userJson(to))
                .put("entities", new JSONObject().put("urls", urls(m.links)));
    }

    JSONObject listJson(TwitterList l, User viewer) throws JSONException {
        User owner = users.get(l.ownerId);
        return new JSONObject()
                .put("id", l.id)
                .put("id_str", String.valueOf(l.id))
                .put("name", l.name)
                .put("slug", l.slug)
                .put("full_name", "@" + owner.screenName + "/" + l.slug)
                .put("uri", "/" + owner.screenName + "/" + l.slug)
                .put("description", l.description)
                .put("mode", l.mode)
                .put("subscriber_count", l.subscribers.size())
                .put("member_count", l.members.size())
                .put("following", l.subscribers.contains(viewer.id))
                .put("user", userJson(owner));
    }

    JSONObject searchJson(SavedSearch s) throws JSONException {
        return new JSONObject()
                .put("id", s.id)
                .put("id_str", String.valueOf(s.id))
                .put("name", s.query)
                .put("query", s.query)
                .put("position", JSONObject.NULL)
                .put("created_at", date(s.createdAt));
    }

    JSONArray trendsJson() throws JSONException, IOException {
        JSONArray a = new JSONArray();
        for (String name : trends) {
            String query = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            a.put(new JSONObject().put("name", name).put("query", query)
                    .put("url", "http://twitter.com/search?q=" + query).put("promoted_content", JSONObject.NULL));
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = iso.format(new Date());
        // as_of and created_at are both the moment of the call, and the one location is always
        // Worldwide with woeid 1. Twitter reports when its trends were computed and the place that
        // was asked for.
        return new JSONArray().put(new JSONObject().put("trends", a).put("as_of", now).put("created_at", now)
                .put("locations", new JSONArray().put(new JSONObject().put("name", "Worldwide").put("woeid", 1))));
    }

    /** A w x h PNG of one plain colour: the placeholder of seeded avatars and photos. */
    static byte[] png(int w, int h, int rgb) {
        try {
            byte[] raw = new byte[h * (1 + 3 * w)];
            for (int i = 0; i < raw.length; i++) {
                int x = i % (1 + 3 * w);
                raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h2 = new DataOutputStream(header);
            h2.writeInt(w);
            h2.writeInt(h);
            h2.write(new byte[] {8, 2, 0, 0, 0});
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
