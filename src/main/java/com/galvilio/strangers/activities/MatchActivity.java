/*
 * Shows the chat for one Match, looked up through the match manager by the matchId extra.
 * Without a valid match the activity finishes and the base skips its layout. It binds the match to
 * itself with setContext for its lifetime and titles the bar with the participant's first name. As
 * a ChatMessageInputFragment.MessageSender, its onSend turns text into a Message sent through the
 * app's ChatSocket. The menu opens the participant's profile, shows a video-unavailable notice, or
 * deletes the match after confirmation.
 */
package com.galvilio.strangers.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.galvilio.strangers.App;
import com.galvilio.strangers.matching.Match;
import com.galvilio.strangers.matching.Message;
import com.galvilio.strangers.matching.Profile;
import com.galvilio.strangers.fragments.ChatMessageInputFragment;
import com.galvilio.strangers.fragments.MatchMessagesFragment;
import com.lovepiyuapps.livechat.R;

import java.util.Date;

import timber.log.Timber;

public class MatchActivity extends BaseActivity implements ChatMessageInputFragment.MessageSender {
    /**
     * Set in onCreate from the matchId extra. The other methods read it without a null check, so
     * they rely on onCreate having found the match.
     */
    private Match match;

    /**
     * Public, and looked up from the support fragment manager by R.id.messagesFragment.
     */
    public MatchMessagesFragment messagesFragment;

    public Match getMatch() {
        return this.match;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.match_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 0 is the default when the extra is absent, so a match id of 0 is treated as missing.
        long matchId = getIntent().getLongExtra("matchId", 0);
        if (matchId == 0) {
            Timber.e("Received no matchId via intent");
            finish();
            super.onCreate(savedInstanceState);
        } else {
            this.match = ((App) getApplication()).getMatchManager().getMatchById(matchId);
            if (this.match == null) {
                Timber.e("Received invalid match via intent");
                finish();
                super.onCreate(savedInstanceState);
            } else {
                super.onCreate(savedInstanceState);

                if (getSupportActionBar() != null) {
                    String firstName = this.match.findAction().getProfile().getFirstName();
                    // A null or empty first name is shown as the anonymous string.
                    if (firstName == null || firstName.isEmpty()) {
                        firstName = getString(R.string.anonymous);
                    }
                    getSupportActionBar().setTitle(firstName);
                }

                this.messagesFragment =
                        (MatchMessagesFragment) getSupportFragmentManager().findFragmentById(R.id.messagesFragment);

                AdView adView = (AdView) findViewById(R.id.adView);
                adView.loadAd(App.adRequest);

                // Paired with setContext(null) in onDestroy.
                this.match.setContext(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (this.match != null) {
            this.match.setContext(null);
        }

        super.onDestroy();
    }

    private void openProfile() {
        Intent i = new Intent(this, MatchProfileActivity.class);

        // MatchProfileActivity reads these extras with typed getters: age and gender as byte,
        // distance as short. If a getter here returned a different type, the reader would fall
        // back to its default of 0.
        Profile profile = this.match.findAction().getProfile();
        i.putExtra("matchId", this.match.getMatchId());
        i.putExtra("firstName", profile.getFirstName());
        i.putExtra("avatar", profile.getAvatar());
        i.putExtra("age", profile.getAge());
        i.putExtra("gender", profile.getGender());
        i.putExtra("distance", profile.getDistance());
        i.putExtra("countryCode", profile.getCountryCode());
        i.putExtra("city", profile.getCity());

        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.match_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation is left to the base class.
                return super.onOptionsItemSelected(item);

            case R.id.action_view_profile:
                openProfile();
                break;

            case R.id.action_video_chat:
                showVideoUnavailableDialog();
                break;

            case R.id.action_delete:
                showDeleteDialog();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onSend(String text) {
        Message message = new Message();
        message.setCreated(new Date());
        // The new id is one past the match's last message id; for example, last id 41 gives 42.
        // The message is handed to sendMatchMessage, and nothing is added to messagesFragment here.
        message.setId(this.match.getLastMessageId() + 1);
        message.setText(text);
        message.setType(this.match.getParticipantId());

        super.app.getChatSocket().sendMatchMessage(this.match, message);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reloadAdView();
    }

    private void showVideoUnavailableDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.match_video_unavailable_title);
        alertDialog.setMessage(getResources().getString(R.string.match_video_unavailable));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getResources().getString(R.string.acknowledge),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void showDeleteDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.match_delete_title);
        alertDialog.setMessage(getResources().getString(R.string.match_delete));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() only schedules the close, so both remove calls after it still
                        // run with match set. sendMatchRemove is called before the match is
                        // dropped from the match manager.
                        dialog.dismiss();
                        finish();
                        app.getChatSocket().sendMatchRemove(match);
                        app.getMatchManager().removeMatch(match);
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
