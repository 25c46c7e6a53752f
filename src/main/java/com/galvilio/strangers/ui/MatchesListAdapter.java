/*
 * Lists matches in a fragment, one row per Match showing a name, an avatar, the last message or a
 * new-match label, and a relative time. Rows are recycled through a ViewHolder, which also keeps
 * the row's current Match. One shared click listener reads that Match to open MatchActivity with
 * its id. Glide loads the avatars, and the image view's tag records what was last requested, so
 * rebinding a row to the same source skips the reload. Hidden matches show the new indicator, and
 * clicking one unhides it.
 */
package com.galvilio.strangers.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.matching.Match;
import com.galvilio.strangers.matching.Message;
import com.galvilio.strangers.matching.Profile;
import com.lovepiyuapps.livechat.R;

import logging.core.AppLog;

import org.ocpsoft.prettytime.PrettyTime;

import java.util.List;

public class MatchesListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Match> matches;
    private Fragment fragment;

    private static class ViewHolder {
        TextView nameText;
        TextView lastMessageText;
        TextView activityText;
        ImageView avatarImage;
        ImageView newIndicator;
        /**
         * The match last bound to this row. getView resets it on every bind, so a click on a
         * recycled row opens the item it currently shows.
         */
        Match match;
    }

    /**
     * A single listener serves every row. It finds its match through the holder stored in the
     * clicked view's tag rather than by position.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder)v.getTag();
            if (viewHolder != null && viewHolder.match != null) {
                // A hidden match is unhidden before it opens, and the list is refreshed so its new
                // indicator disappears.
                if (viewHolder.match.isHidden()) {
                    viewHolder.match.setHidden(false);
                    notifyDataSetChanged();
                }

                Intent i = new Intent(fragment.getActivity(), MatchActivity.class);
                i.putExtra("matchId", viewHolder.match.getMatchId());
                fragment.getActivity().startActivity(i);
            }
        }
    };

    /**
     * The fragment must be attached here, because getActivity supplies the inflater now and later
     * starts MatchActivity.
     */
    public MatchesListAdapter(Fragment fragment, List<Match> matches) {
        this.matches = matches;
        AppLog.log("Initialized with " + this.matches.size() + " size.");
        this.fragment = fragment;

        inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Object getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Match item = (Match)getItem(position);
        // findAction().getProfile() must not be null, because this profile's gender, avatar and
        // name fill the row.
        Profile profile = item.findAction().getProfile();

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.matches_list_item, parent, false);

            holder = new ViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.nameText);
            holder.lastMessageText = (TextView)convertView.findViewById(R.id.lastMessageText);
            holder.activityText = (TextView)convertView.findViewById(R.id.activityText);
            holder.avatarImage = (ImageView)convertView.findViewById(R.id.avatarImage);
            holder.newIndicator = (ImageView)convertView.findViewById(R.id.newIndicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.match = item;

        int defaultId;
        // Gender 2 maps to the female default avatar, 1 to male, and any other value to unknown.
        // This image is both the fallback and the URL placeholder.
        if (profile.getGender() == 2) {
            defaultId = R.drawable.avatar_default_female;
        } else if (profile.getGender() == 1) {
            defaultId = R.drawable.avatar_default_male;
        } else {
            defaultId = R.drawable.avatar_default_unknown;
        }

        // A null or empty avatar URL falls back to the default avatar for the profile's gender.
        String url = profile.getAvatar();
        if (profile.getAvatar() == null || profile.getAvatar().isEmpty()) {
            // The tag key is "default" followed by the gender number; for example, gender 2 gives
            // "default2". If the recycled image view already carries that key, Glide isn't called
            // again.
            if (holder.avatarImage.getTag() == null || !holder.avatarImage.getTag().equals("default" + Byte.toString(profile.getGender()))) {
                holder.avatarImage.setTag("default" + Byte.toString(profile.getGender()));

                Glide
                    .with(fragment)
                    .load(defaultId)
                    .asBitmap()
                    .centerCrop()
                    .into(holder.avatarImage);
            }
        } else if (holder.avatarImage.getTag() == null || !holder.avatarImage.getTag().equals(url)) {
            holder.avatarImage.setTag(url);

            Glide
                .with(fragment)
                .load(url)
                .asBitmap()
                .placeholder(defaultId)
                .centerCrop()
                .into(holder.avatarImage);
        }

        // A null or empty first name shows the anonymous string instead.
        String name = item.findAction().getProfile().getFirstName();
        if (name == null || name.isEmpty()) {
            name = fragment.getString(R.string.anonymous);
        }

        holder.nameText.setText(name);
        holder.newIndicator.setVisibility(item.isHidden() ? View.VISIBLE : View.GONE);

        Message lastMessage = item.getLastMessage();
        // A new PrettyTime is created on every bind. It formats a date relative to now, such as a
        // time some minutes ago.
        PrettyTime prettyTime = new PrettyTime();

        // The typeface is set in both branches because a recycled row keeps the style from its
        // previous bind. Without a last message, the row shows the new-match text in italics and
        // dates it by the match's last activity.
        if (lastMessage != null) {
            holder.lastMessageText.setText(lastMessage.getText());
            holder.lastMessageText.setTypeface(null, Typeface.NORMAL);
            holder.activityText.setText(prettyTime.format(lastMessage.getCreated()));
        } else {
            holder.lastMessageText.setText(R.string.matches_message_new);
            holder.lastMessageText.setTypeface(null, Typeface.ITALIC);
            holder.activityText.setText(prettyTime.format(item.getLastActivity()));
        }

        // The listener is attached on every bind, which covers rows that have just been inflated.
        convertView.setOnClickListener(itemClickListener);
        return convertView;
    }
}
