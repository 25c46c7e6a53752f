/*
 * Backs a list of match messages with two row layouts, local (type 0) and remote (type 1). Each
 * row's type comes from the match held by the hosting MatchActivity, so the context given to the
 * constructor must be that activity or the cast fails. getView inflates a layout for each new row
 * and stores its text view in a holder tag so recycled rows only need their text reset.
 */
package com.galvilio.strangers.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.matching.Message;
import com.lovepiyuapps.livechat.R;

import logging.core.AppLog;

import java.util.List;

/**
 * Adapter for match messages. It picks the local or remote layout by comparing the match's own
 * participant id with the message's getType value.
 */
public class MatchMessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Message> messages;
    private Context context;

    public MatchMessageAdapter(Context context, List<Message> messages) {
        this.messages = messages;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        Message item = (Message)getItem(position);

        // This call requires the context to be a MatchActivity whose getMatch returns a non-null
        // match.
        int ownParticipantId = ((MatchActivity)context).getMatch().getParticipantId();
        // For example, if the match's participant id is 5, a message whose getType is 5 uses the
        // local layout, and any other value uses the remote layout.
        return ownParticipantId == item.getType() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message item = (Message)getItem(position);
        int type = getItemViewType(position);

        View curView;
        ViewHolder holder;

        if (convertView == null) {
            switch (type) {
                case 0:
                    curView = inflater.inflate(R.layout.chat_message_local, parent, false);
                    break;
                case 1:
                    curView = inflater.inflate(R.layout.chat_message_remote, parent, false);
                    break;
                // This case is reached only if getItemViewType returns a value other than 0 or 1,
                // which the shown code never does. It logs the error and returns no view.
                default:
                    AppLog.error("Unknown type");
                    return null;
            }

            holder = new ViewHolder();
            holder.body = (TextView)curView.findViewById(R.id.messageBody);
            curView.setTag(holder);
        } else {
            // A recycled view already matches this row's type, since the two types are reported
            // through getViewTypeCount.
            curView = convertView;
            holder = (ViewHolder) curView.getTag();
        }

        holder.body.setText(item.getText());
        return curView;
    }

    private static class ViewHolder {
        TextView body;
    }
}
