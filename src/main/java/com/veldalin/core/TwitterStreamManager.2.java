package com.veldalin.core;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Static parsing helpers that read Twitter responses, write the results through the content
 * provider, and then release the HTTP connection (or the test data in testing mode).
 */
public final class TwitterStreamManager {

    /**
     * parsing utility for a single user's info;
     * stores the user and its author entry
     *
     * @param jp
     * @param cdata
     */
    private static void parseUserInfo(JsonParser jp, CollectedData cdata) {
        // In testing mode with no data there is nothing to parse. The return happens before the
        // try, so the finally block does not run.
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null)
            return;

        ContentValues[] a_values = new ContentValues[1];
        ContentValues[] u_values = new ContentValues[1];

        try {
            // retrieve the values for each property of a user
            jp.nextToken();
            ContentValues[] user = parseUser(jp);
            // parseUser returns a pair: index 0 holds the author values and index 1 holds the user
            // values.
            a_values[0] = user[0];
            u_values[0] = user[1];

            // get the user's id (if possible)
            String uid = a_values[0].getAsString("_id");

            // The parser and connection are released before the database writes. The finally block
            // repeats the release so that exception paths release them too.
            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // When the response carries no "_id", the user row is still inserted, but without
            // account_id and without the reset relation flags.
            if(null != uid) {
                // bind the user to the account and reset its relation flags
                u_values[0].put("account_id", cdata.getAccountId());
                u_values[0].put("is_blocked", 0);
                u_values[0].put("is_follower", 0);
                u_values[0].put("is_friend", 0);
            }

            DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, u_values);
            DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, a_values);
            DbProvider.contentResolver.notifyChange(DB.Twitter.Users.URI, null, false);

        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }

    /**
     * updates the stored relation to a user after a follow, unfollow,
     * block or unblock request
     *
     * @param jp
     * @param cdata
     */
    private static void parseUserRelation(JsonParser jp, CollectedData cdata) {
        // we already know the result of this action
        if(BaseServiceManager.IS_TESTING_MODE) {
            // ignore the content of the relationship object
            cdata.setHttpData(null);
        } else {
            cdata.closeConnection();
        }

        // The aux data must hold the own user id at [0] and the target user id at [1], both as
        // Long. There is no try here, so a wrong type or a missing entry throws to the caller.
        long my_user_id = (Long) cdata.getAuxData()[0];
        long user_id = (Long) cdata.getAuxData()[1];

        // the values to update for the user
        ContentValues user_values = new ContentValues(2);

        // Types 15 to 18 are follow, unfollow, block and unblock. Any other type leaves
        // user_values empty.
        switch(cdata.getParserType()) {
        case 15:
            //update user's friendship
            user_values.put("is_friend", 1);
            user_values.put("is_blocked", 0);
            // the values to update for the user list (friendship)
            ContentValues[] ul_values = new ContentValues[1];
            // The user is added to the account's own list of friendship type 0.
            ul_values[0] = new ContentValues(5);
            ul_values[0].put("account_id", cdata.getAccountId());
            ul_values[0].put("user_id", user_id);
            ul_values[0].put("friendship", 0);
            ul_values[0].put("owner_id", my_user_id);
            // save current time to determine data freshness
            ul_values[0].put("userlist_saved", System.currentTimeMillis());

            DbProvider.contentResolver.bulkInsert(DB.Twitter.UserLists.URI, ul_values);
            // only notify on "all-users" queries
            DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.UserLists.URI, 0L), null, false);
            break;
        case 16:
            //update user's friendship
            user_values.put("is_friend", 0);

            // The account id is quoted as a string, while the numeric ids are written bare.
            StringBuilder qBuilder = new StringBuilder(100);
            qBuilder.append("account_id")
            .append("='").append(cdata.getAccountId()).append("' AND ")
            .append("user_id").append('=').append(user_id).append(" AND ")
            .append("owner_id").append('=').append(my_user_id).append(" AND ")
            .append("friendship").append('=').append(0);
            // remove the user from the following list
            DbProvider.contentResolver.delete(DB.Twitter.UserLists.URI, qBuilder.toString(), null);
            DbProvider.contentResolver.notifyChange(DB.Twitter.UserLists.URI, null, false);
            break;
        // Blocking clears both friendship types 0 and 1 for this user.
        case 17:
            //update user's friendship
            user_values.put("is_blocked", 1);
            user_values.put("is_friend", 0);

            StringBuilder xiqBuilder = new StringBuilder(100);
            xiqBuilder.append("account_id")
            .append("='").append(cdata.getAccountId()).append("' AND ")
            .append("user_id").append('=').append(user_id).append(" AND ")
            .append("owner_id").append('=').append(my_user_id).append(" AND ")
            .append("friendship").append('=').append(0);
            // remove the user from the list of friendship type 0
            DbProvider.contentResolver.delete(DB.Twitter.UserLists.URI, xiqBuilder.toString(), null);
            // Dropping the final character turns "friendship=0" into "friendship=1". This only
            // works because 0 is a single digit at the very end of the query.
            xiqBuilder.deleteCharAt(xiqBuilder.length() - 1);
            xiqBuilder.append(1);
            // remove the user from the list of friendship type 1
            DbProvider.contentResolver.delete(DB.Twitter.UserLists.URI, xiqBuilder.toString(), null);
            DbProvider.contentResolver.notifyChange(DB.Twitter.UserLists.URI, null, false);
            break;
        case 18:
            user_values.put("is_blocked", 0);
            break;
        }

        Uri myUri = ContentUris.withAppendedId(DB.Twitter.Users.URI, user_id);
        // The user is chosen by the id in the URI and restricted to this account by the selection.
        int updated = DbProvider.contentResolver.update(myUri, user_values, "account_id = ?", new String[]{cdata.getAccountId()});

        if(updated > 0) {
            DbProvider.contentResolver.notifyChange(myUri, null, false);
        }
    }

    /**
     * parsing utility for the <code>relationship</code> object
     *
     * @param jp
     * @param cdata
     */
    private static void parseRelationship(JsonParser jp, CollectedData cdata) {
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null) {
            // nothing to parse; store an empty relation
            cdata.setAuxData(false, false, false);
            return;
        }

        String field;
        ContentValues values = new ContentValues(3);
        // Everything defaults to false, so an empty, malformed or partial response reports no
        // relation at all.
        String uid = null; boolean iam_blocking = false, they_follow_me = false; boolean i_follow_them = false;

        try {
            JsonToken token = jp.nextToken();
            // Anything other than an object at the top level yields the default (all false)
            // relation.
            if(token != JsonToken.START_OBJECT) {
                cdata.setAuxData(they_follow_me, i_follow_them, iam_blocking);
                return;
            }
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                // field-name
                field = jp.getCurrentName();
                // After nextValue the current token is the field's value. skipChildren then skips
                // a nested object or array of an unknown field and does nothing for a scalar.
                jp.nextValue();
                if("relationship".equals(field)) {
                    // rip all the sub-object children
                    while(jp.nextToken() != JsonToken.END_OBJECT) {
                        // field-name
                        field = jp.getCurrentName();
                        jp.nextValue();
                        if("target".equals(field)) {
                            while(jp.nextToken() != JsonToken.END_OBJECT) {
                                // field-name
                                field = jp.getCurrentName();
                                jp.nextValue();
                                if("id".equals(field)) {
                                    uid = jp.getText();
                                } else if("followed_by".equals(field)) {
                                    // Only a literal JSON true counts. A string "true", a null or
                                    // a missing field leaves the flag false.
                                    they_follow_me = (jp.getCurrentToken() == JsonToken.VALUE_TRUE);
                                    // stored as 0/1
                                    values.put("is_friend", (they_follow_me ? 1 : 0));
                                } else if("following".equals(field)) {
                                    i_follow_them = (jp.getCurrentToken() == JsonToken.VALUE_TRUE);
                                    // stored as 0/1
                                    values.put("is_follower", (i_follow_them ? 1 : 0));
                                } else {
                                    jp.skipChildren();
                                }
                            }
                        } else if("source".equals(field)) {
                            while(jp.nextToken() != JsonToken.END_OBJECT) {
                                // field-name
                                field = jp.getCurrentName();
                                jp.nextValue();
                                if("blocking".equals(field)) {
                                    iam_blocking = (jp.getCurrentToken() == JsonToken.VALUE_TRUE);
                                    // stored as 0/1
                                    values.put("is_blocked", (iam_blocking ? 1 : 0));
                                } else {
                                    jp.skipChildren();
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

            // close the JsonParser
            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // The stored user is only updated when the target id was found, but the caller still
            // receives the parsed flags below.
            if(uid != null) {
                Uri myUri = DB.Twitter.Users.URI;
                int updated = DbProvider.contentResolver.update(myUri, values, "my_user_id=? AND account_id=?", new String[]{uid, cdata.getAccountId()});

                if(updated > 0) {
                    DbProvider.contentResolver.notifyChange(myUri, null, false);
                }
            }

            cdata.setAuxData(they_follow_me, i_follow_them, iam_blocking);
        } catch (Exception e) {
            Utils.printStackTrace(e);
            // After an exception the caller gets whatever flags were parsed before the failure.
            cdata.setAuxData(they_follow_me, i_follow_them, iam_blocking);
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }

    private static void parseListFollow(JsonParser jp, CollectedData cdata) {
        // we already know the result of this action
        if(BaseServiceManager.IS_TESTING_MODE) {
            // ignore the content of the response
            cdata.setHttpData(null);
        } else {
            cdata.closeConnection();
        }

        // The aux data must hold the list id as a Long at [0].
        long list_id = (Long) cdata.getAuxData()[0];

        // the values to update for the list
        ContentValues list_values = new ContentValues(1);

        // Type 32 subscribes to the list and type 33 unsubscribes. Any other type leaves
        // list_values empty.
        switch(cdata.getParserType()) {
        case 32:
            //update list's subscription
            list_values.put("is_followed", 1);
            break;

        case 33:
            //update list's subscription
            list_values.put("is_followed", 0);
            break;
        }

        int updated = DbProvider.contentResolver.update(DB.Twitter.Lists.URI, list_values,
                                                     "list_id = ? AND account_id = ?",
                                                     new String[]{String.valueOf(list_id), cdata.getAccountId()});

        if(updated > 0) {
            DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
        }

        // Only an unsubscription also removes the account's own list entry of type 1.
        switch(cdata.getParserType()) {
        case 33:
            // on unsubscription the account's own entry of type 1 for this list is removed
            StringBuilder reqLB = new StringBuilder(100);
            reqLB.append("account_id")
            .append("='").append(cdata.getAccountId()).append("' AND ")
            .append("list_id").append('=').append(list_id).append(" AND ")
            .append("owner_id").append('=').append(AccountManager.getTwitterID(cdata.getAccountId())).append(" AND ")
            .append("list_type").append('=').append(1);

            DbProvider.contentResolver.delete(DB.Twitter.Lists.URI, reqLB.toString(), null);
            DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
            break;
        }
    }

    private static void parseListSubscription(JsonParser jp, CollectedData cdata) {
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null)
            return;

        final Account account = AccountManager.getAccount(cdata.getAccountId());
        if(account == null)
            return;

        // The list id must be a Long at [0] of the aux data.
        long list_id = (Long) cdata.getAuxData()[0];

        try {
            String field;
            String subscriber_id = null;

            while(jp.nextToken() != JsonToken.END_OBJECT) {
                // field-name
                field = jp.getCurrentName();
                jp.nextValue();
                if("id".equals(field)) {
                    // The "id" field is read as text, whatever its JSON type.
                    subscriber_id = jp.getText();
                } else {
                    jp.skipChildren();
                }
            }

            // close the JsonParser
            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // Only a subscriber whose id equals this account's own Twitter id, compared as text,
            // updates the list. For example, a Twitter id of 12345 must come back as "12345".
            if(!TextUtils.isEmpty(subscriber_id)) {
                String twitter_id = String.valueOf(AccountManager.getTwitterID(cdata.getAccountId()));
                if(subscriber_id.equals(twitter_id)) {
                    // if this user just followed this list notify the update
                    ContentValues list_values = new ContentValues(1);
                    list_values.put("is_followed", 1);

                    StringBuilder reqLB = new StringBuilder(50);
                    reqLB.append("list_id").append('=').append(list_id)
                    .append(" AND ")
                    .append("account_id").append("='").append(cdata.getAccountId()).append('\'');

                    // The selection has no list_type, so every stored row of this list for the
                    // account is marked as followed.
                    int updated = DbProvider.contentResolver.update(DB.Twitter.Lists.URI, list_values, reqLB.toString(), null);
                    if(updated > 0) {
                        DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
                    }
                }
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }

    /**
     * parsing utility for a list of user ids;
     * stores them in the user lists with the given friendship type
     *
     * @param jp
     * @param cdata
     */
    private static void parseUserIds(JsonParser jp, CollectedData cdata) {
        if(BaseServiceManager.IS_TESTING_MODE && getStringObject(cdata.getHttpData()) == null)
            return;

        long my_user_id = (Long) cdata.getAuxData()[0];
        // The aux data must hold the own user id as a Long at [0] and the friendship type as an
        // Integer at [1].
        int f_type = (Integer) cdata.getAuxData()[1];
        // the values to insert for the user list
        List<ContentValues> vals = new ArrayList<ContentValues>(250);
        List<ContentValues> a_vals = new ArrayList<ContentValues>(250);

        try {
            String field;
            JsonToken token = jp.nextToken();
            // A response that is not an object stores nothing, but the connection is still
            // released.
            if(null != token && token == JsonToken.START_OBJECT) {
                while(jp.nextToken() != JsonToken.END_OBJECT) {
                    field = jp.getCurrentName();
                    jp.nextValue();
                    if("ids".equals(field)) {
                        String account_id = cdata.getAccountId();
                        while(jp.nextToken() != JsonToken.END_ARRAY) {
                            // Entries for which getStringObject gives null are logged and skipped.
                            if(null == getStringObject(jp.getText())) {
                                Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
                                continue;
                            }
                            // Ids are kept as the token's text, so a numeric id is stored as its
                            // decimal string.
                            field = jp.getText();
                            if(null != field) {
                                ContentValues insert_value = new ContentValues(5);
                                insert_value.put("account_id", account_id);
                                // the ids field is an array of user ids
                                insert_value.put("user_id", field);
                                // the friendship type of this list
                                insert_value.put("friendship", f_type);
                                insert_value.put("owner_id", my_user_id);
                                // save current time to determine data freshness
                                insert_value.put("userlist_saved", System.currentTimeMillis());
                                vals.add(insert_value);

                                // An author row holding only the id is queued for each listed
                                // user, giving the same number of author rows as list rows.
                                ContentValues auValues = new ContentValues(2);
                                auValues.put("_id", field);
                                a_vals.add(auValues);
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                }
            }
            jp.close();
            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }

            // An empty id array writes nothing to either table.
            if(vals.size() > 0) {
                ContentValues[] content = vals.toArray(new ContentValues[vals.size()]);
                DbProvider.contentResolver.bulkInsert(DB.Twitter.UserLists.URI, content);
                content = a_vals.toArray(new ContentValues[a_vals.size()]);
                DbProvider.bulkInsertOnly(DB.Twitter.Authors.URI, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(BaseServiceManager.IS_TESTING_MODE) {
                cdata.setHttpData(null);
            } else {
                cdata.closeConnection();
            }
        }
    }
}
