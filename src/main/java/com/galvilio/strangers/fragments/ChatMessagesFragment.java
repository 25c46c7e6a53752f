/*
 * Shows a scrolling list of chat messages that the host adds one at a time, each stamped with the
 * current time in seconds. When the autoFade layout attribute is set, the list becomes fully
 * visible on touch down or on a new message and fades out afterwards, with its intercepting flag
 * switched to match. The adapter and list are built in onCreateView, so addMessage, clearMessages
 * and scrollToBottom must not be called before that.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvilio.strangers.AppResources;
import com.galvilio.strangers.ui.ChatMessage;
import com.galvilio.strangers.ui.ChatMessageAdapter;
import com.galvilio.strangers.ui.ChatMessagesListView;
import com.galvilio.strangers.util.CommonUtils;
import com.lovepiyuapps.livechat.R;
import logging.core.AppLog;

import java.util.ArrayList;

public class ChatMessagesFragment extends Fragment {

    /**
     * Read from the fragment's XML attributes; stays false when the fragment is not inflated from
     * a layout or the attribute is absent.
     */
    private boolean autoFade;

    private ChatMessagesListView messagesList;

    private ChatMessageAdapter adapter;

    @Override
    public void onInflate(Context context, AttributeSet attributeSet, Bundle savedInstanceState) {
        super.onInflate(context, attributeSet, savedInstanceState);

        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, AppResources.Styleables.ChatMessagesFragment);

        if (styledAttributes != null) {
            // Index 0 is the first entry of the ChatMessagesFragment styleable, and false is used
            // when it is not set.
            autoFade = styledAttributes.getBoolean(0, false);

            // A TypedArray must be recycled once its values are read.
            styledAttributes.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_fragment, container, false);

        adapter = new ChatMessageAdapter(getActivity(), new ArrayList<ChatMessage>());

        messagesList = (ChatMessagesListView) view.findViewById(R.id.chatMessages);
        messagesList.setAdapter(adapter);
        messagesList.setClickable(false);
        messagesList.setFocusable(false);

        messagesList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (autoFade) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        showList();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        fadeOutList();
                    }
                }

                // Returning false leaves the event unconsumed, so the list still scrolls while
                // touched.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        scrollToBottom();
    }

    private void showList() {
        messagesList.setIntercepting(false);

        messagesList.animate().cancel();
        messagesList.setAlpha(1f);
    }

    private void fadeOutList() {
        messagesList.setIntercepting(true);

        // Cancelling first restarts the delay, so each touch release or new message pushes the
        // fade back.
        messagesList.animate().cancel();

        if (messagesList.getAlpha() != 0f) {
            // Waits 2000 ms and then fades over 2000 ms, so the list is gone about 4 s after the
            // last trigger; no animation starts when it is already transparent.
            messagesList.animate().alpha(0f).setStartDelay(2000).setDuration(2000).start();
        }
    }

    public void addMessage(String message, boolean outgoing) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.text = message;
        chatMessage.local = outgoing;
        chatMessage.timestamp = CommonUtils.currentTimeSeconds();

        adapter.addMessage(chatMessage);

        scrollToBottom();

        if (autoFade) {
            // Showing before fading makes a hidden list visible again for the new message before
            // the fade timer restarts.
            showList();
            fadeOutList();
        }
    }

    public void clearMessages() {
        adapter.clear();
    }

    public void scrollToBottom() {
        messagesList.setSelection(messagesList.getCount() - 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        AppLog.log("On detach");
    }

}
