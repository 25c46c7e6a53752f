/*
 * Takes text from an input box and hands it to the attached host activity, sending it off the UI
 * thread. The host becomes the sender in onAttach and is swapped back to a logging-only default in
 * onDetach, so a send after detach only logs. A click on the send button calls sendMessage, which
 * clears the box, may hide the keyboard, and then starts a new thread that calls whichever sender
 * is current at that moment.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galvilio.strangers.App;
import com.galvilio.strangers.activities.BaseChatActivity;
import com.galvilio.strangers.activities.MatchActivity;
import com.lovepiyuapps.livechat.R;
import logging.core.AppLog;

public class ChatMessageInputFragment extends Fragment implements View.OnClickListener {

    /**
     * Fallback used before attach and after detach; it only logs the text.
     */
    private static MessageSender defaultSender = new MessageSender() {
        public void onSend(String message) {
            AppLog.log("Sending chat message: " + message);
        }
    };

    private EditText messageInput;

    /**
     * Volatile because lifecycle callbacks write it on the UI thread while each send thread reads
     * it.
     */
    private volatile MessageSender sender = defaultSender;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppLog.log("On attach");

        // This assignment compiles only because both activity types implement MessageSender.
        sender = context instanceof BaseChatActivity ? (BaseChatActivity) context : (MatchActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View view = inflater.inflate(R.layout.message_input_fragment, container, false);

        ((ImageButton) view.findViewById(R.id.sendButton)).setOnClickListener(this);

        messageInput = (EditText) view.findViewById(R.id.messageEdit);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        AppLog.log("On detach");

        sender = defaultSender;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sendButton:
                sendMessage();
                break;
        }
    }

    public void sendMessage() {
        // Null until onCreateView has run, and in that case a send does nothing.
        if (messageInput != null) {
            // Captured before the box is cleared, so the thread still gets the typed text;
            // whitespace-only text is not empty and is still sent.
            final String message = messageInput.getText().toString();
            if (!message.isEmpty()) {
                messageInput.setText("");

                if (getActivity() instanceof BaseChatActivity && ((App) getActivity()
                        .getApplication()).getChatSession().getChatConfig().getChatType() == 1) {
                    messageInput.clearFocus();
                    ((BaseChatActivity) getActivity()).hideKeyboard();
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sender.onSend(message);
                    }
                }).start();
            }
        }
    }

    public interface MessageSender {
        void onSend(String message);
    }

}
