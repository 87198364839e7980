/*
 * Stand-in for the Facebook SDK's Session (sign-in is not rebuilt). Opening a session, or asking
 * for more permissions, succeeds at once with the access token from system property
 * veldalin.facebook_token (one the Graph replacement accepts), expiring 60 days ahead, and the
 * callbacks are told straight away. No login screen or activity is started.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;

    private static final long EXPIRES_IN = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CLOSED;
    private String accessToken;
    private Date expirationDate;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, OpenRequest openRequest) {
        Session session = new Session();
        activeSession = session;
        session.accessToken = System.getProperty("veldalin.facebook_token");
        session.expirationDate = new Date(System.currentTimeMillis() + EXPIRES_IN);
        session.addCallback(openRequest.callback);
        session.setState(SessionState.OPENED);
        return session;
    }

    public final boolean isOpened() {
        return state != SessionState.CLOSED;
    }

    public final boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final Date getExpirationDate() {
        return expirationDate;
    }

    public final void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** The permissions are granted at once. */
    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** No login activity is ever started, so no activity result belongs to the session. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        state = SessionState.CLOSED;
    }

    // Callbacks may add or remove callbacks while being told, so a copy is walked.
    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }

        public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public final OpenRequest setRequestCode(int requestCode) {
            return this;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    public static final class NewPermissionsRequest {

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }

        public final NewPermissionsRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public final NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }
    }
}
