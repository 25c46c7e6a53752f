/*
 * Shared behaviour of the chat screens. On create, a chat screen registers with App as the chat
 * activity, takes the chat handler from the current chat session, and resets the publisher-control
 * and messages fragments from its layout. While resumed, it keeps the screen on and cancels any
 * chat notification; when paused without finishing, it shows one, and on destroy it cancels the
 * notification and unregisters. It answers the message-input and publisher-control callbacks by
 * passing likes, reports and messages to the App's chat socket. Back and up ask for confirmation
 * first, and a yes stops the chat session before leaving.
 */
package com.galvilio.strangers.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.galvilio.strangers.App;
import com.galvilio.strangers.fragments.ChatMessageInputFragment;
import com.galvilio.strangers.fragments.ChatMessagesFragment;
import com.galvilio.strangers.fragments.PublisherControlFragment;
import com.galvilio.strangers.managers.ChatSocket;
import com.galvilio.strangers.ui.ChatEventHandler;
import com.galvilio.strangers.ui.ChatNotification;
import com.galvilio.strangers.util.CommonUtils;
import com.lovepiyuapps.livechat.R;

import logging.core.AppLog;

public abstract class BaseChatActivity extends BaseActivity implements ChatMessageInputFragment.MessageSender, PublisherControlFragment.PublisherCallback {

    public ChatMessagesFragment messagesFragment;
    public ChatEventHandler chatHandler;

    /**
     * Created on the first pause that is not a finish, then reused for every later show and
     * cancel.
     */
    ChatNotification notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needs this.app, which BaseActivity.onCreate sets, so this call must follow
        // super.onCreate.
        this.app.registerActivity(App.ActivityType.chatActivity, this);

        this.chatHandler = this.app.getChatSession().getChatHandler();

        // Reset the publisher controls
        ((PublisherControlFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragmentPubControl)).refreshButtonIcons();
        // Both fragment lookups rely on the layout inflated by super.onCreate. messagesFragment is
        // kept so that onSend can add sent messages to it.
        this.messagesFragment = (ChatMessagesFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragmentMessages);
        // Clear any messages left in the view
        this.messagesFragment.clearMessages();
    }

    @Override
    public void onPause() {

        // Keep-screen-on holds only while the chat is resumed; onResume adds the flag back.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();

        // A finishing screen shows no notification because the chat is being left rather than
        // moved to the background.
        if (!isFinishing()) {

            if (this.notification == null) {

                this.notification = new ChatNotification(this);
            }

            this.notification.showNotification();
        }
    }

    @Override
    public void onDestroy() {

        if (this.notification != null) {

            this.notification.cancelNotification();
        }

        // Unregisters without checking identity, unlike BaseActivity's current-activity release,
        // which checks that the slot still points at this screen.
        this.app.registerActivity(App.ActivityType.chatActivity, null);

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (this.notification != null) {

            // Returning to the chat removes the notification that onPause showed.
            this.notification.cancelNotification();
        }
    }

    @Override
    public void sendLike() {

        CommonUtils.showToast(this, R.string.chat_like, Toast.LENGTH_SHORT);

        // The toast is shown first, then the socket is asked to send the like.
        this.app.getChatSocket().sendChatLike();
    }

    @Override
    public boolean isSubscriberMuted() {
        // Mute state is not tracked here, and both mute queries return false.
        return false;
    }

    @Override
    public void reportSubscriber() {

        AppLog.debug("onReportSubscriber");

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseChatActivity.this);
        // Nothing is reported until the user taps the send button; cancelling or dismissing the
        // dialog does nothing.
        builder
                .setMessage(R.string.report_dialog_message)
                .setCancelable(true)
                .setPositiveButton(R.string.report_dialog_send, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        sendReport();
                    }
                }).setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    // Called once the user confirmed the report
    public void sendReport() {

        this.app.getChatSocket().reportChat(null);
    }

    @Override
    public boolean isPublisherMuted() {
        return false;
    }

    @Override
    public void cycleCamera() {

    }

    @Override
    public void startSearch() {

        // A new search is started by stopping the current session, but only when the session is
        // active.
        this.app.getChatSession().stopIfActive(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow goes through the same confirm-to-exit dialog as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:

                // Perform back button behavior
                onBackPressed();
                break;
            default:

                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back never leaves at once: it asks first, and choosing no or dismissing the dialog keeps
        // the chat open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exitConfirmation)
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Tears down the session (stop)
                                app.getChatSession().stop();

                                // Calls the framework's back handling directly, because calling
                                // onBackPressed here would show the dialog again.
                                BaseChatActivity.super.onBackPressed();
                            }
                        })
                .setNegativeButton(R.string.no, null);

        builder.show();
    }

    @Override
    public void onSend(final String message) {

        ChatSocket chatSocket = this.app.getChatSocket();

        // Without a chat socket nothing is sent, but the message is still shown locally as the
        // user's own.
        if (chatSocket != null) {

            // Without a socket, nothing is sent.
            chatSocket.sendChatMessage(message);
        }

        // Must run on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Passing true marks the message as the local user's own.
                BaseChatActivity.this.messagesFragment.addMessage(message, true);
            }
        });
    }
}
