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
import java.util.List;
import java.util.regex.Matcher;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TwitterStreamManager {

    private static void parseSearchTimeline(JsonParser jp, CollectedData collectedData) {
        long startTime = SystemClock.uptimeMillis();

        String jsonAsString = null;

        if (BaseServiceManager.IS_TESTING_MODE) {
            // In testing mode the raw HTTP data is checked first. When getStringObject returns
            // null, the result is 0 and nothing is parsed.
            jsonAsString = getStringObject(collectedData.getHttpData());
            if (jsonAsString == null) {
                collectedData.setAuxData(0);
                return;
            }
        }
        // This returns before the try block, so the finally cleanup does not run on this path.
        Account actualAccount = AccountManager.getAccount(collectedData.getAccountId());
        if (actualAccount == null) {
            collectedData.setAuxData(0);
            return;
        }

        final String accountId = String.valueOf(AccountManager.getTwitterID(collectedData.getAccountId()));
        final String accountName = actualAccount.getName();

        // auxData must hold an Integer at index 0 and a Boolean at index 1. These casts run
        // outside the try block, so a wrong type or missing entry reaches the caller instead of
        // setting aux data to 0. After parsing, auxData is replaced by the number of timeline rows
        // inserted, or by 0 on any failure.
        final int timelineOwnerId = ((Integer)collectedData.getAuxData()[0]).intValue();
        final boolean show = ((Boolean)collectedData.getAuxData()[1]).booleanValue();

        // The capacity of 200 is only a size hint; the lists grow past it.
        final List<ContentValues> timelineValues = new ArrayList<ContentValues>(200);
        final List<ContentValues> tweetValues = new ArrayList<ContentValues>(200);
        final List<ContentValues> authorValues = new ArrayList<ContentValues>(200);
        final List<ContentValues> usersValues = new ArrayList<ContentValues>(200);
        final List<String> fetchedUsers = new ArrayList<String>(200);

        try {
            JsonToken jt = jp.nextToken();
            if (jt == JsonToken.START_OBJECT) {
                // Only the "statuses" field of the top-level object is read; all other fields are
                // skipped with their children.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextValue();

                    if ("statuses".equals(fieldName)) {

                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            String status = jp.getText();
                            // Elements for which getStringObject returns null are logged and
                            // skipped.
                            if (getStringObject(status) == null) {
                                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                                continue;
                            }
                            // A non-object element ends reading of the statuses array. Its key and
                            // text are logged, and the remaining elements are not read as tweets.
                            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                                Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");

                                String key = jp.getCurrentName();
                                Utils.printLogInfo("TWITTER.STREAM", "key: ", key);
                                String value = jp.getText();
                                Utils.printLogInfo("TWITTER.STREAM", "value: ", value);
                                break;
                            }

                            // PHASE 1: extract all data
                            boolean isRetweet = false;
                            String tweetId = null;
                            String tweetMessage = null;
                            String tweetSource = null;
                            int tweetFavorited = 0;
                            String tweetDate = null;
                            String userName = null;
                            String userId = null;
                            String inReplyToId = null;
                            String inReplyToName = null;
                            String inReplyToTweetId = null;
                            String retweetedById = null;
                            String retweetedByName = null;
                            String retweetCount = null;
                            String originalId = null;
                            float latitude = 0, longitude = 0;
                            HashMap<String, String> urls = new HashMap<String, String>();
                            HashMap<String, String> media = new HashMap<String, String>();

                            // There is one ContentValues per status. It gets "urls" and "media"
                            // only when those are non-empty.
                            final ContentValues twValues = new ContentValues(24);

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextValue();

                                // The id is kept as the token's text, so its digits are stored as
                                // sent with no numeric conversion.
                                if ("id".equals(fieldName)) {
                                    tweetId = jp.getText();
                                } else if ("user".equals(fieldName)) {
                                    boolean skip = false;
                                    final ContentValues auValues = new ContentValues(5);
                                    final ContentValues usValues = new ContentValues(12);

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("id".equals(fieldName)) {
                                            if (isRetweet) {
                                                retweetedById = jp.getText();
                                                // fetchedUsers limits each user to one author row
                                                // and one user row per response. Once a known id is
                                                // seen, later fields other than screen_name are
                                                // skipped. Fields read before the id still go into
                                                // auValues, but those values are dropped because
                                                // skip is set.
                                                if (fetchedUsers.contains(retweetedById)) {
                                                    skip = true;
                                                } else {
                                                    auValues.put("_id", retweetedById);
                                                    usValues.put("my_user_id", retweetedById);
                                                }
                                            } else {
                                                userId = jp.getText();
                                                if (fetchedUsers.contains(userId)) {
                                                    skip = true;
                                                } else {
                                                    auValues.put("_id", userId);
                                                    usValues.put("my_user_id", userId);
                                                }
                                            }
                                        } else if ("screen_name".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            if (isRetweet) {
                                                retweetedByName = fieldName;
                                            } else {
                                                userName = fieldName;
                                            }
                                            // screen_name is tested before skip, so the tweet's
                                            // name fields are filled even for a user already
                                            // stored.
                                            auValues.put("screen_name", fieldName);
                                        } else if (skip) {
                                            jp.skipChildren();
                                        } else if ("protected".equals(fieldName)) {
                                            // This is 1 only for JSON true; false, null or any
                                            // other token gives 0.
                                            auValues.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1
                                                    : 0);
                                        } else if ("name".equals(fieldName)) {
                                            auValues.put("full_name", jp.getText());
                                        } else if ("profile_image_url".equals(fieldName)) {
                                            // Every occurrence of "_normal." becomes "."; for
                                            // example "pic_normal.png" becomes "pic.png".
                                            auValues.put("avatar_url", jp.getText().replace("_normal.", "."));
                                        } else if ("url".equals(fieldName)) {
                                            // A missing url is stored as an empty string rather
                                            // than left out.
                                            String aux = getStringObject(jp.getText());
                                            if (aux == null)
                                                aux = "";
                                            usValues.put("profile_url", aux);
                                        } else if ("location".equals(fieldName)) {
                                            // An array in place of a string is skipped with its
                                            // children, so the parser stays aligned on the next
                                            // field.
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                String aux = getStringObject(jp.getText());
                                                if (aux == null)
                                                    aux = "";
                                                usValues.put("profile_location", aux);
                                            }
                                        } else if ("description".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                String aux = getStringObject(jp.getText());
                                                usValues.put("profile_description", aux == null ? "" : Utils.cleanText(aux));
                                            }
                                        } else if ("statuses_count".equals(fieldName)) {
                                            usValues.put("tweets_count", jp.getText());
                                        } else if ("favourites_count".equals(fieldName)) {
                                            usValues.put("favorites_count", jp.getText());
                                        } else if ("friends_count".equals(fieldName)) {
                                            usValues.put("friends_count", jp.getText());
                                        } else if ("followers_count".equals(fieldName)) {
                                            usValues.put("followers_count", jp.getText());
                                        } else if ("verified".equals(fieldName)) {
                                            usValues.put("verified", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1
                                                    : 0);
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }

                                    // A user row is added only when its id was present and not yet
                                    // stored. Rows are added here, during extraction, so a user is
                                    // stored even when the status has no id and yields no tweet.
                                    if (!skip
                                            && (isRetweet ? retweetedById != null : userId != null)) {
                                        authorValues.add(auValues);

                                        // Every user row gets this account's id and the three
                                        // flags set to 0.
                                        usValues.put("account_id", collectedData.getAccountId());
                                        usValues.put("is_blocked", 0);
                                        usValues.put("is_follower", 0);
                                        usValues.put("is_friend", 0);
                                        usersValues.add(usValues);
                                        fetchedUsers.add(isRetweet ? retweetedById : userId);
                                    }
                                } else if ("retweeted_status".equals(fieldName)) {

                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("id".equals(fieldName)) {
                                            // isRetweet turns true only when the embedded object
                                            // has an "id". Without it, the outer fields keep being
                                            // read as a plain tweet.
                                            isRetweet = true;
                                            originalId = jp.getText();
                                        } else if ("user".equals(fieldName)) {
                                            boolean skip = false;
                                            final ContentValues auValues = new ContentValues(5);
                                            final ContentValues usValues = new ContentValues(12);

                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                fieldName = jp.getCurrentName();
                                                jp.nextValue();

                                                if ("id".equals(fieldName)) {
                                                    // The outer "user" may come before
                                                    // "retweeted_status". In that case userId already
                                                    // holds the retweeter, so it moves into
                                                    // retweetedById and userId becomes the original
                                                    // author. When "retweeted_status" comes first, the
                                                    // outer user block fills retweetedById directly.
                                                    // Either field order therefore ends with the same
                                                    // assignment.
                                                    retweetedById = userId;
                                                    userId = jp.getText();

                                                    if (fetchedUsers.contains(userId)) {
                                                        skip = true;
                                                    } else {
                                                        auValues.put("_id", userId);
                                                        usValues.put("my_user_id", userId);
                                                    }
                                                } else if ("screen_name".equals(fieldName)) {
                                                    // This is the same shift as for the id. A screen
                                                    // name read earlier from the outer user becomes the
                                                    // retweeter's name, and userName takes the original
                                                    // author's.
                                                    retweetedByName = userName;
                                                    userName = jp.getText();

                                                    auValues.put("screen_name", userName);
                                                } else if (skip) {
                                                    jp.skipChildren();
                                                } else if ("protected".equals(fieldName)) {
                                                    auValues.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1
                                                            : 0);
                                                } else if ("name".equals(fieldName)) {
                                                    auValues.put("full_name", jp.getText());
                                                } else if ("profile_image_url".equals(fieldName)) {
                                                    auValues.put("avatar_url", jp.getText().replace("_normal.", "."));
                                                } else if ("url".equals(fieldName)) {
                                                    String aux = getStringObject(jp.getText());
                                                    if (aux == null)
                                                        aux = "";
                                                    usValues.put("profile_url", aux);
                                                } else if ("location".equals(fieldName)) {
                                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                        jp.skipChildren();
                                                    } else {
                                                        String aux = getStringObject(jp.getText());
                                                        if (aux == null)
                                                            aux = "";
                                                        usValues.put("profile_location", aux);
                                                    }
                                                } else if ("description".equals(fieldName)) {
                                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                        jp.skipChildren();
                                                    } else {
                                                        String aux = getStringObject(jp.getText());
                                                        usValues.put("profile_description", aux == null ? "" : Utils.cleanText(aux));
                                                    }
                                                } else if ("statuses_count".equals(fieldName)) {
                                                    usValues.put("tweets_count", jp.getText());
                                                } else if ("favourites_count".equals(fieldName)) {
                                                    usValues.put("favorites_count", jp.getText());
                                                } else if ("friends_count".equals(fieldName)) {
                                                    usValues.put("friends_count", jp.getText());
                                                } else if ("followers_count".equals(fieldName)) {
                                                    usValues.put("followers_count", jp.getText());
                                                } else {
                                                    jp.skipChildren();
                                                }
                                            }

                                            if (!skip && userId != null) {
                                                authorValues.add(auValues);

                                                usValues.put("account_id", collectedData.getAccountId());
                                                usValues.put("is_blocked", 0);
                                                usValues.put("is_follower", 0);
                                                usValues.put("is_friend", 0);
                                                usersValues.add(usValues);
                                                fetchedUsers.add(userId);
                                            }
                                        } else if ("text".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            // When getStringObject returns null, the message
                                            // becomes an empty string; retweet_count falls back to
                                            // "0" in the same way below.
                                            if (getStringObject(fieldName) == null) {
                                                tweetMessage = "";
                                            } else {
                                                tweetMessage = fieldName;
                                            }
                                        } else if ("source".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            if (getStringObject(fieldName) == null) {
                                                tweetSource = "";
                                            } else {
                                                tweetSource = fieldName;
                                            }
                                        } else if ("favorited".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                                tweetFavorited = 1;
                                            } else {
                                                tweetFavorited = 0;
                                            }
                                        } else if ("created_at".equals(fieldName)) {
                                            tweetDate = jp.getText();
                                        } else if ("in_reply_to_screen_name".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                inReplyToName = getStringObject(jp.getText());
                                            }
                                        } else if ("in_reply_to_status_id".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                inReplyToTweetId = jp.getText();
                                            }
                                        } else if ("in_reply_to_user_id".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                jp.skipChildren();
                                            } else {
                                                inReplyToId = jp.getText();
                                            }
                                        } else if ("retweet_count".equals(fieldName)) {
                                            fieldName = jp.getText();

                                            if (getStringObject(fieldName) == null) {
                                                retweetCount = "0";
                                            } else {
                                                retweetCount = fieldName;
                                            }
                                        } else if ("coordinates".equals(fieldName)) { // {"type":"Point","coordinates":[longitude,latitude]}
                                            // The nested object is walked only when
                                            // getStringObject of the current text is non-null.
                                            // Otherwise the next field is read.
                                            if (getStringObject(jp.getText()) != null) {
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    fieldName = jp.getCurrentName();
                                                    jp.nextValue();

                                                    if ("coordinates".equals(fieldName)) {
                                                        int i = 0;
                                                        // Only float tokens are counted. The first becomes
                                                        // longitude, the second latitude, and any further
                                                        // ones are ignored. Integer tokens do not advance
                                                        // the index.
                                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                                                                switch (i) {
                                                                    case 0:
                                                                        longitude = jp.getFloatValue();
                                                                        break;
                                                                    case 1:
                                                                        latitude = jp.getFloatValue();
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                ++i;
                                                            }
                                                        }
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }
                                            }
                                        } else if ("entities".equals(fieldName)) {
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                fieldName = jp.getCurrentName();
                                                jp.nextValue();

                                                if ("urls".equals(fieldName)) {
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        String url = null;
                                                        String tinyUrl = null;
                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                            fieldName = jp.getCurrentName();
                                                            jp.nextValue();

                                                            if ("url".equals(fieldName)) {
                                                                url = getStringObject(jp.getText());
                                                            } else if ("expanded_url".equals(fieldName)) {
                                                                tinyUrl = getStringObject(jp.getText());
                                                            } else {
                                                                jp.skipChildren();
                                                            }
                                                        }
                                                        // A pair is kept only when both the link and its
                                                        // expanded form are non-null. A later entry with the
                                                        // same expanded URL replaces the earlier one.
                                                        if (url != null && tinyUrl != null) {
                                                            urls.put(tinyUrl, url);
                                                        }
                                                    }
                                                } else if ("media".equals(fieldName)) {
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        String url = null;
                                                        String tinyUrl = null;
                                                        String mediaUrl = null;
                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                            fieldName = jp.getCurrentName();
                                                            jp.nextValue();

                                                            if ("url".equals(fieldName)) {
                                                                url = getStringObject(jp.getText());
                                                            } else if ("display_url".equals(fieldName)) {
                                                                tinyUrl = getStringObject(jp.getText());
                                                                if (!tinyUrl.contains("http")) {
                                                                    tinyUrl = "http://" + tinyUrl;
                                                                }
                                                            } else if ("media_url".equals(fieldName)) {
                                                                mediaUrl = getStringObject(jp.getText());
                                                            } else {
                                                                jp.skipChildren();
                                                            }
                                                        }
                                                        if (url != null && tinyUrl != null) {
                                                            media.put(tinyUrl, mediaUrl);
                                                            urls.put(tinyUrl, url);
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
                                } else if (isRetweet) {
                                    jp.skipChildren();
                                } else if ("text".equals(fieldName)) {
                                    fieldName = jp.getText();

                                    if (getStringObject(fieldName) == null) {
                                        tweetMessage = "";
                                    } else {
                                        tweetMessage = fieldName;
                                    }
                                } else if ("source".equals(fieldName)) {
                                    fieldName = jp.getText();

                                    if (getStringObject(fieldName) == null) {
                                        tweetSource = "";
                                    } else {
                                        tweetSource = fieldName;
                                    }
                                } else if ("favorited".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                        tweetFavorited = 1;
                                    } else {
                                        tweetFavorited = 0;
                                    }
                                } else if ("created_at".equals(fieldName)) {
                                    tweetDate = jp.getText();
                                } else if ("in_reply_to_screen_name".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                    } else {
                                        inReplyToName = getStringObject(jp.getText());
                                    }
                                } else if ("in_reply_to_status_id".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                    } else {
                                        inReplyToTweetId = jp.getText();
                                    }
                                } else if ("in_reply_to_user_id".equals(fieldName)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        jp.skipChildren();
                                    } else {
                                        inReplyToId = jp.getText();
                                    }
                                } else if ("retweet_count".equals(fieldName)) {
                                    fieldName = jp.getText();

                                    if (getStringObject(fieldName) == null) {
                                        retweetCount = "0";
                                    } else {
                                        retweetCount = fieldName;
                                    }
                                } else if ("coordinates".equals(fieldName)) { // {"type":"Point","coordinates":[longitude,latitude]}
                                    if (getStringObject(jp.getText()) != null) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            fieldName = jp.getCurrentName();
                                            jp.nextValue();

                                            if ("coordinates".equals(fieldName)) {
                                                int i = 0;
                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                    if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                                                        switch (i) {
                                                            case 0:
                                                                longitude = jp.getFloatValue();
                                                                break;
                                                            case 1:
                                                                latitude = jp.getFloatValue();
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        ++i;
                                                    }
                                                }
                                            } else {
                                                jp.skipChildren();
                                            }
                                        }
                                    }
                                } else if ("entities".equals(fieldName)) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextValue();

                                        if ("urls".equals(fieldName)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String tinyUrl = null;
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    fieldName = jp.getCurrentName();
                                                    jp.nextValue();

                                                    if ("url".equals(fieldName)) {
                                                        url = getStringObject(jp.getText());
                                                    } else if ("expanded_url".equals(fieldName)) {
                                                        tinyUrl = getStringObject(jp.getText());
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }
                                                if (url != null && tinyUrl != null) {
                                                    urls.put(tinyUrl, url);
                                                }
                                            }
                                        } else if ("media".equals(fieldName)) {
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                String url = null;
                                                String tinyUrl = null;
                                                String mediaUrl = null;
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    fieldName = jp.getCurrentName();
                                                    jp.nextValue();

                                                    if ("url".equals(fieldName)) {
                                                        url = getStringObject(jp.getText());
                                                    } else if ("display_url".equals(fieldName)) {
                                                        tinyUrl = getStringObject(jp.getText());
                                                        if (!tinyUrl.contains("http")) {
                                                            tinyUrl = "http://" + tinyUrl;
                                                        }
                                                    } else if ("media_url".equals(fieldName)) {
                                                        mediaUrl = getStringObject(jp.getText());
                                                    } else {
                                                        jp.skipChildren();
                                                    }
                                                }
                                                if (url != null && tinyUrl != null) {
                                                    media.put(tinyUrl, mediaUrl);
                                                    urls.put(tinyUrl, url);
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

                            // PHASE 2: add all these suckers to the timeline, if non-null tweet
                            if (tweetId != null) {
                                final ContentValues tiValues = new ContentValues(4);
                                tiValues.put("account_id", collectedData.getAccountId());
                                tiValues.put("tweet_id", tweetId);
                                // The timeline value 7 here and the id 7 appended in the
                                // notification below must stay equal for that notification to
                                // match these rows.
                                tiValues.put("timeline", 7);
                                tiValues.put("owner_id", timelineOwnerId);
                                timelineValues.add(tiValues);

                                final StringBuilder sb = new StringBuilder(128);
                                String u;
                                // Keys are expanded URLs, and values are the links as they appear
                                // in the text. Each pair is written as "key^value" and joined by
                                // '|'; two entries give "a^b|c^d" once the trailing '|' is cut.
                                // Every occurrence of the link in the message is replaced by its
                                // expanded form. HashMap order is unspecified, so pair order in
                                // the stored string may vary.
                                for (String s : urls.keySet().toArray(new String[0])) {
                                    u = urls.get(s);
                                    sb.append(s).append('^').append(u).append('|');

                                    tweetMessage = tweetMessage.replace(u, s);
                                }
                                if (sb.length() > 0) {
                                    sb.setLength(sb.length() - 1);
                                    twValues.put("urls", sb.toString());
                                }
                                sb.setLength(0);
                                // Media URLs are appended one after another with no separator.
                                for (String s : media.keySet().toArray(new String[0])) {
                                    u = media.get(s);
                                    sb.append(u);
                                }
                                if (sb.length() > 0) {
                                    twValues.put("media", sb.toString());
                                }

                                twValues.put("my_tweet_id", tweetId);
                                twValues.put("sender_id", userId);
                                twValues.put("account_id", collectedData.getAccountId());
                                twValues.put("message", Utils.cleanText(tweetMessage));
                                twValues.put("source", getLinkText(tweetSource));
                                twValues.put("favorited", tweetFavorited);
                                twValues.put("in_reply_to_screen_name", inReplyToName);
                                twValues.put("in_reply_to_status_id", inReplyToTweetId);
                                twValues.put("retweeted_by_id", retweetedById);
                                twValues.put("retweeted_by_screen_name", retweetedByName);
                                twValues.put("retweet_count", retweetCount);
                                twValues.put("original_id", originalId);

                                // Coordinates are stored only when both are nonzero. A point whose
                                // latitude or longitude is exactly 0 is not stored.
                                if (latitude != 0 && longitude != 0) {
                                    twValues.put("longitude", longitude);
                                    twValues.put("latitude", latitude);
                                }

                                // Fri May 27 09:03:39 +0000 2011
                                if (tweetDate != null) {
                                    sb.setLength(0);
                                    sb.append(tweetDate);
                                    // This removes the UTC offset and the space before it, and
                                    // keeps the trailing year. For a 30-character value,
                                    // characters 19 through 24 are deleted, leaving 24 characters:
                                    // weekday, month, day, time and year. It assumes the time ends
                                    // at index 19 and the text after it is a space, a
                                    // five-character offset, a space and a four-digit year.
                                    sb.delete(19, tweetDate.length() - 4 - 1); // minus utc offset minus space
                                    try {
                                        twValues.put("tweet_sent", DateTime.parse(sb.toString(), 0));
                                    } catch (IllegalArgumentException e) {
                                        Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", e.getMessage());
                                    }
                                } else {
                                    // A missing created_at falls back to the current time. A value
                                    // that fails to parse is logged, and tweet_sent is left unset.
                                    twValues.put("tweet_sent", System.currentTimeMillis());
                                }

                                // 2: sent by this account, 1: addressed to this account, 0: other
                                int tweetType = 0;
                                // The checks run in order, so a tweet sent by this account gets 2
                                // even if it also replies to or mentions it. Name comparisons
                                // ignore case. A mention counts only when the whole match equals
                                // '@' plus the account name.
                                if (!TextUtils.isEmpty(userId) && userId.equals(accountId)) {
                                    tweetType = 2;
                                } else if (accountName.equalsIgnoreCase(inReplyToName) || accountId.equals(inReplyToId)) {
                                    tweetType = 1;
                                } else {
                                    Matcher m = Utils.MENTION_PATTERN.matcher(tweetMessage);
                                    String foo = '@' + accountName;
                                    while (m.find()) {
                                        if (m.group().equalsIgnoreCase(foo)) {
                                            tweetType = 1;
                                            break; // while...
                                        }
                                    }
                                }
                                twValues.put("tweet_type", tweetType);

                                tweetValues.add(twValues);
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                }
            }

            // The parser and connection are released before the database work, so the stream is
            // not held open during the inserts.
            jp.close();
            if (BaseServiceManager.IS_TESTING_MODE) {
                collectedData.setHttpData(null);
            } else {
                collectedData.closeConnection();
            }

            Utils.printLogInfo("PARSE_SEARCH", "parse time: ", SystemClock.uptimeMillis() - startTime);

            long insertStartTime = SystemClock.uptimeMillis();

            // Only the timeline insert count is reported through aux data. The tweets, authors and
            // users inserts run after it, and their counts are not kept. If one of them throws,
            // aux data is reset to 0 even though the timeline rows are already in place.
            final int newEntries = DbProvider.contentResolver.bulkInsert(DB.Twitter.Timelines.URI,
                                                                         timelineValues.toArray(new ContentValues[timelineValues.size()]));
            collectedData.setAuxData(newEntries);

            DbProvider.contentResolver.bulkInsert(DB.Twitter.Tweets.URI, tweetValues.toArray(new ContentValues[tweetValues.size()]));
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorValues.toArray(new ContentValues[authorValues.size()]));
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, usersValues.toArray(new ContentValues[usersValues.size()]));

            Utils.printLogInfo("PARSE_SEARCH", "insert time: ", SystemClock.uptimeMillis() - insertStartTime);

            // Observers are told only when show is true. The final false is notifyChange's
            // syncToNetwork flag.
            if (show) {
                DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.Timelines.URI, 7L),
                                                        null,
                                                        false);
            }

        } catch (Throwable e) {
            // Any failure, including a database error, ends with aux data 0. The finally block
            // still runs after this return.
            Utils.printStackTrace(e);
            collectedData.setAuxData(0);
            return;
        } finally {
            // Cleanup is repeated here so the parser and connection are released on failure too.
            // The isClosed check keeps the parser from being closed twice.
            if (jp != null) {
                if (!jp.isClosed()) {
                    try {
                        jp.close();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
            }
            if (BaseServiceManager.IS_TESTING_MODE) {
                collectedData.setHttpData(null);
            } else {
                collectedData.closeConnection();
            }
            Utils.printLogInfo("PARSE_SEARCH", "total time: ", SystemClock.uptimeMillis() - startTime);
        }
    }
}
