/*
 * Moves a chat session through IDLE, SEARCH, CONNECT and CHAT. startSearch opens the search screen
 * from the home screen. startChatConnect schedules either a delayed start or, for video, a timeout
 * while the chat handler resets. startChat opens the video or text chat screen. Every step checks
 * the current state and the socket, and falls back to stopQuietly when the socket is down.
 * stopSession returns the state to IDLE, cancels pending runnables and releases the chat handler.
 * It finishes the chat screen, then either restarts the search or closes the search screen.
 */
package com.galvilio.strangers.managers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galvilio.strangers.App;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.TextChatActivity;
import com.galvilio.strangers.activities.VideoChatActivity;
import com.galvilio.strangers.rtc.VideoCallController;
import com.galvilio.strangers.ui.ChatEventHandler;
import com.galvilio.strangers.ui.ProfileState;
import com.galvilio.strangers.util.CommonUtils;
import com.lovepiyuapps.livechat.R;

import timber.log.Timber;

/**
 * Drives a chat session through its search, connect and chat states.
 */

public class ChatSessionManager {
    /**
     * Set only through initChatHandler: a VideoCallController for GINGERBOX, null otherwise.
     */
    private ChatEventHandler chatHandler;
    /**
     * Not assigned in this class; its chat type picks the path, 1 for video and 2 for text.
     */
    public ProfileState chatConfig;
    /**
     * Set on entering CONNECT and cleared in stopSession, so stopIfActive only acts on a session
     * that reached connect.
     */
    private boolean connectRequested;
    private SessionState state;

    private App app;
    /**
     * Delayed runnables run on the main thread, and cancelCallbacks removes both pending
     * runnables.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable startChatRunnable = new Runnable() {
        @Override
        public void run() {
            if (app.searchActivity != null) {
                startChat();
            }
        }
    };

    /**
     * Fires 30 seconds into a video connect. It shows a toast and calls stopSession(true), which
     * restarts the search if the chat screen permits.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (app.searchActivity != null) {
                app.searchActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(app.searchActivity, R.string.alert_stream_timeout, Toast.LENGTH_SHORT).show();
                        stopSession(true);
                    }
                });
            }
        }
    };

    public ChatSessionManager(App app) {
        Timber.d("Initializing");
        this.app = app;
        setState(SessionState.IDLE);
    }

    public ProfileState getChatConfig() {
        return chatConfig;
    }

    public ChatEventHandler getChatHandler() {
        return chatHandler;
    }

    /**
     * NONE, and any other type, clears the handler and runs the callback synchronously before
     * returning.
     */
    public void initChatHandler(final ConnectionType connectType, final Runnable callback) {
        switch (connectType) {
            case GINGERBOX:
                // Posted to the main looper, so the chatHandler is assigned and the callback runs
                // later, not before this method returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chatHandler = new VideoCallController(app);
                        if (callback != null) callback.run();
                    }
                });
                break;
            default:
                chatHandler = null;
                if (callback != null) callback.run();
                break;
        }
    }

    public SessionState getState() {
        return state;
    }

    private void setState(SessionState sessionState) {
        this.state = sessionState;
        Timber.i("State set: " + sessionState.name());
    }

    /**
     * Requires IDLE and a registered home screen. CLEAR_TOP with SINGLE_TOP reuses a
     * SearchActivity already on top instead of stacking a new one.
     */
    public void startSearch() {
        Timber.d("sendSearch called. Current state: " + state.name());

        if (state == SessionState.SEARCH || app.homeActivity == null) {
            Timber.w("Already in search or homeActivity is not available");
            return;
        } else if (state != SessionState.IDLE) {
            Timber.w("Tried to sendSearch but we weren't searching. State: " + state.name());
            return;
        }

        if (!app.getChatSocket().isConnected()) {
            stopQuietly();
            return;
        }

        setState(SessionState.SEARCH);
        if (app.searchActivity != null) app.searchActivity.suppressPause = true;
        Intent intent = new Intent(app.homeActivity, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.homeActivity.startActivity(intent);
    }

    public void startChatConnect() {
        Timber.d("startChatConnect called. Current state: " + state.name());

        if (state != SessionState.SEARCH) {
            Timber.w("Tried to startChatConnect but we weren't searching. State: " + state.name());
            return;
        }

        if (!app.getChatSocket().isConnected()) {
            stopQuietly();
            return;
        }

        setState(SessionState.CONNECT);
        connectRequested = true;
        // Clears runnables left over from an earlier session before new ones are scheduled.
        cancelCallbacks();

        if (app.searchActivity != null) app.searchActivity.showConnecting();

        // Video chats (type 1) wait for the chatHandler, others start after a short delay
        if (getChatConfig().getChatType() != 1) {
            handler.postDelayed(startChatRunnable, 4000);
        } else {
            handler.postDelayed(timeoutRunnable, 30000);
            // Throws NullPointerException if initChatHandler(GINGERBOX) has not completed by this
            // point.
            getChatHandler().reset();
        }
    }

    public void startChat() {
        Timber.d("startChat called. Current state: " + state.name());

        if (state != SessionState.CONNECT) {
            Timber.w("Tried to startChat but we weren't connecting. State: " + state.name());
            return;
        }

        if (!app.getChatSocket().isConnected()) {
            stopQuietly();
            return;
        }

        // The state becomes CHAT before the search screen check, so if that screen is gone
        // stopQuietly brings it back to IDLE.
        setState(SessionState.CHAT);
        cancelCallbacks();

        if (app.searchActivity == null) {
            stopQuietly();
            return;
        }

        app.searchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Class<?> chatClass;
                switch (getChatConfig().getChatType()) {
                    case 1:
                        chatClass = VideoChatActivity.class;
                        break;
                    case 2:
                        chatClass = TextChatActivity.class;
                        break;
                    default:
                        Timber.e("Tried to get class from unknown chat type");
                        // stop() goes through stopIfActive(false), and since the state is CHAT
                        // with connectRequested set, it ends the session without a new search.
                        stop();
                        return;
                }

                Intent intent = new Intent(app.searchActivity, chatClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                app.searchActivity.startActivity(intent);
            }
        });
    }

    public void stopQuietly() {
        stopSession(false);
    }

    public void stop() {
        stopIfActive(false);
    }

    public void stopIfActive(boolean startSearch) {
        if ((state == SessionState.CONNECT || state == SessionState.CHAT) && connectRequested)
            stopSession(startSearch);
    }

    public void stopSession(final boolean startSearch) {
        Timber.d("Stop called (" + startSearch + "). Current state: " + state.name());
        CommonUtils.doNothing();

        // Returns early only when the socket is connected and the state is not SEARCH, CONNECT or
        // CHAT. For example, connected and IDLE is a no-op, while disconnected and IDLE still runs
        // the full cleanup.
        if (app.getChatSocket().isConnected() &&
                state != SessionState.SEARCH &&
                state != SessionState.CONNECT &&
                state != SessionState.CHAT)
            return;

        connectRequested = false;
        setState(SessionState.IDLE);
        cancelCallbacks();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getChatHandler() != null) {
                    // Runs on the main thread after the state is already IDLE, then drops the
                    // chatHandler through the NONE branch.
                    getChatHandler().release(app.chatActivity);
                    initChatHandler(ConnectionType.NONE, null);
                }
            }
        });

        boolean launchSearch = true;

        // Searches again only when asked to and the chat screen is absent or resumed. For example,
        // startSearch true with a paused chat screen closes the search screen instead.
        if (!startSearch || app.chatActivity != null && !app.chatActivity.resumed) {
            launchSearch = false;
        }

        if (app.chatActivity != null && !app.chatActivity.isFinishing()) app.chatActivity.finish();
        app.getChatSocket().stopChat();

        if (launchSearch) {
            // Posted to the main looper after the release post above, so it runs after that and
            // sees the IDLE state that startSearch requires.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startSearch();
                }
            });
        } else if (app.searchActivity != null && !app.searchActivity.isFinishing()) {
            app.searchActivity.finish();
        }
    }

    private void cancelCallbacks() {
        handler.removeCallbacks(startChatRunnable);
        handler.removeCallbacks(timeoutRunnable);
    }

    public enum SessionState {
        IDLE, SEARCH, CONNECT, CHAT, STOP
    }

    public enum ConnectionType {
        NONE, GINGERBOX
    }
}
