package com.veldalin.core;

import android.content.ContentValues;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.DateTime;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TwitterStreamManager {

    /**
     * Parses one status object from the stream and writes its tweet, author and user rows for the
     * account in data. Any parse or insert error is logged and the tweet is lost.
     */
    private static void parseTweet(JsonParser jp, final CollectedData data) {
        // In testing mode the payload is the http data. If getStringObject gives null for it, the
        // method returns before the try, so the finally release does not run.
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
            return;
        }

        // An unknown account also returns before the try, so the parser is neither read nor closed
        // here.
        final Account account = AccountManager.getAccount(data.getAccountId());
        if (account == null) {
            return;
        }

        final String myId = String.valueOf(AccountManager.getTwitterID(data.getAccountId()));
        final String myName = account.getName();

        // Index 0 of authors and users holds the top-level user, which is the retweeter for a
        // retweet. Index 1 holds the retweeted tweet's author.
        final ContentValues[] tweet = new ContentValues[1];
        final ContentValues[] authors = new ContentValues[2];
        final ContentValues[] users = new ContentValues[2];

        tweet[0] = new ContentValues(18);

        String myTweetId = null;
        int tweetType = 0;
        boolean retweet = false;
        String message = null;
        String source = null;
        int favorite = 0;
        String sent = null;
        String screen_name = null;
        String senderId = null;
        String inReplyTo = null;
        String inReplyToName = null;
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
            // Accepts a parser positioned either just before or on the opening brace.
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                jp.nextToken();
            }
            // Every branch must consume its whole value, including nested objects and arrays.
            // Otherwise this loop would read inner fields as top-level ones. Unhandled values go
            // through skipChildren, which is a no-op for scalars.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextValue(); // move to the value, or "[", or "{"
                if ("id".equals(fieldname)) {
                    myTweetId = jp.getText();
                    // A non-numeric id throws NumberFormatException, and the outer catch drops the
                    // tweet.
                    data.setAuxData(Long.parseLong(myTweetId));
                } else if ("user".equals(fieldname)) {
                    final ContentValues[] user = parseUser(jp);
                    authors[0] = user[0];
                    users[0] = user[1];
                    String id = authors[0].getAsString("_id");
                    String name = authors[0].getAsString("screen_name");
                    // Which variable the top-level user fills depends on whether retweeted_status,
                    // with its id, has already been read.
                    if (retweet) {
                        retweetedById = id;
                        retweetedBy = name;
                    } else {
                        senderId = id;
                    }
                    // True exactly when the id just read is non-null. The flags mark the row as
                    // belonging to this account with no relationship known yet.
                    if ((retweet && retweetedById != null) || (!retweet && senderId != null)) {
                        users[0].put("account_id", data.getAccountId());
                        users[0].put("is_blocked", 0);
                        users[0].put("is_follower", 0);
                        users[0].put("is_friend", 0);
                    }
                } else if ("retweeted_status".equals(fieldname)) {
                    // Fields of the original tweet. Each branch here mirrors a top-level branch
                    // below, so a change to one must be made to both.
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
                                    // Moves the id read so far into retweetedById. If the
                                    // top-level "user" came first, senderId held the retweeter and
                                    // the original author now replaces it. If "user" comes later
                                    // and retweet is already true, the retweeter is stored in
                                    // retweetedById instead. Either way, senderId ends as the
                                    // original author.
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
                                    // Removes every "_normal." marker, so ".../a_normal.png"
                                    // becomes ".../a.png".
                                    authors[1].put("avatar_url", jp.getText().replace("_normal.", "."));
                                } else if ("url".equals(fieldnameu)) {
                                    String url = getStringObject(jp.getText());
                                    users[1].put("profile_url", url != null ? url : "");
                                } else if ("location".equals(fieldnameu)) {
                                    // An array value is skipped rather than read as text.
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
                            // The ownership flags are added only when the original author's id was
                            // seen.
                            if (senderId != null) {
                                users[1].put("account_id", data.getAccountId());
                                users[1].put("is_blocked", 0);
                                users[1].put("is_follower", 0);
                                users[1].put("is_friend", 0);
                            }
                        } else if ("text".equals(fieldnamer)) {
                            String t = jp.getText();
                            // Falls back to an empty message when getStringObject rejects the
                            // text.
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
                                inReplyToName = jp.getText();
                            } else {
                                jp.skipChildren();
                            }
                        } else if ("retweet_count".equals(fieldnamer)) {
                            String count = jp.getText();
                            // Defaults to "0" when getStringObject rejects the count.
                            retweetCount = getStringObject(count) != null ? count : "0";
                        } else if ("coordinates".equals(fieldnamer)) {
                            String coordinates = jp.getText();
                            // When getStringObject rejects the value, nothing further is read for
                            // coordinates.
                            if (getStringObject(coordinates) != null) {
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String fieldnamec = jp.getCurrentName();
                                    jp.nextValue(); // move to value
                                    if ("coordinates".equals(fieldnamec)) {
                                        int count = 0;
                                        // GeoJSON order is longitude first, then latitude, so
                                        // [2.35, 48.85] gives longitude 2.35 and latitude 48.85.
                                        // Only float tokens count: an integer such as 0 stores
                                        // nothing and does not advance the position.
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
                                            // A repeated expanded url keeps the last short url
                                            // seen. Both fields must be present, in either order.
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
                                            // Keyed by full url, so a repeated full url keeps the
                                            // last entry. Entries missing url or display_url are
                                            // dropped, while thumb_url may be null. Media links
                                            // also go into urls, so their short link in the
                                            // message is replaced too.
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
                        inReplyToName = jp.getText();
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

            // Released before the inserts, so the stream is not held during database work.
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }

            // An object without a top-level id writes nothing, though the parser and connection
            // are still released.
            if (myTweetId != null) {

                // Builds "full^short|full^short" and cuts the trailing '|'. Entries a→x and b→y
                // give "a^x|b^y", in HashMap order, not document order. Each short link is
                // replaced by its full url at every occurrence in the message.
                StringBuilder buffer = new StringBuilder(128);
                String short_url;
                for (String full_url : urls.keySet()) {
                    short_url = urls.get(full_url);
                    buffer.append(full_url);
                    buffer.append('^');
                    buffer.append(short_url);
                    buffer.append('|');
                    message = message.replace(short_url, full_url);
                }
                if (buffer.length() > 0) {
                    tweet[0].put("urls", buffer.substring(0, buffer.length() - 1));
                }

                buffer = new StringBuilder(128);
                // Thumbnail urls are appended back to back with no separator, in HashMap order.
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

                // A value of exactly zero on either axis drops both coordinates.
                if (latitude != 0 && longitude != 0) {
                    tweet[0].put("longitude", longitude);
                    tweet[0].put("latitude", latitude);
                }

                if (sent != null) {
                    // strip the time zone offset before parsing
                    final StringBuilder sb = new StringBuilder(sent);
                    // Keeps the first 19 characters and the last five and drops what lies between.
                    // "Wed Aug 27 13:08:45 +0000 2008" (30 chars) loses indices 19 to 24 and
                    // becomes "Wed Aug 27 13:08:45 2008". A string shorter than 24 characters
                    // throws here; that is not an IllegalArgumentException, so the outer catch
                    // drops the whole tweet.
                    sb.delete(19, sent.length() - 4 - 1);

                    try {
                        // If this throws IllegalArgumentException, tweet_sent stays unset but the
                        // tweet is still inserted.
                        final long m = DateTime.parse(sb.toString(), 0);
                        tweet[0].put("tweet_sent", m);
                    } catch (IllegalArgumentException e) {
                        Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", e.getMessage());
                    }
                } else {
                    tweet[0].put("tweet_sent", System.currentTimeMillis());
                }

                // Type 2 means the tweet was written by this account and is checked first. Type 1
                // means a reply to or a mention of the account. Otherwise the type is 0.
                // inReplyToName holds the in_reply_to_user_id value, hence the comparison with
                // myId.
                if (!TextUtils.isEmpty(senderId) && senderId.equals(myId)) {
                    tweetType = 2;
                } else if (myName.equalsIgnoreCase(inReplyTo) || myId.equals(inReplyToName)) {
                    tweetType = 1;
                } else {
                    // Only a match whose whole text equals "@" plus the account name, ignoring
                    // case, counts. A longer name that merely starts with it does not.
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
                        tweetType = 1;
                    }
                }
                tweet[0].put("tweet_type", tweetType);

                // The tweet row goes first, then authors and users. A failure partway leaves the
                // earlier inserts in place. Slot 1 of authors and users is filled only when
                // retweeted_status has a user. One change notification follows, without network
                // sync.
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Tweets.URI, tweet);
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authors);
                DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, users);

                DbProvider.contentResolver.notifyChange(DB.Twitter.Tweets.URI, null, false);
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            // Repeats the release for the exception path. On success both releases run twice, so
            // closeConnection and setHttpData(null) must tolerate a second call.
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

}
