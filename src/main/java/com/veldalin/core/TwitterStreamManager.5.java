package com.veldalin.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.SystemClock;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.DateTime;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Turns Twitter timeline responses into timeline, tweet, author and user rows.
 */
public final class TwitterStreamManager {

    /**
     * Parses a Twitter timeline JSON stream and stores the tweets, authors, users and
     * timeline entries in the database.
     */
    private static void parseTimeline(final JsonParser jp, final CollectedData data) {
        long startTime = SystemClock.uptimeMillis();

        // Early exits report (true, 0), the same result as a failure.
        if (BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
            data.setAuxData(true, 0);

            return;
        }

        Account account = AccountManager.getAccount(data.getAccountId());

        if (account == null) {
            data.setAuxData(true, 0);

            return;
        }

        // This is our Twitter ID as text, for comparing with the sender and reply ids read as text
        // from the JSON.
        String sMyId = String.valueOf(AccountManager.getTwitterID(data.getAccountId()));
        String sMyLogin = account.getName();
        boolean notify = false;

        long maxId = -1, sinceId = -1;
        long ownerId = -1;
        long listId = -1;
        int timeline = 0;

        String parentId = null;

        // The layout of getAuxData() depends on the parser type. Types 1, 6, 37, 38 and 39 use
        // [notify, maxId, sinceId], with parentId at [3] for types 1 and 6, and the owner is the
        // account's own Twitter ID. Types 2 and 3 use [notify, ownerId, maxId, sinceId]. Type 29
        // uses [notify, ownerId, listId, maxId, sinceId]. These casts sit outside the try, so a
        // wrong layout throws out of this method without setting aux data. Unknown types leave
        // every id at -1, timeline at 0 and notify false.
        switch (data.getParserType()) {
            case 1:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                parentId = (String) data.getAuxData()[3];
                // Timeline code 0 is the home timeline; its net count moves the account's home_pos
                // below.
                timeline = 0;
                break;
            case 2:
                ownerId = (Long) data.getAuxData()[1];
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[2];
                sinceId = (Long) data.getAuxData()[3];
                timeline = 2;
                break;
            case 3:
                ownerId = (Long) data.getAuxData()[1];
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[2];
                sinceId = (Long) data.getAuxData()[3];
                timeline = 3;
                break;
            case 6:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                // Timeline code 1 is mentions. Every tweet in it that is not ours is typed as a
                // mention, and its net count moves mentions_pos.
                timeline = 1;
                parentId = (String) data.getAuxData()[3];
                break;
            case 29:
                ownerId = (Long) data.getAuxData()[1];
                listId = (Long) data.getAuxData()[2];
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[3];
                sinceId = (Long) data.getAuxData()[4];
                // Type 29 leaves timeline at 0. Its rows go to the list info table keyed by
                // listId, not to the timelines table.
                break;
            case 37:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                timeline = 4;
                break;
            case 38:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                timeline = 5;
                break;
            case 39:
                ownerId = AccountManager.getTwitterID(data.getAccountId());
                notify = (Boolean) data.getAuxData()[0];
                maxId = (Long) data.getAuxData()[1];
                sinceId = (Long) data.getAuxData()[2];
                timeline = 6;
                break;
            default:
                // nothing to do
                break;
        }

        String sMaxId = String.valueOf(maxId);
        String sSinceId = String.valueOf(sinceId);
        // A negative sinceId means no lower bound, and a negative maxId means no paging start, so
        // both count as already reached. Ids are matched as text, so a JSON id must read exactly
        // as String.valueOf of the long.
        boolean sinceIdFound = sinceId < 0;
        boolean lastTweetCollected = maxId < 0;

        // temp data
        boolean fRetweet = false;

        String text = null, tweetId = null, senderId = null,
                source = null, sent = null;
        String retweetedBy = null, retweetedById = null;

        int favorite = 0;

        String fromUserName = null; // tweet author ~

        String replyTo = null, replyToStatus = null, replyToUserId = null;

        String retweetCount = null;

        String originalId = null;

        // arrays to hold database insert data
        ArrayList<ContentValues> timelinesArray = new ArrayList<ContentValues>(200);
        ArrayList<ContentValues> tweetsArray = new ArrayList<ContentValues>(200);
        ArrayList<ContentValues> authorsArray = new ArrayList<ContentValues>(200);
        ArrayList<ContentValues> usersArray = new ArrayList<ContentValues>(200);
        // This holds ids of users already queued in this response, so only the first occurrence of
        // each user is stored.
        ArrayList<String> userIdsArray = new ArrayList<String>(200);

        ContentValues timeline_CV, tweet_CV, author_CV, user_CV;
        float lat = 0.0f, lng = 0.0f;
        HashMap<String, String> urls = new HashMap<String, String>();
        HashMap<String, String> media = new HashMap<String, String>();

        try {
            String tmp, aux, aux2;
            String oldestTweetId = null;

            // first, move to array beginning:
            if (jp.nextToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    if (getStringObject(jp.getText()) == null) {
                        Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                        continue;
                    }

                    // reset temp vars ~
                    fRetweet = false;

                    text = null;
                    tweetId = null;
                    senderId = null;
                    source = null;
                    sent = null;

                    fromUserName = null;

                    replyTo = null;
                    replyToStatus = null;
                    replyToUserId = null;

                    favorite = 0;

                    lat = 0.0f;
                    lng = 0.0f;

                    retweetedBy = null;
                    retweetedById = null;

                    retweetCount = null;

                    originalId = null;

                    urls.clear();
                    media.clear();

                    tweet_CV = new ContentValues(24);

                    // A non-object element ends the whole array loop. Tweets collected before it
                    // are still written.
                    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                        Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");

                        String key = jp.getCurrentName();
                        Utils.printLogInfo("TWITTER.STREAM", "key: ", key);
                        Utils.printLogInfo("TWITTER.STREAM", "value: ", jp.getText());

                        break;
                    }

                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String key = jp.getCurrentName();

                        // This moves onto the value. Every key must either be read or have its
                        // children skipped, or the parser falls out of step with the object
                        // nesting.
                        jp.nextValue();

                        if ("id".equals(key)) {
                            aux = jp.getText();

                            tweetId = aux;
                            // This holds the last top-level id seen. For a newest-first array,
                            // that is the page's oldest tweet and the place where a gap marker
                            // goes.
                            oldestTweetId = tweetId;

                            if (!sinceIdFound && tweetId.equalsIgnoreCase(sSinceId)) {
                                sinceIdFound = true;
                            }

                            if (!lastTweetCollected && tweetId.equalsIgnoreCase(sMaxId)) {
                                lastTweetCollected = true;
                            }
                        } else if ("user".equals(key)) {
                            boolean dup = false;

                            author_CV = new ContentValues(5);
                            user_CV = new ContentValues(12);

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                key = jp.getCurrentName();

                                jp.nextValue();

                                if ("id".equals(key)) {
                                    // fRetweet is true only when retweeted_status, with its id,
                                    // was read before this user object. That makes this user the
                                    // retweeter, so the original author's id already in senderId
                                    // is left alone.
                                    if (fRetweet) {
                                        retweetedById = jp.getText();

                                        if (userIdsArray.contains(retweetedById)) {
                                            dup = true;

                                            continue;
                                        }

                                        author_CV.put("_id", retweetedById);
                                        user_CV.put("my_user_id", retweetedById);
                                    } else {
                                        senderId = jp.getText();

                                        if (userIdsArray.contains(senderId)) {
                                            dup = true;

                                            continue;
                                        }

                                        author_CV.put("_id", senderId);
                                        user_CV.put("my_user_id", senderId);
                                    }
                                } else if ("screen_name".equals(key)) {
                                    aux = jp.getText();

                                    if (fRetweet) {
                                        retweetedBy = aux;
                                    } else {
                                        fromUserName = aux;
                                    }

                                    author_CV.put("screen_name", aux);
                                } else if (dup) {
                                    jp.skipChildren();
                                } else if ("protected".equals(key)) {
                                    int isProtected = 0;

                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        isProtected = 1;
                                    }

                                    author_CV.put("protected", isProtected);
                                } else if ("name".equals(key)) {
                                    author_CV.put("full_name", jp.getText());
                                } else if ("profile_image_url".equals(key)) {
                                    // This drops the size suffix from the avatar file name, e.g.
                                    // "abc_normal.png" becomes "abc.png".
                                    aux = jp.getText().replace("_normal.", ".");
                                    author_CV.put("avatar_url", aux);
                                } else if ("url".equals(key)) {
                                    aux = jp.getText();
                                    aux = getStringObject(aux);

                                    if (aux == null) {
                                        aux = "";
                                    }

                                    user_CV.put("profile_url", aux);
                                } else if ("location".equals(key)) {
                                    // A location given as an array is skipped whole; a null one is
                                    // stored as "".
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    aux = jp.getText();
                                    aux = getStringObject(aux);

                                    if (aux == null) {
                                        aux = "";
                                    }

                                    user_CV.put("profile_location", aux);
                                } else if ("description".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    aux = jp.getText();
                                    aux = getStringObject(aux);

                                    if (aux == null) {
                                        aux = "";
                                    } else {
                                        aux = Utils.cleanText(aux);
                                    }

                                    user_CV.put("profile_description", aux);
                                } else if ("statuses_count".equals(key)) {
                                    user_CV.put("tweets_count", jp.getText());
                                } else if ("favourites_count".equals(key)) {
                                    user_CV.put("favorites_count", jp.getText());
                                } else if ("friends_count".equals(key)) {
                                    user_CV.put("friends_count", jp.getText());
                                } else if ("followers_count".equals(key)) {
                                    user_CV.put("followers_count", jp.getText());
                                } else if ("verified".equals(key)) {
                                    int isVerified = 0;

                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        isVerified = 1;
                                    }

                                    user_CV.put("verified", isVerified);
                                } else {
                                    jp.skipChildren();
                                }
                            }

                            // for each user we are taking just first occurrence of its data

                            // put collected author's data to array only
                            // if we have valid twitter ID ~
                            if (!dup) {
                                if (fRetweet) {
                                    if (retweetedById != null) {
                                        authorsArray.add(author_CV);

                                        // Every user row from a timeline carries account_id and
                                        // zero blocked, follower and friend flags.
                                        user_CV.put("account_id", data.getAccountId());
                                        user_CV.put("is_blocked", 0);
                                        user_CV.put("is_follower", 0);
                                        user_CV.put("is_friend", 0);

                                        usersArray.add(user_CV);
                                        userIdsArray.add(retweetedById);
                                    }
                                } else if (senderId != null) {
                                    authorsArray.add(author_CV);

                                    user_CV.put("account_id", data.getAccountId());
                                    user_CV.put("is_blocked", 0);
                                    user_CV.put("is_follower", 0);
                                    user_CV.put("is_friend", 0);

                                    usersArray.add(user_CV);
                                    userIdsArray.add(senderId);
                                }
                            }

                        } else if ("retweeted_status".equals(key)) {
                            // The nested original tweet fills the same per-tweet variables as the
                            // top level.
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                key = jp.getCurrentName();
                                jp.nextValue();

                                // fRetweet is set only by the nested id. Without it, top-level
                                // fields after retweeted_status are not skipped and overwrite the
                                // nested ones.
                                if ("id".equals(key)) {
                                    fRetweet = true;

                                    aux = jp.getText();
                                    originalId = aux;
                                } else if ("user".equals(key)) {
                                    boolean dup = false;
                                    ContentValues author_vals = new ContentValues(5);
                                    ContentValues user_vals = new ContentValues(12);

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        key = jp.getCurrentName();

                                        jp.nextValue();

                                        if ("id".equals(key)) {
                                            // The outer user object may come before or after
                                            // retweeted_status. If it came first, senderId holds
                                            // the retweeter and is shifted into retweetedById
                                            // here. Either way, senderId ends as the original
                                            // author and retweetedById as the retweeter.
                                            retweetedById = senderId; // before
                                            senderId = jp.getText(); // now

                                            if (userIdsArray.contains(senderId)) {
                                                dup = true;

                                                continue;
                                            }

                                            author_vals.put("_id", senderId);
                                            user_vals.put("my_user_id", senderId);
                                        } else if ("screen_name".equals(key)) {
                                            // before
                                            retweetedBy = fromUserName;
                                            // now
                                            fromUserName = jp.getText();

                                            author_vals.put("screen_name", fromUserName);
                                        } else if (dup) {
                                            jp.skipChildren();
                                        } else if ("protected".equals(key)) {
                                            int isProtected = 0;

                                            if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                                isProtected = 1;
                                            }

                                            author_vals.put("protected", isProtected);
                                        } else if ("name".equals(key)) {
                                            author_vals.put("full_name", jp.getText());
                                        } else if ("profile_image_url".equals(key)) {
                                            aux = jp.getText().replace("_normal.", ".");
                                            author_vals.put("avatar_url", aux);
                                        } else if ("url".equals(key)) {
                                            aux = jp.getText();
                                            aux = getStringObject(aux);

                                            if (aux == null) {
                                                aux = "";
                                            }

                                            user_vals.put("profile_url", aux);
                                        } else if ("location".equals(key)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();

                                                continue;
                                            }

                                            aux = jp.getText();
                                            aux = getStringObject(aux);

                                            if (aux == null) {
                                                aux = "";
                                            }

                                            user_vals.put("profile_location", aux);
                                        } else if ("description".equals(key)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();

                                                continue;
                                            }

                                            aux = jp.getText();
                                            aux = getStringObject(aux);

                                            if (aux == null) {
                                                aux = "";
                                            } else {
                                                aux = Utils.cleanText(aux);
                                            }

                                            user_vals.put("profile_description", aux);
                                        } else if ("statuses_count".equals(key)) {
                                            user_vals.put("tweets_count", jp.getText());
                                        } else if ("favourites_count".equals(key)) {
                                            user_vals.put("favorites_count", jp.getText());
                                        } else if ("friends_count".equals(key)) {
                                            user_vals.put("friends_count", jp.getText());
                                        } else if ("followers_count".equals(key)) {
                                            user_vals.put("followers_count", jp.getText());
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }

                                    // put collected author's data to array only
                                    // if we have valid twitter ID ~
                                    if (!dup && senderId != null) {
                                        authorsArray.add(author_vals);

                                        user_vals.put("account_id", data.getAccountId());
                                        user_vals.put("is_blocked", 0);
                                        user_vals.put("is_follower", 0);
                                        user_vals.put("is_friend", 0);

                                        usersArray.add(user_vals);
                                        userIdsArray.add(senderId);
                                    }
                                } else if ("text".equals(key)) {
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    if (aux2 == null) {
                                        text = "";
                                    } else {
                                        text = aux;
                                    }
                                } else if ("source".equals(key)) {
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    if (aux2 == null) {
                                        source = "";
                                    } else {
                                        source = aux;
                                    }
                                } else if ("favorited".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        favorite = 1;
                                    } else {
                                        favorite = 0;
                                    }
                                }
                                // following fields are twitter specific:
                                // original date
                                else if ("created_at".equals(key)) {
                                    sent = jp.getText();
                                }
                                // reply-to info
                                else if ("in_reply_to_screen_name".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    replyTo = jp.getText();
                                    replyTo = getStringObject(replyTo);
                                } else if ("in_reply_to_status_id".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    replyToStatus = jp.getText();
                                } else if ("in_reply_to_user_id".equals(key)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();

                                        continue;
                                    }

                                    replyToUserId = jp.getText();
                                } else if ("retweet_count".equals(key)) {
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    // A null retweet_count is stored as "0".
                                    if (aux2 == null) {
                                        retweetCount = "0";
                                    } else {
                                        retweetCount = aux;
                                    }
                                } else if ("coordinates".equals(key)) {
                                    // A null coordinates value has no children, so the walk below
                                    // is skipped.
                                    aux = jp.getText();
                                    aux2 = getStringObject(aux);

                                    if (aux2 == null) {
                                        continue;
                                    }

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        key = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("coordinates".equals(key)) {
                                            // first float is longitude, second is latitude
                                            int i = 0;

                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                // Integer tokens are skipped without advancing i, so
                                                // a whole-number coordinate is ignored and the next
                                                // float takes its slot. Floats past the second are
                                                // ignored.
                                                if (jp.getCurrentToken() != JsonToken.VALUE_NUMBER_FLOAT) {
                                                    continue;
                                                }

                                                switch (i) {
                                                    case 0:
                                                        lng = (float) (jp.getFloatValue());
                                                        break;
                                                    case 1:
                                                        lat = (float) (jp.getFloatValue());
                                                        break;
                                                } // switch()

                                                i++;
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                } else if ("entities".equals(key)) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        key = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("urls".equals(key)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String eurl = null;

                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    key = jp.getCurrentName();

                                                    jp.nextValue();

                                                    // read only needed ~
                                                    if ("url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        url = aux;
                                                    } else if ("expanded_url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        eurl = aux;
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }

                                                // null check ~
                                                if (url != null && eurl != null) {
                                                    // Keyed by expanded URL, so two short links that
                                                    // expand alike keep only the last one. Entries
                                                    // missing either URL are dropped.
                                                    urls.put(eurl, url);
                                                }
                                            }
                                        } else if ("media".equals(key)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String eurl = null;
                                                String murl = null;

                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    key = jp.getCurrentName();

                                                    jp.nextValue();

                                                    // read only needed ~
                                                    if ("url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        url = aux;
                                                    } else if ("display_url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        // fix if not containing http ~
                                                        if (!aux.contains("http")) {
                                                            aux = "http://" + aux;
                                                        }

                                                        eurl = aux;
                                                    } else if ("media_url".equals(key)) {
                                                        tmp = jp.getText();
                                                        aux = getStringObject(tmp);

                                                        murl = aux;
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }

                                                // null check ~
                                                if (url != null && eurl != null) {
                                                    // Media are keyed by display URL, which also goes
                                                    // into urls, so the short link in the text is
                                                    // replaced by it.
                                                    media.put(eurl, murl);
                                                    urls.put(eurl, url);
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
                        } else {
                            // handle case when we just collected retweeted_status object
                            if (fRetweet) {
                                jp.skipChildren();

                                continue;
                            }

                            if ("text".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    text = "";
                                } else {
                                    text = aux;
                                }
                            } else if ("source".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    source = "";
                                } else {
                                    source = aux;
                                }
                            } else if ("favorited".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                    favorite = 1;
                                } else {
                                    favorite = 0;
                                }
                            }
                            // following fields are twitter specific:
                            // original date
                            else if ("created_at".equals(key)) {
                                sent = jp.getText();
                            }
                            // reply-to info
                            else if ("in_reply_to_screen_name".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    jp.skipChildren();

                                    continue;
                                }

                                replyTo = jp.getText();
                                replyTo = getStringObject(replyTo);
                            } else if ("in_reply_to_status_id".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    jp.skipChildren();

                                    continue;
                                }

                                replyToStatus = jp.getText();
                            } else if ("in_reply_to_user_id".equals(key)) {
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    jp.skipChildren();

                                    continue;
                                }

                                replyToUserId = jp.getText();
                            } else if ("retweet_count".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    retweetCount = "0";
                                } else {
                                    retweetCount = aux;
                                }
                            } else if ("coordinates".equals(key)) {
                                aux = jp.getText();
                                aux2 = getStringObject(aux);

                                if (aux2 == null) {
                                    continue;
                                }

                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    key = jp.getCurrentName();
                                    jp.nextValue();

                                    if ("coordinates".equals(key)) {
                                        // first float is longitude, second is latitude
                                        int i = 0;

                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            if (jp.getCurrentToken() != JsonToken.VALUE_NUMBER_FLOAT) {
                                                continue;
                                            }

                                            switch (i) {
                                                case 0:
                                                    lng = (float) (jp.getFloatValue());
                                                    break;
                                                case 1:
                                                    lat = (float) (jp.getFloatValue());
                                                    break;
                                            } // switch()

                                            i++;
                                        }
                                    } else {
                                        jp.skipChildren();
                                    }
                                }
                            } else if ("entities".equals(key)) {
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    key = jp.getCurrentName();
                                    jp.nextValue();

                                    if ("urls".equals(key)) {
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            String url = null;
                                            String eurl = null;

                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                key = jp.getCurrentName();

                                                jp.nextValue();

                                                // read only needed ~
                                                if ("url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    url = aux;
                                                } else if ("expanded_url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    eurl = aux;
                                                } else {
                                                    jp.skipChildren();
                                                }
                                            }

                                            // null check ~
                                            if (url != null && eurl != null) {
                                                urls.put(eurl, url);
                                            }
                                        }
                                    } else if ("media".equals(key)) {
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            String url = null;
                                            String eurl = null;
                                            String murl = null;

                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                key = jp.getCurrentName();

                                                jp.nextValue();

                                                // read only needed ~
                                                if ("url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    url = aux;
                                                } else if ("display_url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    // fix if not containing http ~
                                                    if (!aux.contains("http")) {
                                                        aux = "http://" + aux;
                                                    }

                                                    eurl = aux;
                                                } else if ("media_url".equals(key)) {
                                                    tmp = jp.getText();
                                                    aux = getStringObject(tmp);

                                                    murl = aux;
                                                } else {
                                                    jp.skipChildren();
                                                }
                                            }

                                            // null check ~
                                            if (url != null && eurl != null) {
                                                media.put(eurl, murl);
                                                urls.put(eurl, url);
                                            }
                                        }
                                    } else {
                                        jp.skipChildren();
                                    }
                                }
                            } else {
                                // misc unused fields...
                                jp.skipChildren();
                            }
                        }
                    }

                    // An element with no top-level id gets no tweet or timeline row, though its
                    // users were already queued above.
                    if (tweetId == null) {
                        continue;
                    }

                    if (data.getParserType() == 29) {
                        timeline_CV = new ContentValues(2);

                        timeline_CV.put("info_list_id", listId);
                        timeline_CV.put("info_status_id", tweetId);
                    } else {
                        timeline_CV = new ContentValues(4);

                        timeline_CV.put("account_id", data.getAccountId());
                        timeline_CV.put("tweet_id", tweetId);
                        timeline_CV.put("timeline", timeline);
                        timeline_CV.put("owner_id", ownerId);
                    }

                    timelinesArray.add(timeline_CV);

                    // parse and translate links if any ~
                    if (urls.size() > 0) {
                        StringBuilder cache = new StringBuilder(128);

                        for (String url : urls.keySet()) {
                            aux = urls.get(url);
                            cache.append(url);
                            cache.append('^');
                            cache.append(aux);
                            cache.append('|');

                            // Each short link in the message is replaced by its expanded form.
                            text = text.replace(aux, url);
                        }

                        if (cache.length() > 0) {
                            tweet_CV.put("urls",
                                    cache.substring(0, cache.length() - 1));
                        }
                    }

                    if (media.size() > 0) {
                        StringBuilder cache = new StringBuilder(128);

                        for (String url : media.keySet()) {
                            aux = media.get(url);

                            // media_url values are appended back to back with no separator, in map
                            // order.
                            cache.append(aux);
                        }

                        if (cache.length() > 0) {
                            tweet_CV.put("media", cache.toString());
                        }
                    }

                    tweet_CV.put("my_tweet_id", tweetId);
                    tweet_CV.put("sender_id", senderId);
                    tweet_CV.put("account_id", data.getAccountId());

                    tweet_CV.put("message", Utils.cleanText(text));
                    tweet_CV.put("source", getLinkText(source));
                    tweet_CV.put("favorited", favorite);
                    tweet_CV.put("in_reply_to_screen_name", replyTo);
                    tweet_CV.put("in_reply_to_status_id", replyToStatus);

                    tweet_CV.put("retweeted_by_id", retweetedById);
                    tweet_CV.put("retweeted_by_screen_name", retweetedBy);

                    tweet_CV.put("retweet_count", retweetCount);
                    tweet_CV.put("original_id", originalId);

                    // Both values must be non-zero, so a point exactly on the equator or the prime
                    // meridian is stored without coordinates.
                    if (lat != 0.0 && lng != 0.0) {
                        tweet_CV.put("longitude", lng);
                        tweet_CV.put("latitude", lat);
                    }

                    if (sent != null) {
                        StringBuilder tmpD = new StringBuilder(sent);

                        // This cuts the UTC offset out of created_at before parsing. For a value
                        // shaped like "Ddd Mmm dd hh:mm:ss +0000 yyyy", the length is 30, so
                        // characters 19 to 24 (" +0000") are removed, leaving "Ddd Mmm dd hh:mm:ss
                        // yyyy". A value shorter than 24 characters makes delete throw, which ends
                        // the whole parse through the outer catch.
                        tmpD.delete(19, sent.length() - 4 - 1);

                        try {
                            tweet_CV.put("tweet_sent", DateTime.parse(tmpD.toString(), 0));
                        } catch (IllegalArgumentException e) {
                            // An unparseable date leaves tweet_sent unset for this tweet only;
                            // parsing goes on.
                            Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", e.getMessage());
                        }
                    } else {
                        // A tweet without created_at is dated with the current time.
                        tweet_CV.put("tweet_sent", System.currentTimeMillis());
                    }

                    // add mentions/replyTo... here
                    int tweetType = 0;

                    // The checks run in order. Our own tweets are type 2, even in mentions. Type 1
                    // covers the mentions timeline, replies to our login or id, and any @login
                    // mention in the text, compared ignoring case. Everything else is type 0.
                    if (!TextUtils.isEmpty(senderId) && senderId.equals(sMyId)) {
                        // our tweet
                        tweetType = 2;
                    } else if (timeline == 1) {
                        // when found in mentions timeline
                        tweetType = 1;
                    } else if (sMyLogin.equalsIgnoreCase(replyTo) || sMyId.equals(replyToUserId)) {
                        // when explicitly specified
                        tweetType = 1;
                    } else {
                        // look for a mention of us in the text
                        Matcher mentionMatch = Utils.MENTION_PATTERN.matcher(text);
                        String reply = '@' + sMyLogin;

                        while (mentionMatch.find()) {
                            if (mentionMatch.group().equalsIgnoreCase(reply)) {
                                tweetType = 1;
                                break;
                            }
                        }
                    }

                    tweet_CV.put("tweet_type", tweetType);

                    tweetsArray.add(tweet_CV);
                }
            }

            jp.close();

            // The response is released before the database work. The finally block does this
            // again, so closeConnection and setHttpData must tolerate a second call.
            if (BaseServiceManager.IS_TESTING_MODE) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }

            int deletedRecords = 0;
            StringBuilder where;

            // handle gap if any ~
            if (maxId > 0 && lastTweetCollected && data.getParserType() != 29) {
                // drop the gap marker at maxId
                where = new StringBuilder(100);

                where.append("account_id");
                where.append("=? AND ");
                where.append("tweet_id");
                where.append("=? AND ");
                where.append("timeline");
                where.append("=? AND ");
                where.append("owner_id");
                where.append('=');
                where.append('?');

                if (DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI, where.toString(),
                        new String[] {data.getAccountId(), sMaxId, String.valueOf(timeline + 200),
                            String.valueOf(ownerId)}) > 0) {
                    Utils.printLogInfo("TWITTER.STREAM", "deleting gap #", maxId);

                    deletedRecords++;
                }
            }

            // if sinceId was reached, drop its gap marker; otherwise mark a gap at the oldest tweet
            if (sinceId > 0 && oldestTweetId != null) {
                // Reaching sinceId closes the gap below this page, so its timeline + 100 marker is
                // removed. Nothing happens when sinceId was not given or the array held no tweet
                // ids.
                if (sinceIdFound) {
                    if (data.getParserType() != 29) {
                        where = new StringBuilder(100);

                        where.append("account_id");
                        where.append("=? AND ");
                        where.append("tweet_id");
                        where.append("=? AND ");
                        where.append("timeline");
                        where.append("=? AND ");
                        where.append("owner_id");
                        where.append('=');
                        where.append('?');

                        if (DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI, where.toString(),
                                new String[] {data.getAccountId(), sSinceId, String.valueOf(timeline + 100),
                                    String.valueOf(ownerId)}) > 0) {
                            Utils.printLogInfo("TWITTER.STREAM", "deleting gap #", sinceId);

                            deletedRecords++;
                        }
                    }
                } else if (timelinesArray.size() != deletedRecords) {
                    Utils.printLogInfo("TWITTER.STREAM", "GAP in timeline!");

                    if (data.getParserType() == 29) {
                        timeline_CV = new ContentValues(2);
                    } else {
                        timeline_CV = new ContentValues(4);

                        timeline_CV.put("account_id", data.getAccountId());
                        timeline_CV.put("tweet_id", oldestTweetId);
                        // This page did not reach sinceId, so tweets between its oldest entry and
                        // sinceId may be unfetched. A marker row coded timeline + 100 is placed at
                        // the oldest tweet id. Rows coded timeline + 100 or timeline + 200 are gap
                        // markers, not tweets.
                        timeline_CV.put("timeline", timeline + 100);
                        timeline_CV.put("owner_id", ownerId);
                    }

                    timelinesArray.add(timeline_CV);
                }
            }

            Utils.printLogInfo("PARSE_TIMELINE", "parse time: ", SystemClock.uptimeMillis() - startTime);

            // now, bulk insert arrays to db ~
            long startInsert = SystemClock.uptimeMillis();

            int bi = 0;

            // timelines ~
            if (data.getParserType() == 29) {
                bi = DbProvider.contentResolver.bulkInsert(DB.Twitter.ListInfo.URI, timelinesArray.toArray(new ContentValues[timelinesArray.size()]));

                // This reports whether sinceId was reached, and the net count: rows bulkInsert
                // reports minus gap markers deleted. A gap marker added above counts among the
                // inserted rows. Example: 21 rows inserted with 1 marker deleted reports 20.
                data.setAuxData(sinceIdFound, (bi - deletedRecords));
            } else {
                bi = DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI, timelinesArray.toArray(new ContentValues[timelinesArray.size()]));

                data.setAuxData(sinceIdFound, (bi - deletedRecords));
            }

            // tweets ~
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Tweets.URI, tweetsArray.toArray(new ContentValues[tweetsArray.size()]));

            // authors ~
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorsArray.toArray(new ContentValues[authorsArray.size()]));

            // users ~
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, usersArray.toArray(new ContentValues[usersArray.size()]));

            // update account if home or mentions ~
            if ((bi - deletedRecords) > 0 && (timeline == 0 || timeline == 1)) {
                // parentId, from the aux data of types 1 and 6, sends the position update to that
                // account. If it names no known account, nothing is updated.
                if (parentId != null) {
                    account = AccountManager.getAccount(parentId);
                }

                ContentValues cvAccount = null;

                if (account != null) {
                    cvAccount = new ContentValues(1);

                    switch (timeline) {
                        case 0:
                            // The stored position moves by the net count; e.g. home_pos 5 plus 20
                            // new rows gives 25. Both the in-memory account and its row change.
                            int iPos = account.getHomePos() + (bi - deletedRecords);

                            account.setHomePos(iPos);
                            cvAccount.put("home_pos", iPos);

                            break;
                        case 1:
                            iPos = account.getMentionsPos() + (bi - deletedRecords);

                            account.setMentionsPos(iPos);
                            cvAccount.put("mentions_pos", iPos);
                            break;
                    }

                    DbProvider.contentResolver.update(DB.Accounts.URI, cvAccount, "_id=?", new String[] {(parentId != null) ? parentId : data.getAccountId()});
                }
            }

            Utils.printLogInfo("PARSE_TIMELINE", "insert time: ", SystemClock.uptimeMillis() - startInsert);

            if (notify) {
                if (data.getParserType() == 29) {
                    // Observers are told about the list URI with listId appended, or the timelines
                    // URI with the timeline code appended.
                    DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.ListInfo.URI, listId), null, false);
                } else {
                    DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.Timelines.URI, timeline), null, false);
                }
            }
        } catch (Throwable e) {
            Utils.printStackTrace(e);

            // Any failure reports (true, 0), the same result as the early exits, even when some
            // bulk inserts already ran.
            data.setAuxData(true, 0);
        } finally {
            // close the parser ~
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

            Utils.printLogInfo("PARSE_TIMELINE", "total time: ", SystemClock.uptimeMillis() - startTime);
        }
    }
}
