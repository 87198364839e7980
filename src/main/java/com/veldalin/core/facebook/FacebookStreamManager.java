/*
 * Parses JSON responses from the Facebook Graph API and writes the results through
 * DbProvider.contentResolver into the account, feed, update, author, people, friend-list and
 * profile tables. parseResponse is the entry point: it builds a streaming Jackson parser over the
 * response held by a CollectedData, picks a parser method by the request's parser type, and then
 * releases the parser and the HTTP data. CollectedData carries both the inputs and the result:
 * each method reads its arguments from the auxData array and most overwrite auxData with a row
 * count or an id. Each method also closes the parser and the connection itself, both before its
 * database work and again in its finally block.
 */
package com.veldalin.core.facebook;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.core.BaseServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.AndroidHttpClient;
import com.veldalin.util.DateTime;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class FacebookStreamManager {
	
	/**
	 * Every member is static, and the private constructor keeps the class from being instantiated.
	 */
	private FacebookStreamManager() {
	}
	
	/**
	 * Log tag passed to Utils.printLogInfo for each message written here.
	 */
	private static final String TAG = "FACEBOOK.STREAM";
	
	/**
	 * JSON field names in Graph responses. Most methods compare them with equalsIgnoreCase;
	 * parseAccount uses equals, so its matches are case-sensitive.
	 */
	private static final String FROM_KEY = "from";
	private static final String TO_KEY = "to";
	private static final String CREATED_TIME_KEY = "created_time";
	private static final String MESSAGE_KEY = "message";
	private static final String PICTURE_KEY = "picture";
	private static final String SOURCE_KEY = "source";
	private static final String LINK_KEY = "link";
	private static final String NAME_KEY = "name";
	private static final String CAPTION_KEY = "caption";
	private static final String DESCRIPTION_KEY = "description";
	private static final String TYPE_KEY = "type";
	private static final String OBJECT_ID_KEY = "object_id";
	private static final String APPLICATION_KEY = "application";
	private static final String COMMENTS_KEY = "comments";
	private static final String COUNT_KEY = "count";
	private static final String TOTAL_COUNT_KEY = "total_count";
	private static final String SUMMARY_KEY = "summary";
	private static final String LIKES_KEY = "likes";
	private static final String ID_KEY = "id";
	private static final String LIKE_COUNT_KEY = "like_count";
	private static final String BIO_KEY = "bio";
	private static final String BIRTHDAY_KEY = "birthday";
	private static final String EMAIL_KEY = "email";
	private static final String WEBSITE_KEY = "website";
	private static final String QUOTES_KEY = "quotes";
	private static final String GENDER_KEY = "gender";
	private static final String POLITICAL_KEY = "political";
	private static final String UPDATED_TIME_KEY = "updated_time";
	private static final String HOMETOWN_KEY = "hometown";
	private static final String LOCATION_KEY = "location";
	private static final String ACTIVITIES_KEY = "activities";
	private static final String MUSIC_KEY = "music";
	private static final String BOOKS_KEY = "books";
	private static final String MOVIES_KEY = "movies";
	private static final String EMPLOYER_KEY = "employer";
	private static final String POSITION_KEY = "position";
	private static final String WORK_KEY = "work";
	private static final String SCHOOL_KEY = "school";
	private static final String YEAR_KEY = "year";
	private static final String EDUCATION_KEY = "education";
	private static final String DATA_KEY = "data";
	private static final String CITY_KEY = "city";
	private static final String STATE_KEY = "state";
	private static final String COUNTRY_KEY = "country";
	private static final String STREET_KEY = "street";
	private static final String ZIP_KEY = "zip";
	private static final String COMPANY_NAME_KEY = "company_name";
	private static final String CATEGORY_KEY = "category";
	private static final String SUBCATEGORY_KEY = "subcategory";
	private static final String STARRING_KEY = "starring";
	private static final String DIRECTED_BY_KEY = "directed_by";
	private static final String PLOT_OUTLINE_KEY = "plot_outline";
	private static final String RECORD_LABEL_KEY = "record_label";
	private static final String PERSONAL_INFO_KEY = "personal_info";
	private static final String PERSONAL_INTERESTS_KEY = "personal_interests";
	private static final String FOUNDED_KEY = "founded";
	private static final String COMPANY_OVERVIEW_KEY = "company_overview";
	private static final String MISSION_KEY = "mission";
	private static final String PRODUCTS_KEY = "products";
	private static final String RELEASE_DATE_KEY = "release_date";
	private static final String GENRE_KEY = "genre";
	private static final String STUDIO_KEY = "studio";

	/**
	 * Values of a post's "type" field. The feed parsers map these four to DB.Facebook.Updates type
	 * constants and keep "picture_url" only for them. Any other value is logged, and no "type"
	 * column is written for that post.
	 */
	private static final String TYPE_STATUS = "status";
	private static final String TYPE_LINK = "link";
	private static final String TYPE_PHOTO = "photo";
	private static final String TYPE_VIDEO = "video";
	
	/**
	 * Field that carries a page's access token in a page listing. parsePeople stores it on the
	 * account row it creates for each administered page.
	 */
	private static final String ACCESS_TOKEN_KEY = "access_token";
	
	/**
	 * Parser type codes read from CollectedData.getParserType(); parseResponse routes each one to
	 * a parse method. TYPE_PARSER_NONE, and any code not listed in its switch, runs no parser, but
	 * the parser and the connection are still released.
	 */
	protected static final int TYPE_PARSER_NONE = 0;
	protected static final int TYPE_PARSER_ACCOUNT = 1;
	protected static final int TYPE_PARSER_NEWS_FEED = 2;
	protected static final int TYPE_PARSER_WALL_FEED = 3;
	protected static final int TYPE_PARSER_COMMENTS_FEED = 4;
	protected static final int TYPE_PARSER_FRIENDS = 5;
	protected static final int TYPE_PARSER_PAGES = 6;
	protected static final int TYPE_PARSER_FRIENDLISTS = 7;
	protected static final int TYPE_PARSER_MY_PAGES = 8;
	protected static final int TYPE_PARSER_COMMENT = 9;
	protected static final int TYPE_PARSER_PROFILE_USER = 10;
	protected static final int TYPE_PARSER_PROFILE_PAGE = 11;
	protected static final int TYPE_PARSER_LIKE = 12;
	protected static final int TYPE_PARSER_LIKE_COMMENT = 13;
	protected static final int TYPE_PARSER_DELETE = 14;
	protected static final int TYPE_PARSER_DELETE_COMMENT = 15;
	protected static final int TYPE_PARSER_UPDATE = 16;
	protected static final int TYPE_PARSER_PROFILE_USERID = 17;
	protected static final int TYPE_PARSER_LIKERS = 18;
	
	/**
	 * Created on the first call to parseResponse and then reused for every later response.
	 */
	private static JsonFactory JSON_FACTORY = null;
	
	/**
	 * Runs one complete parse for a finished request. The parser method chosen by the switch does
	 * the database writes and sets the result in data's auxData; this method only sets up the
	 * parser and cleans up afterwards.
	 */
	protected static void parseResponse(CollectedData data) {
		if (JSON_FACTORY == null) {
			JSON_FACTORY = new JsonFactory();
		}
		
		int type = data.getParserType();
		// In testing mode the raw response text is logged before parsing.
		if (BaseServiceManager.IS_TESTING_MODE) {
			Utils.printLogInfo(TAG, data.getHttpData());
		}
		JsonParser jp = null;
		try {
			// In testing mode the body is the string held by getHttpData(); otherwise it is the
			// HTTP entity's stream, unzipped by AndroidHttpClient.getUngzippedContent.
			if (BaseServiceManager.IS_TESTING_MODE) {
				jp = JSON_FACTORY.createJsonParser(data.getHttpData());
			} else {
				jp = JSON_FACTORY.createJsonParser(AndroidHttpClient.getUngzippedContent(data.getHttpEntity()));
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
		}
		// Several codes share one method, and the code is passed on where the method needs it. For
		// example, TYPE_PARSER_WALL_FEED goes to parseFeed, which stores the rows with feed_type
		// DB.Facebook.Feeds.TYPE_WALL.
		switch (type) {
		case TYPE_PARSER_NEWS_FEED:
		case TYPE_PARSER_WALL_FEED:
		case TYPE_PARSER_COMMENTS_FEED:
			parseFeed(jp, data, type);
			break;
		case TYPE_PARSER_FRIENDS:
		case TYPE_PARSER_PAGES:
		case TYPE_PARSER_MY_PAGES:
		case TYPE_PARSER_LIKERS:
			parsePeople(jp, data, type);
			break;
		case TYPE_PARSER_ACCOUNT:
			parseAccount(jp, data);
			break;
		case TYPE_PARSER_FRIENDLISTS:
			parseLists(jp, data, type);
			break;
		case TYPE_PARSER_COMMENT:
			parseComment(jp, data, type);
			break;
		case TYPE_PARSER_UPDATE:
			parseUpdate(jp, data);
			break;
		case TYPE_PARSER_PROFILE_USERID:
			parseProfileUserId(jp, data);
			break;
		case TYPE_PARSER_PROFILE_USER:
			parseProfileUser(jp, data);
			break;
		case TYPE_PARSER_PROFILE_PAGE:
			parseProfilePage(jp, data);
			break;
		case TYPE_PARSER_LIKE:
		case TYPE_PARSER_LIKE_COMMENT:
			parseLike(jp, data);
			break;
		case TYPE_PARSER_DELETE:
		case TYPE_PARSER_DELETE_COMMENT:
			parseDelete(jp, data, type);
			break;
		default:
			break;
		}
		// The parse methods normally close the parser already. isClosed() prevents a second close,
		// and a failed close is only logged.
		if (jp != null) {
			if (!jp.isClosed()) {
				try {
					jp.close();
				} catch (IOException e) {
					Utils.printStackTrace(e);
				}
			}
		}
		// Drops the buffered test body, or closes the live connection, once the response has been
		// fully consumed.
		if (BaseServiceManager.IS_TESTING_MODE) {
			data.setHttpData(null);
		} else {
			data.closeConnection();
		}
	}
	
	/**
	 * Stores the signed-in user's own Graph object as an account. The auxData inputs are [0] the
	 * token String, [1] the expiry String and [2] a Boolean for the main-account flag. On success
	 * auxData becomes the account id built from the user id; on failure it becomes an empty
	 * string.
	 */
	protected static void parseAccount(JsonParser jp, CollectedData data) {
		boolean main = (Boolean) data.getAuxData()[2];
		String token = (String) data.getAuxData()[0];
		String expireTime = (String) data.getAuxData()[1];
		// The values are held in one-element arrays so they can be passed straight to bulkInsert.
		ContentValues[] accountsValues = new ContentValues[] {new ContentValues(10)};
		ContentValues[] authorValues = new ContentValues[] {new ContentValues(5)};
		String accountId = "";
		String id = null;
		JsonToken jt;
		try {
			jt = jp.nextToken();
			// Only a top-level object is read. Any other first token skips the loop, leaves id
			// null and accountId empty, and the database steps below still run with those values.
			if (jt == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String key = jp.getCurrentName();
					jp.nextValue();
					if (ID_KEY.equals(key)) {
						id = jp.getText();
						authorValues[0].put("_id", id);
						// account ids are "<account type>#<user id>"
						accountId = new StringBuilder(30).append(DB.Accounts.TYPE_FACEBOOK).append('#')
								.append(id).toString();
						accountsValues[0].put("_id", accountId);
					} else if (NAME_KEY.equals(key)) {
						accountsValues[0].put("name", jp.getText());
						accountsValues[0].put("fullname", jp.getText());
						authorValues[0].put("full_name", jp.getText());
					} else {
						// Any other field, including a nested object or array, is skipped whole,
						// so the loop stays on this object's fields.
						jp.skipChildren();
					}
				}
			}
			// The parser and the connection are released before the content-resolver calls, so the
			// network stays open only while reading.
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			
			// The fixed columns are added only when the response had an id. The token and the
			// expiry string go into the "token" and "password" columns, and the avatar URL is the
			// Graph picture endpoint for that id at type=large.
			if (id != null) {
				accountsValues[0].put("added_index", System.currentTimeMillis());
				accountsValues[0].put("type", DB.Accounts.TYPE_FACEBOOK);
				accountsValues[0].put("home_pos", 0);
				accountsValues[0].put("home_y", 0);
				accountsValues[0].put("mentions_pos", 0);
				accountsValues[0].put("mentions_y", 0);
				accountsValues[0].put("avatar_url", new StringBuilder().append("https://graph.facebook.com/").append(id).append("/picture?type=large").toString());
				accountsValues[0].put("token", token);
				accountsValues[0].put("password", expireTime);
			}
			
			// Update first, insert only when nothing changed. For an existing account this
			// refreshes its name, token and expiry but keeps its stored "main" flag and its scroll
			// positions; "main" is set only on the insert branch below. The author row for the
			// user is bulk-inserted either way.
			int ok = DbProvider.contentResolver.update(DB.Accounts.URI, accountsValues[0], "_id=?", new String[] {accountId});
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authorValues);
			
			if (ok == 0) {
				if (id != null) {
					accountsValues[0].put("main", (main ? 1 : 0));
				}
				DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, accountsValues);
			}
			// Observers of the accounts table are always notified, whether a row was updated or
			// inserted.
			DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
			data.setAuxData(accountId);
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData("");
		} finally {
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
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
		}
	}
	
	/**
	 * Reads a page of posts whose "data" array holds one object per post. For each post it builds
	 * a feed row linking it to the account, owner and feed type, an update row with the post
	 * content and counts, and author rows for the sender and recipients. The auxData inputs are
	 * [0] the owner id String and [1] a Boolean that enables change notification. The result in
	 * auxData is the number of feed rows inserted, or 0.
	 */
	private static void parseFeed(JsonParser jp, CollectedData data, int parserType) {
		// Maps the parser code to the stored feed type. An unexpected code falls back to the news
		// feed.
		int feed;
		switch (parserType) {
		case TYPE_PARSER_NEWS_FEED:
			feed = DB.Facebook.Feeds.TYPE_NEWS;
			break;
		case TYPE_PARSER_WALL_FEED:
			feed = DB.Facebook.Feeds.TYPE_WALL;
			break;
		case TYPE_PARSER_COMMENTS_FEED:
			feed = DB.Facebook.Feeds.TYPE_COMMENTS;
			break;
		default:
			feed = DB.Facebook.Feeds.TYPE_NEWS;
			break;
		}
		// Rows collect across the whole page and are written in three bulk inserts at the end, so
		// a failure while parsing stores nothing from the page.
		ArrayList<ContentValues> feeds = new ArrayList<ContentValues>(200);
		ArrayList<ContentValues> authors = new ArrayList<ContentValues>(200);
		ArrayList<ContentValues> updates = new ArrayList<ContentValues>(200);
		
		ContentValues aUpdate;
		ContentValues aFeed;
		ContentValues aAuthor;
		ArrayList<ContentValues> toAuthors;
		ArrayList<ContentValues> addedAuthors;
		
		String accountId = data.getAccountId();
		String id = (String) data.getAuxData()[0];
		boolean enableNotification = (Boolean) data.getAuxData()[1];
		
		try {
			JsonToken jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				// A body that isn't a JSON object, for example an array or an empty stream, gives
				// a result of 0 with no database writes.
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				// Only the "data" array is read; other top-level fields such as paging links are
				// consumed by nextValue and not stored.
				if (DATA_KEY.equalsIgnoreCase(key)) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Fresh holders for each post. The counters and the picture stay null
						// until their fields appear, so a post without them is stored with zero
						// counts and no picture.
						aFeed = new ContentValues(4);
						aUpdate = new ContentValues(13);
						aAuthor = new ContentValues(3);
						toAuthors = new ArrayList<ContentValues>(10);
						String picUrl = null;
						String type = null;
						String commentNumber = null;
						String likeNumber = null;
						boolean myLike = false;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (ID_KEY.equalsIgnoreCase(key)) {
								String updateId = jp.getText();
								aFeed.put("update_id", updateId);
								aUpdate.put("my_update_id", updateId);
							} else if (FROM_KEY.equalsIgnoreCase(key)) {
								addedAuthors = parseUser(jp);
								aAuthor.putAll(addedAuthors.get(0));
								String userId = aAuthor.getAsString("_id");
								aUpdate.put("from_id", userId);
							} else if (feed != DB.Facebook.Feeds.TYPE_COMMENTS
									&& TO_KEY.equalsIgnoreCase(key)) {
								toAuthors.addAll(parseUser(jp));
								String[] names = new String[toAuthors.size()];
								for (int i = 0; i < names.length; i++) {
									names[i] = toAuthors.get(i).getAsString("full_name");
								}
								aUpdate.put("to_user", TextUtils.join(", ", names));
							} else if (CREATED_TIME_KEY.equalsIgnoreCase(key)) {
								aUpdate.put("created_date",  DateTime.parse(jp.getText(), 1));
							} else if (MESSAGE_KEY.equalsIgnoreCase(key)) {
								String messageNews = getStringObject(jp.getText());
								if (TextUtils.isEmpty(messageNews)) {
									aUpdate.putNull("message");
								} else {
									aUpdate.put("message", messageNews.trim());
								}
							} else if (PICTURE_KEY.equalsIgnoreCase(key)) {
								picUrl = jp.getText();
							} else if (SOURCE_KEY.equalsIgnoreCase(key)) {
								String linkSource = jp.getText();
								aUpdate.put("source_url", linkSource);
							} else if (LINK_KEY.equalsIgnoreCase(key)) {
								String linkUrl = jp.getText();
								aUpdate.put("link_url", linkUrl);
							} else if (NAME_KEY.equalsIgnoreCase(key)) {
								String linkName = getStringObject(jp.getText());
								if (TextUtils.isEmpty(linkName)) {
									aUpdate.putNull("link_name");
								} else {
									aUpdate.put("link_name", linkName.trim());
								}
							} else if (CAPTION_KEY.equalsIgnoreCase(key)) {
								String linkCaption = getStringObject(jp.getText());
								if (TextUtils.isEmpty(linkCaption)) {
									aUpdate.putNull("link_caption");
								} else {
									aUpdate.put("link_caption", linkCaption.trim());
								}
							} else if (DESCRIPTION_KEY.equalsIgnoreCase(key)) {
								String linkDescription = getStringObject(jp.getText());
								if (TextUtils.isEmpty(linkDescription)) {
									aUpdate.putNull("link_description");
								} else {
									aUpdate.put("link_description", linkDescription.trim());
								}
							} else if (TYPE_KEY.equalsIgnoreCase(key)) {
								type = jp.getText();
								if (type.equals(TYPE_STATUS)) {
									aUpdate.put("type", DB.Facebook.Updates.TYPE_STATUS);
								} else if (type.equals(TYPE_LINK)) {
									aUpdate.put("type", DB.Facebook.Updates.TYPE_LINK);
								} else if (type.equals(TYPE_PHOTO)) {
									aUpdate.put("type", DB.Facebook.Updates.TYPE_PHOTO);
								} else if (type.equals(TYPE_VIDEO)) {
									aUpdate.put("type", DB.Facebook.Updates.TYPE_VIDEO);
								} else {
									Utils.printLogInfo(TAG, "unknown type: ", type);
								}
							} else if (OBJECT_ID_KEY.equalsIgnoreCase(key)) {
								// not used so skip
								jp.getText();
							} else if (APPLICATION_KEY.equalsIgnoreCase(key)) {
								JsonToken ct = jp.getCurrentToken();
								if (ct.equals(JsonToken.START_OBJECT)) {
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										key = jp.getCurrentName();
										jp.nextValue();
										if (NAME_KEY.equalsIgnoreCase(key)) {
											aUpdate.put("via", jp.getText());
										} else {
											jp.skipChildren();
										}
									}
								} else {
									// A non-object value, such as a JSON null, is a single token
									// already consumed by nextValue, so the loop simply moves to
									// the next field.
									continue;
								}
							} else if (LIKE_COUNT_KEY.equalsIgnoreCase(key)) {
								likeNumber = jp.getText();
							} else if (LIKES_KEY.equalsIgnoreCase(key)) {
								if (feed == DB.Facebook.Feeds.TYPE_COMMENTS) {
									likeNumber = jp.getText();
								} else {
									JsonToken ct = jp.getCurrentToken();
									if (ct.equals(JsonToken.START_OBJECT)) {
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											key = jp.getCurrentName();
											jp.nextValue();
											if (COUNT_KEY.equalsIgnoreCase(key)) {
												likeNumber = jp.getText();
											} else if (SUMMARY_KEY.equalsIgnoreCase(key)) {
												while (jp.nextToken() != JsonToken.END_OBJECT) {
													key = jp.getCurrentName();
													jp.nextValue();
													if (TOTAL_COUNT_KEY.equalsIgnoreCase(key)) {
														likeNumber = jp.getText();
													} else {
														jp.skipChildren();
													}
												}
											} else if (DATA_KEY.equalsIgnoreCase(key)) {
												while (jp.nextToken() != JsonToken.END_ARRAY) {
													while (jp.nextToken() != JsonToken.END_OBJECT) {
														key = jp.getCurrentName();
														jp.nextValue();
														if (ID_KEY.equalsIgnoreCase(key)) {
															// The post counts as liked by this user when a liker
															// id equals the signed-in user's id ("4#<id>").
															if (jp.getText().equals(accountId.substring(2))) {
																myLike = true;
															}
														} else {
															jp.skipChildren();
														}
													}
												}
											} else {
												jp.skipChildren();
											}
										}
									} else {
										continue;
									}
								}
							} else if (COMMENTS_KEY.equalsIgnoreCase(key)) {
								JsonToken ct = jp.getCurrentToken();
								if (ct.equals(JsonToken.START_OBJECT)) {
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										key = jp.getCurrentName();
										jp.nextValue();
										if (COUNT_KEY.equalsIgnoreCase(key)) {
											commentNumber = jp.getText();
										} else if (SUMMARY_KEY.equalsIgnoreCase(key)) {
											while (jp.nextToken() != JsonToken.END_OBJECT) {
												key = jp.getCurrentName();
												jp.nextValue();
												if (TOTAL_COUNT_KEY.equalsIgnoreCase(key)) {
													commentNumber = jp.getText();
												} else {
													jp.skipChildren();
												}
											}
										} else {
											jp.skipChildren();
										}
									}
								} else {
									continue;
								}
							} else {
								jp.skipChildren();
							}
						}
						// The feed row ties the update id to the account, the owner from
						// auxData[0] and the feed type. The update row gets the account id and the
						// counts.
						aFeed.put("account_id", accountId);
						aFeed.put("owner_id", id);
						aFeed.put("feed_type", feed);
						feeds.add(aFeed);
						aUpdate.put("account_id", accountId);
						// The counts were kept as text. A value that isn't a decimal integer makes
						// parseInt throw, which abandons the page with a result of 0. For example,
						// "12" is stored as 12 and a missing count as 0.
						aUpdate.put("comments_count", (commentNumber == null ? 0 : Integer.parseInt(commentNumber)));
						aUpdate.put("likes_count", (likeNumber == null ? 0 : Integer.parseInt(likeNumber)));
						aUpdate.put("like_it", (myLike ? 1 : 0));
						// A picture URL is stored only for a non-empty URL on a status, link,
						// photo or video post.
						if (!TextUtils.isEmpty(picUrl)) {
							if (TYPE_PHOTO.equals(type) || TYPE_VIDEO.equals(type) || TYPE_LINK.equals(type) || TYPE_STATUS.equals(type)) {
								aUpdate.put("picture_url", picUrl);
							}
						}
						updates.add(aUpdate);
						// The sender row is followed by every recipient row, so one post can add
						// several author rows.
						authors.add(aAuthor);
						authors.addAll(toAuthors);
					}
				}
			}
			// The parser and the connection are released before the database writes.
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// The feed insert count is the result returned to the caller through auxData. The
			// update and author inserts that follow don't change it.
			int okVal = DbProvider.contentResolver.bulkInsert(DB.Facebook.Feeds.URI, feeds.toArray(new ContentValues[feeds.size()]));

			data.setAuxData(okVal);
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Updates.URI, updates.toArray(new ContentValues[updates.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authors.toArray(new ContentValues[authors.size()]));
			// Observers of the feed table are told only when auxData[1] was true. The update and
			// author inserts are not announced separately.
			if (enableNotification) {
				DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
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

	/**
	 * Parses a single post object, not a list, into one feed row, one update row and its author
	 * rows, using the same field handling as parseFeed. The differences: the feed type is always
	 * news; a liker counts as this user when its id equals auxData[0]; the like count comes only
	 * from "likes.count"; and the comment count only from "comments.count". The result in auxData
	 * is the number of feed rows inserted, or 0.
	 */
	private static void parseUpdate(JsonParser jp, CollectedData data) {
		String accountId = data.getAccountId();
		String id = (String) data.getAuxData()[0];
		boolean enableNotification = (Boolean)data.getAuxData()[1];
		
		// There is exactly one post, so each list holds at most the single feed and update row,
		// plus the author rows.
		ArrayList<ContentValues> feeds = new ArrayList<ContentValues>(1);
		ArrayList<ContentValues> authors = new ArrayList<ContentValues>(1);
		ArrayList<ContentValues> updates = new ArrayList<ContentValues>(1);
		
		ContentValues aUpdate;
		ContentValues aFeed;
		ContentValues aAuthor;
		ArrayList<ContentValues> toAuthors;
		boolean myLike = false;
		
		JsonToken jt;
		try {
			jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}

			// The holders are created once because the top-level object is the post itself.
			aFeed = new ContentValues(4);
			aUpdate = new ContentValues(13);
			aAuthor = new ContentValues(3);
			toAuthors = new ArrayList<ContentValues>(10);
			String picUrl = null;
			String type = null;
			String commentNumber = null;
			String likeNumber = null;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				if (ID_KEY.equalsIgnoreCase(key)) {
					String updateId = jp.getText();
					aFeed.put("update_id", updateId);
					aUpdate.put("my_update_id", updateId);
				} else if (FROM_KEY.equalsIgnoreCase(key)) {
					ArrayList<ContentValues> addedAuthors = parseUser(jp);
					aAuthor.putAll(addedAuthors.get(0));
					String userId = aAuthor.getAsString("_id");
					aUpdate.put("from_id", userId);
				} else if (TO_KEY.equalsIgnoreCase(key)) {
					toAuthors.addAll(parseUser(jp));
					String[] names = new String[toAuthors.size()];
					for (int i = 0; i < names.length; i++) {
						names[i] = toAuthors.get(i).getAsString("full_name");
					}
					aUpdate.put("to_user", TextUtils.join(", ", names));
				} else if (CREATED_TIME_KEY.equalsIgnoreCase(key)) {
					aUpdate.put("created_date",  DateTime.parse(jp.getText(), 1));
				} else if (MESSAGE_KEY.equalsIgnoreCase(key)) {
					String messageNews = getStringObject(jp.getText());
					if (TextUtils.isEmpty(messageNews)) {
						aUpdate.putNull("message");
					} else {
						aUpdate.put("message", messageNews.trim());
					}
				} else if (PICTURE_KEY.equalsIgnoreCase(key)) {
					picUrl = jp.getText();
				} else if (SOURCE_KEY.equalsIgnoreCase(key)) {
					String linkSource = jp.getText();
					aUpdate.put("source_url", linkSource);
				} else if (LINK_KEY.equalsIgnoreCase(key)) {
					String linkUrl = jp.getText();
					aUpdate.put("link_url", linkUrl);
				} else if (NAME_KEY.equalsIgnoreCase(key)) {
					String linkName = getStringObject(jp.getText());
					if (TextUtils.isEmpty(linkName)) {
						aUpdate.putNull("link_name");
					} else {
						aUpdate.put("link_name", linkName.trim());
					}
				} else if (CAPTION_KEY.equalsIgnoreCase(key)) {
					String linkCaption = getStringObject(jp.getText());
					if (TextUtils.isEmpty(linkCaption)) {
						aUpdate.putNull("link_caption");
					} else {
						aUpdate.put("link_caption", linkCaption.trim());
					}
				} else if (DESCRIPTION_KEY.equalsIgnoreCase(key)) {
					String linkDescription = getStringObject(jp.getText());
					if (TextUtils.isEmpty(linkDescription)) {
						aUpdate.putNull("link_description");
					} else {
						aUpdate.put("link_description", linkDescription.trim());
					}
				} else if (TYPE_KEY.equalsIgnoreCase(key)) {
					type = jp.getText();
					if (type.equals(TYPE_STATUS)) {
						aUpdate.put("type", DB.Facebook.Updates.TYPE_STATUS);
					} else if (type.equals(TYPE_LINK)) {
						aUpdate.put("type", DB.Facebook.Updates.TYPE_LINK);
					} else if (type.equals(TYPE_PHOTO)) {
						aUpdate.put("type", DB.Facebook.Updates.TYPE_PHOTO);
					} else if (type.equals(TYPE_VIDEO)) {
						aUpdate.put("type", DB.Facebook.Updates.TYPE_VIDEO);
					} else {
						Utils.printLogInfo(TAG, "unknown type: ", type);
					}
				} else if (OBJECT_ID_KEY.equalsIgnoreCase(key)) {
					// not used so skip
					jp.getText();
				} else if (APPLICATION_KEY.equalsIgnoreCase(key)) {
					JsonToken ct = jp.getCurrentToken();
					if (ct.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (NAME_KEY.equalsIgnoreCase(key)) {
								aUpdate.put("via", jp.getText());
							} else {
								jp.skipChildren();
							}
						}
					} else {
						continue;
					}
				} else if (LIKES_KEY.equalsIgnoreCase(key)) {
					JsonToken ct = jp.getCurrentToken();
					if (ct.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (COUNT_KEY.equalsIgnoreCase(key)) {
								likeNumber = jp.getText();
							} else if (DATA_KEY.equalsIgnoreCase(key)) {
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										key = jp.getCurrentName();
										jp.nextValue();
										if (ID_KEY.equalsIgnoreCase(key)) {
											// Liker ids are compared with auxData[0], the owner id
											// passed in, not with the account id.
											if (jp.getText().equals(id)) {
												myLike = true;
											}
										} else {
											jp.skipChildren();
										}
									}
								}
							} else {
								jp.skipChildren();
							}
						}
					} else {
						continue;
					}
				} else if (COMMENTS_KEY.equalsIgnoreCase(key)) {
					JsonToken ct = jp.getCurrentToken();
					if (ct.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (COUNT_KEY.equalsIgnoreCase(key)) {
								commentNumber = jp.getText();
							} else {
								jp.skipChildren();
							}
						}
					} else {
						continue;
					}
				} else {
					jp.skipChildren();
				}
			}
			// A single post is always filed under the news feed, whatever feed it was fetched for.
			aFeed.put("account_id", accountId);
			aFeed.put("owner_id", id);
			aFeed.put("feed_type", DB.Facebook.Feeds.TYPE_NEWS);
			feeds.add(aFeed);
			aUpdate.put("account_id", accountId);
			aUpdate.put("comments_count", (commentNumber == null ? 0 : Integer.parseInt(commentNumber)));
			aUpdate.put("likes_count", (likeNumber == null ? 0 : Integer.parseInt(likeNumber)));
			aUpdate.put("like_it", (myLike ? 1 : 0));
			if (!TextUtils.isEmpty(picUrl)) {
				if (TYPE_PHOTO.equals(type) || TYPE_VIDEO.equals(type) || TYPE_LINK.equals(type) || TYPE_STATUS.equals(type)) {
					aUpdate.put("picture_url", picUrl);
				}
			}
			// The connection is released before the rows are inserted.
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			updates.add(aUpdate);
			authors.add(aAuthor);
			authors.addAll(toAuthors);
			// The result is the feed insert count: 1 when the row was stored.
			int okVal = DbProvider.contentResolver.bulkInsert(DB.Facebook.Feeds.URI, feeds.toArray(new ContentValues[feeds.size()]));
			data.setAuxData(okVal);
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Updates.URI, updates.toArray(new ContentValues[updates.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authors.toArray(new ContentValues[authors.size()]));
			if (enableNotification) {
				DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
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
	
	/**
	 * Reads a "data" array of people or pages and stores one relationship row per entry, one
	 * author row with name, category and avatar, and, for the user's own pages, an account row per
	 * page. The auxData inputs are [0] the owner id and [1] a Boolean that enables notification.
	 * The result in auxData is the number of relationship rows inserted, or 0.
	 */
	private static void parsePeople(JsonParser jp, CollectedData data, int type) {
		int filter;
		// The parser code selects the relationship type stored on each row; an unexpected code is
		// stored as a friend.
		switch (type) {
		case TYPE_PARSER_PAGES:
			filter = DB.Facebook.People.TYPE_PAGE;
			break;
		case TYPE_PARSER_MY_PAGES:
			filter = DB.Facebook.People.TYPE_MY_PAGE;
			break;
		case TYPE_PARSER_FRIENDS:
			filter = DB.Facebook.People.TYPE_FRIEND;
			break;
		case TYPE_PARSER_LIKERS:
			filter = DB.Facebook.People.TYPE_LIKER;
			break;
		default:
			filter = DB.Facebook.People.TYPE_FRIEND;
			break;
		}
		ArrayList<ContentValues> peoples = new ArrayList<ContentValues>(200);
		ArrayList<ContentValues> authors = new ArrayList<ContentValues>(200);
		ArrayList<ContentValues> accounts = new ArrayList<ContentValues>(200);
		
		ContentValues aPeople;
		ContentValues aAuthor;
		ContentValues aAccount;
		
		// accountId is the account doing the listing. It goes on each relationship row and becomes
		// the parent "secret" of any page account.
		String accountId = data.getAccountId();
		String id = (String)data.getAuxData()[0];
		boolean enableNotification = (Boolean) data.getAuxData()[1];
		
		try {
			JsonToken jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				if (DATA_KEY.equalsIgnoreCase(key)) {
					// Each array element is one person or page object.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						aPeople = new ContentValues(6);
						aAuthor = new ContentValues(4);
						aAccount = new ContentValues(4);
						String fullName = null;
						String userId = null;
						String token = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (ID_KEY.equalsIgnoreCase(key)) {
								userId = jp.getText();
								aPeople.put("user_id", userId);
								aAuthor.put("_id", userId);
							} else if (NAME_KEY.equalsIgnoreCase(key)) {
								fullName = jp.getText();
								aAuthor.put("full_name", fullName);
							} else if (CATEGORY_KEY.equalsIgnoreCase(key)) {
								String category = getStringObject(jp.getText());
								aAuthor.put("category", category);
							} else if (ACCESS_TOKEN_KEY.equalsIgnoreCase(key)) {
								token = getStringObject(jp.getText());
							} else {
								jp.skipChildren();
							}
						}
						// An entry is kept only if it set some author field and has a real name.
						// An empty name, a missing name, or the text "null" in any case drops the
						// entry, along with its author and account rows.
						if (aAuthor.size() > 0) {
							if (!TextUtils.isEmpty(fullName) && !fullName.equalsIgnoreCase("null")) {
								aPeople.put("account_id", accountId);
								aPeople.put("owner_id", id);
								aPeople.put("relationship_type", filter);
								aPeople.put("saved", System.currentTimeMillis());
								peoples.add(aPeople);
								// The avatar is the Graph picture endpoint for this entry's id at
								// type=large.
								aAuthor.put("avatar_url", new StringBuilder().append("https://graph.facebook.com/").append(userId).append("/picture?type=large").toString());
								authors.add(aAuthor);
								// The _id combines the page account type, '#' and the page id,
								// matching the format of the main account id built in
								// parseAccount.
								if (filter == DB.Facebook.People.TYPE_MY_PAGE) {
									// each administered page becomes an account of type 5
									aAccount.put("_id", new StringBuilder(5).append(DB.Accounts.TYPE_FACEBOOK_PAGE)
											.append('#').append(userId).toString());
									aAccount.put("avatar_url", new StringBuilder().append("https://graph.facebook.com/").append(userId).append("/picture?type=large").toString());
									aAccount.put("name", fullName);
									aAccount.put("token", token);
									// The owning account id is kept in "secret", which links the
									// page account to the user account that listed it. "password"
									// is the fixed text "0".
									aAccount.put("secret", accountId);
									aAccount.put("password", "0");
									aAccount.put("type", DB.Accounts.TYPE_FACEBOOK_PAGE);
									aAccount.put("added_index", System.currentTimeMillis());
									accounts.add(aAccount);
									Utils.printLogInfo(TAG, "added one page to list");
								}
							}
						}
					}
				}
			}
			// The parser and the connection are released before the bulk inserts.
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// The result is the number of relationship rows, so an empty list or one where every
			// entry was dropped gives 0.
			int okVal = DbProvider.contentResolver.bulkInsert(DB.Facebook.People.URI, peoples.toArray(new ContentValues[peoples.size()]));
			data.setAuxData(okVal);
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authors.toArray(new ContentValues[authors.size()]));
			// Page accounts are inserted only for the my-pages listing; for other types the
			// accounts list stays empty and is not written.
			if (filter == DB.Facebook.People.TYPE_MY_PAGE) {
				Utils.printLogInfo(TAG, "insert the list to db");
				DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, accounts.toArray(new ContentValues[accounts.size()]));
			}
			if (enableNotification) {
				DbProvider.contentResolver.notifyChange(DB.Facebook.People.URI, null, false);
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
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
	
	/**
	 * Reads a "data" array of friend lists and stores each with its id, name and account. New
	 * lists are stored unchecked, with the friend-list type. The result in auxData is the number
	 * of rows inserted, or 0.
	 */
	private static void parseLists(JsonParser jp, CollectedData data, int type) {
		ArrayList<ContentValues> friendLists = new ArrayList<ContentValues>(200);
		ContentValues friendListsValues;
		
		String accountId = data.getAccountId();
		
		try {
			JsonToken jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				if (DATA_KEY.equalsIgnoreCase(key)) {
					// Each array element is one list object.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						friendListsValues = new ContentValues(5);
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (ID_KEY.equalsIgnoreCase(key)) {
								friendListsValues.put("_id", jp.getText());
							} else if (NAME_KEY.equalsIgnoreCase(key)) {
								String value = getStringObject(jp.getText());
								friendListsValues.put("name", value);
							} else {
								// Fields other than id and name are logged and skipped.
								Utils.printLogInfo(TAG, "unused item key: ", key);
								jp.skipChildren();
							}
						}
						// The default values are applied to every element, even one with no id or
						// name.
						friendListsValues.put("account_id", accountId);
						friendListsValues.put("checked", 0);
						friendListsValues.put("type", DB.Facebook.FriendLists.TYPE_FRIENDLIST);
						friendLists.add(friendListsValues);
					}
				}
			}
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// The insert count is passed back through auxData.
			int okVal = DbProvider.contentResolver.bulkInsert(DB.Facebook.FriendLists.URI, friendLists.toArray(new ContentValues[friendLists.size()]));
			data.setAuxData(okVal);
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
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
	
	/**
	 * Handles the reply to posting a comment. A non-empty id in the reply counts as success and
	 * raises the parent update's comments_count by one. The auxData inputs are [0] the parent
	 * update id and [1] a Boolean that enables notification. auxData is not changed here, on
	 * success or on failure.
	 */
	private static void parseComment(JsonParser jp, CollectedData data, int type) {
		String updateId = (String) data.getAuxData()[0];
		boolean enableNotification = (Boolean) data.getAuxData()[1];
		
		boolean okToIncrement = false;
		
		JsonToken jt;
		try {
			jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				// Returns without touching the database or auxData; the finally block still
				// releases the parser and the connection.
				return;
			}
			
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				// An empty id is a single scalar token, so skipChildren leaves the parser where it
				// is and the loop goes on to the next field.
				if (ID_KEY.equalsIgnoreCase(key)) {
					String value = jp.getText();
					if (!TextUtils.isEmpty(value)) {
						okToIncrement = true;
						// stop at the first non-empty id
						break;
					} else {
						jp.skipChildren();
					}
				} else {
					jp.skipChildren();
				}
			}
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// The new comment counts only if the response carried a non-empty id. updateId in
			// auxData[0] is the id of the parent update, and its comments_count rises by one.
			if (okToIncrement) {
				String[] commentParams = new String[] {updateId};
				// Reads the current count for the parent update, then writes back that value plus
				// one. For example, a stored count of 3 becomes 4.
				Cursor c = DbProvider.contentResolver.query(DB.Facebook.Updates.URI, new String[] {"my_update_id", "comments_count"}, "my_update_id = ?", commentParams, null);
				// If no update row has that id, nothing is written. Notification below still
				// happens.
				if (c != null && c.moveToFirst()) {
					ContentValues values = new ContentValues(1);
					int nbr = c.getInt(c.getColumnIndex("comments_count"));
					values.put("comments_count", (nbr + 1));
					DbProvider.contentResolver.update(DB.Facebook.Updates.URI, values, "my_update_id = ?", commentParams);
				}
				if (c != null && !c.isClosed()) {
					c.close();
				}
				// Both the feed and the update tables are announced, because views of either show
				// the comment count.
				if (enableNotification) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.Updates.URI, null, false);
				}
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
		} finally {
			if (jp != null) {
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
	
	/**
	 * Reads one user's profile object and stores an author row (name and avatar) and a profile row
	 * with the text fields. Interest lists are joined with ", " and work and education are given
	 * one line per entry. The auxData inputs are [0] the user id and [1] a Boolean that enables
	 * notification. The result in auxData is the number of profile rows inserted, or 0.
	 */
	private static void parseProfileUser(JsonParser jp, CollectedData data) {
		ContentValues[] authorsValues = new ContentValues[] {new ContentValues(5)};
		ContentValues[] profileValues = new ContentValues[] {new ContentValues(20)};
		
		String accountId = data.getAccountId();
		// The user id comes from auxData, not from the response; it becomes the author _id and the
		// profile user_id.
		String id = (String) data.getAuxData()[0];
		boolean enableNotification = (Boolean) data.getAuxData()[1];
		
		JsonToken jt;
		try {
			jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				// The name goes only to the author row, so a response with just a name still
				// counts as an empty profile below.
				if (NAME_KEY.equalsIgnoreCase(key)) {
					authorsValues[0].put("full_name", jp.getText());
				} else if (BIO_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("about", getStringObject(jp.getText()));
				} else if (BIRTHDAY_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("birthday", getStringObject(jp.getText()));
				} else if (EMAIL_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("email", getStringObject(jp.getText()));
				} else if (WEBSITE_KEY.equalsIgnoreCase(key)) {
					String value = getStringObject(jp.getText());
					if (TextUtils.isEmpty(value)) {
						profileValues[0].putNull("website");
					} else {
						profileValues[0].put("website", value.trim().replace("\n\n", "\n"));
					}
				} else if (QUOTES_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("quotes", getStringObject(jp.getText()));
				} else if (GENDER_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("gender", getStringObject(jp.getText()));
				} else if (POLITICAL_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("political", getStringObject(jp.getText()));
				} else if (UPDATED_TIME_KEY.equalsIgnoreCase(key)) {
					String value = jp.getText();
					profileValues[0].put("last_updated", (DateTime.parse(value, 1)));
				} else if (HOMETOWN_KEY.equalsIgnoreCase(key)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (NAME_KEY.equalsIgnoreCase(key)) {
							String value = getStringObject(jp.getText());
							profileValues[0].put("hometown", value);
						} else {
							jp.skipChildren();
						}
					}
				} else if (LOCATION_KEY.equalsIgnoreCase(key)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (NAME_KEY.equalsIgnoreCase(key)) {
							String value = getStringObject(jp.getText());
							profileValues[0].put("location", value);
						} else {
							jp.skipChildren();
						}
					}
				} else if (ACTIVITIES_KEY.equalsIgnoreCase(key)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (DATA_KEY.equalsIgnoreCase(key)) {
							StringBuilder activities = new StringBuilder(200);
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											activities.append(value);
											activities.append(',');
											activities.append(' ');
										}
									} else {
										jp.skipChildren();
									}
								}
							}
							// Removes the trailing ", " left by the last name. For "Chess, Golf, "
							// (length 13) the character at index 12 (space) is deleted first, then
							// index 11 (comma), giving "Chess, Golf". The column is written only
							// when at least one name was found.
							int len = activities.length();
							if (len > 0) {
								activities.deleteCharAt(len - 1);
								activities.deleteCharAt(len - 2);
								profileValues[0].put("activities", activities.toString());
							}
						} else {
							jp.skipChildren();
						}
					}
				} else if (MUSIC_KEY.equalsIgnoreCase(key)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (DATA_KEY.equalsIgnoreCase(key)) {
							StringBuilder music = new StringBuilder(200);
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											music.append(value);
											music.append(',');
											music.append(' ');
										}
									} else {
										jp.skipChildren();
									}
								}
							}
							int len = music.length();
							if (len > 0) {
								music.deleteCharAt(len - 1);
								music.deleteCharAt(len - 2);
								profileValues[0].put("music", music.toString());
							}
						} else {
							jp.skipChildren();
						}
					}					
				} else if (BOOKS_KEY.equalsIgnoreCase(key)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (DATA_KEY.equalsIgnoreCase(key)) {
							StringBuilder books = new StringBuilder(200);
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											books.append(value);
											books.append(',');
											books.append(' ');
										}
									} else {
										jp.skipChildren();
									}
								}
							}
							int len = books.length();
							if (len > 0) {
								books.deleteCharAt(len - 1);
								books.deleteCharAt(len - 2);
								profileValues[0].put("books", books.toString());
							}
						} else {
							jp.skipChildren();
						}
					}					
				} else if (MOVIES_KEY.equalsIgnoreCase(key)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (DATA_KEY.equalsIgnoreCase(key)) {
							StringBuilder movies = new StringBuilder(200);
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											movies.append(value);
											movies.append(',');
											movies.append(' ');
										}
									} else {
										jp.skipChildren();
									}
								}
							}
							int len = movies.length();
							if (len > 0) {
								movies.deleteCharAt(len - 1);
								movies.deleteCharAt(len - 2);
								profileValues[0].put("movies", movies.toString());
							}
						} else {
							jp.skipChildren();
						}
					}					
				} else if (WORK_KEY.equalsIgnoreCase(key)) {
					StringBuilder work = new StringBuilder(200);
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (EMPLOYER_KEY.equalsIgnoreCase(key)) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											work.append(value);
										}
									} else {
										jp.skipChildren();
									}
								}
							} else if (POSITION_KEY.equalsIgnoreCase(key)) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											work.append(' ');
											work.append('-');
											work.append(' ');
											work.append(value);
										}
									} else {
										jp.skipChildren();
									}
								}
							} else {
								jp.skipChildren();
							}
						}
						// The check looks at the whole builder, not just this job, so a job with
						// no names that follows an earlier job still adds an empty line.
						if (work.length() > 0) {
							work.append('\n');
						}
					}
					// Drops the final newline, so two jobs are stored as two lines with no
					// trailing line break.
					int len = work.length();
					if (len > 0) {
						work.deleteCharAt(len - 1);
						profileValues[0].put("work", work.toString());
					}
				} else if (EDUCATION_KEY.equalsIgnoreCase(key)) {
					StringBuilder education = new StringBuilder(200);
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							key = jp.getCurrentName();
							jp.nextValue();
							if (SCHOOL_KEY.equalsIgnoreCase(key)) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											education.append(value);
										}
									} else {
										jp.skipChildren();
									}
								}
							} else if (YEAR_KEY.equalsIgnoreCase(key)) {
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									key = jp.getCurrentName();
									jp.nextValue();
									if (NAME_KEY.equalsIgnoreCase(key)) {
										String value = getStringObject(jp.getText());
										if (value != null) {
											education.append(' ');
											education.append('(');
											education.append(value);
											education.append(')');
										}
									} else {
										jp.skipChildren();
									}
								}
							} else {
								jp.skipChildren();
							}
						}
						// As with work, the newline is added whenever the builder already holds
						// text.
						if (education.length() > 0) {
							education.append('\n');
						}
					}
					int len = education.length();
					if (len > 0) {
						education.deleteCharAt(len - 1);
						profileValues[0].put("education", education.toString());
					}
				} else {
					jp.skipChildren();
				}
			}
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// The author and profile rows are written only when at least one profile field was
			// found. Otherwise the result is 0 and nothing is stored, not even the name.
			if (profileValues[0].size() > 0) {
				authorsValues[0].put("_id", id);
				authorsValues[0].put("avatar_url", new StringBuilder().append("https://graph.facebook.com/").append(id).append("/picture?type=large").toString());
				DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authorsValues);
				profileValues[0].put("user_id", id);
				profileValues[0].put("account_id", accountId);
				int okVal = DbProvider.contentResolver.bulkInsert(DB.Facebook.Profiles.URI, profileValues);
				data.setAuxData(okVal);
				if (enableNotification) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.Authors.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.Profiles.URI, null, false);
				}
			} else {
				data.setAuxData(0);
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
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
	
	/**
	 * Reads an object's "id" and passes it back as auxData: the id text, null when the object has
	 * no id field, or an empty string when the body isn't an object or parsing fails. No database
	 * writes are made.
	 */
	private static void parseProfileUserId(JsonParser jp, CollectedData data) {
		String id = null;
		JsonToken jt;
		try {
			jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData("");
				return;
			}
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				if (ID_KEY.equalsIgnoreCase(key)) {
					id = jp.getText();
				} else {
					jp.skipChildren();
				}
			}
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// If the id field appeared more than once, the last value read is returned.
			data.setAuxData(id);
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData("");
		} finally {
			if (jp != null) {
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
	
	/**
	 * Reads one page's profile object and stores an author row (name, category, avatar) and a
	 * page-profile row with its descriptive fields. The auxData inputs are [0] the page id and [1]
	 * a Boolean that enables notification. The result in auxData is the number of page-profile
	 * rows inserted, or 0.
	 */
	private static void parseProfilePage(JsonParser jp, CollectedData data) {
		ContentValues[] authorsValues = new ContentValues[] {new ContentValues(5)};
		ContentValues[] profileValues = new ContentValues[] {new ContentValues(25)};
		
		String accountId = data.getAccountId();
		String id = (String) data.getAuxData()[0];
		boolean enableNotification = (Boolean) data.getAuxData()[1];
		
		JsonToken jt;
		try {
			jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String key = jp.getCurrentName();
				jp.nextValue();
				if (NAME_KEY.equalsIgnoreCase(key)) {
					authorsValues[0].put("full_name", jp.getText());
				} else if (FOUNDED_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("founded", getStringObject(jp.getText()));
				} else if (COMPANY_OVERVIEW_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("company_overview", getStringObject(jp.getText()));
				} else if (MISSION_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("mission", getStringObject(jp.getText()));
				} else if (WEBSITE_KEY.equalsIgnoreCase(key)) {
					String value = getStringObject(jp.getText());
					if (TextUtils.isEmpty(value)) {
						profileValues[0].putNull("website");
					} else {
						profileValues[0].put("website", value.trim().replace("\n\n", "\n"));
					}
				} else if (PRODUCTS_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("products", getStringObject(jp.getText()));
				} else if (LOCATION_KEY.equalsIgnoreCase(key)) {
					StringBuilder location = new StringBuilder(120);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (STREET_KEY.equalsIgnoreCase(key)) {
							final String value = getStringObject(jp.getText());
							if (value != null) {
								location.append(value);
								location.append(',');
								location.append(' ');
							}
						} else if (CITY_KEY.equalsIgnoreCase(key)) {
							final String value = getStringObject(jp.getText());
							if (value != null) {
								location.append(value);
								location.append(',');
								location.append(' ');
							}
						} else if (STATE_KEY.equalsIgnoreCase(key)) {
							final String value = getStringObject(jp.getText());
							if (value != null) {
								location.append(value);
								location.append(',');
								location.append(' ');
							}
						} else if (COUNTRY_KEY.equalsIgnoreCase(key)) {
							final String value = getStringObject(jp.getText());
							if (value != null) {
								location.append(value);
								location.append(',');
								location.append(' ');
							}
						} else if (ZIP_KEY.equalsIgnoreCase(key)) {
							final String value = getStringObject(jp.getText());
							if (value != null) {
								location.append(value);
								location.append(',');
								location.append(' ');
							}
						} else {
							jp.skipChildren();
						}
					}
					// Deletes the last space and then the comma before it; the column is written
					// only if some part was found.
					int len = location.length();
					if (len > 0) {
						location.deleteCharAt(len - 1);
						location.deleteCharAt(len - 2);
						profileValues[0].put("location", location.toString());
					}
				} else if (COMPANY_NAME_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("company_name", getStringObject(jp.getText()));
				} else if (DESCRIPTION_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("description", getStringObject(jp.getText()));
				} else if (CATEGORY_KEY.equalsIgnoreCase(key)) {
					final String value = getStringObject(jp.getText());
					authorsValues[0].put("category", value);
					profileValues[0].put("page_category", value);
				} else if (SUBCATEGORY_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("subcategory", getStringObject(jp.getText()));
				} else if (LIKES_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("likes", getStringObject(jp.getText()));
				} else if (STARRING_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("starring", getStringObject(jp.getText()));
				} else if (DIRECTED_BY_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("directed_by", getStringObject(jp.getText()));
				} else if (PLOT_OUTLINE_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("plot_outline", getStringObject(jp.getText()));
				} else if (RELEASE_DATE_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("release_date", getStringObject(jp.getText()));
				} else if (GENRE_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("genre", getStringObject(jp.getText()));
				} else if (STUDIO_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("studio", getStringObject(jp.getText()));
				} else if (BIRTHDAY_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("birthday", getStringObject(jp.getText()));
				} else if (BIO_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("bio", getStringObject(jp.getText()));
				} else if (RECORD_LABEL_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("record_label", getStringObject(jp.getText()));
				} else if (PERSONAL_INFO_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("personal_info", getStringObject(jp.getText()));
				} else if (PERSONAL_INTERESTS_KEY.equalsIgnoreCase(key)) {
					profileValues[0].put("personal_interests", getStringObject(jp.getText()));
				} else {
					jp.skipChildren();
				}
			}
			jp.close();
			if (BaseServiceManager.IS_TESTING_MODE) {
				data.setHttpData(null);
			} else {
				data.closeConnection();
			}
			// The page's author row and profile are written only if a name or category was found.
			// The result is the inserted profile row count, or 0.
			if (authorsValues[0].size() > 0) {
				authorsValues[0].put("_id", id);
				authorsValues[0].put("avatar_url", new StringBuilder().append("https://graph.facebook.com/").append(id).append("/picture?type=large").toString());
				DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authorsValues);
				profileValues[0].put("user_id", id);
				profileValues[0].put("account_id", accountId);
				int okVal = DbProvider.contentResolver.bulkInsert(DB.Facebook.PageProfiles.URI, profileValues);
				data.setAuxData(okVal);
				if (enableNotification) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.PageProfiles.URI, null, false);
				}
			} else {
				data.setAuxData(0);
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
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

	/**
	 * Handles the reply to liking or unliking an update or a comment. The reply must be the bare
	 * JSON value true. The auxData inputs are [0] the target id, [1] a Boolean that enables
	 * notification and [2] an Integer that is 1 for a like. auxData is not changed here.
	 */
	private static void parseLike(JsonParser jp, CollectedData data) {
		String commentId = (String) data.getAuxData()[0];
		boolean enableNotification = (Boolean) data.getAuxData()[1];
		int likeIt = (Integer)data.getAuxData()[2];
		
		JsonToken jt;
		try {
			jt = jp.nextToken();
			// Any reply other than a bare true, such as an error object, changes nothing in the
			// database; the finally block still releases the parser and the connection.
			if (jt == JsonToken.VALUE_TRUE) {
				// release the parser and the connection before the database work
				jp.close();
				if (BaseServiceManager.IS_TESTING_MODE) {
					data.setHttpData(null);
				} else {
					data.closeConnection();
				}
				// The stored count is adjusted from the local value rather than refetched. With
				// likes_count 5, a like stores 6 and any other likeIt value stores 4.
				Cursor c = DbProvider.contentResolver.query(DB.Facebook.Updates.URI, new String[] {"my_update_id", "likes_count"}, "my_update_id=?", new String[] {commentId}, null);
				int likes = 0;
				if (c != null) {
					if (c.moveToFirst()) {
						likes = c.getInt(c.getColumnIndex("likes_count"));
						if (likeIt == 1) {
							++likes;
						} else {
							--likes;
						}
						ContentValues values = new ContentValues(1);
						values.put("likes_count", likes);
						// The count is updated on every row with this id, whatever its account.
						DbProvider.contentResolver.update(DB.Facebook.Updates.URI, values, "my_update_id=?", new String[] {commentId});
						values.clear();
						values.put("like_it", likeIt);
						// The like_it flag is set only on this account's row for the target, since
						// each account likes separately.
						DbProvider.contentResolver.update(DB.Facebook.Updates.URI, values, "my_update_id=? AND account_id=?", new String[] {commentId, data.getAccountId()});
					}
				}
				if (c != null && !c.isClosed()) {
					c.close();
				}
				// Both the feed and the update tables are announced so that any list showing the
				// target redraws.
				if (enableNotification) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.Updates.URI, null, false);
				}
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
		} finally {
			if (jp != null) {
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
	
	/**
	 * Handles the reply to deleting an update or a comment. On a bare true it deletes the update
	 * rows with the id in auxData[0]. For a comment delete it also lowers the parent's
	 * comments_count, where the parent id is in auxData[2]. auxData[1] is a Boolean that enables
	 * notification, and auxData is not changed here.
	 */
	private static void parseDelete(JsonParser jp, CollectedData data, int type) {
		String commentId = (String) data.getAuxData()[0];
		boolean enableNotification = (Boolean) data.getAuxData()[1];
		
		JsonToken jt;
		try {
			jt = jp.nextToken();
			// Only a bare true reply is treated as a completed delete.
			if (jt == JsonToken.VALUE_TRUE) {
				// release the parser and the connection before the database work
				jp.close();
				if (BaseServiceManager.IS_TESTING_MODE) {
					data.setHttpData(null);
				} else {
					data.closeConnection();
				}
				// Rows are matched by id alone, so every account's copy of the update is removed.
				DbProvider.contentResolver.delete(DB.Facebook.Updates.URI, "my_update_id=?", new String[] {commentId});
				// auxData[2] is read only on this branch, so a plain update delete needs just two
				// auxData entries.
				if (type == TYPE_PARSER_DELETE_COMMENT) {
					String originalId = (String) data.getAuxData()[2];
					String[] commentsParams = new String[] {originalId};
					Cursor c = DbProvider.contentResolver.query(DB.Facebook.Updates.URI, new String[] {"my_update_id", "comments_count"}, "my_update_id = ?", commentsParams, null);
					int comments = 0;
					if (c != null) {
						if (c.moveToFirst()) {
							comments = c.getInt(c.getColumnIndex("comments_count"));
							// One comment was removed: a stored count of 3 becomes 2. If the
							// parent row is missing, nothing is written.
							--comments;
							ContentValues values = new ContentValues(1);
							values.put("comments_count", comments);
							DbProvider.contentResolver.update(DB.Facebook.Updates.URI, values, "my_update_id = ?", commentsParams);
						}
					}
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
				if (enableNotification) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.Updates.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
				}
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
		} finally {
			if (jp != null) {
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
	
	/**
	 * Reads the user value the parser is positioned on. A plain object such as {"id":…,"name":…}
	 * gives one entry. An object with a "data" array gives one entry per element, and its own id,
	 * name or category add another entry at the end. A non-object value returns an empty list and
	 * consumes nothing more. Each entry carries _id, full_name, category and a Graph avatar URL.
	 */
	private static ArrayList<ContentValues> parseUser(JsonParser jp) throws IOException {
		ArrayList<ContentValues> users = new ArrayList<ContentValues>(10);
		ContentValues aUser = new ContentValues(5);
		ContentValues aTempUser;
		String userId = null;
		JsonToken jt = jp.getCurrentToken();
		if (jt == JsonToken.START_OBJECT) {
		} else {
			return users;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jp.nextValue();
			if (ID_KEY.equalsIgnoreCase(key)) {
				userId = jp.getText();
				aUser.put("_id", userId);
			} else if (NAME_KEY.equalsIgnoreCase(key)) {
				aUser.put("full_name", jp.getText());
			} else if (CATEGORY_KEY.equalsIgnoreCase(key)) {
				String value = getStringObject(jp.getText());
				aUser.put("category", value);
			} else if (DATA_KEY.equalsIgnoreCase(key)) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					aTempUser = new ContentValues(3);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextValue();
						if (ID_KEY.equalsIgnoreCase(key)) {
							userId = jp.getText();
							aTempUser.put("_id", userId);
						} else if (NAME_KEY.equalsIgnoreCase(key)) {
							aTempUser.put("full_name", jp.getText());
						} else if (CATEGORY_KEY.equalsIgnoreCase(key)) {
							String value = getStringObject(jp.getText());
							aTempUser.put("category", value);
						} else {
							Utils.printLogInfo(TAG, "unused u key: ", key);
							jp.skipChildren();
						}
					}
					// userId is the last id read inside this element. For an element without an id
					// it still holds the previous element's id, which then goes into this entry's
					// avatar URL.
					aTempUser.put("avatar_url", new StringBuilder().append("https://graph.facebook.com/").append(userId).append("/picture?type=large").toString());
					users.add(aTempUser);
				}
			} else {
				Utils.printLogInfo(TAG, "unused users key: ", key);
				jp.skipChildren();
			}
		}
		// The outer object is added only if it had an id, name or category field itself. A pure
		// {"data":[…]} wrapper contributes only the entries from its array.
		if (aUser.size() > 0) {
			aUser.put("avatar_url", new StringBuilder().append("https://graph.facebook.com/").append(userId).append("/picture?type=large").toString());
			users.add(aUser);
		}
		return users;
	}
	
	/**
	 * Normalizes a JSON text value: a Java null or the literal text "null" in any case gives null,
	 * and any other string, including an empty one, is returned unchanged.
	 */
	protected static String getStringObject(String data) {
		if (data == null) {
			data = null;
		} else if (data.equalsIgnoreCase("null")) {
			data = null;
		}
		return data;
	}
}
