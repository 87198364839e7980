package com.veldalin.core;
import android.content.ContentValues;
import android.os.SystemClock;

import com.veldalin.common.CollectedData;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.DateTime;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TwitterStreamManager {

	/**
	 * Parses a JSON array of list objects and bulk-inserts the lists and their creators for the
	 * account. Any failure is logged and swallowed.
	 */
	private static void parseLists(final JsonParser jp, final CollectedData data) {
		if(BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
			return;
		}
		final Account account = AccountManager.getAccount(data.getAccountId());
		if(account == null) {
			return;
		}
		// The first aux value must be a Long. This cast sits outside the try, so a bad value
		// propagates to the caller.
		final long ownerId = (Long)data.getAuxData()[0];
		String txt, key;
		ContentValues values, authorValues;
		final List<ContentValues> listValues = new ArrayList<ContentValues>(50);
		final List<ContentValues> authorListValues = new ArrayList<ContentValues>(50);
		String listId = null, usId = null, description = null, subscribers = null, members = null, listFullName = null;
		int listMode = -1;
		try {
			if(jp.nextToken() == JsonToken.START_ARRAY) {
				while(jp.nextToken() != JsonToken.END_ARRAY) {
					// A token with no text is skipped. Any non-object element stops the scan, but
					// items parsed so far are still stored.
					if((txt = getStringObject(jp.getText())) == null) {
						Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
						continue;
					} else if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
						Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
						break;
					}
					// Reset for each element so fields from the previous object cannot carry over.
					listId = null;
					usId = null;
					listFullName = null;
					description = null;
					listMode = -1;
					subscribers = null;
					members = null;
					values = new ContentValues(11);
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						// Moves onto the value. Unknown keys use skipChildren so nested objects or
						// arrays are passed over whole.
						jp.nextValue();
						if("id".equals(key)) {
							listId = jp.getText();
						} else if("user".equals(key)) {
							authorValues = new ContentValues(5);
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								key = jp.getCurrentName();
								jp.nextValue();
								if("id".equals(key)) {
									usId = jp.getText();
									authorValues.put("_id", usId);
								} else if("protected".equals(key)) {
									authorValues.put("protected", jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0);
								} else if("screen_name".equals(key)) {
									authorValues.put("screen_name", jp.getText());
								} else if("name".equals(key)){
									authorValues.put("full_name", jp.getText());
								} else if("profile_image_url".equals(key)) {
									// Drops the "_normal" size suffix, e.g. "a_normal.png" becomes
									// "a.png".
									authorValues.put("avatar_url", jp.getText().replace("_normal.", "."));
								} else {
									jp.skipChildren();
								}
							}
							// An author row is queued only when the nested user had an id.
							if(usId != null) {
								authorListValues.add(authorValues);
							}
						} else if("full_name".equals(key)) {
							listFullName = jp.getText();
						} else if("description".equals(key)) {
							txt = jp.getText();
							if(getStringObject(txt) == null) {
								description = "";
							} else {
								description = txt;
							}
						} else if("mode".equals(key)) {
							if(jp.getText().equalsIgnoreCase("public")) {
								listMode = 1;
							} else {
								listMode = 0;
							}
						} else if("subscriber_count".equals(key)) {
							subscribers = jp.getText();
						} else if("member_count".equals(key)) {
							members = jp.getText();
						} else {
							jp.skipChildren();
						}
					}
					if(listId != null) {
						values.put("list_id", listId);
						values.put("account_id", data.getAccountId());
						values.put("creator_id", usId);
						values.put("owner_id", ownerId);
						values.put("list_full_name", listFullName);
						values.put("list_description", Utils.cleanText(description));
						values.put("list_mode", listMode);
						values.put("subscriber_count", subscribers);
						values.put("member_count", members);
						values.put("list_type", 1);
						// A list is marked followed only when its owner is the account itself.
						if(ownerId == AccountManager.getTwitterID(data.getAccountId())) {
							values.put("is_followed", 1);
						} else {
							values.put("is_followed", 0);
						}
						listValues.add(values);
					}
				}
			}
			// The stream is released before the database writes. The finally block repeats this,
			// and isClosed keeps the second close harmless.
			jp.close();
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// Authors are written only when at least one list was parsed.
			if(listValues.size() > 0) {
				DbProvider.contentResolver.bulkInsert(DB.Twitter.Lists.URI, listValues.toArray(new ContentValues[listValues.size()]));
				DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorListValues.toArray(new ContentValues[authorListValues.size()]));
				DbProvider.contentResolver.notifyChange(DB.Twitter.Lists.URI, null, false);
			}
		} catch(Exception ex) {
			Utils.printStackTrace(ex);
		} finally {
			if(jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch(IOException ex) {
					Utils.printStackTrace(ex);
				}
			}
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
		}
	}

	/**
	 * Parses a JSON array of direct messages and bulk-inserts messages, authors and users, logging
	 * parse and insert times. Any failure is logged and swallowed, so nothing is inserted if it
	 * happens before the writes.
	 */
	private static void parseDirectMessages(final JsonParser jp, final CollectedData data) {
		final long startTime = SystemClock.uptimeMillis();
		if(BaseServiceManager.IS_TESTING_MODE && getStringObject(data.getHttpData()) == null) {
			return;
		}
		final Account account = AccountManager.getAccount(data.getAccountId());
		if(account == null) {
			return;
		}
		final String myId = String.valueOf(AccountManager.getTwitterID(data.getAccountId()));
		String txt, urlOrig, urlExpanded, key;
		ContentValues values, authorValues, userValues;
		final List<ContentValues> dmListValues = new ArrayList<ContentValues>(200);
		final List<ContentValues> authorListValues = new ArrayList<ContentValues>(200);
		final List<ContentValues> userListValues = new ArrayList<ContentValues>(200);
		final List<String> userIds = new ArrayList<String>(200);
		String dmSent, dmId;
		ContentValues[] user;
		String usId;
		String sender = null, recipient = null;
		boolean isUserDuplicate;
		HashMap<String, String> urls;
		StringBuilder sbUrls = new StringBuilder(128);
		try {
			if(jp.nextToken() == JsonToken.START_ARRAY) {
				while(jp.nextToken() != JsonToken.END_ARRAY) {
					if((txt = getStringObject(jp.getText())) == null) {
						Utils.printLogInfo("TWITTER.STREAM", "unexpected null token!");
						continue;
					} else if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
						Utils.printLogInfo("TWITTER.STREAM", "WTF! I was expecting a START_OBJECT token here! Twitter sux!");
						break;
					}
					dmId = null; txt = null; dmSent = null; sender = null; recipient = null;
					urls = new HashMap<String, String>();
					values = new ContentValues(12);
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if("id".equals(key)) {
							dmId = jp.getText();
						} else if("sender".equals(key) || "recipient".equals(key)) {
							isUserDuplicate = false;
							user = parseUser(jp);
							authorValues = user[0];
							userValues = user[1];
							usId = authorValues.getAsString("_id");
							if("sender".equals(key)) {
								sender = usId;
							} else if("recipient".equals(key)) {
								recipient = usId;
							}
							// Deduplicates across the whole batch, since one user is often the
							// sender or recipient of many messages. Each author and user row is
							// queued only once.
							if(userIds.contains(usId)) {
								isUserDuplicate = true;
							}
							// New users get default relationship flags of 0 for this account.
							if(!isUserDuplicate && usId != null) {
								authorListValues.add(authorValues);
								userValues.put("account_id", data.getAccountId());
								userValues.put("is_blocked", 0);
								userValues.put("is_follower", 0);
								userValues.put("is_friend", 0);
								userListValues.add(userValues);
								userIds.add(usId);
							}
						} else if("text".equals(key)) {
							txt = jp.getText();
							if(getStringObject(txt) == null) {
								txt = "";
							}
						} else if("created_at".equals(key)) {
							dmSent = jp.getText();
						} else if("entities".equals(key)) {
							// Walks the entities object, reading only its "urls" array and
							// skipping the rest.
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								key = jp.getCurrentName();
								jp.nextValue();
								if("urls".equals(key)) {
									while(jp.nextToken() != JsonToken.END_ARRAY) {
										urlOrig = null; urlExpanded = null;
										while(jp.nextToken() != JsonToken.END_OBJECT) {
											key = jp.getCurrentName();
											jp.nextValue();
											if("url".equals(key)) {
												urlOrig = getStringObject(jp.getText());
											} else if("expanded_url".equals(key)) {
												urlExpanded = getStringObject(jp.getText());
											} else {
												jp.skipChildren();
											}
										}
										if(urlOrig != null && urlExpanded != null) {
											// Keyed by the expanded URL, so a repeated expanded
											// URL keeps only the last short form seen.
											urls.put(urlExpanded, urlOrig);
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
					if(dmId != null) {
						values.put("my_dm_id", dmId);
						values.put("account_id", data.getAccountId());
						values.put("sender_id", sender);
						values.put("recipient_id", recipient);
						sbUrls.setLength(0);
						Iterator<String> it = urls.keySet().iterator();
						String originalUrl;
						while(it.hasNext()) {
							urlExpanded = it.next();
							originalUrl = urls.get(urlExpanded);
							sbUrls.append(urlExpanded);
							sbUrls.append('^');
							sbUrls.append(originalUrl);
							sbUrls.append('|');
							// Swaps each short link in the text for its expanded form.
							txt = txt.replace(originalUrl, urlExpanded);
						}
						if(sbUrls.length() > 0) {
							// Stored as "expanded^short|expanded^short", with the trailing '|'
							// dropped.
							values.put("urls", sbUrls.substring(0, sbUrls.length() - 1));
						}
						values.put("message", Utils.cleanText(txt));
						if(dmSent != null) {
							StringBuilder byeMsg = new StringBuilder(dmSent);
							// Keeps the first 19 and the last 5 characters and drops everything
							// between. For a 30-character value, indices 19 to 24 are removed. A
							// value shorter than 24 characters throws here, and the outer catch
							// handles it rather than the one below.
							byeMsg.delete(19, dmSent.length() - 4 - 1);
							try {
								values.put("dm_sent", DateTime.parse(byeMsg.toString(), 0));
							} catch(IllegalArgumentException ex) {
								Utils.printLogInfo("TWITTER.STREAM", "Data parse exception ", ex.getMessage());
							}
						} else {
							// A missing created_at falls back to the time of parsing.
							values.put("dm_sent", System.currentTimeMillis());
						}
						// 1 marks a message sent by this account; myId is the account's Twitter id
						// as text.
						values.put("dm_type", sender.equals(myId) ? 1 : 0);
						dmListValues.add(values);
					}
				}
			}
			jp.close();
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			Utils.printLogInfo("PARSE_DM", "parse time: ", SystemClock.uptimeMillis() - startTime);
			long start = SystemClock.uptimeMillis();
			DbProvider.contentResolver.bulkInsert(DB.Twitter.DirectMessages.URI, dmListValues.toArray(new ContentValues[dmListValues.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Twitter.Authors.URI, authorListValues.toArray(new ContentValues[authorListValues.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Twitter.Users.URI, userListValues.toArray(new ContentValues[userListValues.size()]));
			Utils.printLogInfo("PARSE_DM", "insert time: ", SystemClock.uptimeMillis() - start);
		} catch(Exception ex) {
			Utils.printStackTrace(ex);
		} finally {
			if(jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch(IOException ex) {
					Utils.printStackTrace(ex);
				}
			}
			if(BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			Utils.printLogInfo("PARSE_DM", "total time: ", SystemClock.uptimeMillis() - startTime);
		}
	}

}
