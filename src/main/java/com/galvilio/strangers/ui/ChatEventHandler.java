package com.galvilio.strangers.ui;

import com.galvilio.strangers.activities.BaseChatActivity;
import com.galvilio.strangers.managers.ChatSessionManager;

import org.json.JSONObject;

/**
 * Base handler with empty hooks, for subclasses to override the ones they need.
 */
public class ChatEventHandler {
    public ChatSessionManager.ConnectionType state = ChatSessionManager.ConnectionType.NONE;

    public void onEvent(String name, JSONObject param) {
    }

    public void reset() { }
    public void onPause(BaseChatActivity activity) { }
    public void onConnect(BaseChatActivity activity) { }
    public void onDestroy(BaseChatActivity activity) { }

    /**
     * Resuming is treated as connecting, so a subclass that overrides onConnect also handles
     * resume.
     */
    public void onResume(BaseChatActivity activity) {
        onConnect(activity);
    }
}
