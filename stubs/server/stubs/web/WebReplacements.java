/*
 * Replacement of the small services MiscServiceManager and TwitterServiceManager call: the URL shorteners (TinyURL, goo.gl, bit.ly/j.mp), TwitLonger (post, set
 * id, read), the photo and video hosts (yfrog, TwitPic, MobyPicture, Twitvid, YouTube login and
 * upload) and Hootsuite (sign-up, import of networks). Short links, TwitLonger posts, uploaded
 * files and Hootsuite members live in memory: an uploaded file is answered with its URL in the
 * host's format and served back at that URL (/<host>/<id> on this server), a short link redirects
 * to its long URL.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.Http;

public class WebReplacements implements HttpHandler {

    public static final String[] HOSTS = {"yfrog.com", "api.twitpic.com", "twitpic.com", "api.mobypicture.com", "moby.to",
            "im.twitvid.com", "twitvid.com", "www.google.com", "uploads.gdata.youtube.com", "youtu.be", "tinyurl.com",
            "www.googleapis.com", "goo.gl", "api.bit.ly", "bit.ly", "api.j.mp", "j.mp", "www.twitlonger.com", "hootsuite.com"};

    private static final String XML = "text/xml; charset=utf-8";
    private static final String JSON = "application/json";

    /** Short URL to long URL. */
    private final Map<String, String> links = new HashMap<String, String>();
    /** Served URL of an uploaded file to its bytes. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** TwitLonger id to {username, message, in_reply, twitter_id}. */
    private final Map<String, String[]> twitlonger = new HashMap<String, String[]>();
    private final Set<String> youtubeAuths = new HashSet<String>();
    /** Hootsuite member e-mail to {"id", "email", "password", "networks"}. */
    private final Map<String, JSONObject> members = new HashMap<String, JSONObject>();
    private long nextId = 1000000;

    public WebReplacements(String baseUrl) {
    }

    /** The Hootsuite member signed up with this e-mail ({"id", "email", "password", "networks"}), or null. */
    public synchronized JSONObject member(String email) {
        return members.get(email);
    }

    /** The long URL a short link of these services stands for, or null. */
    public synchronized String longUrl(String shortUrl) {
        return links.get(shortUrl);
    }

    /** The file uploaded to a photo or video host, by the URL the host answered with. */
    public synchronized byte[] file(String url) {
        return files.get(url);
    }

    /** A TwitLonger post by its id: {username, message, in_reply, twitter_id}, or null. */
    public synchronized String[] twitlonger(String id) {
        return twitlonger.get(id);
    }

    /** Posts a long message to TwitLonger as the user, as if from another client; returns its id. */
    public synchronized String postTwitlonger(String username, String message) {
        String id = newId();
        twitlonger.put(id, new String[] {username, message, null, null});
        return id;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getPath();
        int slash = raw.indexOf('/', 1);
        String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
        String path = slash < 0 ? "/" : raw.substring(slash);
        String url = "http://" + host + path;
        try {
            if (host.equals("www.googleapis.com")) {
                String longUrl = new JSONObject(new String(Http.body(exchange), "UTF-8")).getString("longUrl");
                Http.send(exchange, 200, JSON, new JSONObject().put("kind", "urlshortener#url")
                        .put("id", shorten("goo.gl", longUrl)).put("longUrl", longUrl).toString());
                return;
            }
            Map<String, Object> params = Http.params(exchange);
            if (links.containsKey(url)) {
                Http.redirect(exchange, links.get(url));
            } else if (files.containsKey(url)) {
                byte[] file = files.get(url);
                String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(file));
                Http.send(exchange, 200, type == null ? "application/octet-stream" : type, file);
            } else if (path.equals("/api/xauth_upload")) {
                String id = upload(params.get("file:media"), "http://yfrog.com/");
                Http.send(exchange, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp stat=\"ok\"><mediaid>" + id
                        + "</mediaid><mediaurl>http://yfrog.com/" + id + "</mediaurl></rsp>");
            } else if (path.equals("/2/upload.json")) {
                String id = upload(params.get("file:media"), "http://twitpic.com/", "http://twitpic.com/show/large/");
                Http.send(exchange, 200, JSON, new JSONObject().put("id", id).put("text", "")
                        .put("url", "http://twitpic.com/" + id).toString());
            } else if (path.equals("/2.0/upload.json")) {
                String id = upload(params.get("file:media"), "http://moby.to/");
                Http.send(exchange, 200, JSON, new JSONObject().put("mediaid", id).put("url", "http://moby.to/" + id).toString());
            } else if (host.equals("im.twitvid.com") && path.equals("/api/upload")) {
                String id = upload(params.get("file:media"), "http://twitvid.com/");
                Http.send(exchange, 200, JSON, new JSONObject().put("status", "ok").put("media_id", id)
                        .put("media_url", "http://twitvid.com/" + id).toString());
            } else if (path.equals("/accounts/ClientLogin")) {
                youtubeLogin(exchange, (String) params.get("Email"), (String) params.get("Passwd"));
            } else if (host.equals("uploads.gdata.youtube.com")) {
                youtubeUpload(exchange, params);
            } else if (path.equals("/api-create.php")) {
                Http.send(exchange, 200, "text/plain", shorten("tinyurl.com", (String) params.get("url")));
            } else if (path.equals("/v3/shorten")) {
                bitly(exchange, host.substring(4), params);
            } else if (host.equals("www.twitlonger.com")) {
                twitlonger(exchange, path, params);
            } else if (path.equals("/api/2/members")) {
                hootsuiteSignUp(exchange, (String) params.get("email"), (String) params.get("password"));
            } else if (path.equals("/api/2/social-networks")) {
                hootsuiteImport(exchange, params);
            } else {
                Http.send(exchange, 404, "text/plain", "Not found");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId() {
        return Long.toString(nextId++, 36);
    }

    /** Keeps the file at each of the given URL prefixes followed by a new id, and returns the id. */
    private String upload(Object file, String... prefixes) {
        String id = newId();
        for (String prefix : prefixes) {
            files.put(prefix + id, file == null ? new byte[0] : (byte[]) file);
        }
        return id;
    }

    /** The short link of the host for the long URL, the same one again for a URL already shortened there. */
    private String shorten(String host, String longUrl) {
        for (Map.Entry<String, String> link : links.entrySet()) {
            if (link.getValue().equals(longUrl) && link.getKey().startsWith("http://" + host + "/")) {
                return link.getKey();
            }
        }
        String shortUrl = "http://" + host + "/" + newId();
        links.put(shortUrl, longUrl);
        return shortUrl;
    }

    private void bitly(HttpExchange exchange, String host, Map<String, Object> params) throws IOException, JSONException {
        JSONObject reply;
        // Only the presence of login and apiKey is checked, so any non-empty pair shortens a URL,
        // whereas the real bit.ly API rejects a key that is not valid for the login.
        if (isEmpty(params.get("login")) || isEmpty(params.get("apiKey"))) {
            String refusal = isEmpty(params.get("login")) ? "MISSING_ARG_LOGIN" : "MISSING_ARG_APIKEY";
            reply = new JSONObject().put("status_code", 500).put("data", JSONObject.NULL).put("status_txt", refusal);
        } else {
            String longUrl = (String) params.get("longUrl");
            String shortUrl = shorten(host, longUrl);
            reply = new JSONObject().put("status_code", 200).put("status_txt", "OK").put("data", new JSONObject().put("url", shortUrl)
                    .put("hash", shortUrl.substring(shortUrl.lastIndexOf('/') + 1)).put("long_url", longUrl).put("new_hash", 0));
        }
        Http.send(exchange, 200, JSON, reply.toString());
    }

    private void twitlonger(HttpExchange exchange, String path, Map<String, Object> params) throws IOException {
        String id;
        boolean full = false;
        if (path.equals("/api_post")) {
            id = newId();
            twitlonger.put(id, new String[] {(String) params.get("username"), (String) params.get("message"), (String) params.get("in_reply"), null});
        } else if (path.equals("/api_set_id")) {
            id = (String) params.get("message_id");
            if (twitlonger.containsKey(id)) {
                twitlonger.get(id)[3] = (String) params.get("twitter_id");
            }
        } else if (path.startsWith("/api_read/")) {
            id = path.substring(10);
            full = true;
        } else {
            id = null;
        }
        if (!twitlonger.containsKey(id)) {
            Http.send(exchange, 404, XML, "<twitlonger><error>Post not found</error></twitlonger>");
            return;
        }
        String link = "http://tl.gd/" + id;
        String message = twitlonger.get(id)[1] == null ? "" : twitlonger.get(id)[1];
        String tail = "\u2026 (cont) " + link;
        // Twitter counts the link in the tail as a 22-character t.co link
        int room = 140 - (tail.length() - link.length() + 22);
        String content = full ? message : message.substring(0, Math.min(message.length(), room)).trim() + tail;
        Http.send(exchange, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><twitlonger><post><id>" + id + "</id><link>" + link
                + "</link><short>" + link + "</short><content>" + escape(content) + "</content></post></twitlonger>");
    }

    private void youtubeLogin(HttpExchange exchange, String email, String password) throws IOException {
        // Any non-empty e-mail and password log in here, whereas Google's ClientLogin checked them
        // against a real account before returning an Auth token.
        if (isEmpty(email) || isEmpty(password)) {
            Http.send(exchange, 403, "text/plain", "Error=BadAuthentication\n");
            return;
        }
        String auth = "yt-auth-" + newId();
        youtubeAuths.add(auth);
        Http.send(exchange, 200, "text/plain", "SID=sid-" + auth + "\nLSID=lsid-" + auth + "\nAuth=" + auth + "\n");
    }

    private void youtubeUpload(HttpExchange exchange, Map<String, Object> params) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !youtubeAuths.contains(authorization.replace("GoogleLogin auth=", ""))) {
            Http.send(exchange, 401, XML, "<errors><error><domain>yt:authentication</domain><code>InvalidToken</code></error></errors>");
            return;
        }
        String id = upload(params.get("file:video"), "http://youtu.be/");
        String title = escape(params.get("title") == null ? "" : (String) params.get("title"));
        Http.send(exchange, 201, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>"
                + "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
                + "<id>tag:youtube.com,2008:video:" + id + "</id><title>" + title + "</title>"
                + "<link rel='alternate' type='text/html' href='http://www.youtube.com/watch?v=" + id + "'/>"
                + "<media:group><media:title type='plain'>" + title + "</media:title><yt:videoid>" + id + "</yt:videoid></media:group></entry>");
    }

    private void hootsuiteSignUp(HttpExchange exchange, String email, String password) throws IOException, JSONException {
        if (isEmpty(email) || members.containsKey(email)) {
            hootsuiteError(exchange, 400, "This email address is already registered.");
        } else if (password == null || password.length() < 4 || password.length() > 32) {
            hootsuiteError(exchange, 400, "Password must be 4 to 32 characters long.");
        } else {
            JSONObject member = new JSONObject().put("id", nextId++).put("email", email);
            members.put(email, new JSONObject(member.toString()).put("password", password).put("networks", new JSONArray()));
            Http.send(exchange, 200, JSON, new JSONObject().put("success", 1).put("member", member).toString());
        }
    }

    private void hootsuiteImport(HttpExchange exchange, Map<String, Object> params) throws IOException, JSONException {
        JSONObject member = members.get(params.get("email"));
        if (member == null || !member.getString("password").equals(params.get("password"))) {
            hootsuiteError(exchange, 401, "Invalid email or password.");
        } else if (!Arrays.asList("TWITTER", "FACEBOOK", "FACEBOOKPAGE").contains(params.get("type"))
                || isEmpty(params.get("userid")) || isEmpty(params.get("token"))) {
            hootsuiteError(exchange, 400, "The social network could not be added.");
        } else {
            JSONObject network = new JSONObject();
            for (String key : new String[] {"type", "userid", "username", "token", "secret", "avatar"}) {
                network.put(key, params.get(key));
            }
            member.getJSONArray("networks").put(network);
            Http.send(exchange, 200, JSON, new JSONObject().put("success", 1).toString());
        }
    }

    private static void hootsuiteError(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        Http.send(exchange, status, JSON, new JSONObject().put("error", new JSONObject().put("message", message)).toString());
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
