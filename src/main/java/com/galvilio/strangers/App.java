/*
 * Sets up the app's shared state. Outside LeakCanary's analyzer process, onCreate plants a
 * reporting log tree, configures Realm and creates the chat socket, chat session, match and avatar
 * managers on the main thread. It then queues the ad request and the push token manager on a
 * background thread. Activities publish themselves into public fields through registerActivity and
 * setCurrentActivity, and the managers read those fields to check that a screen exists before
 * acting on it. buildAdRequest takes its targeting from the chat socket's profile and notifies the
 * home screen once the static adRequest is ready.
 */
package com.galvilio.strangers;

import android.app.Activity;
import android.os.AsyncTask;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvilio.strangers.activities.BaseChatActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.LaunchActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.SetupActivity;
import com.galvilio.strangers.managers.AvatarManager;
import com.galvilio.strangers.managers.ChatSessionManager;
import com.galvilio.strangers.managers.ChatSocket;
import com.galvilio.strangers.managers.FilterManager;
import com.galvilio.strangers.managers.MatchManager;
import com.galvilio.strangers.managers.PushTokenManager;
import com.galvilio.strangers.ui.Logger;
import com.lovepiyuapps.livechat.R;

import timber.log.Timber;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.GregorianCalendar;

@SuppressWarnings("unused")
public class App extends android.support.multidex.MultiDexApplication {

    /**
     * Per-type activity slots, written only through registerActivity, where null clears a slot;
     * the managers test them for null before touching a screen.
     */
    public LaunchActivity launchActivity;
    public SetupActivity setupActivity;
    public HomeActivity homeActivity;
    public SearchActivity searchActivity;
    public BaseChatActivity chatActivity;

    private Activity currentActivity;
    private Activity lastActivity;

    private ChatSocket chatSocket;
    private ChatSessionManager chatSession;
    private FilterManager filterManager;
    private PushTokenManager pushTokenManager;
    private MatchManager matchManager;
    private AvatarManager avatarManager;
    /**
     * Static and null until buildAdRequest finishes on its background thread, so code on the main
     * thread can see null early on.
     */
    public static AdRequest adRequest;
    private RealmConfiguration realmConfig;
    public boolean chatReported;
    public static Tracker tracker;

    public PushTokenManager getPushTokenManager() {
        return pushTokenManager;
    }

    public AvatarManager getAvatarManager() {
        return avatarManager;
    }

    public enum ActivityType {
        launchActivity,
        setupActivity,
        homeActivity,
        searchActivity,
        chatActivity,
    }

    /**
     * Unlike the other managers, the filter manager is created on first call instead of in
     * onCreate, so it can exist even in the leak analyzer process.
     */
    public FilterManager getFilterManager() {
        if (filterManager == null) filterManager = new FilterManager(this);
        return filterManager;
    }

    public ChatSocket getChatSocket() {
        return chatSocket;
    }

    public ChatSessionManager getChatSession() {
        return chatSession;
    }

    public MatchManager getMatchManager() {
        return matchManager;
    }


    /**
     * Synchronized so that two threads calling at once still create a single tracker, configured
     * from the global_tracker XML resource.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * VERBOSE and DEBUG entries are dropped and every other entry goes to Logger.log. A throwable
     * is also sent to Logger.reportError for ERROR or to Logger.reportCrash for WARN. For example,
     * Timber.e(e) logs and reports, while Timber.i with a throwable only logs the message.
     */
    private static class ReportingTree extends Timber.Tree {
        @SuppressWarnings("NullableProblems")
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority == android.util.Log.VERBOSE || priority == android.util.Log.DEBUG) return;

            Logger.log(priority, tag, message);
            if (t != null) {
                if (priority == android.util.Log.ERROR) {
                    Logger.reportError(t);
                } else if (priority == android.util.Log.WARN) {
                    Logger.reportCrash(t);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LeakCanary's heap analysis runs in a separate process that also creates this
        // Application. Skipping setup there means that process never opens Realm or a chat socket,
        // and its manager fields stay null.
        if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            com.squareup.leakcanary.LeakCanary.install(this);
            Timber.plant(new ReportingTree());

            // Init realm DB
            Realm.init(this);
            // When the stored schema does not match version 1, the local database is deleted and
            // recreated rather than migrated, so stored data is lost instead of failing to open.
            RealmConfiguration.Builder configBuilder = new RealmConfiguration.Builder().schemaVersion(1L).deleteRealmIfMigrationNeeded();
            realmConfig = configBuilder.build();
            Realm.setDefaultConfiguration(realmConfig);

            // Set glide tag
            ViewTarget.setTagId(R.id.glide_tag);

            // Delay our ad construction and check for null optional members on startup
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // AsyncTask.execute(Runnable) uses the serial default executor, so this task
                    // and the push token task queued below run one after the other, in this order.
                    buildAdRequest();
                }
            });

            // Created in this order because buildAdRequest, running concurrently, reads
            // chatSocket and only adds targeting if it is already set.
            if (getChatSocket() == null) createChatSocket();
            // onCreate runs once per process, so these fields are still null here and each manager
            // is built on the main thread.
            if (getChatSession() == null) createChatSession();
            if (getMatchManager() == null) createMatchManager();
            if (getAvatarManager() == null) createAvatarManager();

            // Created on a background thread and after the chat socket, since its constructor
            // uploads the token through getChatSocket(); callers must expect null until then.
            if (getPushTokenManager() == null) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        createPushTokenManager();
                    }
                });
            }
        }
    }

    private void createChatSession() {
        this.chatSession = new ChatSessionManager(this);
    }

    private void createAvatarManager() {
        this.avatarManager = new AvatarManager(this);
    }

    private void createPushTokenManager() {
        this.pushTokenManager = new PushTokenManager(this);
    }

    private void createMatchManager() {
        this.matchManager = new MatchManager(this);
    }

    private void createChatSocket() {
        this.chatSocket = new ChatSocket(this);
    }

    /**
     * Builds a targeted request when the socket exists, otherwise an untargeted one. A birthday is
     * set only when day, month and year are all positive, and optInt gives 0 for missing keys. For
     * example, birthYear 1990, birthMonth 3 and birthDay 15 give GregorianCalendar(1990, 2, 15),
     * which is 15 March 1990.
     */
    public void buildAdRequest() {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        if (chatSocket != null) {
            int userGender;
            // Gender maps to the ad SDK codes 0 unknown, 1 male and 2 female; a missing key and
            // any other string both end up as 0.
            switch (chatSocket.profile.optString("gender", "unknown")) {
                default:
                case "unknown":
                    userGender = 0;
                    break;
                case "male":
                    userGender = 1;
                    break;
                case "female":
                    userGender = 2;
                    break;
            }
            adBuilder.setGender(userGender);

            if (chatSocket.getLocation() != null)
                adBuilder.setLocation(chatSocket.getLocation());

            // Profile months are 1-based, GregorianCalendar months are 0-based
            if (chatSocket.profile.optInt("birthDay") > 0 &&
                    chatSocket.profile.optInt("birthMonth") > 0 &&
                    chatSocket.profile.optInt("birthYear") > 0)
                adBuilder.setBirthday(new GregorianCalendar(
                        chatSocket.profile.optInt("birthYear"),
                        chatSocket.profile.optInt("birthMonth") - 1,
                        chatSocket.profile.optInt("birthDay")
                ).getTime());
        }
        adRequest = adBuilder.build();
        // When called from onCreate's background task, onAdRequestReady runs on that background
        // thread.
        if (homeActivity != null) homeActivity.onAdRequestReady();
    }

    /**
     * Casts the activity to the slot's class, so a mismatched type throws ClassCastException;
     * passing null clears the slot.
     */
    public void registerActivity(ActivityType activityType, Activity activity) {
        switch (activityType) {
            case launchActivity:
                this.launchActivity = activity != null ? (LaunchActivity) activity : null;
                break;
            case setupActivity:
                this.setupActivity = activity != null ? (SetupActivity) activity : null;
                break;
            case homeActivity:
                this.homeActivity = activity != null ? (HomeActivity) activity : null;
                break;
            case searchActivity:
                this.searchActivity = activity != null ? (SearchActivity) activity : null;
                break;
            case chatActivity:
                this.chatActivity = activity != null ? (BaseChatActivity) activity : null;
                break;
            default:
                Timber.e("Unknown processActivity class");
                break;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.lastActivity = this.currentActivity = activity;
    }

    /**
     * Falls back from the current activity to the last one, then to the launch screen; returns
     * null if none is set.
     */
    public Activity getActiveActivity() {
        if (currentActivity != null) return currentActivity;
        if (lastActivity != null) return lastActivity;
        return launchActivity;
    }

    public void trackEvent(String category, String action) {
        if (getTracker() == null) return;
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);

        getTracker().send(eventBuilder.build());
    }

}
