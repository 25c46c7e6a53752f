/*
 * Shows the messages of the match held by the MatchActivity host, with the adapter built over the
 * list returned by that match's getMessages. Code that changes those messages calls
 * refreshMessages, which notifies the adapter and scrolls to the end on the UI thread. As in the
 * plain chat list, an autoFade layout attribute makes the list show on touch down and fade out
 * after touch up.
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
import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.ui.MatchMessageAdapter;
import com.galvilio.strangers.ui.ChatMessagesListView;
import com.lovepiyuapps.livechat.R;

public class MatchMessagesFragment extends Fragment {

    private boolean autoFade;

    private ChatMessagesListView messagesList;
    private MatchMessageAdapter adapter;

    @Override
    public void onInflate(Context context, AttributeSet attributeSet, Bundle savedInstanceState) {
        super.onInflate(context, attributeSet, savedInstanceState);

        // Reuses the ChatMessagesFragment styleable; index 0 is its first attribute, and false is
        // used when it is not set.
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, AppResources.Styleables.ChatMessagesFragment);

        if (styledAttributes != null) {
            autoFade = styledAttributes.getBoolean(0, false);

            styledAttributes.recycle();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Built in onCreate, before the view exists, and needs the host to be a MatchActivity with
        // a match available.
        adapter = new MatchMessageAdapter(getActivity(), ((MatchActivity) getActivity()).getMatch().getMessages());
    }

    @Override
    public void onResume() {
        super.onResume();

        scrollToBottom();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_fragment, container, false);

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

                // Returning false keeps the list scrolling under the touch.
                return false;
            }
        });

        return view;
    }

    private void showList() {
        messagesList.setIntercepting(false);

        messagesList.animate().cancel();
        messagesList.setAlpha(1f);
    }

    private void fadeOutList() {
        messagesList.setIntercepting(true);

        // Cancelling first restarts the 2000 ms wait on every touch release; the fade itself then
        // runs for 2000 ms.
        messagesList.animate().cancel();

        if (messagesList.getAlpha() != 0f) {
            messagesList.animate().alpha(0f).setStartDelay(2000).setDuration(2000).start();
        }
    }

    public void refreshMessages() {
        // Posted to the UI thread so callers on other threads can refresh; the fragment must be
        // attached, since getActivity is used directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                scrollToBottom();
            }
        });
    }

    public void scrollToBottom() {
        // Selecting the last row scrolls it into view; with 10 rows it selects index 9.
        messagesList.setSelection(messagesList.getCount() - 1);
    }

}
