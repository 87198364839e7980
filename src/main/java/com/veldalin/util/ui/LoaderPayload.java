package com.veldalin.util.ui;

/**
 * The result an AsyncLoader hands to its callbacks: a status (0 ok, 1 failure), optional data
 * (a Bundle, a list of accounts) and an optional error message to show.
 */
public class LoaderPayload {

    private final int mStatus;
    private final Object mData;
    private final String mErrorMessage;

    public LoaderPayload(int status) {
        this(status, null, null);
    }

    public LoaderPayload(int status, Object data) {
        this(status, data, null);
    }

    public LoaderPayload(int status, Object data, String errorMessage) {
        mStatus = status;
        mData = data;
        mErrorMessage = errorMessage;
    }

    public int getStatus() {
        return mStatus;
    }

    public Object getData() {
        return mData;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
