/*
 * Stand-in for the chat backend (https://chat.backend.example) that ChatSocket talks to: a small
 * socket.io server on netty-socketio that keeps users, sessions, the search queue, chats and
 * matches in memory, and answers every event ChatSocket emits with the payloads ChatSocket reads.
 * Start: java chatserver.ChatServer [port] (default 3000); it listens on 127.0.0.1.
 */
package chatserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Runs a socket.io server that keeps users, sessions, a search queue, live chats and matches in
 * memory, and handles each client event while holding the lock on the server object. A session
 * must finish the handshake, which finds or creates its user, before events other than handshake
 * and fcmToken are handled. A search either pairs the session with a queued one whose chat types,
 * ages and distance fit both ways, sending chatStart to each side, or queues it. Likes from both
 * sides of a chat create a match unless the two users already share one, and a second or later
 * report bans the reported user from searching for a day.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ChatServer {

    /** Dates as util/DateParser reads them: ISO-8601 in UTC */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** How long a user reported twice may not search */
    public static final long BAN_SECONDS = 24 * 60 * 60;

    /** A user of the app, kept across sessions under its userIdentifier */
    public static class User {
        public final String userIdentifier = UUID.randomUUID().toString();
        /** gender, birthDay, birthMonth, birthYear as updateProfile sends them */
        public final Map<String, Object> profile = new LinkedHashMap<>();
        public boolean isAuthenticated;
        public String facebookAccessToken;
        public String pushToken;
        /** The chatReport payloads sent about this user */
        public final List<Map<String, Object>> reports = new ArrayList<>();
        public long banExpiry;
        public String banIdentifier;
    }

    /** One socket connection; its user is known from the handshake on */
    static class Session {
        final SocketIOClient client;
        final String sessionIdentifier = UUID.randomUUID().toString();
        final String publicIdentifier = UUID.randomUUID().toString();
        User user;
        String pushToken;
        String countryCode = "";
        Map<String, Object> location;
        /** The last discoverSearch payload */
        Map<String, Object> search;
        Chat chat;

        Session(SocketIOClient client) {
            this.client = client;
        }
    }

    static class Chat {
        final Session a, b;
        final String type;
        final int distance;
        final Set<Session> likes = new HashSet<>();

        Chat(Session a, Session b, String type, int distance) {
            this.a = a;
            this.b = b;
            this.type = type;
            this.distance = distance;
        }

        Session partner(Session s) {
            return s == a ? b : a;
        }
    }

    /** A match of two users; participant ids are 1 and 2, the users' indexes plus one */
    static class MatchRecord {
        final long id;
        final User[] users;
        final String[] countryCodes;
        final int distance;
        final Date start = new Date();
        Date lastUpdate = start;
        final List<Map<String, Object>> messages = new ArrayList<>();
        boolean removed;

        MatchRecord(long id, Chat chat) {
            this.id = id;
            this.users = new User[]{chat.a.user, chat.b.user};
            this.countryCodes = new String[]{chat.a.countryCode, chat.b.countryCode};
            this.distance = chat.distance;
        }

        int indexOf(User user) {
            return users[0] == user ? 0 : users[1] == user ? 1 : -1;
        }
    }

    interface Handler {
        void handle(Session s, Map<String, Object> data);
    }

    private final SocketIOServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    private final List<Session> queue = new ArrayList<>();
    private final List<MatchRecord> matches = new ArrayList<>();
    /** Off: heartbeats go unanswered, as from a backend that hangs (tests of the missed heartbeats) */
    public volatile boolean answerHeartbeats = true;

    private ChatServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);

        server.addConnectListener(client -> {
            synchronized (this) {
                sessions.put(client.getSessionId(), new Session(client));
            }
        });
        server.addDisconnectListener(client -> {
            synchronized (this) {
                Session s = sessions.remove(client.getSessionId());
                if (s != null) {
                    stop(s, false);
                    if (s.user != null) broadcastStatistics();
                }
            }
        });

        on("handshake", this::handshake);
        on("heartbeat", (s, d) -> {
            if (answerHeartbeats) s.client.sendEvent("heartbeat", map("statistics", statistics()));
        });
        on("discoverSearch", this::search);
        on("stop", (s, d) -> stop(s, true));
        on("chatMessage", (s, d) -> {
            if (s.chat != null) s.chat.partner(s).client.sendEvent("chatMessage", map("message", d.get("message")));
        });
        // Relayed to the chat partner: the offer of the initiator goes out before it knows the
        // partner's public identifier, so the target in the payload is not needed.
        on("chatRTC", (s, d) -> {
            if (s.chat != null) s.chat.partner(s).client.sendEvent("chatRTC",
                    map("session", map("publicIdentifier", s.publicIdentifier), "rtcData", d.get("rtcData")));
        });
        on("chatLike", this::like);
        on("chatReport", this::report);
        on("getMatches", this::getMatches);
        on("matchMessage", this::matchMessage);
        on("matchRemove", (s, d) -> {
            MatchRecord m = match(s.user, num(d, "matchId"));
            if (m != null) {
                m.removed = true;
                s.client.sendEvent("matchRemove", map("matchId", m.id, "isRemoved", true));
            }
        });
        on("updateProfile", (s, d) -> s.user.profile.putAll((Map) d.get("profile")));
        on("authenticate", (s, d) -> {
            s.user.facebookAccessToken = (String) d.get("facebookAccessToken");
            s.user.isAuthenticated = s.user.facebookAccessToken != null;
        });
        on("locationUpdate", (s, d) -> s.location = d);
        on("fcmToken", (s, d) -> {
            if (s.user != null) s.user.pushToken = (String) d.get("token");
            else s.pushToken = (String) d.get("token");
        });
    }

    /** Starts a server on 127.0.0.1 at the port; stop() ends it */
    public static ChatServer start(int port) {
        ChatServer chatServer = new ChatServer(port);
        chatServer.server.start();
        return chatServer;
    }

    public void stop() {
        server.stop();
    }

    /** Sends an event to every session of the user stored under the identifier (tests push alerts) */
    public synchronized void send(String userIdentifier, String event, Map<String, Object> data) {
        sendToUser(users.get(userIdentifier), event, data);
    }

    /** The user stored under the identifier, or null */
    public synchronized User user(String userIdentifier) {
        return users.get(userIdentifier);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        start(port);
        System.out.println("Chat server stand-in listening on 127.0.0.1:" + port);
    }

    /** Events other than handshake and fcmToken count only once the session has its user */
    private void on(final String event, final Handler handler) {
        server.addEventListener(event, Map.class, (client, data, ack) -> {
            synchronized (this) {
                Session s = sessions.get(client.getSessionId());
                if (s != null && (s.user != null || event.equals("handshake") || event.equals("fcmToken"))) {
                    handler.handle(s, data);
                }
            }
        });
    }

    private void handshake(Session s, Map<String, Object> d) {
        User user = users.get(d.get("userIdentifier"));
        if (user == null) {
            user = new User();
            users.put(user.userIdentifier, user);
        }
        boolean isNew = s.user == null;
        s.user = user;
        if (s.pushToken != null) user.pushToken = s.pushToken;
        s.countryCode = country(d.get("locale"), d.get("platformLocale"));

        Map<String, Object> profile = new LinkedHashMap<>(user.profile);
        profile.put("age", age(user));
        profile.put("isAuthenticated", user.isAuthenticated);

        List<Object> filters = new ArrayList<>();
        for (String type : new String[]{"video", "text"}) {
            int searching = 0;
            for (Session q : queue) {
                if (((List) q.search.get("chatTypes")).contains(type)) searching++;
            }
            filters.add(map("identifier", type, "chatType", type, "sortPriority", type.equals("video") ? 2 : 1,
                    "onlineParticipants", searching,
                    "localization", map("title", type.equals("video") ? "Video chat" : "Text chat")));
        }

        s.client.sendEvent("handshake", map("sessionIdentifier", s.sessionIdentifier,
                "sessionPublicIdentifier", s.publicIdentifier, "userIdentifier", user.userIdentifier,
                "profile", profile, "discoverFilters", filters, "statistics", statistics()));
        if (isNew) broadcastStatistics();
    }

    private Map<String, Object> statistics() {
        int online = 0;
        for (Session s : sessions.values()) {
            if (s.user != null) online++;
        }
        return map("onlineSessions", online);
    }

    private void broadcastStatistics() {
        List<Object> avatars = new ArrayList<>();
        int count = 0;
        for (Session s : sessions.values()) {
            if (s.user != null) {
                count++;
                if (s.user.profile.get("avatar") != null) avatars.add(s.user.profile.get("avatar"));
            }
        }
        Map<String, Object> m = map("sessionsCount", count, "avatars", avatars);
        for (Session s : sessions.values()) {
            if (s.user != null) s.client.sendEvent("discoverStatistics", m);
        }
    }

    /** Queues the session, or pairs it with the first queued session that fits both ways */
    private void search(Session s, Map<String, Object> d) {
        queue.remove(s);
        User user = s.user;
        long now = System.currentTimeMillis();
        if (user.banExpiry > now) {
            s.client.sendEvent("discoverQueued", map("error", 1, "ban", map("reason", "Reported by other users",
                    "expirationTime", (user.banExpiry - now) / 1000, "identifier", user.banIdentifier)));
            return;
        }
        s.search = d;
        s.client.sendEvent("discoverQueued", map("error", 0));
        for (Session q : queue) {
            String type = chatType(s, q);
            int distance = distance(s, q);
            if (q.user != user && type != null && fits(s, q, distance) && fits(q, s, distance)) {
                queue.remove(q);
                Chat chat = new Chat(q, s, type, distance);
                q.chat = chat;
                s.chat = chat;
                sendChatStart(q, s, chat, true);
                sendChatStart(s, q, chat, false);
                return;
            }
        }
        queue.add(s);
    }

    /** Video where both allow it, else text where both allow it */
    private static String chatType(Session a, Session b) {
        for (String type : new String[]{"video", "text"}) {
            if (((List) a.search.get("chatTypes")).contains(type) && ((List) b.search.get("chatTypes")).contains(type)) {
                return type;
            }
        }
        return null;
    }

    /** Whether a's filters take b: b's age within a's ages, and the distance within a's (0: any) */
    private static boolean fits(Session a, Session b, int distance) {
        Map ages = (Map) a.search.get("ages");
        int age = age(b.user);
        long limit = num(a.search, "distance");
        return age >= num(ages, "min") && age <= num(ages, "max") && (limit == 0 || distance >= 0 && distance <= limit);
    }

    /** Kilometres between the sessions' locations, -1 when one has none */
    private static int distance(Session a, Session b) {
        if (a.location == null || b.location == null) return -1;
        double lat1 = Math.toRadians(dbl(a.location, "latitude")), lat2 = Math.toRadians(dbl(b.location, "latitude"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(dbl(b.location, "longitude") - dbl(a.location, "longitude"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.round(2 * 6371 * Math.asin(Math.sqrt(h)));
    }

    private void sendChatStart(Session s, Session partner, Chat chat, boolean initiate) {
        Map<String, Object> geo = map("countryCode", partner.countryCode);
        if (partner.location != null) {
            geo.put("latitude", dbl(partner.location, "latitude"));
            geo.put("longitude", dbl(partner.location, "longitude"));
        }
        Map<String, Object> m = map("type", chat.type, "shouldInitiate", initiate,
                "canSendLike", findMatch(s.user, partner.user) == null, "distance", chat.distance,
                "partner", map("gender", gender(partner.user), "age", age(partner.user), "geo", geo));
        if (chat.type.equals("video")) {
            m.put("iceServers", map("d", map("iceServers", Arrays.asList(map("url", "stun:stun.l.google.com:19302")))));
        }
        s.client.sendEvent("chatStart", m);
    }

    /** Leaves the queue and ends the chat: the partner gets chatStop, and the asking side too */
    private void stop(Session s, boolean requested) {
        queue.remove(s);
        if (s.chat != null) {
            Session partner = s.chat.partner(s);
            s.chat = null;
            partner.chat = null;
            partner.client.sendEvent("chatStop", map("wasRequested", false));
        }
        if (requested) s.client.sendEvent("chatStop", map("wasRequested", true));
    }

    /** The second like in a chat makes a match of its two users */
    private void like(Session s, Map<String, Object> d) {
        Chat chat = s.chat;
        if (chat != null && chat.likes.add(s) && chat.likes.size() == 2 && findMatch(chat.a.user, chat.b.user) == null) {
            MatchRecord m = new MatchRecord(matches.size() + 1, chat);
            matches.add(m);
            for (int i = 0; i < 2; i++) {
                sendToUser(m.users[i], "matches", map("matches", Arrays.asList(matchEntry(m, i, true, 0))));
            }
        }
    }

    /** The first report warns the reported user, a second one bans them from searching */
    private void report(Session s, Map<String, Object> d) {
        if (s.chat == null) return;
        Session reported = s.chat.partner(s);
        User user = reported.user;
        user.reports.add(d);
        if (user.reports.size() == 1) {
            reported.client.sendEvent("alert", map("displayType", 1, "messageCode", 1));
        } else {
            user.banExpiry = System.currentTimeMillis() + BAN_SECONDS * 1000;
            user.banIdentifier = "BAN-" + user.userIdentifier.substring(0, 8).toUpperCase(Locale.ROOT);
        }
    }

    /** Answers with the user's matches that the request lacks or that changed, and marks removed ones */
    private void getMatches(Session s, Map<String, Object> d) {
        Map<String, Object> current = d.get("currentMatches") != null ? (Map) d.get("currentMatches") : new HashMap<>();
        List<Object> list = new ArrayList<>();
        for (MatchRecord m : matches) {
            int index = m.indexOf(s.user);
            if (index < 0 || m.removed) continue;
            Map known = (Map) current.get(Long.toString(m.id));
            long lastMessageId = num(known, "lastMessageId");
            if (known == null || lastMessageId < m.messages.size() || !date(m.lastUpdate).equals(known.get("lastUpdate"))) {
                list.add(matchEntry(m, index, false, lastMessageId));
            }
        }
        for (String key : current.keySet()) {
            if (match(s.user, Long.parseLong(key)) == null) list.add(map("id", Long.parseLong(key), "isRemoved", true));
        }
        s.client.sendEvent("matches", map("matches", list));
    }

    private void matchMessage(Session s, Map<String, Object> d) {
        MatchRecord m = match(s.user, num(d, "matchId"));
        if (m == null) return;
        m.lastUpdate = new Date();
        Map<String, Object> message = map("id", m.messages.size() + 1, "senderParticipantId", m.indexOf(s.user) + 1,
                "text", d.get("text"), "sent", date(m.lastUpdate));
        m.messages.add(message);
        for (User user : m.users) {
            sendToUser(user, "matchMessages", map("matches", Arrays.asList(map("id", m.id, "messages", Arrays.asList(message)))));
        }
        s.client.sendEvent("matchMessageStatus", map("matchId", m.id, "messageId", message.get("id"), "status", "sent"));
    }

    /** One match as the matches event carries it, for the user at index, with the messages after the id */
    private Map<String, Object> matchEntry(MatchRecord m, int index, boolean isNew, long afterMessageId) {
        Map<String, Object> participants = new LinkedHashMap<>();
        for (int i = 0; i < 2; i++) {
            User user = m.users[i];
            Map<String, Object> profile = map("gender", gender(user), "age", age(user),
                    "geo", map("countryCode", m.countryCodes[i], "distance", m.distance));
            for (String key : new String[]{"firstName", "avatar"}) {
                if (user.profile.get(key) != null) profile.put(key, user.profile.get(key));
            }
            participants.put(Integer.toString(i + 1), map("profile", profile));
        }
        return map("id", m.id, "isNew", isNew, "participantId", index + 1, "participants", participants,
                "start", date(m.start), "lastUpdate", date(m.lastUpdate),
                "messages", new ArrayList<>(m.messages.subList((int) Math.min(afterMessageId, m.messages.size()), m.messages.size())));
    }

    /** The user's live match with the id, or null */
    private MatchRecord match(User user, long id) {
        for (MatchRecord m : matches) {
            if (m.id == id && !m.removed && m.indexOf(user) >= 0) return m;
        }
        return null;
    }

    private MatchRecord findMatch(User a, User b) {
        for (MatchRecord m : matches) {
            if (!m.removed && m.indexOf(a) >= 0 && m.indexOf(b) >= 0) return m;
        }
        return null;
    }

    private void sendToUser(User user, String event, Map<String, Object> data) {
        for (Session s : sessions.values()) {
            if (s.user == user) s.client.sendEvent(event, data);
        }
    }

    private static String gender(User user) {
        return user.profile.get("gender") != null ? (String) user.profile.get("gender") : "unknown";
    }

    /** Years since the birth date of the profile, 0 without one */
    private static int age(User user) {
        int year = (int) num(user.profile, "birthYear"), month = (int) num(user.profile, "birthMonth"), day = (int) num(user.profile, "birthDay");
        if (year == 0 || month == 0 || day == 0) return 0;
        return Period.between(LocalDate.of(year, month, day), LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    /** The country part of the first locale that has one ("en_US" gives "US"), else "" */
    private static String country(Object... locales) {
        for (Object locale : locales) {
            String[] parts = String.valueOf(locale).split("[_-]");
            if (parts.length > 1 && parts[1].length() == 2) return parts[1].toUpperCase(Locale.ROOT);
        }
        return "";
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static long num(Map m, String key) {
        Object value = m == null ? null : m.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static double dbl(Map m, String key) {
        Object value = m.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
