/*
 * Sends Facebook Graph API requests for stored accounts and hands each response to
 * FacebookStreamManager for parsing. Each public method picks a graph path, a parser type and its
 * parameters, wraps them in a CollectedData, and calls request. request attaches a still-valid
 * access token and the common flags, and openUrl then builds and sends the HTTP call. Methods that
 * return a value give back the CollectedData aux data after parsing. parseHttpResponse turns
 * status codes other than success into ConnectionException with a user-facing text id. getDialog
 * makes no HTTP call; it only prepares a WebDialog.
 */
package com.veldalin.core.facebook;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.facebook.internal.Utility;
import com.facebook.widget.WebDialog;
import com.veldalin.R;
import com.veldalin.common.CollectedData;
import com.veldalin.core.AccountManager;
import com.veldalin.core.BaseServiceManager;
import com.veldalin.data.Account;
import com.veldalin.util.AndroidHttpClient;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookServiceManager extends BaseServiceManager {

	private static final String TAG = "FACEBOOK.SERVICE.MANAGER";
	
	private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
    /**
     * Application id for dialogs. It is read from the app's manifest metadata on the first
     * getDialog call and, being static, reused for the rest of the process.
     */
    private static String mApplicationId;
    
	private static String POST_METHOD = "POST";
	/**
	 * The path templates below take the target object or user id through String.format, e.g.
	 * "%s/feed" with "123" gives "123/feed".
	 */
	private static String POST_STATUS_PATH = "%s/feed";
	private static String POST_COMMENTS_PATH = "%s/comments";
	private static String POST_LIKES_PATH = "%s/likes";
	private static String POST_PHOTO_PATH = "%s/photos";
	private static String MESSAGE_PARAM = "message";
	private static String LINK_PARAM = "link";
	/**
	 * openUrl treats a value under this key as a local file path and uploads it as a file part
	 * instead of text.
	 */
	private static String SOURCE_PARAM = "source";
	private static String FRIENDSLISTS_PATH = "me/friendlists";
	
	/**
	 * These keys build the JSON privacy value in updateStatus.
	 */
	private static String PRIVACY_SOME_FRIENDS = "SOME_FRIENDS";
	private static String PRIVACY_PARAM = "privacy";
	private static String VALUE_KEY = "value";
	private static String FRIENDS_KEY = "friends";
	private static String ALLOW_KEY = "allow";

	/**
	 * Holder idiom: INSTANCE is created when this nested class is first touched in getInstance,
	 * and JVM class initialization runs that only once.
	 */
	private static class FacebookServiceManagerHolder {
		public static final FacebookServiceManager INSTANCE = new FacebookServiceManager();
	}

	private FacebookServiceManager() {
	}

	public static FacebookServiceManager getInstance() {
		return FacebookServiceManagerHolder.INSTANCE;
	}

	/**
	 * Builds and sends one HTTP request and passes the response to
	 * FacebookStreamManager.parseResponse through data. GET and DELETE carry params in the query
	 * string, while POST sends them as a multipart body. Any failure while building the request
	 * closes the client and is rethrown as ConnectionException.
	 */
	private void openUrl(CollectedData data, String url, String method, Bundle params)  throws ConnectionException {
		StringBuilder urlBuilder = new StringBuilder(200);
		urlBuilder.append(url);
		
        // Only GET and DELETE get a query string; for POST the same params go into the body below
        // instead.
        if (method.equals("GET") || method.equals("DELETE")) {
            urlBuilder.append('?');
            urlBuilder.append(Utils.encodeUrl(params));
        }

        // Logs the base URL only, without the query string that may hold the token.
        Utils.printLogInfo(TAG, method," URL: ", url);
        
        final AndroidHttpClient httpClient = getNewHttpClient();
        httpClient.getParams().setParameter(HTTP.USER_AGENT, "FBAndroidSDK.3.0.2");
		
        HttpRequestBase myRequest = null;
        URI uri = null;
        // The URI is parsed before any request object exists, so a failure here only has to close
        // the client.
        try {
            uri = new URI(urlBuilder.toString());
        } catch (URISyntaxException e) {
            Utils.printStackTrace(e);
            // A malformed URL ends the call without sending anything. The client is closed and the
            // error is rethrown as ConnectionException.
            httpClient.close();
            throw new ConnectionException(e);
        }
        
		try {
			if (method.equals("POST")) {
				// A caller-supplied method, such as the "delete" used by the unlike and delete
				// calls, is kept; otherwise the form carries the HTTP method name.
				if (!(params.containsKey("method"))) {
		            params.putString("method", method);
		        }
				// The token is replaced by its URL-decoded form before it is written as a plain
				// form field. A decoding failure is caught below and becomes a
				// ConnectionException.
				if (params.containsKey("access_token")) {
					String decoded_token = URLDecoder.decode(params.getString("access_token"), "UTF-8");
			        params.putString("access_token", decoded_token);
				}
				myRequest = new HttpPost(uri);
				myRequest.setHeader("Connection", "Keep-Alive");
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(myRequest);
				// Turns off the Expect: 100-continue handshake, so the multipart body is sent with
				// the headers rather than after a server go-ahead.
				HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
			
				MultipartEntity multiEntity = new MultipartEntity();
				
				if (params != null && !params.isEmpty()) {
					// Values are read with getString, so each must be stored as a String. The
					// source key becomes a FileBody from its path, and every other key becomes a
					// UTF-8 text part.
					for (String key : params.keySet()) {
						final String param = params.getString(key);
						if (key.equals(SOURCE_PARAM) && param != null) {
							multiEntity.addPart(key, new FileBody(new File(param)));
						} else {
							multiEntity.addPart(key, new StringBody(param, Charset.forName("UTF-8")));
						}
					}
				}
				((HttpPost) myRequest).setEntity(multiEntity);
				
			} else if (method.equals("DELETE")) {
				myRequest = new HttpDelete(uri);
			} else {
				myRequest = new HttpGet(uri);
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(myRequest);
			}
		} catch (Exception e) {
			// The request is aborted if it was already created and the client is closed, so no
			// connection stays open when building fails.
			if (myRequest != null) {
				myRequest.abort();
			}
			if (httpClient != null) {
				httpClient.close();
			}
			throw new ConnectionException(e);
		}
		
		// Sends the request through the base class's executeMethod; the entity it returns is
		// handled below in one of two ways.
		HttpEntity myEntity = executeMethod(httpClient, myRequest).getEntity();
		// In testing mode the whole body is read into a string and the client is closed here. The
		// parser then works from that string.
		if (IS_TESTING_MODE) {
			String response = null;
			try {
				try {
					response = convertToString(myEntity);
				} finally {
					// consumeContent runs even when the read fails, releasing the entity's stream
					// before the abort and close below.
					myEntity.consumeContent();
				}
			} catch (Exception e) {
				myRequest.abort();
				if (httpClient != null) {
					httpClient.close();
				}
				throw new ConnectionException(e);
			}
			
			if (httpClient != null) {
				httpClient.close();
			}

			if (data != null) {

				data.setHttpData(response);
				
				FacebookStreamManager.parseResponse(data);
			}
		} else {
			// Outside testing mode, the open client, request and entity are handed to data so the
			// parser can read the live stream. Nothing is closed in this method on this path.
			if (data != null) {
				
				data.setConnection(httpClient, myRequest, myEntity);
	
				FacebookStreamManager.parseResponse(data);
	
			}
		}
	}
	
	/**
	 * GET with an empty parameter bundle.
	 */
	private void request(CollectedData data, String graphPath) throws ConnectionException {
        request(data, graphPath, new Bundle(), "GET");
    }

    private void request(CollectedData data, String graphPath, Bundle parameters) throws ConnectionException {
        request(data, graphPath, parameters, "GET");
    }

    /**
     * Adds the token and common flags to params in place, then sends the request to GRAPH_BASE_URL
     * plus graphPath. Because params is modified, each call should get its own Bundle.
     */
    private void request(CollectedData data, String graphPath, Bundle params,
            String httpMethod) throws ConnectionException {
        
        params.putString("format", "json");

        //retrieve authentication token
        String token = null;
        long session_expires = -1;
        // For the account parser, the token and expiry come from aux data set by getLoginDetails:
        // index 0 is the token, index 1 the expiry as a decimal string. A non-numeric expiry
        // throws NumberFormatException out of this method.
        if(data.getParserType() == FacebookStreamManager.TYPE_PARSER_ACCOUNT) {
        	token = (String)data.getAuxData()[0];
			session_expires = Long.parseLong((String)data.getAuxData()[1]);
        } else if (data.getAccountId() != null) {
	        final Account account = AccountManager.getAccount(data.getAccountId());
	        try {
	        	session_expires = Long.parseLong(account.getPassword());
	        } catch (NumberFormatException e) {
	        	session_expires = 0;
	        } catch (NullPointerException e) {
	        	session_expires = 0;
	        }
	        token = account.getToken();
        }
        
        Utils.printLogInfo(TAG, "access_token set: ", token != null);
        Utils.printLogInfo(TAG, "session_expires: ", session_expires);

        // The token is attached when its expiry is 0 or still later than now in milliseconds. For
        // example, expiry 0 always attaches it, while an expiry earlier than now skips it and
        // logs. With no account id, the token is null and the expiry stays -1, so neither branch
        // runs and the call goes out without a token.
        if (token != null && (session_expires == 0 || System.currentTimeMillis() < session_expires)) {
			params.putString("access_token", token);
		} else if (session_expires >= 0) {
			Utils.printLogInfo(TAG, "TOKEN EXPIRED! We should REFRESH it! or posting to page :)");
		}
        
        // add the SDK name and "json" flag
        params.putString("sdk", "android");
        params.putString("format", "json");
        
        final String url = serviceUrl(GRAPH_BASE_URL + graphPath);
        
        openUrl(data, url, httpMethod, params);

    }
    
    /**
     * Generate a UI dialog for the request action.
     * 
     * @param context
     *            The application context
     * @param accountId
     *            The account whose token is used (may be null).
     * @param action
     *            The action to perform in the dialog. Example action:
     *            "feed".
     * @param parameters
     *            The parameters for the dialog (may be null).
     * @param listener
     *            Callback interface for notifying the calling application when
     *            the dialog has completed.
     * @return the dialog for the action
     */
    public WebDialog getDialog(Context context, String accountId, String action, Bundle parameters, final WebDialog.OnCompleteListener listener) {
    	
    	// The token comes from the stored account when accountId resolves to one; otherwise the
    	// dialog opens without access_token.
    	String access_token = null;
    	Account account = null;
    	if(accountId != null) {
    	    account = AccountManager.getAccount(accountId);
    	}
    	if(account != null) {
    		access_token = account.getToken();
    	}
    	
    	// A null bundle is replaced with a new one. A non-null bundle is changed in place, so the
    	// caller's bundle gains app_id and the other keys.
    	if(parameters == null) {
	        parameters = new Bundle();
	    }
	        
	        // Read from the manifest metadata only while the static cache is still null.
	        if (mApplicationId == null) {
	            mApplicationId = Utility.getMetadataApplicationId(context);
	        }
	        
	        parameters.putString("app_id", mApplicationId);
	        
	        if(access_token != null) {
	            parameters.putString("access_token", access_token);
	        }
	
	        // A caller's redirect_uri is kept, but show_error is always set to true.
	        if (!parameters.containsKey("redirect_uri")) {
	            parameters.putString("redirect_uri", "fbconnect://success");
	        }
	        parameters.putString("show_error", "true");
	        
	        return new WebDialog(context, action, parameters, android.R.style.Theme_Translucent_NoTitleBar, listener);
    }

	/**
	 * Maps the HTTP status to success or to a ConnectionException. 200, 201, 204 and 304 return
	 * normally. Every other code reads the body for logging, then throws with the status, the body
	 * and a text id. Only 401 uses the authentication type; the rest use the connection type.
	 */
	@Override
	protected void parseHttpResponse(HttpResponse response) throws ConnectionException {
		
		String body = null;
        final int status = response.getStatusLine().getStatusCode();

    	Utils.printLogInfo(TAG, "HTTP status code: ", status);

    	switch (status) {
	    	case HttpStatus.SC_OK://200
			case HttpStatus.SC_CREATED://201
			case HttpStatus.SC_NO_CONTENT://204
			case HttpStatus.SC_NOT_MODIFIED://304

				return;
			//400
			case HttpStatus.SC_BAD_REQUEST:
		    //420
			case 420:
				
				// Reading the body is best effort: any failure is ignored and the exception then
				// carries a null body.
				try {
					body = convertToString(response.getEntity());
					Utils.printLogInfo(TAG, "Response Body: \n", body);
				} catch (Exception e) {
				}
				
				ConnectionException connExceptionBadRequest = new ConnectionException(
						ConnectionException.TYPE_CONNECTION, status, body);
				connExceptionBadRequest.setTextId(R.string.error_connection_bad_request);
	    		throw connExceptionBadRequest;
	    		
			//401
	    	case HttpStatus.SC_UNAUTHORIZED:

	    		try {
	    			body = convertToString(response.getEntity());
	    			Utils.printLogInfo(TAG, "Response Body: \n", body);
	    		} catch (Exception e) {
				}
	    		
	    		ConnectionException connExceptionUnauth = new ConnectionException(
	    				ConnectionException.TYPE_AUTHENTICATION, status, body);
	    		connExceptionUnauth.setTextId(R.string.error_connection_authentication);
	    		throw connExceptionUnauth;
	    		
	    	//403
	    	case HttpStatus.SC_FORBIDDEN:
	    		
	    		try {
	    			body = convertToString(response.getEntity());
	    			Utils.printLogInfo(TAG, "Response Body: \n", body);
	    		} catch (Exception e) {
	    		}
	    		
	    		ConnectionException connExceptionForbidden = new ConnectionException(
	    				ConnectionException.TYPE_CONNECTION, status, body);
	    		connExceptionForbidden.setTextId(R.string.error_connection_forbidden);
	    		throw connExceptionForbidden;	
	    		
	    	//404
	    	case HttpStatus.SC_NOT_FOUND:
	    	//406
	    	case HttpStatus.SC_NOT_ACCEPTABLE:
	    		
	    		try {
	    			body = convertToString(response.getEntity());
	    			Utils.printLogInfo(TAG, "Response Body: \n", body);
	    		} catch (Exception e) {
	    		}
	    		
	    		ConnectionException connExceptionNotFound = new ConnectionException(
	    				ConnectionException.TYPE_CONNECTION, status, body);
		    	connExceptionNotFound.setTextId(R.string.error_connection_not_found);
		    	throw connExceptionNotFound;
		    	
	    	//408	
	    	case HttpStatus.SC_REQUEST_TIMEOUT:
	    		
	    		try {
	    			body = convertToString(response.getEntity());
	    			Utils.printLogInfo(TAG, "Response Body: \n", body);
	    		} catch (Exception e) {
	    		}
	    		
	    		ConnectionException connExceptionRequestTimeout = new ConnectionException(
	    				ConnectionException.TYPE_CONNECTION, status, body);
		    	connExceptionRequestTimeout.setTextId(R.string.error_connection_timeout);
		    	throw connExceptionRequestTimeout;
	    		
	    	//500
	    	case HttpStatus.SC_INTERNAL_SERVER_ERROR:
	    	//501
	    	case HttpStatus.SC_NOT_IMPLEMENTED:
	    	//502
	    	case HttpStatus.SC_BAD_GATEWAY:
	    	//503
	    	case HttpStatus.SC_SERVICE_UNAVAILABLE:
	    		
	    		try {
	    			body = convertToString(response.getEntity());
	    			Utils.printLogInfo(TAG, "Response Body: \n", body);
	    		} catch (Exception e) {
	    		}
	    		
	    		ConnectionException connExceptionUnavailable = new ConnectionException(
	    				ConnectionException.TYPE_CONNECTION, status, body);
		    	connExceptionUnavailable.setTextId(R.string.error_connection_unavailable);
		    	throw connExceptionUnavailable;
		    	
	    	// Codes not listed above, e.g. 302 or 429, still throw, with the generic connection
	    	// error text.
	    	default:
	    		
	    		try {
	    			body = convertToString(response.getEntity());
	    			Utils.printLogInfo(TAG, "Response Body: \n", body);
	    		} catch (Exception e) {
	    		}
	    		
	    		ConnectionException connExceptionUnknown = new ConnectionException(
	    				ConnectionException.TYPE_CONNECTION, status, body);		    	
		    	connExceptionUnknown.setTextId(R.string.error_connection);
		    	throw connExceptionUnknown;
    	}
	}

    /*-------------------------------------------------------------*/
	/*****
	 * The following methods are to be executed synchronously
	 ************/
    
    
	public Object[] getLoginDetails(String access_token, String session_expires, boolean init) throws ConnectionException {
		
		// The aux data order must be token, expiry string, init, because request reads indices 0
		// and 1 to authenticate the call to "me". The returned array is data's aux data after the
		// response has been parsed.
		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_ACCOUNT);
		data.setAuxData(access_token, session_expires, init);
		
		this.request(data, "me");
		
		return data.getAuxData();
	}
	
	/**
	 * Uses postId itself as the graph path with the update parser, and returns data's aux data
	 * after parsing.
	 */
	public Object[] getUpdate(String accountId, String uid, String postId, boolean dbThreads) throws ConnectionException {
		
		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_UPDATE, accountId);
		data.setAuxData(uid, dbThreads);
		
		this.request(data, postId);
		
		return data.getAuxData();
	}
	
	/**
	 * Loads one page of feed entries. tab 0 is the news feed, 1 the wall of uid, 2 the comments on
	 * object uid, and any other value falls back to the news feed. since and until are millisecond
	 * bounds, each ignored when 0 or less.
	 */
	public Object[] getFeed(String accountId, int tab, String uid, int limit, long since, long until, boolean dbThreads,
			String columnId) throws ConnectionException {
		
		int type = FacebookStreamManager.TYPE_PARSER_NEWS_FEED;
		String graphPath = "me/home";
		String fields = "id,from,to," +
				"created_time,message,picture,source,link,name,caption,description,type,object_id," +
				"application," +
				"likes.limit(1).summary(true)," +
				"comments.limit(1).summary(true)";
		switch (tab) {
		case 0:
			type = FacebookStreamManager.TYPE_PARSER_NEWS_FEED;
			graphPath = "me/home";
			break;
		case 1:
			type = FacebookStreamManager.TYPE_PARSER_WALL_FEED;
			// If uid equals the account's own Facebook id, the path is me/feed. If the lookup or
			// comparison throws, e.g. for a null uid, the error is logged, graphPath keeps its
			// me/home default and the parser type stays the wall parser.
			try {
				if(uid.equals(AccountManager.getFacebookID(accountId))){
					graphPath = "me/feed";
				} else {
					graphPath = uid + "/feed";
				}
			} catch (Exception e) {
				Utils.printStackTrace(e);
			}
			break;
		case 2:
			type = FacebookStreamManager.TYPE_PARSER_COMMENTS_FEED;
			graphPath = uid + "/comments";
			// Comments use their own short field list in place of the post fields.
			fields = "id,from,created_time,message,like_count";
			break;
		default:
			break;
		}
		
		CollectedData data = new CollectedData(type, accountId);
		data.setAuxData(uid, dbThreads, columnId);
		
		Bundle params = new Bundle();
		
		Utils.printLogInfo(TAG, "since: ", since);
		Utils.printLogInfo(TAG, "until: ", until);
		if(since > 0) {
			// Start one second after the given time
			Time date = new Time(Time.getCurrentTimezone());
			// Time.set takes milliseconds, so adding 1000 moves one second later, e.g. since 5000
			// becomes 6000. It is then sent as an RFC 3339 timestamp in the device's current
			// timezone.
			date.set(since + 1000);
			params.putString("since", date.format3339(false));
		}
		if(until > 0) {
			// End one second before the given time
			Time date = new Time(Time.getCurrentTimezone());
			date.set(until - 1000);
			params.putString("until", date.format3339(false));
		}
		// limit is always sent, even when it is 0 or negative.
		params.putString("limit", String.valueOf(limit));
		if (!TextUtils.isEmpty(fields)) {
			params.putString("fields", fields);
		}
		
		this.request(data, graphPath, params);
		
		return data.getAuxData();
	}
	
	/**
	 * tab 0 reads the likes edge of uid with the likers parser, 1 the friends edge, 2 the accounts
	 * edge with the my-pages parser, and 3 the likes edge with the pages parser. Any other value
	 * acts like 1. For tabs 1 to 3, a uid equal to the account's own Facebook id is replaced by
	 * me.
	 */
	public Object[] getPeople(String accountId, int tab, String uid, int limit, int offset, boolean dbThreads) throws ConnectionException {
		
		int type = FacebookStreamManager.TYPE_PARSER_FRIENDS;
		String graphPath = null;
		switch(tab){
		case 0:
			type = FacebookStreamManager.TYPE_PARSER_LIKERS;
			try {
				graphPath = uid + "/likes";
			} catch (Exception e) {
				Utils.printLogInfo(TAG, "getFacebookID is null");
			}
			break;
		case 1:
			type = FacebookStreamManager.TYPE_PARSER_FRIENDS;
			// If the id lookup or comparison throws, the error is only logged and graphPath stays
			// null.
			try {
				if(uid.equals(AccountManager.getFacebookID(accountId))){
					graphPath = "me/friends";
				} else {
					graphPath = uid + "/friends";
				}
			} catch (Exception e) {
				Utils.printLogInfo(TAG, "getFacebookID is null");
			}
			break;
		case 2:
			type = FacebookStreamManager.TYPE_PARSER_MY_PAGES;
			try {
				if(uid.equals(AccountManager.getFacebookID(accountId))){
					graphPath = "me/accounts";
				} else {
					graphPath = uid + "/accounts";
				}
			} catch (Exception e) {
				Utils.printLogInfo(TAG, "getFacebookID is null");
			}
			break;
		case 3:
			type = FacebookStreamManager.TYPE_PARSER_PAGES;
			try {
				if(uid.equals(AccountManager.getFacebookID(accountId))){
					graphPath = "me/likes";
				} else {
					graphPath = uid + "/likes";
				}
			} catch (Exception e) {
				Utils.printLogInfo(TAG, "getFacebookID is null");
			}
			break;
		default:
			type = FacebookStreamManager.TYPE_PARSER_FRIENDS;
			try {
				if(uid.equals(AccountManager.getFacebookID(accountId))){
					graphPath = "me/friends";
				} else {
					graphPath = uid + "/friends";
				}
			} catch (Exception e) {
				Utils.printLogInfo(TAG, "getFacebookID is null");
			}
			break;
		}
		
		CollectedData data = new CollectedData(type, accountId);
		data.setAuxData(uid, dbThreads);
		
		Bundle params = new Bundle();
		// offset is sent only when positive, so 0 asks for the first page.
		if (offset > 0) {
			params.putString("offset", String.valueOf(offset));
		}
		params.putString("limit", String.valueOf(limit));

		this.request(data, graphPath, params);
		
		return data.getAuxData();
	}
	
	/**
	 * Returns 0 when the user parser handled the profile and 1 when the page parser did. An empty
	 * or null fbid selects the user parser with an explicit field list; any other value selects
	 * the page parser with no fields parameter.
	 */
	public int getProfile(String accountId, String uid, String fbid, boolean dbThreads) throws ConnectionException {
		
		String graphPath = null;
		try {
			if(uid.equals(AccountManager.getFacebookID(accountId))){
				graphPath = "me";
			} else {
				graphPath = uid;
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
		}
		
		int type;
		int parserType;
		String fields;
		
		if(TextUtils.isEmpty(fbid)) {
			type = 0;
			parserType = FacebookStreamManager.TYPE_PARSER_PROFILE_USER;
			fields = "id,name,about,bio,birthday," +
					"work,education," +
					"email,website,hometown,location," +
					"quotes,gender,political,activities,music,books,movies," +
					"updated_time";
		} else {
			type = 1;
			parserType = FacebookStreamManager.TYPE_PARSER_PROFILE_PAGE;
			fields = null;
		}
		
		CollectedData data = new CollectedData(parserType, accountId);
		data.setAuxData(uid, dbThreads);
		
		Bundle params = new Bundle();
		if (!TextUtils.isEmpty(fields)) {
			params.putString("fields", fields);
		}
		try {
			this.request(data, graphPath, params);
		} catch (ConnectionException e) {
			// A 500 is taken to mean the id needs the page parser. The call is repeated once with
			// a fresh CollectedData, the page parser and an empty bundle, and 1 is returned if
			// that succeeds. A second failure propagates, as does any error other than 500.
			if(e.getStatusCode() == 500) {
				// Retry with the page parser
				type = 1;
				data = new CollectedData(FacebookStreamManager.TYPE_PARSER_PROFILE_PAGE, accountId);
				data.setAuxData(uid, dbThreads);
				params = new Bundle();
				this.request(data, graphPath, params);
			} else {
				throw e;
			}
		}
		
		return type;
	}
	
	/**
	 * Requests the username itself as the graph path with the user-id parser. It returns data's
	 * aux data after parsing.
	 */
	public Object[] getUsernameId(String accountId, String username) throws ConnectionException {
		
		final int type = FacebookStreamManager.TYPE_PARSER_PROFILE_USERID;
		
		CollectedData data = new CollectedData(type, accountId);
		
		this.request(data, username);
		
		return data.getAuxData();
	}
	
	/**
	 * Reads the account's friend lists from me/friendlists with the friend-lists parser.
	 */
	public Object[] getFriendslists(String accountId, boolean dbThreads) throws ConnectionException {
		int type = FacebookStreamManager.TYPE_PARSER_FRIENDLISTS;
		
		CollectedData data = new CollectedData(type, accountId);
		
		this.request(data, FRIENDSLISTS_PATH);
		
		return data.getAuxData();
	}
	
	/*-----------POSTING------------*/
	
	public Object[] updateStatus(String accountId, String message, String toUid, String link, String privacy, String[] friendsListIds) throws ConnectionException, JSONException{

		// Posts a message and an optional link to toUid/feed. A privacy JSON is added only when
		// posting to the account's own wall.
		String graphPath = String.format(POST_STATUS_PATH, toUid);
		
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		
		if (link != null) {
			params.putString(LINK_PARAM, link);
		}
		
		JSONObject jsonPrivacy = new JSONObject();
		jsonPrivacy.put(VALUE_KEY, privacy);
		
		if(friendsListIds != null) {
			// With friend lists, privacy.friends is SOME_FRIENDS and
			// privacy.allow lists the friend lists to allow.
			jsonPrivacy.put(FRIENDS_KEY, PRIVACY_SOME_FRIENDS);
			// Ids are joined with commas and the trailing comma is cut off, e.g. {"11","22"} gives
			// "11,22". A non-null but empty array has length 0, so substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			StringBuilder allowFriendsId = new StringBuilder(256);
			for(String friendListId : friendsListIds) {
				allowFriendsId.append(friendListId);
				allowFriendsId.append(',');
			}
			jsonPrivacy.put(ALLOW_KEY, allowFriendsId.substring(0, allowFriendsId.length()-1));
		}
		Utils.printLogInfo(TAG, "privacy settings: ", jsonPrivacy);
		
		try {
			// Privacy settings are only sent when posting to the own wall
			if(toUid.equals(AccountManager.getFacebookID(accountId))){
				params.putString(PRIVACY_PARAM, jsonPrivacy.toString());
			}
		} catch (Exception e) {
			// A failed lookup, e.g. a null toUid, only drops the privacy field; the post is still
			// sent.
			Utils.printStackTrace(e);
		}
		
		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_NONE, accountId);
		
		this.request(data, graphPath, params, POST_METHOD);
		
		return data.getAuxData();
	}
	
	/**
	 * The same feed POST as updateStatus with only the message: no link and no privacy field.
	 */
	public Object[] updatePageStatus(String accountId, String message, String toUid) throws ConnectionException {
		
		String graphPath = String.format(POST_STATUS_PATH, toUid);
		
		// This method is used for post status on page
		
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		
		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_NONE, accountId);
		
		this.request(data, graphPath, params, POST_METHOD);
		
		return data.getAuxData();
	}
	
	/**
	 * fileUrl must be a local file path, because openUrl sends the source value as a FileBody read
	 * from that path.
	 */
	public void postPhoto(String accountId, String message, String toUid, String fileUrl) throws ConnectionException {
		
		String graphPath = String.format(POST_PHOTO_PATH, toUid);
		
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		params.putString(SOURCE_PARAM, fileUrl);
		
		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_NONE, accountId);
		
		this.request(data, graphPath, params, POST_METHOD);
		
	}
	
	public void postComment(String accountId, String toUid, String message) throws ConnectionException {
		
		String graphPath = String.format(POST_COMMENTS_PATH, toUid);
		
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		
		// Aux data holds the commented object id and true for the comment parser.
		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_COMMENT, accountId);
		data.setAuxData(toUid, true);
		
		this.request(data, graphPath, params, POST_METHOD);		
	}
	
	/**
	 * Liking is a POST to uid/likes. Unliking is the same POST carrying method=delete, which
	 * openUrl keeps because it sets method only when it is absent. The last aux value is 1 for
	 * like and 0 for unlike.
	 */
	public void like(String accountId, String uid, boolean like) throws ConnectionException {

		String graphPath = String.format(POST_LIKES_PATH, uid);

		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_LIKE, accountId);
		data.setAuxData(uid, true, like ? 1 : 0);

		if(like) {
			this.request(data, graphPath, new Bundle(), POST_METHOD);
		}
		else {
			Bundle params = new Bundle();
			params.putString("method", "delete");
			this.request(data, graphPath, params, POST_METHOD);
		}
	}

	/**
	 * Works like like(accountId, uid, true) but uses the comment-like parser.
	 */
	public void likeComment(String accountId, String uid) throws ConnectionException {

		String graphPath = String.format(POST_LIKES_PATH, uid);

		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_LIKE_COMMENT, accountId);
		data.setAuxData(uid, true, 1);

		this.request(data, graphPath, new Bundle(), POST_METHOD);
	}

	/**
	 * Mirrors likeComment, using a POST with method=delete and 0 as the last aux value.
	 */
	public void unlikeComment(String accountId, String uid) throws ConnectionException {
		
		String graphPath = String.format(POST_LIKES_PATH, uid);

		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_LIKE_COMMENT, accountId);
		data.setAuxData(uid, true, 0);

		Bundle params = new Bundle();
		params.putString("method", "delete");
		this.request(data, graphPath, params, POST_METHOD);		
	}

	/**
	 * Deletes object uid with a POST to its own id carrying method=delete, not with HTTP DELETE.
	 */
	public void delete(String accountId, String uid) throws ConnectionException {

		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_DELETE, accountId);
		data.setAuxData(uid, true);
		
		Bundle params = new Bundle();
		params.putString("method", "delete");
		request(data, uid, params, POST_METHOD);
	}
	
	/**
	 * The same delete call for a comment. dbThreadUid is stored in aux data for the comment-delete
	 * parser.
	 */
	public void deleteComment(String accountId, String uid, String dbThreadUid) throws ConnectionException {

		CollectedData data = new CollectedData(FacebookStreamManager.TYPE_PARSER_DELETE_COMMENT, accountId);
		data.setAuxData(uid, true, dbThreadUid);
		
		Bundle params = new Bundle();
		params.putString("method", "delete");
		request(data, uid, params, POST_METHOD);
	}
}
