/*
 * Declares, as constants only, the storage schema of an Android app's accounts, attachments, mutes
 * and its Twitter, Facebook and aggregate data: table names, column names, content URIs, MIME
 * types and the integer codes kept in type columns. Each innermost holder class describes one
 * table and implements BaseColumns, so the standard _id and _count names come with it. Every
 * content URI joins the content scheme, one of three authority strings, a slash and that class's
 * table name, and is parsed when its holder class is first initialized. Two arrays at the top
 * gather per-service table names, and every table they list has an account_id column.
 */
package com.veldalin.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Utility class to define the database schema.
 */
public final class DB {

    /**
     * The private constructor keeps the outer holder from being instantiated, so callers can only
     * read its static members.
     */
    private DB() {}

    /**
     * The three authorities are the host part of every URI below. Android routes a content URI to
     * the provider registered under the same authority, so changing one of these strings moves
     * every URI built from it and must be matched by that provider's declared authority.
     */
    public static final String TWITTER_AUTHORITY = "com.veldalin.twitter";
    /**
     * Used by each Facebook table URI.
     */
    public static final String FACEBOOK_AUTHORITY = "com.veldalin.facebook";
    /**
     * Used only by the two Aggregate tables.
     */
    public static final String AGGREGATE_AUTHORITY = "com.veldalin.aggregate";

    /**
     * Lists seven Twitter table names, each of which declares an account_id column. Authors,
     * ListInfo and Topics have no account_id and are left out, as are the shared accounts,
     * attachments and mute tables. Reading each TABLE_NAME here does not initialize the nested
     * class, because a static final String set from a literal is a compile-time constant and is
     * inlined, so building this array parses no Uri.
     */
    public static final String[] TWITTER_ACCOUNT_CLEANUP = new String[] {
            Twitter.Tweets.TABLE_NAME,
            Twitter.Timelines.TABLE_NAME,
            Twitter.DirectMessages.TABLE_NAME,
            Twitter.Lists.TABLE_NAME,
            Twitter.UserLists.TABLE_NAME,
            Twitter.Users.TABLE_NAME,
            Twitter.Searches.TABLE_NAME,
    };

    /**
     * Facebook counterpart of TWITTER_ACCOUNT_CLEANUP. Authors is not listed here.
     */
    public static final String[] FACEBOOK_ACCOUNT_CLEANUP = new String[] {
            Facebook.Feeds.TABLE_NAME,
            Facebook.Updates.TABLE_NAME,
            Facebook.People.TABLE_NAME,
            Facebook.FriendLists.TABLE_NAME,
            Facebook.Profiles.TABLE_NAME,
            Facebook.PageProfiles.TABLE_NAME
    };

    /**
     * The columns and content URI for the accounts.
     */
    public static final class Accounts implements BaseColumns {

        /**
         * The MIME type of {@link #URI} providing a directory of Twitter accounts.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.accounts";

        /**
         * The MIME type of a {@link #URI} sub-directory of a single Twitter account.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.accounts";
        
        /**
         * The TYPE_ codes in this class include Facebook, page and aggregate values, yet the
         * table's URI and MIME types use the Twitter authority and subtype, so every account
         * lookup through a content URI goes to the Twitter authority.
         */
        public static final String TABLE_NAME = "accounts";

        /**
         * Parsed during initialization of Accounts. That happens the first time a non-constant
         * field such as this one is read, whereas reading TABLE_NAME alone never triggers it.
         */
        public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/accounts");

        /**
         * Service type of the account:
         * 0: Twitter
         * 1: Buzz (deprecated)
         */
        public static final String SERVICE_TYPE = "type";

        /**
         * TOKEN and SECRET name their columns directly, unlike DEFAULT further down, whose column
         * string is main. Queries must use the strings, not the constant names.
         */
        public static final String TOKEN = "token";
        public static final String SECRET = "secret";
        /**
         * REST_API and SEARCH_API are separate columns, so each account row holds its own value
         * for each of the two.
         */
        public static final String REST_API = "rest_api";
        public static final String SEARCH_API = "search_api";
        /**
         * Position in the activity timeline where we resume
         */
        public static final String HOME_POS = "home_pos";
        /**
         * Y position in the screen of the home position (relative to the top of the view)
         */
        public static final String HOME_Y = "home_y";

        /**
         * Mentions counterparts of HOME_POS and HOME_Y: a resume position in the mentions list and
         * its vertical offset from the top of the view, stored as two columns per account.
         */
        public static final String MENTIONS_POS = "mentions_pos";
        public static final String MENTIONS_Y = "mentions_y";
        /**
         * Whether or not this account is the default account
         */
        public static final String DEFAULT = "main";
        /**
         * The in-app index of our account (the one we added first, second, etc.)
         */
        public static final String ADDED_INDEX = "added_index";

        /**
         * NAME maps to name and FULL_NAME to fullname, with no underscore, unlike the full_name
         * column in both author tables. The same constant name therefore stands for different
         * strings across classes.
         */
        public static final String NAME = "name";
        public static final String FULL_NAME = "fullname";
        /**
         * avatar_url is also the column string in Twitter.Authors and Facebook.Authors. A query
         * joining accounts with either table must qualify it with the table name, as
         * UserLists.DEFAULT_SORT_ORDER does for its own column.
         */
        public static final String AVATAR_URL = "avatar_url";
        public static final String PASSWORD = "password";

        /**
         * Account codes 0, 4, 5 and 6 are current, while 1, 2 and 3 are deprecated but keep their
         * numbers. A new type must take a value above 6 rather than fill a gap, or any stored row
         * still carrying an old code would be read as the new type.
         */
        public static final int TYPE_TWITTER = 0;

        @Deprecated
        public static final int TYPE_BUZZ = 1;

        @Deprecated
        public static final int TYPE_CLONE_TWITTER = 2;

        @Deprecated
        public static final int TYPE_CHATTER = 3;

        /**
         * TYPE_FACEBOOK is 4 here, while Aggregate.Authors uses 1 for its Facebook entry. The two
         * code sets are independent, and a value from one must not be written into the other's
         * column.
         */
        public static final int TYPE_FACEBOOK = 4;

        public static final int TYPE_FACEBOOK_PAGE = 5;

        /**
         * The highest code declared here, so the next free account code is 7.
         */
        public static final int TYPE_AGGREGATE = 6;
    }

    /**
     * Only a directory MIME type is declared, with no single-item type. Like Accounts, the URI
     * uses the Twitter authority.
     */
    public static final class Attachments implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.attachs";

        public static final String TABLE_NAME = "attachs";

        public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/attachs");

        /**
         * PATH and URL are separate columns, so a row can carry a local path, a remote address, or
         * both, next to MEDIA_ID, SIZE and NAME.
         */
        public static final String PATH = "path";
        public static final String URL = "url";
        public static final String MEDIA_ID = "media_id";
        public static final String SIZE = "size";
        /**
         * The column string type is shared with Accounts.SERVICE_TYPE, Aggregate.Timelines.TYPE,
         * Facebook.Updates.TYPE and Facebook.FriendLists.TYPE. Any join between these tables needs
         * a table prefix on it.
         */
        public static final String TYPE = "type";
        public static final String NAME = "name";

        /**
         * Codes for the type column: 0 for a photo, 1 for a video. No other value is declared.
         */
        public static final int TYPE_PHOTO = 0;
        public static final int TYPE_VIDEO = 1;
    }

    /**
     * Both muted kinds share one table and are told apart by mute_type, which holds TYPE_USER (0)
     * or TYPE_KEYWORD (1). Every column apart from _id carries the mute_ prefix, so none clashes
     * with a column of another table.
     */
    public static final class Mute implements BaseColumns {
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.mute";

        public static final String TABLE_NAME = "mute";

        public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/mute");

        public static final String TYPE = "mute_type";

        public static final int TYPE_USER = 0;
        public static final int TYPE_KEYWORD = 1;

        /**
         * PIC_URL, TITLE and DESCRIPTION are declared once for both mute kinds rather than per
         * kind, so a keyword row and a user row have the same set of columns.
         */
        public static final String PIC_URL = "mute_pic_url";
        public static final String TITLE = "mute_title";
        public static final String DESCRIPTION = "mute_description";
    }
    
    /**
     * Groups the Twitter tables and declares nothing itself. Every Twitter table here that has a
     * URI builds it from TWITTER_AUTHORITY.
     */
    public static final class Twitter {

        /**
         * Tweets prefix the columns whose meaning other tables repeat: the send time is tweet_sent
         * and the type is tweet_type, distinct from dm_sent and dm_type in DirectMessages, so both
         * stay unambiguous when selected together.
         */
        public static final class Tweets implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Tweets.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.tweets";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter Tweet.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.tweets";

            public static final String TABLE_NAME = "tweets";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/tweets");

            /**
             * account_id is the same string in every table of this file that declares an
             * ACCOUNT_ID. A single selection on account_id therefore reads the same against each
             * of them.
             */
            public static final String ACCOUNT_ID = "account_id";
            public static final String SENDER_ID = "sender_id";
            public static final String IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";
            public static final String IN_REPLY_TO_SCREEN_NAME = "in_reply_to_screen_name";
            public static final String MESSAGE = "message";
            public static final String SENT_DATE = "tweet_sent";
            public static final String FAVORITED = "favorited";
            public static final String RETWEET_COUNT = "retweet_count";
            public static final String SOURCE = "source";
            public static final String MEDIA = "media";
            public static final String URLS = "urls";
            /**
             * A retweeted row keeps the retweeter's screen name and id in their own columns.
             * ORIGINAL_ID and MY_ID are separate columns too, so one row can carry two tweet ids.
             */
            public static final String RETWEETED_BY_SCREEN_NAME = "retweeted_by_screen_name";
            public static final String RETWEETED_BY_ID = "retweeted_by_id";
            public static final String MY_ID = "my_tweet_id";
            public static final String ORIGINAL_ID = "original_id";

            /**
             * Latitude and longitude are two columns. The constant is LONG while its column string
             * is longitude.
             */
            public static final String LAT = "latitude";
            public static final String LONG = "longitude";

            public static final String TYPE = "tweet_type";
            /**
             * This is an actual tweets
             */
            public static final int TYPE_TWEET = 0;
            /**
             * This tweet is one we saw in a mentions timeline
             */
            public static final int TYPE_MENTION = 1;
            /**
             * This tweet was sent by us, and is only found in a user's timeline
             */
            public static final int TYPE_OWN = 2;
        }

        /**
         * Timeline rows hold an account, an owner, a tweet_id and a timeline code, with no message
         * or sender columns. Tweet content therefore lives only in the tweets table.
         */
        public static final class Timelines implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Timelines.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.timelines";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter Timeline.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.timelines";

            public static final String TABLE_NAME = "timelines";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/timelines");

            public static final String ACCOUNT_ID = "account_id";
            public static final String OWNER_ID = "owner_id";

            public static final String TWEET_ID = "tweet_id";
            /**
             * The column string is timeline, not type. The TYPE_ codes that follow, gap codes
             * included, are declared as its values.
             */
            public static final String TYPE = "timeline";


            /* DEFAULT TIMELINES */

            public static final int TYPE_HOME_TIMELINE = 0;
            /**
             * Codes 0 to 3 each have a gap and a gap-loading counterpart below. Codes 4 and 5 are
             * deprecated, and 6 and 7 have no gap codes.
             */
            public static final int TYPE_MENTIONS = 1;
            public static final int TYPE_USER_TIMELINE = 2;
            public static final int TYPE_FAVORITES = 3;
            /**
             * The deprecated codes keep their numbers, so the later codes 6 and 7 keep theirs as
             * well.
             */
            @Deprecated
            public static final int TYPE_RT_BY_OTHERS = 4;
            @Deprecated
            public static final int TYPE_RT_BY_ME = 5;
            public static final int TYPE_RT_OF_ME = 6;
            /* CUSTOM TIMELINE */
            public static final int TYPE_SEARCH_TIMELINE = 7;

            /**
             * A gap code is TYPE_GAP plus a timeline code, and a loading code is TYPE_GAP_LOADING
             * plus it. For example, mentions (1) gives 101 and 201. Subtracting the base gives the
             * timeline back, which holds only while timeline codes stay below 100.
             */
            public static final int TYPE_GAP = 100;
            public static final int TYPE_GAP_LOADING = 200;

            /**
             * Home is 0, so TYPE_HOME_TIMELINE_GAP equals TYPE_GAP, and
             * TYPE_HOME_TIMELINE_GAP_LOADING equals TYPE_GAP_LOADING. A test for either base value
             * also matches home.
             */
            public static final int TYPE_HOME_TIMELINE_GAP = 100;
            public static final int TYPE_MENTIONS_GAP = 101;
            public static final int TYPE_USER_TIMELINE_GAP = 102;
            /**
             * Favorites (3) gives 103 here and 203 below. Codes 6 and 7 would give 106 and 107,
             * which are not declared.
             */
            public static final int TYPE_FAVORITES_GAP = 103;

            public static final int TYPE_HOME_TIMELINE_GAP_LOADING = 200;
            public static final int TYPE_MENTIONS_GAP_LOADING = 201;
            public static final int TYPE_USER_TIMELINE_GAP_LOADING = 202;
            public static final int TYPE_FAVORITES_GAP_LOADING = 203;
        }

        /**
         * Both directions of a conversation share this table. dm_type holds TYPE_RECEIVED (0) or
         * TYPE_SENT (1), and sender and recipient ids sit in separate columns.
         */
        public static final class DirectMessages implements BaseColumns {
            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Direct Messages.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.dm";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter DM.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.dm";

            public static final String TABLE_NAME = "dm";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/dm");

            public static final String ACCOUNT_ID = "account_id";
            public static final String SENDER_ID = "sender_id";
            public static final String RECIPIENT_ID = "recipient_id";
            public static final String MESSAGE = "message";
            public static final String SENT_DATE = "dm_sent";
            public static final String URLS = "urls";
            public static final String MY_ID = "my_dm_id";

            public static final String TYPE = "dm_type";
            public static final int TYPE_RECEIVED = 0;
            public static final int TYPE_SENT = 1;
        }

        /**
         * Rows tie a list to an account and an owner, with the owner's relation to the list kept
         * in list_type.
         */
        public static final class Lists implements BaseColumns {
            
            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Lists.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.lists";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter List.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.lists";

            public static final String TABLE_NAME = "lists";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/lists");

            public static final String ACCOUNT_ID = "account_id";
            public static final String OWNER_ID = "owner_id";

            public static final String CREATOR_ID = "creator_id";
            public static final String FULL_NAME = "list_full_name";
            public static final String LIST_ID = "list_id";
            public static final String DESCRIPTION = "list_description";
            /**
             * The constant IS_PUBLIC maps to the column list_mode. Raw SQL must use that string.
             */
            public static final String IS_PUBLIC = "list_mode";
            public static final String SUBSCRIBER_COUNT = "subscriber_count";
            public static final String MEMBER_COUNT = "member_count";

            public static final String IS_FOLLOWED = "is_followed";

            /**
             * Only 1 and 2 are declared for list_type, so 0 has no named meaning here.
             */
            public static final String TYPE = "list_type";
            /**
             * The owner subscribes to this list
             */
            public static final int SUBSCRIBED_TO = 1;
            /**
             * The owner is a member of this list
             */
            public static final int MEMBER_OF = 2;

        }

        /**
         * Pairs a list id with a status id in info_list_id and info_status_id. The info_ prefix
         * keeps them apart from Lists.LIST_ID, which is list_id, in a join. The table has no
         * account_id and is not in TWITTER_ACCOUNT_CLEANUP.
         */
        public static final class ListInfo implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter ListInfo.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.list_info";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter List info.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.list_info";

            public static final String TABLE_NAME = "list_info";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/list_info");

            public static final String LIST_ID = "info_list_id";
            public static final String STATUS_ID = "info_status_id";
        }

        /**
         * Rows link a user to an owner and account, with a saved-date column used for ordering.
         * The four TYPE_ codes 0 to 3 are declared here without a column constant named TYPE.
         */
        public static final class UserLists implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter UserLists.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.userlists";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter UserList info.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.userlists";

            public static final String TABLE_NAME = "userlists";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/userlists");

            public static final String USER_ID = "user_id";
            public static final String OWNER_ID = "owner_id";
            public static final String ACCOUNT_ID = "account_id";
            public static final String SAVED_DATE = "userlist_saved";
            public static final String FRIENDSHIP = "friendship";

            public static final int TYPE_FRIENDS = 0;
            public static final int TYPE_FOLLOWERS = 1;
            public static final int TYPE_USERS_SEARCH = 2;
            public static final int TYPE_RETWEETERS = 3;

            /**
             * Qualified with the table name, this expands to userlists.userlist_saved ASC, which
             * stays unambiguous when the query joins other tables. Ascending order returns the
             * lowest saved value first.
             */
            public static final String DEFAULT_SORT_ORDER = TABLE_NAME + "." + SAVED_DATE + " ASC";
        }

        /**
         * Deprecated and reduced to a table name, with no URI or columns, so code can refer to it
         * only by that name.
         */
        @Deprecated
        public static final class SearchResults implements BaseColumns {
            public static final String TABLE_NAME = "search_results";
        }

        /**
         * Topics have the same name and query columns as Searches but no account_id or
         * created_time, so topic rows are not tied to an account, and the table is absent from
         * TWITTER_ACCOUNT_CLEANUP.
         */
        public static final class Topics implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Topics.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.topics";
            
            public static final String TABLE_NAME = "topics";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/topics");

            public static final String NAME = "name";
            public static final String QUERY = "query";
        }

        public static final class Searches implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Searches.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.searches";

            public static final String TABLE_NAME = "searches";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/searches");

            public static final String ACCOUNT_ID = "account_id";
            public static final String NAME = "name";
            public static final String QUERY = "query";
            /**
             * created_time is the only time column in Searches. It is unprefixed, unlike
             * tweet_sent and dm_sent.
             */
            public static final String CREATED_TIME = "created_time";
        }

        /**
         * Unlike Authors, which keeps only name, avatar and protected columns, this table adds
         * profile text, counters and is_ flags. It also carries account_id and is listed in
         * TWITTER_ACCOUNT_CLEANUP, while Authors is not.
         */
        public static final class Users implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Users.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.users";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter User.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.users";

            public static final String TABLE_NAME = "users";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/users");

            public static final String MY_ID = "my_user_id";
            public static final String ACCOUNT_ID = "account_id";

            public static final String PROFILE_LOCATION = "profile_location";
            public static final String PROFILE_URL = "profile_url";
            public static final String PROFILE_DESCRIPTION = "profile_description";
            public static final String TWEETS_COUNT = "tweets_count";
            public static final String FOLLOWERS_COUNT = "followers_count";
            public static final String FRIENDS_COUNT = "friends_count";
            public static final String FAVORITES_COUNT = "favorites_count";
            public static final String LISTED_COUNT = "listed_count";

            public static final String IS_FRIEND = "is_friend";
            public static final String IS_BLOCKED = "is_blocked";
            public static final String IS_FOLLOWER = "is_follower";
            public static final String VERIFIED = "verified";
        }

        /**
         * Authors has no account_id column, so its rows are not scoped to an account.
         */
        public static final class Authors implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Twitter Authors.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.twitter.authors";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Twitter Author.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.twitter.authors";

            public static final String TABLE_NAME = "authors";

            public static final Uri URI = Uri.parse("content://" + TWITTER_AUTHORITY + "/authors");

            public static final String SCREEN_NAME = "screen_name";
            public static final String FULL_NAME = "full_name";
            public static final String PROTECTED = "protected";
            public static final String AVATAR_URL = "avatar_url";

            /**
             * Each suffix ends in the dot that comes before a file extension. The full variant is
             * the dot alone, with no size marker.
             */
            public static final String AVATAR_NORMAL_SUFFIX = "_normal.";
            public static final String AVATAR_BIGGER_SUFFIX = "_bigger.";
            public static final String AVATAR_FULL_SUFFIX = ".";
        }


    }

    /**
     * Both aggregate URIs use AGGREGATE_AUTHORITY, and neither class declares a MIME type.
     */
    public static final class Aggregate {

        public static final class Timelines implements BaseColumns {
            public static final String TABLE_NAME = "aggregate_timelines";

            public static final Uri URI = Uri.parse("content://" + AGGREGATE_AUTHORITY + "/aggregate_timelines");

            public static final String ACCOUNT_ID = "account_id";

            /**
             * No TYPE_ codes are declared beside this column. The string type is the same as in
             * Accounts, Attachments and several Facebook tables.
             */
            public static final String TYPE = "type";

        }

        public static final class Authors implements BaseColumns {
            /**
             * Every column here apart from _id carries the aggregate_authors_ prefix, so it can be
             * selected next to Twitter.Authors or Facebook.Authors, which use plain screen_name,
             * full_name and avatar_url, without a name clash.
             */
            public static final String TABLE_NAME = "aggregate_authors";

            public static final Uri URI = Uri.parse("content://" + AGGREGATE_AUTHORITY + "/aggregate_authors");

            public static final String TYPE = "aggregate_authors_type";
            public static final String SCREEN_NAME = "aggregate_authors_screen_name";
            public static final String FULL_NAME = "aggregate_authors_full_name";
            public static final String AVATAR_URL = "aggregate_authors_avatar_url";

            /**
             * Codes for aggregate_authors_type: 0 for Twitter and 1 for Facebook. They differ from
             * the Accounts codes, where Facebook is 4.
             */
            public static final int TYPE_TWITTER = 0;
            public static final int TYPE_FB = 1;

        }
    }

    /**
     * The deprecated group holds only table names, with no URIs or columns. Its people table is
     * distinct from Facebook.People's facebook_people, so both names can exist in one database.
     */
    @Deprecated
    public static final class Buzz {

        public static final class Feeds implements BaseColumns {
            public static final String TABLE_NAME = "buzz_feeds";
        }

        public static final class Buzzes implements BaseColumns {
            public static final String TABLE_NAME = "buzz_buzzes";
        }

        public static final class People implements BaseColumns {
            public static final String TABLE_NAME = "people";
        }

        public static final class Authors implements BaseColumns {
            public static final String TABLE_NAME = "buzz_authors";
        }

        public static final class Groups implements BaseColumns {
            public static final String TABLE_NAME = "buzz_groups";
        }
    }

    /**
     * Every Facebook table name carries the facebook_ prefix, and every URI here uses
     * FACEBOOK_AUTHORITY, so none of them collides with a Twitter or deprecated table name.
     */
    public static final class Facebook {

        public static final class Authors implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Facebook Authors.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.facebook.facebook_authors";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Facebook Author.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.facebook.facebook_authors";

            public static final String TABLE_NAME = "facebook_authors";

            public static final Uri URI = Uri.parse("content://" + FACEBOOK_AUTHORITY + "/facebook_authors");

            /**
             * Redeclares _ID with the same value as BaseColumns._ID. This field hides the
             * inherited one, so both names give the same string.
             */
            public static final String _ID = "_id";
            public static final String AVATAR_URL = "avatar_url";
            public static final String FULL_NAME = "full_name";
            /**
             * category here, while PageProfiles uses page_category for its CATEGORY, so the two
             * constants name different columns.
             */
            public static final String CATEGORY = "category";
        }


        /**
         * Laid out like Twitter.Timelines: account, owner, update_id and a feed_type of news (0),
         * wall (1) or comments (2). It has no content columns of its own.
         */
        public static final class Feeds implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Facebook Feeds.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.facebook.facebook_feeds";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Facebook Feed.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.facebook.facebook_feeds";

            public static final String TABLE_NAME = "facebook_feeds";

            public static final Uri URI = Uri.parse("content://" + FACEBOOK_AUTHORITY + "/facebook_feeds");

            public static final String _ID = "_id";
            public static final String ACCOUNT_ID = "account_id";
            public static final String OWNER_ID = "owner_id";

            public static final String UPDATE_ID = "update_id";

            /* DEFAULT TIMELINES */
            public static final String TYPE = "feed_type";
            public static final int TYPE_NEWS  = 0;
            public static final int TYPE_WALL = 1;
            public static final int TYPE_COMMENTS = 2;
        }

        /**
         * Holds the content columns for Facebook updates: message, counts, privacy, link fields
         * and a content type.
         */
        public static final class Updates implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Facebook updates.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.facebook.facebook_updates";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Facebook update.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.facebook.facebook_updates";

            public static final String TABLE_NAME = "facebook_updates";
            
            public static final Uri URI = Uri.parse("content://" + FACEBOOK_AUTHORITY + "/facebook_updates");

            public static final String ACCOUNT_ID = "account_id";
            /**
             * MY_ID maps to my_update_id, following the my_ pattern of the tweet, message and user
             * tables.
             */
            public static final String MY_ID = "my_update_id";

            public static final String MESSAGE = "message";
            public static final String FROM_ID = "from_id";
            public static final String LIKES_COUNT = "likes_count";
            public static final String COMMENTS_COUNT = "comments_count";
            public static final String CREATED_DATE = "created_date";

            public static final String PRIVACY = "privacy";
            public static final String VIA = "via";
            public static final String TO_USER = "to_user";

            public static final String LIKE_IT = "like_it";

            /*TYPE CONTENTS*/
            public static final String TYPE = "type";
            /**
             * Codes 0 to 3 for the column named type: status, link, photo, video.
             */
            public static final int TYPE_STATUS = 0;
            public static final int TYPE_LINK = 1;
            public static final int TYPE_PHOTO = 2;
            public static final int TYPE_VIDEO = 3;

            /*LINKS*/
            public static final String LINK_URL = "link_url"; // Link (URL pointed to in name)
            public static final String LINK_NAME = "link_name"; // Link Text
            public static final String PICTURE_URL = "picture_url"; // Link Picture
            public static final String LINK_DESCRIPTION = "link_description";
            public static final String LINK_CAPTION = "link_caption"; // Link Site
            public static final String SOURCE_URL = "source_url"; // source file URL
        }

        /**
         * Relationship rows per account and owner. relationship_type holds 0 to 3 for liker,
         * friend, own page or page, and SAVED_DATE is the column saved.
         */
        public static final class People implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Facebook People.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.facebook.facebook_people";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Facebook People.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.facebook.facebook_people";

            public static final String TABLE_NAME = "facebook_people";

            public static final Uri URI = Uri.parse("content://" + FACEBOOK_AUTHORITY + "/facebook_people");

            public static final String ACCOUNT_ID = "account_id";
            public static final String OWNER_ID = "owner_id";

            /**
             * user_id is also the column behind Profiles.MY_ID and PageProfiles.MY_ID, so these
             * tables share that column name for joining.
             */
            public static final String USER_ID = "user_id";

            public static final String TYPE = "relationship_type";
            public static final int TYPE_LIKER = 0;
            public static final int TYPE_FRIEND  = 1;
            public static final int TYPE_MY_PAGE  = 2;
            public static final int TYPE_PAGE = 3;

            /*EXTRA INFO*/
            public static final String SAVED_DATE = "saved";
        }

        /**
         * Profile rows keyed by account_id and user_id. Every other column is a plain descriptive
         * field such as about, work or hometown.
         */
        public static final class Profiles implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Facebook Profile.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.facebook.facebook_profiles";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Facebook Profile.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.facebook.facebook_profiles";

            public static final String TABLE_NAME = "facebook_profiles";

            public static final Uri URI = Uri.parse("content://" + FACEBOOK_AUTHORITY + "/facebook_profiles");

            public static final String ACCOUNT_ID = "account_id";
            public static final String MY_ID = "user_id";

            public static final String ACTIVITIES = "activities";
            public static final String ABOUT_ME = "about";
            public static final String LOCATION = "location";
            public static final String BIRTHDAY = "birthday";
            public static final String WORK = "work";
            public static final String POLITICAL = "political";
            public static final String MUSIC = "music";
            public static final String GENDER = "gender";
            public static final String QUOTES = "quotes";
            public static final String MOVIES = "movies";
            public static final String WEBSITE = "website";
            public static final String EDUCATION = "education";
            public static final String EMAIL = "email";
            public static final String BOOKS = "books";
            public static final String HOMETOWN = "hometown";
            /**
             * UPDATED_TIME maps to last_updated, not to a name built from the constant.
             */
            public static final String UPDATED_TIME = "last_updated";

        }

        /**
         * Shares location, website, birthday and user_id column strings with Profiles, but
         * CATEGORY is page_category. A join of the two tables needs table prefixes on the shared
         * names.
         */
        public static final class PageProfiles implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Facebook PageProfile.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.facebook.facebook_page_profiles";

            /**
             * The MIME type of a {@link #URI} sub-directory of a single Facebook Profile.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.veldalin.facebook.facebook_page_profiles";

            public static final String TABLE_NAME = "facebook_page_profiles";

            public static final Uri URI = Uri.parse("content://" + FACEBOOK_AUTHORITY + "/facebook_page_profiles");

            public static final String ACCOUNT_ID = "account_id";
            public static final String MY_ID = "user_id";

            public static final String DESCRIPTION = "description";
            public static final String LOCATION = "location";
            public static final String CATEGORY = "page_category";
            public static final String RELEASE_DATE = "release_date";
            public static final String COMPANY_OVERVIEW = "company_overview";
            public static final String WEBSITE = "website";
            public static final String LIKES = "likes";
            public static final String PLOT_OUTLINE = "plot_outline";
            public static final String PRODUCTS = "products";
            public static final String MISSION = "mission";
            public static final String BIO = "bio";
            public static final String STUDIO = "studio";
            public static final String STARRING = "starring";
            public static final String FOUNDED = "founded";
            public static final String PERSONAL_INFO = "personal_info";
            public static final String PERSONAL_INTERESTS = "personal_interests";
            public static final String COMPANY_NAME = "company_name";
            public static final String GENRE = "genre";
            public static final String RECORD_LABEL = "record_label";
            public static final String SUBCATEGORY = "subcategory";
            public static final String BIRTHDAY = "birthday";
            public static final String DIRECTED_BY = "directed_by";
        }

        /**
         * Rows per account with a name, a checked flag and a type code from 0 to 4. Only a
         * directory MIME type is declared.
         */
        public static final class FriendLists implements BaseColumns {

            /**
             * The MIME type of {@link #URI} providing a directory of Facebook FriendLists.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.veldalin.facebook.facebook_friendlists";

            public static final String TABLE_NAME = "facebook_friendlists";

            public static final Uri URI = Uri.parse("content://" + FACEBOOK_AUTHORITY + "/facebook_friendlists");

            public static final String _ID = "_id";
            public static final String ACCOUNT_ID = "account_id";
            public static final String NAME = "name";
            public static final String CHECKED = "checked";
            public static final String TYPE = "type";

            /**
             * Codes 0 to 4, in the same order as the entries of FACEBOOK_PRIVACY below.
             */
            public static final int TYPE_ALL_FRIENDS = 0;
            public static final int TYPE_FRIENDS_OF_FRIENDS = 1;
            public static final int TYPE_NETWORK_AND_FRIENDS = 2;
            public static final int TYPE_FRIENDLIST  = 3;
            public static final int TYPE_EVERYONE  = 4;

            /**
             * The positions line up with the TYPE_ codes above, so indexing with TYPE_FRIENDLIST
             * (3) yields CUSTOM and TYPE_EVERYONE (4) yields EVERYONE. Adding a code means adding
             * its string at the matching index, or later entries shift.
             */
            public static String[] FACEBOOK_PRIVACY = {
                "ALL_FRIENDS",
                "FRIENDS_OF_FRIENDS",
                "NETWORKS_FRIENDS",
                "CUSTOM",
                "EVERYONE",
            };
        }
    }
}
