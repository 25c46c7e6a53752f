package com.galvilio.strangers.activities;

import com.lovepiyuapps.livechat.R;

/**
 * Text chat: the messages, the message input and the chat controls of BaseChatActivity.
 */
public class TextChatActivity extends BaseChatActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.text_chat_layout;
    }
}
