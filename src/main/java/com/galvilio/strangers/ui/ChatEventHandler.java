package com.galvilio.strangers.ui;

import com.galvilio.strangers.activities.BaseChatActivity;
import com.galvilio.strangers.managers.ChatSessionManager;

import org.json.JSONObject;

/**
 * Base handler with empty hooks, for subclasses to override the ones they need.
 */
public class ChatEventHandler {
    public ChatSessionManager.ConnectionType state = ChatSessionManager.ConnectionType.NONE;

    public void onEvent(String senderId, JSONObject data) {
    }

    public void reset() { }
    public void startVideo(BaseChatActivity activity) { }
    public void stopVideo(BaseChatActivity activity) { }
    public void attachViews(BaseChatActivity activity) { }

    /**
     * Releasing stops the video first, so a subclass that overrides stopVideo also stops it on
     * release.
     */
    public void release(BaseChatActivity activity) {
        stopVideo(activity);
    }
}
