package com.veldalin.core;
import android.content.ContentValues;
import com.veldalin.util.Utils;

import java.io.IOException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TwitterStreamManager {
	/**
	 * Parses a User object
	 * @param jp The JSON parser positioned on a User object's start
	 * @return a array of two content values objects, built from the parsed data. The first
	 * 	contains author data as stored in the cache, the second contains user data as
	 * 	stored in the cache.
	 * @throws IOException
	 */
	private static ContentValues[] parseUser(JsonParser jp) throws IOException {
		
		ContentValues user = new ContentValues(9);
		ContentValues author = new ContentValues(5);
	
		
		// If the parser is not on an object start, both returned sets come back empty.
		if(jp.getCurrentToken() == JsonToken.START_OBJECT) {

			while(jp.nextToken() != JsonToken.END_OBJECT) {
				// name will contain the variable name ("id", "protected", etc)
				String userKey = jp.getCurrentName();
				
				// nextValue steps from the field name onto its value, so getText and skipChildren
				// below act on the value; skipChildren passes over a whole object or array,
				// leaving the next loop turn on the following field.
				jp.nextValue();
				// What data to read depends on the current variable
				if("id".equals(userKey)) {
					String id = jp.getText();
					author.put("_id", id);
					user.put("my_user_id", id);
				} else if("protected".equals(userKey)) {
					// Only a true token gives 1; false, null or any other value gives 0.
					author.put("protected",
							jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0);
				} else if("screen_name".equals(userKey)) {
					author.put("screen_name",
							jp.getText());
				} else if("name".equals(userKey)) {
					author.put("full_name",
							jp.getText());
				} else if("profile_image_url".equals(userKey)) {
					// Drops the size suffix, e.g. "pic_normal.png" becomes "pic.png".
					author.put("avatar_url",
							jp.getText().replace("_normal.", "."));
				} else if("url".equals(userKey)) {
					// A missing value or the text "null" is stored as an empty string, so the
					// column always gets a value.
					String txt = getStringObject(jp.getText());
					if(txt == null) {
						txt = "";
					}
					user.put("profile_url",
						txt);
				} else if("location".equals(userKey)) {
					if(jp.getCurrentToken() == JsonToken.START_ARRAY) {
						// An array value here is skipped
						jp.skipChildren();
					} else {
						String txt = getStringObject(jp.getText());
						if(txt == null) {
							txt = "";
						}
						user.put("profile_location",
								txt);
					}
				} else if("description".equals(userKey)) {
					if(jp.getCurrentToken() == JsonToken.START_ARRAY) {
						// An array value here is skipped
						jp.skipChildren();
					} else {
						String txt = getStringObject(jp.getText());
						user.put("profile_description",
							txt == null ? "" : Utils.cleanText(txt));
					}
				} else if("statuses_count".equals(userKey)) {
					user.put("tweets_count",
							jp.getText());
				} else if("favourites_count".equals(userKey)) {
					user.put("favorites_count",
							jp.getText());
				} else if("friends_count".equals(userKey)) {
					user.put("friends_count",
							jp.getText());
				} else if("followers_count".equals(userKey)) {
					user.put("followers_count",
							jp.getText());
				} else if("verified".equals(userKey)) {
					user.put("verified",
							jp.getCurrentToken() == JsonToken.VALUE_TRUE ? 1 : 0);
				} else {
					// Nothing wrong with that, just not interested in it
					jp.skipChildren();
				}
			}
		}
		// Order matters to callers: author first, user second.
		return new ContentValues[] {author, user};
	}

	/**
	 * Used for User parsing. Turns a missing value or the text "null" into null.
	 * @param txt The text value
	 * @return The text, or null
	 */
	protected static String getStringObject(String txt) {
		if(txt == null) {
			txt = null;
		} else if(txt.equalsIgnoreCase("null")) {
			txt = null;
		}
		return txt;
	}

	/**
	 * Some fields contain the link HTML code, this function used to get just the text
	 * inside.
	 * @param html The HTML link code, from a <a ...>1234</a> to just 1234
	 * @return The text
	 */
	private static String getLinkText(String html) {
		
		int srcLen = html.length();
		char[] buffer = new char[srcLen];
		html.getChars(0, srcLen, buffer, 0);
		
		boolean isEncoded;
		if(buffer[0] == '<') {
			isEncoded = false;
		} else if(buffer[0] == '&' && buffer[1] == 'l' && buffer[2] == 't' && buffer[3] == ';') {
			isEncoded = true;
		} else {
			return html;
		}
		
		StringBuilder sb = new StringBuilder(20);
		
		int pos = 0;
		boolean isGreater;
		// The bound keeps room for the four-character "&gt;" check, or the one-character '>'
		// check.
		while(pos < srcLen - (isEncoded ? 4 : 1)) {
			if(isEncoded) {
				if(buffer[pos] == '&' && buffer[pos+1] == 'g' && buffer[pos+2] == 't'
						&& buffer[pos+3] == ';') {
					isGreater = true;
				} else {
					isGreater = false;
				}
			} else {
				if(buffer[pos] == '>') {
					isGreater = true;
				} else {
					isGreater = false;
				}
			}
			
			// Copies the text after the first closing marker up to the next opening one, e.g. "<a
			// href=x>1234</a>" gives "1234"; with no marker the result is empty.
			if(isGreater) {
				int i;
				for(i = pos + (isEncoded ? 4 : 1); i < srcLen; i++) {
					if(isEncoded) {
						if(buffer[i] != '&') {
							sb.append(buffer[i]);
						} else {
							break;
						}
					} else {
						if(buffer[i] != '<') {
							sb.append(buffer[i]);
						} else {
							break;
						}
					}
				}
				break;
			} else {
				pos++;
			}
		}
		
		html = sb.toString();
		
		return html;
	}

	/**
	 * Throws the given throwable without declaring it as checked.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast is unchecked, so a checked exception leaves without being declared.
		throw (T) thrown;
	}
}
