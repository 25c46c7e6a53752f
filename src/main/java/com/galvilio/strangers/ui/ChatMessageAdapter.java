/*
 * Backs a chat list view with two row layouts, local (type 0) and remote (type 1). The message
 * list passed in is kept, not copied, and addMessage appends to it while recording the index of
 * each non-local message in a sorted set. getItemViewType reads that set to choose the layout, and
 * getView inflates that layout once per new row and caches its text view in a holder. Messages
 * already in the list at construction, or added to it without addMessage, are not in the set and
 * so show as local.
 */
package com.galvilio.strangers.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lovepiyuapps.livechat.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class ChatMessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ChatMessage> messages;
    /**
     * Positions of messages whose local flag is false. Only addMessage and clear keep this set in
     * step with the list.
     */
    private TreeSet<Integer> remoteIndices = new TreeSet<Integer>();

    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        this.messages = messages;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        return remoteIndices.contains(position) ? 1 : 0;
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

    public void addMessage(ChatMessage message) {
        messages.add(message);
        if (!message.local) {
            // After the add, the new message sits at size minus one. For example, the third
            // message goes to index 2, which is what getItemViewType will later look up.
            remoteIndices.add(messages.size() - 1);
        }

        notifyDataSetChanged();
    }
    public void clear() {
        messages.clear();
        // The set is cleared with the list so that stale indices can't mark future messages at the
        // same positions as remote.
        remoteIndices.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage item = (ChatMessage)getItem(position);
        int type = getItemViewType(position);

        ViewHolder holder;
        // Because getViewTypeCount returns 2, a recycled convertView passed in already has this
        // type's layout and a holder in its tag.
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.chat_message_local, parent, false);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.chat_message_remote, parent, false);
                    break;
            }

            holder = new ViewHolder();
            holder.body = (TextView)convertView.findViewById(R.id.messageBody);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.body.setText(item.text);
        return convertView;
    }

    private static class ViewHolder {
        TextView body;
    }
}
