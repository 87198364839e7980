/*
 * Carries the details of a failed network request: a kind, either connection or authentication;
 * the HTTP status code and response body; and a string resource id for a message to show. All of
 * these can also be set after construction.
 */
package com.veldalin.util;

import com.veldalin.R;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 5450268968938682684L;
    
    public static final int TYPE_CONNECTION = 0;
    public static final int TYPE_AUTHENTICATION = 1;
    
    private int type = ConnectionException.TYPE_CONNECTION;
    private String responseBody = null;
    /**
     * Stays 200 unless a constructor or setter supplies a status, so the message and throwable
     * constructors report 200.
     */
    private int statusCode = 200;
    
    /**
     * Defaults to the generic connection error text whatever the type; callers pick another
     * message with setTextId.
     */
    private int textId = R.string.error_connection; 

    public ConnectionException(int type, int statusCode, String responseBody) {
        // Example: status 401 with body "denied" gives the message "401/denied".
        super(statusCode + "/" + responseBody);
        this.type = type;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public ConnectionException(int type, int statusCode, String responseBody, Throwable cause) {
        super(statusCode + "/" + responseBody, cause);
        this.type = type;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return this.responseBody;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
    
    public void setTextId(int textId) {
        this.textId = textId;
    }
    
    public int getTextId() {
        return this.textId;
    }
}
