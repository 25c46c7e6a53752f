/*
 * Uploads the push token to the server through the chat socket as an "fcmToken" event. The token
 * is read once at construction and re-uploaded by setToken when it changes. A failed emit is
 * remembered so that retryPendingUpload can resend it.
 */
package com.galvilio.strangers.managers;

import com.google.firebase.iid.FirebaseInstanceId;
import com.galvilio.strangers.App;

import timber.log.Timber;

import org.json.JSONObject;

/**
 * Keeps the push notification token uploaded to the server.
 */
public class PushTokenManager {

    private App app;
    private String token;
    private boolean tokenPending;

    public PushTokenManager(App app) {
        this.app = app;
        this.token = FirebaseInstanceId.getInstance().getToken();
        uploadToken();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String newToken) {
        // Uploads only on a real change. The same token does nothing, null to "x" uploads, and "x"
        // to null stores null, after which uploadToken returns early.
        if ((newToken == null ? getToken() != null : getToken() == null || !newToken.equals(getToken()))) {
            this.token = newToken;
            uploadToken();
        }
    }

    public void retryPendingUpload() {
        if (tokenPending) {
            tokenPending = false;
            uploadToken();
        }
    }

    private void uploadToken() {
        if (getToken() == null) return;
        JSONObject tokenJson = new JSONObject();

        try {
            tokenJson.put("token", getToken());
        } catch (Exception e) {
            Timber.e(e);
            return;
        }
        // emit returning false marks the upload as pending for retryPendingUpload.
        tokenPending = !app.getChatSocket().emit("fcmToken", tokenJson);
    }
}
