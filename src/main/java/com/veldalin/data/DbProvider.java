package com.veldalin.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ContentProvider of the three authorities in DB.java. It owns the SQLite database whose
 * tables and columns DB.java names, and its static members serve code that reads or trims the
 * database directly. Cursors are notified on the URI they were queried with.
 */
public class DbProvider extends ContentProvider {

    /**
     * Set in onCreate. All app data goes through it.
     */
    public static ContentResolver contentResolver;

    private static final String DATABASE_NAME = "veldalin.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper dbHelper;

    /**
     * Each table of DB.java with the columns that identify a row when the same data is stored
     * again (null: its _id). A bulk insert refreshes such a row instead of adding one.
     */
    private static final Object[][] TABLES = {
            {DB.Accounts.class, null},
            {DB.Attachments.class, null},
            {DB.Mute.class, "mute_type,mute_title"},
            {DB.Twitter.Tweets.class, "account_id,my_tweet_id"},
            {DB.Twitter.Timelines.class, "account_id,owner_id,timeline,tweet_id"},
            {DB.Twitter.DirectMessages.class, "account_id,my_dm_id"},
            {DB.Twitter.Lists.class, "account_id,owner_id,list_id,list_type"},
            {DB.Twitter.ListInfo.class, "info_list_id,info_status_id"},
            {DB.Twitter.UserLists.class, "account_id,owner_id,user_id,friendship"},
            {DB.Twitter.Topics.class, null},
            {DB.Twitter.Searches.class, null},
            {DB.Twitter.Users.class, "account_id,my_user_id"},
            {DB.Twitter.Authors.class, null},
            {DB.Facebook.Authors.class, null},
            {DB.Facebook.Feeds.class, "account_id,owner_id,update_id,feed_type"},
            {DB.Facebook.Updates.class, "account_id,my_update_id"},
            {DB.Facebook.People.class, "account_id,owner_id,user_id,relationship_type"},
            {DB.Facebook.Profiles.class, "account_id,user_id"},
            {DB.Facebook.PageProfiles.class, "account_id,user_id"},
            {DB.Facebook.FriendLists.class, null},
    };

    @SuppressWarnings("deprecation")
    private static final String[] DEPRECATED_TABLES = {
            DB.Buzz.Feeds.TABLE_NAME, DB.Buzz.Buzzes.TABLE_NAME, DB.Buzz.People.TABLE_NAME,
            DB.Buzz.Authors.TABLE_NAME, DB.Buzz.Groups.TABLE_NAME, DB.Twitter.SearchResults.TABLE_NAME
    };

    /**
     * Columns holding ids, numbers, dates and flags get NUMERIC affinity: ids arrive as JSON text
     * and are then stored, compared and sorted as numbers, while ids such as "0#123" stay text.
     * The other columns keep whatever value they are given.
     */
    private static final Pattern NUMERIC = Pattern.compile(".*_id|.*type|.*_count|.*_pos|.*_y|.*_sent|.*_date"
            + "|.*saved|.*_index|.*_time|is_.*|timeline|main|favorited|protected|verified|checked|like_it"
            + "|friendship|list_mode|latitude|longitude|size");

    /**
     * The row count of a LIMIT in a sort order, e.g. 100 in "my_tweet_id DESC LIMIT 0,100".
     */
    private static final Pattern LIMIT = Pattern.compile("LIMIT\\s*\\d+\\s*,\\s*(\\d+)");

    /**
     * A timeline's rows together with its gap rows (100 + type) and loading gap rows (200 + type).
     */
    private static final String TIMELINE_OF = "timeline IN (?,?+100,?+200)";

    private static final String OTHER_PARTY = "CASE dm_type WHEN 1 THEN recipient_id ELSE sender_id END";

    private static final String T = DB.TWITTER_AUTHORITY;
    private static final String F = DB.FACEBOOK_AUTHORITY;
    private static final String A = DB.AGGREGATE_AUTHORITY;

    /**
     * One row per content path: authority, path, table written (null: the selection is a whole
     * SELECT statement), FROM of queries (null: the table), column read as _id (null: the
     * table's own), and the filter that a last path segment fills in (each ? takes the segment).
     */
    private static final String[][] PATHS = {
            {T, "accounts", "accounts", null, null, null},
            {T, "attachs", "attachs", null, null, null},
            {T, "mute", "mute", null, null, null},
            {T, "tweets", "tweets", "tweets JOIN authors ON sender_id=authors._id", "tweets._id", "my_tweet_id=?"},
            {T, "timelines", "timelines", "timelines JOIN tweets ON tweet_id=my_tweet_id AND timelines.account_id=tweets.account_id"
                    + " JOIN authors ON sender_id=authors._id", "timelines._id", TIMELINE_OF},
            // the newest message with each other party, shown with that party as author
            {T, "dm/-1", "dm", "dm JOIN authors ON authors._id=" + OTHER_PARTY + " AND my_dm_id IN"
                    + " (SELECT MAX(my_dm_id) FROM dm GROUP BY account_id, " + OTHER_PARTY + ")", "dm._id", null},
            {T, "dm", "dm", "dm JOIN authors ON sender_id=authors._id", "dm._id", "my_dm_id=?"},
            {T, "lists", "lists", "lists JOIN authors ON creator_id=authors._id", "lists._id", "list_type=?"},
            {T, "list_info", "list_info", "list_info JOIN tweets ON info_status_id=my_tweet_id"
                    + " JOIN authors ON sender_id=authors._id", "list_info._id", "info_list_id=?"},
            {T, "userlists", "userlists", "userlists JOIN authors ON user_id=authors._id", "authors._id", "friendship=?"},
            {T, "users", "users", "users JOIN authors ON my_user_id=authors._id", "authors._id", "my_user_id=?"},
            {T, "authors", "authors", null, null, "authors._id=?"},
            {T, "searches", "searches", null, null, "_id=?"},
            {T, "topics", "topics", null, null, null},
            {F, "facebook_authors", "facebook_authors", null, null, null},
            {F, "facebook_feeds", "facebook_feeds", "facebook_feeds JOIN facebook_updates ON update_id=my_update_id"
                    + " AND facebook_feeds.account_id=facebook_updates.account_id"
                    + " JOIN facebook_authors ON from_id=facebook_authors._id", "facebook_updates._id", "feed_type=?"},
            {F, "facebook_updates", "facebook_updates", "facebook_updates JOIN facebook_authors ON from_id=facebook_authors._id",
                    "facebook_updates._id", null},
            {F, "facebook_people", "facebook_people", "facebook_people JOIN facebook_authors ON user_id=facebook_authors._id",
                    "facebook_authors._id", null},
            {F, "facebook_profiles", "facebook_profiles", "facebook_profiles JOIN facebook_authors ON user_id=facebook_authors._id",
                    "facebook_authors._id", null},
            {F, "facebook_page_profiles", "facebook_page_profiles",
                    "facebook_page_profiles JOIN facebook_authors ON user_id=facebook_authors._id", "facebook_authors._id", null},
            {F, "facebook_friendlists", "facebook_friendlists", null, null, null},
            {A, "aggregate_timelines", null, null, null, null},
            {A, "aggregate_authors", null, null, null, null},
    };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Map<String, String> KEYS = new HashMap<String, String>();
    static {
        for (Object[] t : TABLES) {
            KEYS.put(tableName((Class<?>) t[0]), t[1] != null ? (String) t[1] : BaseColumns._ID);
        }
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(PATHS[i][0], PATHS[i][1], i);
            if (PATHS[i][5] != null) {
                MATCHER.addURI(PATHS[i][0], PATHS[i][1] + "/*", i);
            }
        }
    }

    /**
     * Users that stored Twitter data still points to, and the users of the accounts themselves.
     */
    private static final String TWITTER_USERS_IN_USE = "SELECT sender_id FROM tweets"
            + " UNION SELECT retweeted_by_id FROM tweets WHERE retweeted_by_id NOT NULL"
            + " UNION SELECT sender_id FROM dm UNION SELECT recipient_id FROM dm"
            + " UNION SELECT creator_id FROM lists UNION SELECT user_id FROM userlists"
            + " UNION SELECT CAST(substr(_id,3) AS INTEGER) FROM accounts";

    @Override
    public boolean onCreate() {
        contentResolver = getContext().getContentResolver();
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // the CONTENT_TYPE and CONTENT_ITEM_TYPE values of DB.java
        return "vnd.android.cursor." + (isItem(uri) ? "item" : "dir") + "/vnd." + uri.getAuthority().substring(4)
                + "." + uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] path = path(uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c;
        if (path[2] == null) {
            // The selection is the whole statement; only the authors list takes the sort order.
            // The timeline's statement ends in its own "LIMIT 0, ?": a LIMIT in the sort order
            // sets that last argument, so the list can page.
            Matcher limit = LIMIT.matcher(sortOrder != null ? sortOrder : "");
            if (DB.Aggregate.Timelines.TABLE_NAME.equals(path[1]) && limit.find()) {
                selectionArgs = selectionArgs.clone();
                selectionArgs[selectionArgs.length - 1] = limit.group(1);
            }
            c = db.rawQuery(DB.Aggregate.Authors.TABLE_NAME.equals(path[1]) && sortOrder != null
                    ? selection + " ORDER BY " + sortOrder : selection, selectionArgs);
        } else {
            if (projection != null && path[4] != null) {
                projection = projection.clone();
                for (int i = 0; i < projection.length; i++) {
                    if (BaseColumns._ID.equals(projection[i])) {
                        projection[i] = path[4] + " AS " + BaseColumns._ID;
                    }
                }
            }
            c = db.query(path[3] != null ? path[3] : path[2], projection, where(uri, selection),
                    args(uri, selectionArgs), null, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(path(uri)[2], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Stores the rows, refreshing those already there, and returns how many rows are new.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return insert(path(uri)[2], values, true);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(path(uri)[2], values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete(path(uri)[2], where(uri, selection), args(uri, selectionArgs));
    }

    /**
     * Stores only the rows not there yet and leaves the others as they are.
     */
    public static int bulkInsertOnly(Uri uri, ContentValues[] values) {
        return insert(path(uri)[2], values, false);
    }

    public static int getRowsCount(String table, String where, String[] args) {
        return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), table, where, args);
    }

    /**
     * Returns the first column of the first row, or null when there is no row.
     */
    public static String queryForString(String sql, String[] args) {
        Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static long queryForLong(String sql, String[] args) {
        return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), sql, args);
    }

    /**
     * Keeps the newest keepHome home and keepMentions mentions rows of the account, and drops
     * the tweets, users and authors that nothing stored points to any more.
     */
    public static void cleanupTwitter(String accountId, int keepHome, int keepMentions) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int[][] keep = {{DB.Twitter.Timelines.TYPE_HOME_TIMELINE, keepHome}, {DB.Twitter.Timelines.TYPE_MENTIONS, keepMentions}};
        for (int[] k : keep) {
            String t = String.valueOf(k[0]);
            db.delete("timelines", "account_id=? AND " + TIMELINE_OF + " AND _id NOT IN (SELECT _id FROM timelines"
                    + " WHERE account_id=? AND " + TIMELINE_OF + " ORDER BY tweet_id DESC LIMIT ?)",
                    new String[] {accountId, t, t, t, accountId, t, t, t, String.valueOf(k[1])});
        }
        db.delete("tweets", "account_id=? AND my_tweet_id NOT IN (SELECT tweet_id FROM timelines WHERE account_id=?)"
                + " AND my_tweet_id NOT IN (SELECT info_status_id FROM list_info)", new String[] {accountId, accountId});
        db.delete("users", "account_id=? AND my_user_id NOT IN (" + TWITTER_USERS_IN_USE + ")", new String[] {accountId});
        db.delete("authors", "_id NOT IN (" + TWITTER_USERS_IN_USE + " UNION SELECT my_user_id FROM users)", null);
    }

    /**
     * Keeps the newest keepNews news and keepWall wall rows of the account, and drops the
     * updates and authors that nothing stored points to any more.
     */
    public static void cleanupFacebook(String accountId, int keepNews, int keepWall) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int[][] keep = {{DB.Facebook.Feeds.TYPE_NEWS, keepNews}, {DB.Facebook.Feeds.TYPE_WALL, keepWall}};
        for (int[] k : keep) {
            String t = String.valueOf(k[0]);
            db.delete("facebook_feeds", "account_id=? AND feed_type=? AND _id NOT IN (SELECT facebook_feeds._id"
                    + " FROM facebook_feeds JOIN facebook_updates ON update_id=my_update_id"
                    + " AND facebook_feeds.account_id=facebook_updates.account_id"
                    + " WHERE facebook_feeds.account_id=? AND feed_type=? ORDER BY created_date DESC LIMIT ?)",
                    new String[] {accountId, t, accountId, t, String.valueOf(k[1])});
        }
        db.delete("facebook_updates", "account_id=? AND my_update_id NOT IN (SELECT update_id FROM facebook_feeds"
                + " WHERE account_id=?)", new String[] {accountId, accountId});
        db.delete("facebook_authors", "_id NOT IN (SELECT from_id FROM facebook_updates UNION SELECT user_id FROM facebook_people"
                + " UNION SELECT user_id FROM facebook_profiles UNION SELECT user_id FROM facebook_page_profiles"
                + " UNION SELECT CAST(substr(_id,3) AS INTEGER) FROM accounts)", null);
    }

    /**
     * Deletes the account's rows from the tables DB.java lists for its service type. A Facebook
     * account takes the pages it owns (their accounts keep its id as secret) and their rows along.
     */
    public static void cleanupOnAccountRemoval(String accountId, int accountType) {
        cleanupAccountData(accountId, accountType);
        if (accountType == DB.Accounts.TYPE_FACEBOOK) {
            String[] pages = {String.valueOf(DB.Accounts.TYPE_FACEBOOK_PAGE), accountId};
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.query(DB.Accounts.TABLE_NAME, new String[] {DB.Accounts._ID}, "type=? AND secret=?", pages,
                    null, null, null);
            while (c.moveToNext()) {
                cleanupAccountData(c.getString(0), DB.Accounts.TYPE_FACEBOOK_PAGE);
            }
            c.close();
            db.delete(DB.Accounts.TABLE_NAME, "type=? AND secret=?", pages);
        }
    }

    /** Deletes the account's rows from the tables DB.java lists for its service type. */
    public static void cleanupAccountData(String accountId, int accountType) {
        String[] tables = accountType == DB.Accounts.TYPE_TWITTER ? DB.TWITTER_ACCOUNT_CLEANUP
                : accountType == DB.Accounts.TYPE_FACEBOOK || accountType == DB.Accounts.TYPE_FACEBOOK_PAGE
                ? DB.FACEBOOK_ACCOUNT_CLEANUP : new String[0];
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (String table : tables) {
            db.delete(table, "account_id=?", new String[] {accountId});
        }
    }

    private static String[] path(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return PATHS[match];
    }

    private static boolean isItem(Uri uri) {
        return path(uri)[5] != null && uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, path(uri)[5]) : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        String[] segment = new String[path(uri)[5].split("\\?", -1).length - 1];
        Arrays.fill(segment, uri.getLastPathSegment());
        return DatabaseUtils.appendSelectionArgs(selectionArgs, segment);
    }

    private static int insert(String table, ContentValues[] values, boolean refresh) {
        String key = KEYS.get(table);
        String[] keyColumns = key.split(",");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int inserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // Parsers leave a slot null where a tweet has no retweeted author or user.
                if (cv == null) {
                    continue;
                }
                if (db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    inserted++;
                } else if (refresh) {
                    String[] keyValues = new String[keyColumns.length];
                    for (int i = 0; i < keyColumns.length; i++) {
                        keyValues[i] = cv.getAsString(keyColumns[i]);
                    }
                    db.update(table, cv, key.replace(",", "=? AND ") + "=?", keyValues);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    private static String tableName(Class<?> table) {
        try {
            return (String) table.getField("TABLE_NAME").get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * CREATE TABLE from the column constants of a DB.java class. _id is the row id, except for
     * accounts where it is the text "type#serviceId", and Facebook authors, keyed by Facebook id
     * or, from a facebook.com/username link, by user name.
     */
    private static String createTable(Class<?> table, String key) {
        String name = tableName(table);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (_id ")
                .append(DB.Accounts.TABLE_NAME.equals(name) ? "TEXT"
                        : DB.Facebook.Authors.TABLE_NAME.equals(name) ? "NUMERIC" : "INTEGER").append(" PRIMARY KEY");
        Set<String> columns = new HashSet<String>(Arrays.asList(BaseColumns._ID, BaseColumns._COUNT));
        try {
            for (Field f : table.getFields()) {
                if (f.getType() == String.class && !f.getName().equals("TABLE_NAME")) {
                    // names only: MIME types, sort orders and avatar suffixes are no columns
                    String column = (String) f.get(null);
                    if (column.matches("[a-z_]+") && columns.add(column)) {
                        sql.append(", ").append(column).append(NUMERIC.matcher(column).matches() ? " NUMERIC" : "");
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (key != null) {
            sql.append(", UNIQUE (").append(key).append(')');
        }
        return sql.append(')').toString();
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Object[] t : TABLES) {
                db.execSQL(createTable((Class<?>) t[0], (String) t[1]));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : DEPRECATED_TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            for (Object[] t : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName((Class<?>) t[0]));
            }
            onCreate(db);
        }
    }
}
