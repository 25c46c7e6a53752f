package com.galvilio.strangers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Chat lines list. While intercepting (the list faded out), touches go to the list itself and
 * never to its rows.
 */
public class ChatMessagesListView extends ListView {
    private boolean intercepting;

    public ChatMessagesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercepting(boolean intercepting) {
        this.intercepting = intercepting;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return intercepting || super.onInterceptTouchEvent(event);
    }
}
