/*
 * Replacement of the Facebook Graph API (graph.facebook.com) for the paths FacebookServiceManager
 * calls: me, me/home, <id>/feed, <id>, <id>/comments, <id>/likes, <id>/friends, <id>/accounts,
 * me/friendlists, <id>/photos, deletes (POST method=delete or DELETE) and <id>/picture. Its state
 * is seeded from stubs/data/facebook.json and answers in the JSON shapes FacebookStreamManager
 * parses; posts, comments, likes and deletes change it. The seed's "tokens" are the valid access
 * tokens (the Facebook SDK stand-in takes its token from system property veldalin.facebook_token);
 * a missing or unknown token gets Graph's OAuthException error with status 400.
 */
package stubs.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.Http;

public class GraphReplacement implements HttpHandler {

    public static final String[] HOSTS = {"graph.facebook.com"};

    /** Seed keys that are this replacement's own state, never sent. */
    private static final List<String> INTERNAL = Arrays.asList("friends", "liked", "friendlists", "admins");
    /** Fields a page does not have: asking a page for them fails with 500, as getProfile expects. */
    private static final List<String> USER_ONLY = Arrays.asList("gender", "education", "work", "email", "political", "quotes");
    private static final byte[] PLACEHOLDER = placeholderPng();

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, JSONObject> nodes = new LinkedHashMap<String, JSONObject>();
    private final Set<String> pages = new HashSet<String>();
    private final Map<String, JSONObject> posts = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>();
    private final Map<String, String> commentPost = new HashMap<String, String>();
    private final Map<String, List<String>> likes = new HashMap<String, List<String>>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private long nextId = 900001;

    public GraphReplacement(String baseUrl) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject seed = new JSONObject(new Scanner(GraphReplacement.class.getResourceAsStream("/facebook.json"), "UTF-8").useDelimiter("\\A").next());
            JSONObject t = seed.getJSONObject("tokens");
            for (Iterator<String> it = t.keys(); it.hasNext();) {
                String token = it.next();
                tokens.put(token, t.getString(token));
            }
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                nodes.put(users.getJSONObject(i).getString("id"), users.getJSONObject(i));
            }
            JSONArray p = seed.getJSONArray("pages");
            for (int i = 0; i < p.length(); i++) {
                nodes.put(p.getJSONObject(i).getString("id"), p.getJSONObject(i));
                pages.add(p.getJSONObject(i).getString("id"));
            }
            JSONArray seedPosts = seed.getJSONArray("posts");
            for (int i = 0; i < seedPosts.length(); i++) {
                JSONObject post = seedPosts.getJSONObject(i);
                String id = post.getString("id");
                likes.put(id, strings((JSONArray) post.remove("likes")));
                JSONArray c = (JSONArray) post.remove("comments");
                comments.put(id, new ArrayList<JSONObject>());
                for (int j = 0; j < c.length(); j++) {
                    JSONObject comment = c.getJSONObject(j);
                    likes.put(comment.getString("id"), strings((JSONArray) comment.remove("likes")));
                    comments.get(id).add(comment);
                    commentPost.put(comment.getString("id"), id);
                }
                posts.put(id, post);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends an access token, as Facebook does when it expires: requests with it get the OAuthException. */
    public synchronized void expire(String token) {
        // An expired token is simply unknown here, so it gets the same code-190 "Invalid OAuth
        // access token." reply as a made-up one, with no error_subcode. Graph reports an expired
        // session with code 190 plus a subcode.
        tokens.remove(token);
    }

    /** The posts as they were received or seeded, oldest first. */
    public synchronized List<JSONObject> posts() {
        return new ArrayList<JSONObject>(posts.values());
    }

    /** The file of an uploaded photo, by the photo's id (a post's object_id). */
    public synchronized byte[] photo(String id) {
        return photos.get(id);
    }

    /** Who likes the post or comment: the ids of the users and pages. */
    public synchronized List<String> likes(String id) {
        return new ArrayList<String>(likes.get(id));
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // Graph accepts a version prefix such as /v2.0/me. Here the first segment after the host
        // is always taken as the node, so a version prefix would be looked up as an id.
        String[] path = exchange.getRequestURI().getPath().substring(HOSTS[0].length() + 2).split("/");
        String edge = path.length > 1 ? path[1] : "";
        if (edge.equals("picture")) {
            byte[] photo = photos.get(path[0]);
            String type = photo == null ? null : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(photo));
            // Graph answers /picture with a redirect to the image unless redirect=false is given.
            // Here the bytes come back directly with status 200, and type, width and height
            // parameters are ignored.
            Http.send(exchange, 200, photo == null ? "image/png" : type == null ? "image/jpeg" : type, photo == null ? PLACEHOLDER : photo);
            return;
        }
        Map<String, Object> params = Http.params(exchange);
        String method = exchange.getRequestMethod();
        if ("delete".equalsIgnoreCase((String) params.get("method"))) {
            method = "DELETE";
        }
        try {
            String token = (String) params.get("access_token");
            String me = tokens.get(token);
            if (me == null) {
                error(exchange, 400, "OAuthException", token == null ? 2500 : 190, token == null
                        ? "An active access token must be used to query information about the current user."
                        : "Invalid OAuth access token.");
                return;
            }
            String id = path[0].equals("me") ? me : path[0];
            for (JSONObject node : nodes.values()) {
                if (id.equals(node.optString("username"))) {
                    id = node.getString("id");
                }
            }
            Object reply;
            if (method.equals("GET")) {
                reply = get(id, edge, params);
            } else if (method.equals("DELETE")) {
                reply = delete(id, edge, me);
            } else {
                reply = post(id, edge, me, params);
            }
            if (reply instanceof Integer) {
                // Graph reports unsupported requests, unknown objects and nonexisting fields with
                // status 400. Here the Integer reply is sent as the status itself, 404 or 500.
                error(exchange, (Integer) reply, "GraphMethodException", 100, (Integer) reply == 500 ? "(#100) Unknown fields for a page."
                        : "Unsupported " + method.toLowerCase(Locale.US) + " request.");
            } else {
                Http.send(exchange, 200, "application/json", reply.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers a GET: the object, or an Integer status when there is no such object or edge. */
    private Object get(String id, String edge, Map<String, Object> params) throws JSONException {
        JSONObject node = nodes.get(id);
        if (edge.equals("")) {
            if (posts.containsKey(id)) {
                return postOut(posts.get(id));
            }
            if (commentPost.containsKey(id)) {
                return commentOut(comment(id));
            }
            return node == null ? (Object) 404 : profile(id, (String) params.get("fields"));
        }
        if (edge.equals("comments") && posts.containsKey(id)) {
            JSONArray data = new JSONArray();
            for (JSONObject c : comments.get(id)) {
                data.put(commentOut(c));
            }
            // Unlike Graph, the comments edge ignores limit and offset: every comment of the post
            // comes back in one page.
            return new JSONObject().put("data", data);
        }
        if (edge.equals("likes") && likes.containsKey(id)) {
            return page(people(likes.get(id)), params);
        }
        if (node == null) {
            return 404;
        }
        if (edge.equals("home") || edge.equals("feed")) {
            Set<String> walls = new HashSet<String>(Collections.singleton(id));
            if (edge.equals("home")) {
                walls.addAll(strings(node.optJSONArray("friends")));
                walls.addAll(strings(node.optJSONArray("liked")));
            }
            return feed(walls, edge.equals("home"), params);
        } else if (edge.equals("likes")) {
            return page(people(strings(node.optJSONArray("liked"))), params);
        } else if (edge.equals("friends")) {
            return page(people(strings(node.optJSONArray("friends"))), params);
        } else if (edge.equals("friendlists")) {
            return new JSONObject().put("data", node.optJSONArray("friendlists") == null ? new JSONArray() : node.getJSONArray("friendlists"));
        } else if (edge.equals("accounts")) {
            JSONArray data = new JSONArray();
            for (String pageId : pages) {
                if (strings(nodes.get(pageId).optJSONArray("admins")).contains(id)) {
                    JSONObject account = ref(pageId);
                    for (Map.Entry<String, String> t : tokens.entrySet()) {
                        if (t.getValue().equals(pageId)) {
                            account.put("access_token", t.getKey());
                        }
                    }
                    data.put(account);
                }
            }
            return page(data, params);
        }
        return 404;
    }

    private Object post(String id, String edge, String me, Map<String, Object> params) throws JSONException {
        if (edge.equals("likes") && likes.containsKey(id)) {
            if (!likes.get(id).contains(me)) {
                likes.get(id).add(me);
            }
            return true;
        }
        if (edge.equals("comments") && posts.containsKey(id)) {
            JSONObject comment = new JSONObject().put("id", id + "_" + nextId++).put("from", ref(me))
                    .put("message", params.get("message")).put("created_time", dateFormat.format(new Date()));
            comments.get(id).add(comment);
            commentPost.put(comment.getString("id"), id);
            likes.put(comment.getString("id"), new ArrayList<String>());
            return new JSONObject().put("id", comment.getString("id"));
        }
        if (!nodes.containsKey(id) || !(edge.equals("feed") || edge.equals("photos"))) {
            return 404;
        }
        JSONObject post = new JSONObject().put("id", id + "_" + nextId++).put("from", ref(me))
                .put("message", params.get("message")).put("created_time", dateFormat.format(new Date()));
        if (!id.equals(me)) {
            post.put("to", new JSONObject().put("data", new JSONArray().put(ref(id))));
        }
        JSONObject reply = new JSONObject().put("id", post.getString("id"));
        if (edge.equals("photos")) {
            String photoId = String.valueOf(nextId++);
            photos.put(photoId, (byte[]) params.get("file:source"));
            post.put("type", "photo").put("object_id", photoId).put("picture", "https://graph.facebook.com/" + photoId + "/picture");
            reply.put("id", photoId).put("post_id", post.getString("id"));
        } else if (params.get("link") != null) {
            post.put("type", "link").put("link", params.get("link"));
        } else {
            post.put("type", "status");
        }
        if (params.get("privacy") != null) {
            post.put("privacy", new JSONObject((String) params.get("privacy")));
        }
        posts.put(post.getString("id"), post);
        comments.put(post.getString("id"), new ArrayList<JSONObject>());
        likes.put(post.getString("id"), new ArrayList<String>());
        return reply;
    }

    private Object delete(String id, String edge, String me) {
        if (edge.equals("likes") && likes.containsKey(id)) {
            likes.get(id).remove(me);
            return true;
        }
        if (!edge.equals("")) {
            return 404;
        }
        if (posts.remove(id) != null) {
            for (JSONObject c : comments.remove(id)) {
                commentPost.remove(c.optString("id"));
                likes.remove(c.optString("id"));
            }
        } else if (commentPost.containsKey(id)) {
            JSONObject comment = comment(id);
            comments.get(commentPost.remove(id)).remove(comment);
        } else {
            return 400;
        }
        likes.remove(id);
        return true;
    }

    private Object profile(String id, String fields) throws JSONException {
        JSONObject out = new JSONObject(nodes.get(id).toString());
        for (String key : INTERNAL) {
            out.remove(key);
        }
        if (fields == null) {
            return out;
        }
        List<String> wanted = Arrays.asList(fields.split(","));
        if (pages.contains(id) && !Collections.disjoint(wanted, USER_ONLY)) {
            return 500;
        }
        for (Iterator<String> it = out.keys(); it.hasNext();) {
            String key = it.next();
            if (!key.equals("id") && !wanted.contains(key)) {
                it.remove();
            }
        }
        return out;
    }

    /** The posts on the given walls (and, for a home feed, by their owners), newest first, within since/until/limit. */
    private JSONObject feed(Set<String> walls, boolean home, Map<String, Object> params) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        long since = time((String) params.get("since"), Long.MIN_VALUE);
        long until = time((String) params.get("until"), Long.MAX_VALUE);
        for (JSONObject post : posts.values()) {
            JSONObject to = post.optJSONObject("to");
            String wall = to == null ? post.getJSONObject("from").getString("id") : to.getJSONArray("data").getJSONObject(0).getString("id");
            long created = time(post.getString("created_time"), 0);
            if ((walls.contains(wall) || home && walls.contains(post.getJSONObject("from").getString("id"))) && created >= since && created <= until) {
                list.add(0, post);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(time(b.optString("created_time"), 0), time(a.optString("created_time"), 0));
            }
        });
        JSONArray data = new JSONArray();
        for (JSONObject post : list) {
            data.put(postOut(post));
        }
        return page(data, params);
    }

    private JSONObject postOut(JSONObject post) throws JSONException {
        String id = post.getString("id");
        JSONArray c = new JSONArray();
        for (JSONObject comment : comments.get(id)) {
            c.put(commentOut(comment));
        }
        return new JSONObject(post.toString()).put("likes", counted(people(likes.get(id)))).put("comments", counted(c));
    }

    private JSONObject commentOut(JSONObject comment) throws JSONException {
        return new JSONObject(comment.toString()).put("like_count", likes.get(comment.getString("id")).size());
    }

    private JSONObject comment(String id) {
        for (JSONObject c : comments.get(commentPost.get(id))) {
            if (c.optString("id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject counted(JSONArray data) throws JSONException {
        return new JSONObject().put("data", data).put("count", data.length())
                .put("summary", new JSONObject().put("total_count", data.length()));
    }

    /** {"data": [...]} cut by the offset and limit parameters. */
    private static JSONObject page(JSONArray all, Map<String, Object> params) throws JSONException {
        int offset = params.get("offset") == null ? 0 : Integer.parseInt((String) params.get("offset"));
        int limit = params.get("limit") == null ? all.length() : Integer.parseInt((String) params.get("limit"));
        JSONArray data = new JSONArray();
        for (int i = offset; i < all.length() && i < offset + limit; i++) {
            data.put(all.get(i));
        }
        // Graph's list replies also carry a paging object with cursors and next/previous links.
        // These replies carry only data, so paging can be driven only by offset and limit.
        return new JSONObject().put("data", data);
    }

    private JSONArray people(List<String> ids) throws JSONException {
        JSONArray data = new JSONArray();
        for (String id : ids) {
            if (nodes.containsKey(id)) {
                data.put(ref(id));
            }
        }
        return data;
    }

    /** {"id", "name"} of a user, with "category" for a page. */
    private JSONObject ref(String id) throws JSONException {
        JSONObject node = nodes.get(id);
        JSONObject ref = new JSONObject().put("id", id).put("name", node.getString("name"));
        return pages.contains(id) ? ref.put("category", node.getString("category")) : ref;
    }

    /** Epoch ms of a Graph time ("+0000"), an RFC 3339 time as sent for since/until, or Unix seconds. */
    private long time(String s, long otherwise) {
        if (s == null) {
            return otherwise;
        }
        if (s.matches("\\d+")) {
            return Long.parseLong(s) * 1000;
        }
        try {
            return dateFormat.parse(s.replaceAll("\\.\\d+", "").replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2")).getTime();
        } catch (ParseException e) {
            return otherwise;
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static void error(HttpExchange exchange, int status, String type, int code, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
        Http.send(exchange, status, "application/json", new JSONObject().put("error", error).toString());
    }

    /** A plain grey 50x50 PNG, the picture of every user and page. */
    private static byte[] placeholderPng() {
        // Every user and page shares this one 50x50 grey image whatever size is asked for, where
        // Graph returns each profile's own picture at the requested size.
        int size = 50;
        byte[] raw = new byte[size * (1 + 3 * size)];
        Arrays.fill(raw, (byte) 0xC0);
        for (int y = 0; y < size; y++) {
            raw[y * (1 + 3 * size)] = 0;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 100];
        int length = deflater.deflate(buffer);
        deflater.end();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            new DataOutputStream(header).writeInt(size);
            new DataOutputStream(header).writeInt(size);
            header.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", Arrays.copyOf(buffer, length));
            chunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
