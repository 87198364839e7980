/*
 * Replacement of the Twitter REST API v1.1 (also under /1, the v1 base LoginTwitter signs in with), its OAuth 1.0a endpoints (request token, authorize,
 * access token, xAuth) and its search, for the calls TwitterServiceManager makes, plus the avatars and photos on pbs.twimg.com. Every answer is built from
 * the state in TwitterState (seeded from stubs/data/twitter.json) in the JSON shapes
 * TwitterStreamManager parses; every call is checked against the OAuth HMAC-SHA1 signature made
 * with the consumer key/secret of system properties veldalin.consumer_key/veldalin.consumer_secret.
 * The authorize page logs in the seed's first user (or query parameter screen_name) at once and
 * redirects to the app's callback with the verifier.
 */
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.Http;
import stubs.twitter.TwitterState.DirectMessage;
import stubs.twitter.TwitterState.Failure;
import stubs.twitter.TwitterState.SavedSearch;
import stubs.twitter.TwitterState.Token;
import stubs.twitter.TwitterState.Tweet;
import stubs.twitter.TwitterState.TwitterList;
import stubs.twitter.TwitterState.User;

public final class TwitterReplacement implements HttpHandler {

    public static final String[] HOSTS = {"api.twitter.com", "search.twitter.com", "upload.twitter.com", "pbs.twimg.com"};

    private static final String JSON = "application/json;charset=utf-8";
    private static final String FORM = "text/html;charset=utf-8";
    private static final Pattern API = Pattern.compile("/1(?:\\.1)?/(.+?)(?:/(\\d+))?\\.json");
    private static final Pattern TERM = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final TwitterState state;
    private final List<String> issued = new ArrayList<String>();

    public TwitterReplacement(String baseUrl) {
        try {
            state = new TwitterState(baseUrl, TwitterReplacement.class.getResourceAsStream("/twitter.json"));
        } catch (Exception e) {
            throw new IllegalStateException("stubs/data/twitter.json", e);
        }
    }

    // ---- state for the tests

    public synchronized Tweet tweet(long id) {
        return state.tweets.get(id);
    }

    /** All tweets, newest first. */
    public synchronized List<Tweet> tweets() {
        return new ArrayList<Tweet>(state.tweets.descendingMap().values());
    }

    public synchronized User user(String screenName) {
        return state.user(null, screenName);
    }

    /** Posts a tweet as the given user, as if from another client. */
    public synchronized Tweet post(String screenName, String text) {
        return state.post(user(screenName), text, 0, null, null, null, null);
    }

    /** Sends a direct message from one user to another, as if from another client. */
    public synchronized DirectMessage send(String from, String to, String text) {
        return state.send(user(from), user(to), text, System.currentTimeMillis());
    }

    public synchronized List<DirectMessage> directMessages() {
        return new ArrayList<DirectMessage>(state.messages.values());
    }

    public synchronized TwitterList list(long id) {
        return state.lists.get(id);
    }

    public synchronized List<SavedSearch> savedSearches() {
        return new ArrayList<SavedSearch>(state.searches.values());
    }

    /** An image kept on pbs.twimg.com, e.g. user("alice").avatar or tweet(id).photo. */
    public synchronized byte[] image(String path) {
        return state.images.get(path);
    }

    /** The access tokens issued by the OAuth flow and xAuth, oldest first. */
    public synchronized List<String> issuedTokens() {
        return new ArrayList<String>(issued);
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        int slash = path.indexOf('/', 1);
        String host = path.substring(1, slash);
        path = path.substring(slash);
        Map<String, Object> params = Http.params(exchange);
        synchronized (this) {
            try {
                if (host.equals("pbs.twimg.com")) {
                    image(exchange, path);
                } else if (path.startsWith("/oauth/")) {
                    oauth(exchange, path, params);
                } else {
                    Matcher m = API.matcher(path);
                    if (!m.matches()) {
                        throw new Failure(404, 34, "Sorry, that page does not exist");
                    }
                    Token token = verify(exchange, params, false);
                    Object body = api(exchange.getRequestMethod() + " " + m.group(1),
                            m.group(2) == null ? 0 : Long.parseLong(m.group(2)), state.users.get(token.userId), params);
                    // No x-rate-limit-limit, -remaining or -reset headers are sent, though Twitter
                    // adds them to v1.1 replies, so rate limits never show here.
                    Http.send(exchange, 200, JSON, body.toString());
                }
            } catch (Failure f) {
                String body;
                try {
                    body = new JSONObject().put("errors", new JSONArray().put(new JSONObject()
                            .put("message", f.getMessage()).put("code", f.code))).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Http.send(exchange, f.status, JSON, body);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void image(HttpExchange exchange, String path) throws IOException {
        // Size variants share one stored file: _normal and _bigger names and a :size suffix map to
        // the same bytes, where pbs.twimg.com serves resized images. Other suffixes, such as _mini
        // or _400x400, are not stripped and give 404.
        path = path.substring(1).replace("_normal.", ".").replace("_bigger.", ".");
        if (path.indexOf(':') > 0) {
            path = path.substring(0, path.indexOf(':'));
        }
        byte[] image = state.images.get(path);
        if (image == null) {
            throw new Failure(404, 34, "Sorry, that page does not exist");
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        Http.send(exchange, 200, ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : "image/jpeg", image);
    }

    // ---- OAuth 1.0a

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the consumer key, the token (an access token unless requestFlow) and the HMAC-SHA1
     * signature over the method, URL, oauth_* header values, query and form body; returns the token.
     */
    private Token verify(HttpExchange exchange, Map<String, Object> params, boolean requestFlow) {
        Map<String, String> oauth = Http.oauthHeader(exchange);
        Token token = state.tokens.get(oauth.get("oauth_token"));
        if (!requestFlow && (token == null || !token.access)) {
            throw new Failure(401, 89, "Invalid or expired token.");
        }
        // oauth_timestamp and oauth_nonce are signed but never checked, so stale or repeated
        // requests pass. Twitter rejects a timestamp out of bounds with error 135.
        List<String[]> pairs = new ArrayList<String[]>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
                pairs.add(new String[] {encode(e.getKey()), encode(e.getValue())});
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, ?> signed = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? params : Http.decodeForm(exchange.getRequestURI().getRawQuery());
        for (Map.Entry<String, ?> e : signed.entrySet()) {
            pairs.add(new String[] {encode(e.getKey()), encode((String) e.getValue())});
        }
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] p : pairs) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.US)
                + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
        String key = encode(String.valueOf(System.getProperty("veldalin.consumer_secret"))) + "&"
                + (token == null ? "" : encode(token.secret));
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            signature = java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!String.valueOf(System.getProperty("veldalin.consumer_key")).equals(oauth.get("oauth_consumer_key"))
                || !signature.equals(oauth.get("oauth_signature"))) {
            throw new Failure(401, 32, "Could not authenticate you.");
        }
        return token;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String accessToken(User u) throws IOException {
        Token t = new Token();
        t.token = u.id + "-" + random();
        t.secret = random();
        t.userId = u.id;
        t.access = true;
        state.tokens.put(t.token, t);
        issued.add(t.token);
        return "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&user_id=" + u.id
                + "&screen_name=" + u.screenName;
    }

    private void oauth(HttpExchange exchange, String path, Map<String, Object> params) throws IOException {
        if (path.equals("/oauth/authorize")) {
            Token t = state.tokens.get((String) params.get("oauth_token"));
            if (t == null || t.access) {
                Http.send(exchange, 403, FORM, "This page is no longer valid.");
                return;
            }
            String name = (String) params.get("screen_name");
            User u = name == null ? state.users.values().iterator().next() : state.user(null, name);
            t.userId = u.id;
            t.verifier = random();
            // An oob callback gets no PIN page as on Twitter: the redirect goes literally to
            // oob?oauth_token=..., and the verifier is handed over only through this redirect.
            Http.redirect(exchange, t.callback + (t.callback.indexOf('?') < 0 ? "?" : "&")
                    + "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier);
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new Failure(404, 34, "Sorry, that page does not exist");
        }
        Token token = verify(exchange, params, true);
        if (path.equals("/oauth/request_token")) {
            Token t = new Token();
            t.token = random();
            t.secret = random();
            t.callback = Http.oauthHeader(exchange).get("oauth_callback");
            state.tokens.put(t.token, t);
            Http.send(exchange, 200, FORM, "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token") && params.containsKey("x_auth_username")) {
            User u = state.user(null, (String) params.get("x_auth_username"));
            if (!"client_auth".equals(params.get("x_auth_mode")) || u == null
                    || !u.password.equals(params.get("x_auth_password"))) {
                Http.send(exchange, 401, FORM, "Invalid user name or password");
                return;
            }
            Http.send(exchange, 200, FORM, accessToken(u));
        } else if (path.equals("/oauth/access_token")) {
            if (token == null || token.access || token.verifier == null
                    || !token.verifier.equals(Http.oauthHeader(exchange).get("oauth_verifier"))) {
                Http.send(exchange, 401, FORM, "Invalid request token.");
                return;
            }
            state.tokens.remove(token.token);
            Http.send(exchange, 200, FORM, accessToken(state.users.get(token.userId)));
        } else {
            throw new Failure(404, 34, "Sorry, that page does not exist");
        }
    }

    // ---- REST API

    private static long number(Map<String, Object> p, String key, long otherwise) {
        Object v = p.get(key);
        return v == null || ((String) v).length() == 0 ? otherwise : Long.parseLong((String) v);
    }

    private static Double coordinate(Map<String, Object> p, String key) {
        return p.get(key) == null ? null : Double.valueOf((String) p.get(key));
    }

    /** The user named by prefix + "user_id" (or "id") or prefix + "screen_name", else otherwise. */
    private User who(Map<String, Object> p, String prefix, User otherwise) {
        String id = (String) p.get(prefix + "user_id"), name = (String) p.get(prefix + "screen_name");
        if (prefix.length() > 0 && id == null) {
            id = (String) p.get(prefix + "id");
        }
        User u = id == null && name == null ? otherwise : state.user(id, name);
        if (u == null) {
            throw new Failure(404, 50, "User not found.");
        }
        return u;
    }

    private Tweet status(long id, User me) {
        Tweet t = state.tweets.get(id);
        if (t == null) {
            throw new Failure(404, 144, "No status found with that ID.");
        }
        if (!state.visible(t, me)) {
            throw new Failure(403, 179, "Sorry, you are not authorized to see this status.");
        }
        return t;
    }

    private TwitterList list(Map<String, Object> p, User me, boolean own) {
        // Lists are found only by list_id. Twitter also accepts slug with owner_screen_name or
        // owner_id; here those fall through to list id 0 and a 404.
        TwitterList l = state.lists.get(number(p, "list_id", 0));
        if (l == null || (own || l.mode.equals("private")) && l.ownerId != me.id) {
            throw new Failure(404, 34, "Sorry, that page does not exist");
        }
        return l;
    }

    private JSONObject relationship(User source, User target) throws JSONException {
        return new JSONObject().put("relationship", new JSONObject()
                .put("source", new JSONObject().put("id", source.id).put("id_str", String.valueOf(source.id))
                        .put("screen_name", source.screenName)
                        .put("following", state.follows(source, target))
                        .put("followed_by", state.follows(target, source))
                        .put("blocking", source.blocking.contains(target.id))
                        .put("marked_spam", source.reportedSpam.contains(target.id))
                        .put("can_dm", state.follows(target, source)))
                .put("target", new JSONObject().put("id", target.id).put("id_str", String.valueOf(target.id))
                        .put("screen_name", target.screenName)
                        .put("following", state.follows(target, source))
                        .put("followed_by", state.follows(source, target))));
    }

    /** A page of items: cursor is the index of the first one (-1 = 0), next_cursor 0 ends. */
    private static JSONObject cursored(String key, List<?> items, Map<String, Object> p, int count) {
        int from = (int) Math.max(0, number(p, "cursor", -1));
        int to = (int) Math.min(items.size(), from + Math.min(count, number(p, "count", count)));
        JSONArray a = new JSONArray();
        for (int i = from; i < to; i++) {
            a.put(items.get(i));
        }
        long next = to < items.size() ? to : 0;
        try {
            // previous_cursor is always 0 here, even past the first page, where Twitter gives a
            // cursor back to the earlier page.
            return new JSONObject().put(key, a).put("next_cursor", next).put("next_cursor_str", String.valueOf(next))
                    .put("previous_cursor", 0).put("previous_cursor_str", "0");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible tweets of one timeline, newest first, paged by since_id, max_id and count. */
    private JSONArray timeline(String kind, User me, Object of, Map<String, Object> p, int count, int most)
            throws JSONException {
        List<Pattern> words = new ArrayList<Pattern>();
        List<String[]> operators = new ArrayList<String[]>();
        if (of instanceof String) {
            Matcher m = TERM.matcher((String) of);
            while (m.find()) {
                String term = m.group(1) != null ? m.group(1) : m.group(2);
                int colon = term.indexOf(':');
                // Only quoted phrases, bare words and from:/to: are understood. OR, a leading
                // minus, since:/until: and Twitter's other search operators are taken as literal
                // words that must appear in the text.
                if (m.group(2) != null && (term.startsWith("from:") || term.startsWith("to:"))) {
                    operators.add(new String[] {term.substring(0, colon), term.substring(colon + 1)});
                } else {
                    words.add(Pattern.compile("(?<!\\w)" + Pattern.quote(term) + "(?!\\w)", Pattern.CASE_INSENSITIVE));
                }
            }
        }
        long since = number(p, "since_id", 0), max = number(p, "max_id", Long.MAX_VALUE);
        // exclude_replies, include_rts, trim_user and include_entities are not read, so every
        // timeline ignores them.
        long n = Math.min(most, number(p, "count", count));
        JSONArray a = new JSONArray();
        for (Tweet t : state.tweets.descendingMap().values()) {
            User author = state.users.get(t.userId);
            boolean rt = t.retweetOf != 0, in = true;
            if (kind.equals("statuses/home_timeline")) {
                in = author == me || state.follows(me, author);
            } else if (kind.equals("statuses/mentions_timeline")) {
                in = !rt && author != me && TwitterState.mentions(t.text, me.screenName);
            } else if (kind.equals("statuses/retweeted_to_me")) {
                in = rt && state.follows(me, author);
            } else if (kind.equals("statuses/retweeted_by_me")) {
                in = rt && author == me;
            } else if (kind.equals("statuses/retweets_of_me")) {
                in = !rt && author == me && state.retweets(t) > 0;
            } else if (kind.equals("statuses/user_timeline")) {
                in = author == of;
            } else if (kind.equals("favorites/list")) {
                in = t.favoritedBy.contains(((User) of).id);
            } else if (kind.equals("lists/statuses")) {
                in = ((TwitterList) of).members.contains(author.id);
            } else if (kind.equals("statuses/retweets")) {
                in = t.retweetOf == ((Tweet) of).id;
            } else {
                for (Pattern w : words) {
                    in &= w.matcher(t.text).find();
                }
                for (String[] o : operators) {
                    in &= o[1].equalsIgnoreCase(o[0].equals("from") ? author.screenName : t.inReplyToScreenName);
                }
            }
            if (in && t.id > since && t.id <= max && a.length() < n && state.visible(t, me)) {
                a.put(state.tweetJson(t, me));
            }
        }
        return a;
    }

    private JSONArray messages(User me, boolean sent, Map<String, Object> p) throws JSONException {
        long since = number(p, "since_id", 0), max = number(p, "max_id", Long.MAX_VALUE);
        long n = Math.min(200, number(p, "count", 20));
        JSONArray a = new JSONArray();
        for (DirectMessage m : state.messages.descendingMap().values()) {
            if ((sent ? m.senderId : m.recipientId) == me.id && !m.deletedFor.contains(me.id)
                    && m.id > since && m.id <= max && a.length() < n) {
                a.put(state.messageJson(m));
            }
        }
        return a;
    }

    private static String extension(Map<String, Object> p, String name) {
        String file = (String) p.get("filename:" + name);
        int dot = file == null ? -1 : file.lastIndexOf('.');
        return dot < 0 ? "jpg" : file.substring(dot + 1).toLowerCase(Locale.US);
    }

    private Object api(String call, long pathId, User me, Map<String, Object> p) throws JSONException {
        String kind = call.substring(call.indexOf(' ') + 1);
        if (call.equals("GET account/verify_credentials")) {
            return state.userJson(me);
        } else if (call.equals("GET account/settings")) {
            // account/settings has only these four fields here, with language fixed at en. Twitter
            // also returns time zone, sleep time, trend location and more.
            return new JSONObject().put("screen_name", me.screenName).put("protected", me.isProtected)
                    .put("geo_enabled", me.geoEnabled).put("language", "en");
        } else if (call.equals("GET statuses/home_timeline") || call.equals("GET statuses/mentions_timeline")
                || call.equals("GET statuses/retweeted_to_me") || call.equals("GET statuses/retweeted_by_me")
                || call.equals("GET statuses/retweets_of_me")) {
            // Twitter's v1.1 has no statuses/retweeted_to_me or statuses/retweeted_by_me; here
            // both answer under /1.1 as well as /1.
            return timeline(kind, me, null, p, 20, 200);
        } else if (call.equals("GET statuses/user_timeline")) {
            User u = who(p, "", me);
            if (u.isProtected && u != me && !state.follows(me, u)) {
                throw new Failure(401, 179, "Sorry, you are not authorized to see this status.");
            }
            return timeline(kind, me, u, p, 20, 200);
        } else if (call.equals("GET favorites/list")) {
            return timeline(kind, me, who(p, "", me), p, 20, 200);
        } else if (call.equals("GET lists/statuses")) {
            return timeline(kind, me, list(p, me, false), p, 20, 200);
        } else if (call.equals("GET statuses/retweets")) {
            Tweet t = status(pathId, me);
            return timeline(kind, me, t.retweetOf == 0 ? t : state.tweets.get(t.retweetOf), p, 100, 100);
        } else if (call.equals("GET search/tweets")) {
            String q = (String) p.get("q");
            if (q == null || q.trim().length() == 0) {
                throw new Failure(400, 25, "Query parameters are missing.");
            }
            JSONArray statuses = timeline(kind, me, q, p, 15, 100);
            // search_metadata lacks next_results, refresh_url, max_id_str, since_id_str and
            // completed_in, which Twitter includes.
            return new JSONObject().put("statuses", statuses).put("search_metadata", new JSONObject()
                    .put("query", q).put("count", statuses.length())
                    .put("since_id", number(p, "since_id", 0))
                    .put("max_id", statuses.length() == 0 ? 0 : statuses.getJSONObject(0).getLong("id")));
        } else if (call.equals("GET statuses/show")) {
            // The id is read only from the id parameter. The /statuses/show/<id>.json form, which
            // Twitter also accepts, yields pathId; that is ignored here, so it gets 404 code 144.
            return state.tweetJson(status(number(p, "id", 0), me), me);
        } else if (call.equals("POST statuses/update") || call.equals("POST statuses/update_with_media")) {
            String media = p.containsKey("file:media[]") ? "media[]" : "media";
            Tweet t = state.post(me, (String) p.get("status"), number(p, "in_reply_to_status_id", 0),
                    coordinate(p, "lat"), coordinate(p, "long"), (byte[]) p.get("file:" + media), extension(p, media));
            return state.tweetJson(t, me);
        } else if (call.equals("POST statuses/retweet")) {
            return state.tweetJson(state.retweet(me, status(pathId, me), System.currentTimeMillis(),
                    TwitterState.SOURCE), me);
        } else if (call.equals("POST statuses/destroy")) {
            Tweet t = status(pathId, me);
            if (t.userId != me.id) {
                throw new Failure(403, 183, "You may not delete another user's status.");
            }
            JSONObject json = state.tweetJson(t, me);
            state.tweets.remove(t.id);
            for (Tweet rt : new ArrayList<Tweet>(state.tweets.values())) {
                if (rt.retweetOf == t.id) {
                    state.tweets.remove(rt.id);
                }
            }
            return json;
        } else if (call.equals("POST favorites/create") || call.equals("POST favorites/destroy")) {
            Tweet t = status(number(p, "id", 0), me);
            Tweet original = t.retweetOf == 0 ? t : state.tweets.get(t.retweetOf);
            boolean create = kind.equals("favorites/create");
            if (create == original.favoritedBy.contains(me.id)) {
                throw create ? new Failure(403, 139, "You have already favorited this status.")
                        : new Failure(404, 144, "No status found with that ID.");
            }
            if (create) {
                original.favoritedBy.add(me.id);
            } else {
                original.favoritedBy.remove(me.id);
            }
            return state.tweetJson(t, me);
        } else if (call.equals("GET direct_messages") || call.equals("GET direct_messages/sent")) {
            return messages(me, kind.endsWith("sent"), p);
        } else if (call.equals("POST direct_messages/new")) {
            User to = state.user((String) p.get("user_id"), (String) p.get("screen_name"));
            if (to == null) {
                throw new Failure(404, 34, "Sorry, that page does not exist");
            }
            return state.messageJson(state.send(me, to, (String) p.get("text"), System.currentTimeMillis()));
        } else if (call.equals("POST direct_messages/destroy")) {
            DirectMessage m = state.messages.get(number(p, "id", 0));
            if (m == null || m.senderId != me.id && m.recipientId != me.id || m.deletedFor.contains(me.id)) {
                throw new Failure(404, 34, "Sorry, that page does not exist");
            }
            m.deletedFor.add(me.id);
            return state.messageJson(m);
        } else if (call.equals("GET users/show")) {
            return state.userJson(who(p, "", null));
        } else if (call.equals("GET users/lookup") || call.equals("POST users/lookup")) {
            JSONArray a = new JSONArray();
            boolean ids = p.get("user_id") != null;
            // Twitter caps a lookup at 100 users per request; here every listed id or name is
            // looked up.
            for (String each : ((String) (ids ? p.get("user_id") : p.get("screen_name"))).split(",")) {
                User u = ids ? state.users.get(Long.valueOf(each.trim())) : state.user(null, each.trim());
                if (u != null) {
                    a.put(state.userJson(u));
                }
            }
            if (a.length() == 0) {
                throw new Failure(404, 17, "No user matches for specified terms.");
            }
            return a;
        } else if (call.equals("GET users/search")) {
            String q = ((String) p.get("q")).toLowerCase(Locale.US);
            long count = Math.min(20, number(p, "count", 20)), skip = (Math.max(1, number(p, "page", 1)) - 1) * count;
            JSONArray a = new JSONArray();
            for (User u : state.users.values()) {
                if ((u.screenName.toLowerCase(Locale.US).contains(q) || u.name.toLowerCase(Locale.US).contains(q))
                        && skip-- <= 0 && a.length() < count) {
                    a.put(state.userJson(u));
                }
            }
            return a;
        } else if (call.equals("POST account/update_profile_image")) {
            byte[] image = (byte[]) p.get("file:image");
            if (image == null) {
                throw new Failure(400, 38, "Missing required parameter: image.");
            }
            me.avatar = "profile_images/" + me.id + "/" + state.newId() + "." + extension(p, "image");
            state.images.put(me.avatar, image);
            return state.userJson(me);
        } else if (call.equals("GET friendships/show")) {
            return relationship(who(p, "source_", me), who(p, "target_", null));
        } else if (call.equals("POST friendships/create")) {
            User u = who(p, "", null);
            if (u.blocking.contains(me.id)) {
                throw new Failure(403, 162, "You have been blocked from following this account at the request of the user.");
            }
            // Following a protected account takes effect at once here, where Twitter leaves a
            // pending follow request until the owner accepts it.
            me.following.add(u.id);
            return state.userJson(u);
        } else if (call.equals("POST friendships/destroy")) {
            User u = who(p, "", null);
            me.following.remove(u.id);
            return state.userJson(u);
        } else if (call.equals("POST blocks/create") || call.equals("POST users/report_spam")) {
            User u = who(p, "", null);
            if (kind.equals("users/report_spam")) {
                me.reportedSpam.add(u.id);
            }
            me.blocking.add(u.id);
            me.following.remove(u.id);
            u.following.remove(me.id);
            return state.userJson(u);
        } else if (call.equals("POST blocks/destroy")) {
            User u = who(p, "", null);
            me.blocking.remove(u.id);
            return state.userJson(u);
        } else if (call.equals("GET friends/ids") || call.equals("GET followers/ids")) {
            User u = who(p, "", me);
            List<Long> ids = new ArrayList<Long>();
            for (User o : state.users.values()) {
                if (state.follows(o, u)) {
                    ids.add(o.id);
                }
            }
            if (kind.equals("friends/ids")) {
                ids = new ArrayList<Long>(u.following);
            }
            Collections.reverse(ids);
            return cursored("ids", ids, p, 5000);
        } else if (call.equals("GET lists/list")) {
            User u = who(p, "", me);
            JSONArray a = new JSONArray();
            for (int owned = 1; owned >= 0; owned--) {
                for (TwitterList l : state.lists.values()) {
                    if ((l.ownerId == u.id) == (owned == 1) && (owned == 1 || l.subscribers.contains(u.id))
                            && (l.mode.equals("public") || l.ownerId == me.id)) {
                        a.put(state.listJson(l, me));
                    }
                }
            }
            return a;
        } else if (call.equals("GET lists/memberships")) {
            User u = who(p, "", me);
            List<JSONObject> lists = new ArrayList<JSONObject>();
            for (TwitterList l : state.lists.values()) {
                if (l.members.contains(u.id) && (l.mode.equals("public") || l.ownerId == me.id)) {
                    lists.add(state.listJson(l, me));
                }
            }
            return cursored("lists", lists, p, 20);
        } else if (call.equals("GET lists/subscribers/show")) {
            TwitterList l = list(p, me, false);
            User u = who(p, "", me);
            if (!l.subscribers.contains(u.id)) {
                throw new Failure(404, 109, "The specified user is not a subscriber of this list.");
            }
            return state.userJson(u);
        } else if (call.equals("POST lists/subscribers/create") || call.equals("POST lists/subscribers/destroy")) {
            TwitterList l = list(p, me, false);
            if (kind.endsWith("create")) {
                l.subscribers.add(me.id);
            } else {
                l.subscribers.remove(me.id);
            }
            return state.listJson(l, me);
        } else if (call.equals("POST lists/destroy")) {
            TwitterList l = list(p, me, true);
            JSONObject json = state.listJson(l, me);
            state.lists.remove(l.id);
            return json;
        } else if (call.equals("POST lists/members/create")) {
            TwitterList l = list(p, me, true);
            l.members.add(who(p, "", null).id);
            return state.listJson(l, me);
        } else if (call.equals("GET saved_searches/list")) {
            JSONArray a = new JSONArray();
            for (SavedSearch s : state.searches.values()) {
                if (s.userId == me.id) {
                    a.put(state.searchJson(s));
                }
            }
            return a;
        } else if (call.equals("POST saved_searches/create")) {
            String q = (String) p.get("query");
            if (q == null || q.trim().length() == 0) {
                throw new Failure(400, 38, "Missing required parameter: query.");
            }
            SavedSearch s = new SavedSearch();
            s.id = state.newId();
            s.userId = me.id;
            s.query = q;
            s.createdAt = System.currentTimeMillis();
            state.searches.put(s.id, s);
            return state.searchJson(s);
        } else if (call.equals("POST saved_searches/destroy")) {
            SavedSearch s = state.searches.get(pathId);
            if (s == null || s.userId != me.id) {
                throw new Failure(404, 34, "Sorry, that page does not exist");
            }
            state.searches.remove(s.id);
            return state.searchJson(s);
        } else if (call.equals("GET trends/place")) {
            // Only WOEID 1, worldwide, has trends here; any other place id gives 404 code 34.
            if (number(p, "id", 0) != 1) {
                throw new Failure(404, 34, "Sorry, that page does not exist");
            }
            try {
                return state.trendsJson();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new Failure(404, 34, "Sorry, that page does not exist");
    }
}
