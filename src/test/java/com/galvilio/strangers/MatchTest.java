/*
 * Drives the match feature against a chat server, with the partner as a separate socket.io client.
 * Setup registers a user through such a client, stores its identifier in the app's preferences so
 * the app starts as a returning user, and turns video chat off so searches use text chat. match()
 * then leads one partner through search, text chat and mutual likes, and returns it with the match
 * id the app assigned. The tests check match order, storage in Realm, chat traffic both ways, the
 * profile screen, deleting a match and sync. Socket callbacks run on other threads, while the test
 * thread polls shared fields through runUntil.
 */
package com.galvilio.strangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;

import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.activities.MatchProfileActivity;
import com.galvilio.strangers.activities.TextChatActivity;
import com.galvilio.strangers.managers.MatchManager;
import com.galvilio.strangers.matching.Match;
import com.galvilio.strangers.model.chat.Conversation;
import com.lovepiyuapps.livechat.R;

import io.realm.Realm;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Issue 7, matches: two likes in a text chat make a match, listed newest first and kept in Realm;
 * the match chat sends and receives; the partner's profile screen; deleting a match. The partner
 * is a plain socket.io client against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /** A second client of the chat server: handshake, profile and the events it receives. */
    static class Peer {
        /**
         * The peer owns this connection; tearDown disconnects it.
         */
        final Socket socket;
        /**
         * Each entry is {event name, first argument}; the socket's threads add to it and the test
         * thread reads it, so both sides lock the list.
         */
        final List<Object[]> events = new ArrayList<>();
        /**
         * It is set on a socket thread and polled from the test thread, hence volatile; it stays
         * null until the server's handshake reply.
         */
        volatile String userIdentifier;
        /**
         * It is filled in by match() from the app's side, not by any event the peer receives.
         */
        long matchId;

        Peer(String locale, String profile) throws Exception {
            IO.Options options = new IO.Options();
            // Without forceNew, peers with the same URL could share one underlying connection and
            // so one server session.
            options.forceNew = true;
            socket = IO.socket(System.getProperty("chat.server"), options);
            // Only these three events are recorded, the ones the tests read back through got().
            for (String event : new String[]{"matches", "matchMessages", "matchRemove"}) {
                socket.on(event, args -> {
                    synchronized (events) {
                        events.add(new Object[]{event, args[0]});
                    }
                });
            }
            // The handshake order is: connect, handshake with an empty identifier, the server's
            // reply with a new identifier, then the profile update.
            socket.on("handshake", args -> {
                userIdentifier = ((JSONObject) args[0]).optString("userIdentifier");
                emit("updateProfile", "{profile:" + profile + "}");
            });
            socket.on("connect", args -> emit("handshake", "{userIdentifier:'',locale:'" + locale + "'}"));
            socket.connect();
        }

        void emit(String event, String json) {
            try {
                socket.emit(event, new JSONObject(json));
            } catch (Exception e) {
                // JSONException is checked, so it is rethrown unchecked to keep emit usable inside
                // lambdas.
                throw new RuntimeException(e);
            }
        }

        /**
         * The match is a substring test on the argument's JSON text, so an id or a value can be
         * found without parsing.
         */
        boolean got(String event, String text) {
            synchronized (events) {
                for (Object[] e : events) if (e[0].equals(event) && e[1].toString().contains(text)) return true;
            }
            return false;
        }
    }

    AppDriver driver = new AppDriver();
    ChatServer server;
    List<Peer> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server port is read from the same property the app and the peers connect to.
        server = ChatServer.start(URI.create(System.getProperty("chat.server")).getPort());
        // The app's user is known to the server (a returning user with a birth date), text chat only
        Peer me = peer("en_US", "{gender:'male',birthDay:1,birthMonth:1,birthYear:1990}");
        // Waiting for the stored profile makes sure the birth date is on the server before the
        // peer disconnects.
        assertTrue(driver.runUntil(5000, () -> me.userIdentifier != null && server.user(me.userIdentifier).profile.size() > 0));
        me.socket.disconnect();
        // commit() writes synchronously, so the identifier is on disk before the app launches and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(driver.app()).edit()
                .putString("userIdentifier", me.userIdentifier).commit();
        driver.launch();
        // Clicking the video toggle turns video off and leaves text chat, so starting a chat opens
        // a text chat.
        driver.runUntilTop(HomeActivity.class, 10000).findViewById(R.id.videoChatToggleButton).performClick();
    }

    @After
    public void tearDown() {
        driver.finishAll();
        for (Peer p : peers) p.socket.disconnect();
        server.stop();
    }

    Peer peer(String locale, String profile) throws Exception {
        Peer p = new Peer(locale, profile);
        peers.add(p);
        return p;
    }

    /** A partner searches, the app starts a text chat with it, both like (a match), the app leaves. */
    Peer match(String name) throws Exception {
        // Partners are German female users, which the profile test later expects to see shown.
        Peer partner = peer("de_DE", "{gender:'female',birthDay:15,birthMonth:6,birthYear:1995,firstName:'" + name + "'}");
        assertTrue(driver.runUntil(5000, () -> partner.userIdentifier != null && server.user(partner.userIdentifier).profile.size() > 0));
        // The partner must search first so that the app's own search finds it.
        partner.emit("discoverSearch", "{chatTypes:['text'],distance:0,ages:{min:16,max:99}}");
        driver.top().findViewById(R.id.buttonStartChat).performClick();
        TextChatActivity chat = driver.runUntilTop(TextChatActivity.class, 10000);
        // The like button stays hidden for the first 8 s of a chat, so the clock is skipped ahead
        // before waiting for it.
        driver.skip(Duration.ofSeconds(8)); // the like button shows 8 s into the chat
        assertTrue(driver.runUntil(5000, () -> chat.findViewById(R.id.likeButton).isShown()));
        chat.findViewById(R.id.likeButton).performClick();
        // The match appears only once both sides have liked.
        partner.emit("chatLike", "{}");
        assertTrue(driver.runUntil(5000, () -> find(name) != null));
        // The match id is taken from the app's list, because later messages from the partner must
        // name it.
        partner.matchId = find(name).getMatchId();
        chat.onBackPressed();
        // Leaving a chat asks for confirmation, and the positive button confirms it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        driver.runUntilTop(HomeActivity.class, 5000);
        return partner;
    }

    List<Match> matches() {
        return driver.app().getMatchManager().getMatches();
    }

    Match find(String name) {
        // Matches are found by the partner's first name, so each test gives its partners different
        // names.
        for (Match m : matches()) if (name.equals(m.findAction().getProfile().getFirstName())) return m;
        return null;
    }

    void clickDialog(int button) {
        driver.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Screens may build dialogs from either the support or the platform AlertDialog class, so
        // both are handled.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        driver.run(100);
    }

    /** Home's matches tab, opened from the bottom bar */
    ListView matchesList() {
        HomeActivity home = (HomeActivity) driver.top();
        // Matches live on the friends tab of home's bar.
        home.findViewById(R.id.menu_friends).performClick();
        driver.run(100);
        return (ListView) home.findViewById(R.id.matchesList);
    }

    static String rowText(View view) {
        // Texts are joined in depth-first order, each ending with "|", so a row reads as for
        // example "Bea|New match|…".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(rowText(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    long stored() {
        // Each call opens its own Realm instance and closes it after counting, so no instance
        // stays open between checks.
        Realm realm = Realm.getDefaultInstance();
        long n = realm.where(Conversation.class).findAll().size();
        realm.close();
        return n;
    }

    MatchActivity openMatch() {
        ListView list = matchesList();
        assertTrue(driver.runUntil(3000, () -> list.getChildCount() > 0));
        // Row 0 is the newest match, which is the only one in the tests that use this.
        list.getChildAt(0).performClick();
        return driver.runUntilTop(MatchActivity.class, 5000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void likesMakeMatchesListedNewestFirstAndKept() throws Exception {
        Peer anna = match("Anna");
        // Bea matches after Anna, so Bea's row must come first.
        match("Bea");
        ListView list = matchesList();
        assertTrue(driver.runUntil(3000, () -> list.getChildCount() == 2));
        assertTrue(rowText(list.getChildAt(0)), rowText(list.getChildAt(0)).startsWith("Bea|New match"));
        assertTrue(rowText(list.getChildAt(1)), rowText(list.getChildAt(1)).startsWith("Anna|New match"));
        // The row's avatar receives the partner's default (female) avatar from Glide (native graphics: real pixels)
        ImageView avatar = list.getChildAt(1).findViewById(R.id.avatarImage);
        int female = BitmapFactory.decodeResource(driver.app().getResources(), R.drawable.avatar_default_female).getPixel(48, 48);
        assertTrue(driver.runUntil(3000, () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(28, 28) == female));
        // A message makes Anna's match the newest
        anna.emit("matchMessage", "{matchId:" + anna.matchId + ",text:'Hallo'}");
        // Anna's new message moves her row to the top, and the row shows the last message text
        // instead of "New match".
        assertTrue(driver.runUntil(5000, () -> rowText(list.getChildAt(0)).startsWith("Anna|Hallo")));
        // Kept by Realm: a new manager (as at the next start) loads both with partner and messages
        assertEquals(2, stored());
        // A new manager has no state of its own, so finding both matches proves they were loaded
        // from Realm with the partner's profile and last message.
        MatchManager reloaded = new MatchManager(driver.app());
        assertTrue(driver.runUntil(3000, () -> reloaded.getMatches().size() == 2));
        Match restored = reloaded.getMatchById(anna.matchId);
        assertEquals("Anna", restored.findAction().getProfile().getFirstName());
        assertEquals("Hallo", restored.getLastMessage().getText());
    }

    @Test
    public void matchChatSendsAndReceives() throws Exception {
        Peer partner = match("Anna");
        MatchActivity screen = openMatch();
        ((EditText) screen.findViewById(R.id.messageEdit)).setText("Hi Anna");
        screen.findViewById(R.id.sendButton).performClick();
        // The app's message reaches the partner in a matchMessages batch.
        assertTrue(driver.runUntil(5000, () -> partner.got("matchMessages", "Hi Anna")));
        partner.emit("matchMessage", "{matchId:" + partner.matchId + ",text:'Hallo'}");
        ListView messages = (ListView) screen.findViewById(R.id.chatMessages);
        assertTrue(driver.runUntil(5000, () -> AppDriver.describe(screen).contains("Hi Anna | Hallo")));
        // The own message on the local side, the partner's on the remote side
        assertEquals(0, messages.getAdapter().getItemViewType(0));
        assertEquals(1, messages.getAdapter().getItemViewType(1));
        // An entry without text in a batch is passed over; the rest of the batch is shown
        byte partnerType = screen.getMatch().getMessages().get(1).getType();
        String me = PreferenceManager.getDefaultSharedPreferences(driver.app()).getString("userIdentifier", "");
        server.send(me, "matchMessages", Map.of("matches", List.of(Map.of("id", partner.matchId, "messages", List.of(
                Map.of("id", 3, "senderParticipantId", partnerType, "text", ""),
                Map.of("id", 4, "senderParticipantId", partnerType, "text", "Bye"))))));
        // The empty entry with id 3 is skipped, so "Bye" comes right after "Hallo".
        assertTrue(driver.runUntil(5000, () -> AppDriver.describe(screen).contains("Hallo | Bye")));
        // The skipped entry still does not hold the last id back: it becomes 4.
        assertEquals(4, screen.getMatch().getLastMessageId());
    }

    /** Opened without a match (none given, or one not known), the match screen closes */
    @Test
    public void matchScreenWithoutItsMatchCloses() {
        // Either way the screen closes itself and home is on top again, which runUntilTop checks.
        driver.top().startActivity(new Intent(driver.top(), MatchActivity.class));
        driver.runUntilTop(HomeActivity.class, 5000);
        driver.top().startActivity(new Intent(driver.top(), MatchActivity.class).putExtra("matchId", 42L));
        driver.runUntilTop(HomeActivity.class, 5000);
    }

    @Test
    public void profileShowsPartner() throws Exception {
        match("Anna");
        MatchActivity screen = openMatch();
        shadowOf(screen).clickMenuItem(R.id.action_view_profile);
        String shown = AppDriver.describe(driver.runUntilTop(MatchProfileActivity.class, 5000));
        // The age is whole years since the partner's birth date, computed in UTC so that it
        // matches what the screen shows.
        int age = Period.between(LocalDate.of(1995, 6, 15), LocalDate.now(ZoneOffset.UTC)).getYears();
        // "Germany" comes from the partner's de_DE locale.
        assertTrue(shown, shown.contains("Anna | Female | " + age + " | Unknown | Germany"));
    }

    @Test
    public void deleteRemovesMatch() throws Exception {
        Peer partner = match("Anna");
        shadowOf(openMatch()).clickMenuItem(R.id.action_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ListView list = matchesList();
        // The list's count and the manager's matches must both be empty, and Realm must hold no
        // conversation.
        assertTrue(driver.runUntil(5000, () -> matches().isEmpty() && list.getCount() == 0));
        assertEquals(0, stored());
        // The server dropped it too: the partner's sync gets it back as removed
        partner.emit("getMatches", "{currentMatches:{'" + partner.matchId + "':{id:" + partner.matchId + "}}}");
        assertTrue(driver.runUntil(5000, () -> partner.got("matches", "isRemoved")));
    }

    /** A match the partner deleted goes at the next sync (sent after each handshake) */
    @Test
    public void syncDropsMatchThePartnerRemoved() throws Exception {
        Peer partner = match("Anna");
        partner.emit("matchRemove", "{matchId:" + partner.matchId + "}");
        // The partner's removal is acknowledged with isRemoved before the app syncs.
        assertTrue(driver.runUntil(5000, () -> partner.got("matchRemove", "isRemoved")));
        // Sync is called directly, as the app would after a handshake.
        driver.app().getMatchManager().syncMatches();
        ListView list = matchesList();
        assertTrue(driver.runUntil(5000, () -> matches().isEmpty() && list.getCount() == 0));
        assertEquals(0, stored());
    }
}
