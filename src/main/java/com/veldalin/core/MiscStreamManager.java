/*
 * Turns HTTP responses from various media-upload and link-shortening services into results the app
 * can use, choosing the handler by the parser-type code carried in each CollectedData.
 * parseResponse builds a Jackson parser over the body and dispatches on the type. The JSON
 * handlers walk a top-level object for one key. The XML handlers instead read the whole body as a
 * string and feed it to a SAX handler. Results land in the static fields tweetPhotoLink, mediaUrl
 * and mediaUrlError, in the shortUrls map, in the url column of the matching Attachments row, or
 * back in the request's aux data. In testing mode the body comes from getHttpData() and is cleared
 * afterwards; otherwise it comes from the HTTP entity and the connection is closed.
 */
package com.veldalin.core;

import android.content.ContentValues;
import android.text.Html;
import android.text.TextUtils;

import com.veldalin.common.CollectedData;
import com.veldalin.common.MediaServiceResponseHandler;
import com.veldalin.common.TwitlongerResponseHandler;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.AndroidHttpClient;
import com.veldalin.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Manages all the different parsings of the other HttpResponses that are not known type with the methods of the other managers
 */
public final class MiscStreamManager {

    /**
     * Tag passed to every log call in this class, so the raw bodies and parse messages can be
     * filtered in the log.
     */
    private static final String TAG = "MISC.STREAM";
    /**
     * Created lazily on the first parseResponse call and then reused by every later call; the
     * handlers only get parsers made from it.
     */
    private static JsonFactory JSON_FACTORY = null; //TODO maybe it is good idea to make Singleton for this class and this field initialize for each class who needs to use JsonFactory

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private MiscStreamManager(){}

    /**
     * Written by parseTweetPhoto with the value of the big-image key. It is never reset before
     * parsing, so a reply without that key leaves the previous value in place.
     */
    public static String tweetPhotoLink;
    /**
     * Shared result slot for the Twitpic, Mobypicture, Twitvid and media-service handlers, so the
     * last response parsed wins. The JSON handlers do not clear it first, so a reply without the
     * expected key keeps the earlier URL, and that URL is then written to the attachment row.
     */
    public static String mediaUrl;
    /**
     * Set only when the media-service XML handler reports a nonzero error code; nothing in this
     * class sets it back to zero.
     */
    public static int mediaUrlError;
    
    /**
     * Maps each long link to its shortened form and is filled by the TinyURL, bit.ly and Google
     * handlers. Nothing here removes entries. The capacity of 3 is only an initial sizing hint for
     * the HashMap.
     */
    public static final HashMap<String, String> shortUrls = new HashMap<String, String>(3);
    
    private static final String GOOGLE_SHORTURL_KEY = "id";//key for the short url in google encoded response on the google reply
    private static final String MEDIAURL_KEY = "MediaUrl";//key for the media url value in the json
    
    //name for the fields inside the json object (= keys for tags)
    private static final String ERROR_KEY = "error";
    private static final String URL_KEY = "url";//the same like media url key here
    /**
     * Name of the nested object in a bit.ly reply whose url field holds the short link.
     */
    private static final String DATA_KEY = "data";
    /**
     * Matched case-insensitively in parseTweetPhoto, as are all the keys here.
     */
    private static final String TWEET_PHOTO_BIG_IMAGE_KEY = "BigImageUrl";
 // TwitVid.com's media url
    private static final String MEDIA_URL_KEY = "media_url";
    
    // Please, if you add some type, comment it and parsers
    public static final int TYPE_PARSER_NONE = 0;
    /**
     * Codes compared against data.getParserType() in parseResponse. Code 7 is not assigned. NONE
     * and the HS codes reach the default branch, so no parsing happens for them, but the response
     * is still closed or cleared at the end.
     */
    public static final int TYPE_PARSER_MEDIA_SERVICE = 1;
    public static final int TYPE_PARSER_MOBYPICTURE = 2;
    public static final int TYPE_PARSER_BITLY = 3;
    public static final int TYPE_PARSER_TINY = 4;
    public static final int TYPE_PARSER_TWEETPHOTO = 5;
    public static final int TYPE_PARSER_TWITPIC = 6;
    public static final int TYPE_PARSER_TWITVID = 8;
    public static final int TYPE_PARSER_TWITLONGER_UPDATE = 9;
    public static final int TYPE_PARSER_GOOGLE_SHORT_URL = 10;
    public static final int TYPE_PARSER_HS_CREATE_ACCOUNT = 11;
    public static final int TYPE_PARSER_HS_NETWORKS = 12;
    public static final int TYPE_PARSER_HS_FEATURE = 13;

    /**
     * Parses the response of a miscellaneous service according to the parser type of the data
     * @param data http data collected with some http HttpRequest class
     */
    protected static void parseResponse(CollectedData data) {
        // Lazy creation of the factory; after the first call every response reuses this one
        // instance.
        if ( JSON_FACTORY == null ) {
            JSON_FACTORY = new JsonFactory();
        }
        int typeParser = data.getParserType();
        JsonParser jp = null;
        
        // In testing mode the raw body is logged before parsing, which makes the handlers' input
        // visible.
        if ( BaseServiceManager.IS_TESTING_MODE ) {
            Utils.printLogInfo(TAG, data.getHttpData());
        }
        
        // Testing mode parses the stored string, while live mode parses the un-gzipped entity
        // stream. If creation throws, jp stays null and the response is released at once. The JSON
        // handlers then fail on jp.nextToken() inside their own try block and only log the error.
        try {
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                jp = JSON_FACTORY.createJsonParser(data.getHttpData());
            } else {
                jp = JSON_FACTORY.createJsonParser(AndroidHttpClient.getUngzippedContent(data.getHttpEntity()));
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
        
        // The media-service and Twitlonger handlers declare checked XML and IO exceptions, so only
        // those two calls are wrapped here. An unchecked exception from any other handler
        // propagates out of this method.
        switch (typeParser) {
            case TYPE_PARSER_TWEETPHOTO: {
                parseTweetPhoto(jp, data);
                break;
            } case TYPE_PARSER_TWITPIC: {
                parseTwitpic(jp, data);
                break;
            } case TYPE_PARSER_BITLY: {
                parseBitLy(jp, data);
                break;
            } case TYPE_PARSER_TINY: {
                parseTinyUrl(jp, data);
                break;
            } case TYPE_PARSER_MOBYPICTURE: {
                parseMobypictureResponse(jp, data);
                break;
            } case TYPE_PARSER_TWITVID: {
                parseTwitvid(jp, data);
                break;
            }
            case TYPE_PARSER_MEDIA_SERVICE:
                try {
                    parseMediaServiceResponse(jp, data);
                } catch (Exception e){
                    Utils.printStackTrace(e);
                }
                break;
            case TYPE_PARSER_TWITLONGER_UPDATE:
                try {
                    parseTwitlonger(jp, data);
                } catch (Exception e){
                    Utils.printStackTrace(e);
                }
                break;
            case TYPE_PARSER_GOOGLE_SHORT_URL: {
                parseGoogleShortUrls(jp, data);
                break;
            }
            default:
                break;
        }
        // Closes the parser only if the handler left it open. The isClosed check keeps a second
        // close off parsers the handler already closed.
        if(jp != null && !jp.isClosed()) {
            try{
                jp.close();
            }catch (IOException e){
                Utils.printStackTrace(e);
            }
        }
        // Releases the response again whatever branch ran, including the default branch, which
        // reads nothing.
        if ( BaseServiceManager.IS_TESTING_MODE ) {
            data.setHttpData(null);
        } else {
            data.closeConnection();
        }
    }
    
    /**
     * Reads the top-level object one field at a time: getCurrentName takes the key, nextValue
     * moves onto its value, and getText stores it when the key is the big-image key. Anything
     * other than an object at the start is only logged.
     */
    private static void parseTweetPhoto(JsonParser jp, CollectedData data) {

        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    name = jp.getCurrentName();
                    jp.nextValue();
                    if (TWEET_PHOTO_BIG_IMAGE_KEY.equalsIgnoreCase(name)) {//this is the name of the value
                        tweetPhotoLink = jp.getText();
                    }
                }
            } else {
                Utils.printLogInfo(TAG, "no valid json object");
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            // The finally block closes the parser and releases the response even when parsing
            // threw, for example on malformed JSON.
            if(jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
    
  
    /**
     * Finds the url field in the reply, then copies it into the Attachments row whose path equals
     * aux data element 0, and notifies observers of that URI. For example, aux data {"/a.jpg"}
     * with a reply whose url is U leads to an update that sets url to U where path is /a.jpg.
     */
    private static void parseTwitpic(JsonParser jp, CollectedData data) {

        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    name = jp.getCurrentName();
                    jp.nextValue();
                    if (URL_KEY.equalsIgnoreCase(name)) {//this is the name of the value
                        mediaUrl = jp.getText();
                    }
                }
                // The parser is closed and the response released before the database update, so
                // the connection is not held while the content resolver works.
                jp.close();
                if ( BaseServiceManager.IS_TESTING_MODE ) {
                    data.setHttpData(null);
                } else {
                    data.closeConnection();
                }

                // The update runs only when aux data holds at least one element, and that element
                // is cast to a String file path. Without aux data, only mediaUrl is set.
                Object[] dataObj = data.getAuxData();

                if ( dataObj != null && dataObj.length > 0 ) {
                    String filePath = (String)dataObj[0];
                    ContentValues cv = new ContentValues(1);
                    cv.put("url", mediaUrl);

                    DbProvider.contentResolver.
                            update(DB.Attachments.URI, cv, "path = ?",
                            new String[]{filePath});
                    // Notifies observers of the whole Attachments URI with no excluded observer
                    // and syncToNetwork false, so lists showing attachments reload.
                    DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
                }
            } else {
                Utils.printLogInfo(TAG, "no valid json object");
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
    
    


    /**
     * The body is plain text, not JSON: Html.fromHtml strips markup and decodes entities, and the
     * result becomes the short URL. The body is read through getHttpData() in both modes. Aux data
     * must hold the long link at index 0, because a null or empty array throws here outside any
     * try block.
     */
    private static void parseTinyUrl(JsonParser jp, CollectedData data) {
        String longLink = (String)data.getAuxData()[0];
        String shortUrl = Html.fromHtml(data.getHttpData()).toString();
        shortUrls.put(longLink, shortUrl);
       
        // The JSON parser is never read here; it is only closed so the stream behind it is
        // released.
        if (jp != null) {
            try {
                jp.close();
            } catch (IOException e) {
                Utils.printStackTrace(e);
            }
        }
        if ( BaseServiceManager.IS_TESTING_MODE ) {
            data.setHttpData(null);
        } else {
            data.closeConnection();
        }
    }

    /**
     * Walks the top-level object, skipping each field until data. Inside data it keeps url and
     * skips every other field. For example, a reply with status_code 200 and data holding long_url
     * L and url S skips status_code and long_url, finds S, and stores the long link mapped to S.
     */
    private static void parseBitLy(JsonParser jp, CollectedData data) {
        String longLink = null;
        Object[] datObj = data.getAuxData();
        // A missing aux data array leaves longLink null. The HashMap still accepts a null key, so
        // the short URL is then stored under null.
        if (datObj != null) {
            longLink = (String)datObj[0];
        }
        try {
        	if (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    name = jp.getCurrentName();
                    jp.nextValue();
                    if (DATA_KEY.equalsIgnoreCase(name)) {
                    	String uName = null;
                    	String shortUrl = null;
                    	while (jp.nextToken() != JsonToken.END_OBJECT) {
                            uName = jp.getCurrentName();
                            jp.nextValue();
                            if (URL_KEY.equalsIgnoreCase(uName)) {
                            	shortUrl = jp.getText();
                            } else {
                            	// skipChildren does nothing on a scalar and jumps to the matching
                            	// end token on a nested object or array, so nested values inside
                            	// data are not mistaken for its own fields.
                            	jp.skipChildren();
                            }
                            // Stops reading data once both links are known; this can happen only
                            // when the long link came from aux data.
                            if (shortUrl != null && longLink != null) {
                            	break;
                            }
                    	}
                    	if (shortUrl != null) {
                    		shortUrls.put(longLink, shortUrl);
                    	}
                    	// Leaves the outer loop after data is handled, so any fields after it are
                    	// never read.
                    	break;
                    } else {
                    	// Skips the nested content of fields other than data, so their inner keys
                    	// are never matched.
                    	jp.skipChildren();
                    }
                }
            } else {
                Utils.printLogInfo(TAG, "no valid json object");
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
    
    /**
     * Public marker stored in shortUrls when a Google shortener reply has no id field, so callers
     * can tell failure from a real short link.
     */
    public static final String ERROR_LINK = "ERROR_LINK";
    
    /**
     * Reads the id field of the top-level object as the short link. shortLink starts as
     * ERROR_LINK, so a well-formed object without id maps the long link to that marker. A reply
     * that is not an object stores nothing at all.
     */
    private static void parseGoogleShortUrls(JsonParser jp, CollectedData data) {
        String linkLong = null;
        Object[] datObj = data.getAuxData();
        if (datObj != null) {
            linkLong = (String)datObj[0];
        }
        String shortLink = ERROR_LINK;

        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    name = jp.getCurrentName();
                    jp.nextValue();
                    if (GOOGLE_SHORTURL_KEY.equalsIgnoreCase(name)) {//this is the name of the value
                    	shortLink = jp.getText();
                    }
                }
                jp.close();
                if ( BaseServiceManager.IS_TESTING_MODE ) {
                    data.setHttpData(null);
                } else {
                    data.closeConnection();
                }
                
                // The mapping is stored and logged only when aux data supplied the long link.
                if (linkLong != null) {
                	shortUrls.put(linkLong, shortLink);
                	Utils.printLogInfo(TAG, linkLong, "->", shortLink);
                }
                
            } else {
                Utils.printLogInfo(TAG, "no valid json object");
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
    

    /**
     * Same flow as the Twitpic handler: url from the reply goes into mediaUrl and then into the
     * Attachments row matching the path in aux data element 0.
     */
    private static void parseMobypictureResponse(JsonParser jp, CollectedData data) {
        try {

            if (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    name = jp.getCurrentName();
                    jp.nextValue();
                    if (URL_KEY.equalsIgnoreCase(name)) {//this is the name of the value
                        mediaUrl = jp.getText();
                    }
                }
                jp.close();
                if ( BaseServiceManager.IS_TESTING_MODE ) {
                    data.setHttpData(null);
                } else {
                    data.closeConnection();
                }
                Object[] dataObj = data.getAuxData();
                if ( dataObj != null && dataObj.length > 0 ) {
                    String filePath = (String)dataObj[0];
                    ContentValues values = new ContentValues(1);
                    values.put("url", mediaUrl);

                    DbProvider.contentResolver.update(DB.Attachments.URI,
                            values,
                            "path = ?",
                            new String[]{filePath});

                    DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
                }
            } else {
                Utils.printLogInfo(TAG, "no valid json object");
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }

    }
    
    
    /**
     * Same flow as the Twitpic handler, but the link is read from the media_url key.
     */
    private static void parseTwitvid(JsonParser jp, CollectedData data) {

        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    name = jp.getCurrentName();
                    jp.nextValue();
                    if (MEDIA_URL_KEY.equalsIgnoreCase(name)) {//this is the name of the value
                        mediaUrl = jp.getText();
                    }
                }
                jp.close();
                if ( BaseServiceManager.IS_TESTING_MODE ) {
                    data.setHttpData(null);
                } else {
                    data.closeConnection();
                }
                Object[] dataObj = data.getAuxData();
                if ( dataObj != null && dataObj.length > 0 ) {
                    String filePath = (String)dataObj[0];
                    ContentValues values = new ContentValues(1);
                    values.put("url", mediaUrl);

                    DbProvider.contentResolver.update(DB.Attachments.URI,
                            values,
                            "path = ?",
                            new String[]{filePath});

                    DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
                }
            } else {
                Utils.printLogInfo(TAG, "no valid json object");
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
    
    /**
     * The method is for parsing CollectedData received from some of the media providers
     */
    private static void parseMediaServiceResponse(JsonParser jp, CollectedData data) throws ParserConfigurationException, SAXException, IOException {
        // This reply is XML, so the JSON parser is never read. The entity is turned into one
        // string and the parser is only closed.
        String response = null;
        
        if ( BaseServiceManager.IS_TESTING_MODE ) {
            response = data.getHttpData();
        } else {
            // The nested finally blocks make sure consumeContent runs after the conversion
            // attempt, and that the parser is closed and the connection released, even when
            // conversion throws. A failed conversion leaves response null.
            try {
                HttpEntity entity = data.getHttpEntity();
                try {
                    response = BaseServiceManager.convertToString(entity);
                } catch (Exception e) {
                    Utils.printStackTrace(e);
                } finally {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
            } finally {
                if(jp != null && !jp.isClosed()) {
                    try {
                        jp.close();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
                data.closeConnection();
            }
        }
        // A null or empty body is logged as a connection error, and no field or row is touched.
        if ( !TextUtils.isEmpty(response) ) {
            // A fresh SAX parser is built for every response. The handler collects an error code
            // and a media URL while the string is parsed.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp;

            sp = spf.newSAXParser();

            final XMLReader xmlr = sp.getXMLReader();
            MediaServiceResponseHandler rh = new MediaServiceResponseHandler();
            xmlr.setContentHandler(rh);
            xmlr.parse(new InputSource(new StringReader(response)));
            
            // A nonzero error code is recorded in mediaUrlError and the attachment is left alone.
            // With code zero the URL is written to the row matching aux data element 0. mediaUrl
            // is updated only in that case, when a path is present.
            if (rh.getErrorCode() != 0) {
                mediaUrlError = rh.getErrorCode();
            } else {
                Object[] dataObj = data.getAuxData();
                if ( dataObj != null && dataObj.length > 0 ) {
                    String filePath = (String)dataObj[0];
                    ContentValues values = new ContentValues(1);
                    values.put("url", rh.getMediaUrl());
                    mediaUrl = rh.getMediaUrl();

                    DbProvider.contentResolver.update(DB.Attachments.URI, 
                            values,
                            "path = ?",
                            new String[]{filePath});
                    DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
                }
            }
            // Closes the parser and releases the response again, which covers the testing-mode
            // path that skipped the earlier block.
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        } else {
            Utils.printLogInfo(TAG, "Connection error");
        }
    }
    
    /**
     * Reads the whole XML reply as a string the same way as the media-service handler, then lets
     * the handler extract the message content and id.
     */
    private static void parseTwitlonger(JsonParser jp, CollectedData data) throws ParserConfigurationException, SAXException, IOException {

        String response = null;
        
        if ( BaseServiceManager.IS_TESTING_MODE ) {
            response = data.getHttpData();
        } else {
            try {
                HttpEntity entity = data.getHttpEntity();
                try {
                    response = BaseServiceManager.convertToString(entity);
                } catch (Exception e) {
                    Utils.printStackTrace(e);
                } finally {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
            } finally {
                if(jp != null && !jp.isClosed()) {
                    try {
                        jp.close();
                    } catch (IOException e) {
                        Utils.printStackTrace(e);
                    }
                }
                data.closeConnection();
            }
        }
        if ( !TextUtils.isEmpty(response) ) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp;

            sp = spf.newSAXParser();

            final XMLReader xmlr = sp.getXMLReader();
            TwitlongerResponseHandler rh = new TwitlongerResponseHandler();
            xmlr.setContentHandler(rh);
            xmlr.parse(new InputSource(new StringReader(response)));
            
            String tweetContent = rh.getContent();
            String messageId = rh.getId();

            // Only when both content and id were found is aux data replaced with the pair
            // (content, id); the caller reads the result from there. Otherwise aux data keeps its
            // request values.
            if (tweetContent != null && messageId != null) {
                data.setAuxData(tweetContent, messageId);
            }
            
            if(jp != null && !jp.isClosed()) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        } else {
            Utils.printLogInfo(TAG, "Connection error");
        }

    }
    

    
    /**
     * Looks for an error object at the top level and takes its message field. For example, an
     * error object holding code 1 and message M skips code and stores M. The result replaces aux
     * data, or null is stored when no error or message was found. A reply that is not an object
     * leaves aux data unchanged.
     */
    private static void parseHSCreateAccount(JsonParser jp, CollectedData data) {
        String errorMsg = null;

        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    name = jp.getCurrentName();
                    jp.nextValue();
                    if(ERROR_KEY.equalsIgnoreCase(name)) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            name = jp.getCurrentName();
                            jp.nextValue();
                            if ("message".equalsIgnoreCase(name)) {//this is the name of the value
                                errorMsg = jp.getText();
                                break;
                            }
                            // Skips the nested content of error fields other than message before
                            // moving to the next field.
                            jp.skipChildren();
                        }
                        break;
                    }
                    // Skips the nested content of top-level fields other than error, so their
                    // inner keys are not read as top-level ones.
                    jp.skipChildren();
                }
                jp.close();
                if ( BaseServiceManager.IS_TESTING_MODE ) {
                    data.setHttpData(null);
                } else {
                    data.closeConnection();
                }
                // Runs after the connection is released, so the message is handed back through aux
                // data rather than read from the response later.
                data.setAuxData(errorMsg);
            } else {
                Utils.printLogInfo(TAG, "no valid json object");
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if(jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    Utils.printStackTrace(e);
                }
            }
            if ( BaseServiceManager.IS_TESTING_MODE ) {
                data.setHttpData(null);
            } else {
                data.closeConnection();
            }
        }
    }
}
