package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's management server, not the product's code: the state and the rules
 * behind every HTTP call the app makes, for the one store in stubs/store.json. Every change that a
 * room's guests should hear goes out through {@link Events} as a live event. The licence stays in
 * force: device/verify always answers that the subscription has expired and hands out no tokens.
 */
public class StoreState {

    /** Where the live events of a room go (the stand-in's Pusher channel). */
    public interface Events {
        void publish(String roomId, String event, JSONObject data);
    }

    /** An answer other than 200, with its status. */
    public static class HttpError extends RuntimeException {
        public final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final List<String> EFFECTS = List.of("applause", "whistle", "cheer", "encourage");

    private final JSONObject store;
    private final Events events;
    private final Random random = new Random();
    private final Map<String, String> activationCodes = new HashMap<>();
    private final List<String> revokedRefreshTokens = new ArrayList<>();
    private final List<String> searchHistory = new ArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private int nextQueueId = 1;
    private int nextSessionId = 1;
    private int nextOrderId = 1;
    private long clockOffset;

    /** One song in a room's queue, or the one playing. */
    public static class Entry {
        public int id;
        public String videoId;
        public String title;
        public String thumbnail;
        public int durationSec;
    }

    /** A room: its session, queue, player and what its guests sent. */
    public static class Room {
        public final JSONObject info;
        public String language = "ko";
        public String sessionId;
        public long sessionEnd;
        public boolean sessionEnded;
        boolean warned;
        public int extensionMinutes;
        public int extensionAmount;
        public int foodAmount;
        public int paidAmount;
        public boolean paymentRequested;
        public final List<Entry> queue = new ArrayList<>();
        final Deque<Entry> history = new ArrayDeque<>();
        public Entry playing;
        public boolean isPlaying;
        long positionBase;
        long startedAt;
        public int volume = 80;
        public final List<String> effects = new ArrayList<>();
        public final List<String> staffCalls = new ArrayList<>();

        Room(JSONObject info) {
            this.info = info;
        }

        boolean timed() {
            return "session".equals(info.optString("session_mode"));
        }
    }

    public StoreState(JSONObject store, Events events) throws JSONException {
        this.store = store;
        this.events = events;
        JSONArray list = store.getJSONArray("rooms");
        for (int i = 0; i < list.length(); i++) {
            JSONObject info = list.getJSONObject(i);
            rooms.put(info.getString("id"), new Room(info));
        }
    }

    public synchronized Room room(String roomId) {
        return rooms.get(roomId);
    }

    public JSONObject tenant() throws JSONException {
        return store.getJSONObject("tenant");
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the stand-in's clock on, as if that much time had passed, and lets it act on that. */
    public synchronized void advance(long millis) throws JSONException {
        clockOffset += millis;
        tick();
    }

    // ─── Requests ──────────────────────────────────────────────────────

    /** Answers one request; query and body fields both arrive in params. */
    public synchronized JSONObject handle(String endpoint, JSONObject params) throws JSONException {
        switch (endpoint) {
            case "device/activate": return activate(params);
            case "device/verify": return verify(params);
            case "auth/refresh": return refresh(params);
            case "config/tenant": return config();
            case "room/join": return join(params);
            case "room/leave": return ok(new JSONObject().put("room_id", roomOf(params).info.getString("id")));
            case "room/status": return status(roomOf(params));
            case "queue/list": return ok(new JSONObject().put("queue", queueJson(roomOf(params))));
            case "queue/add": return add(roomOf(params), params);
            case "queue/remove": return remove(params.optInt("queue_id"));
            case "queue/reorder": return reorder(roomOf(params), params.optJSONArray("order"));
            case "queue/priority": return priority(roomOf(params), params.optInt("queue_id"));
            case "queue/play-now": return playNow(params.optInt("queue_id"), params.optInt("volume", -1));
            case "songs/random": return random(params.optInt("limit", 20));
            case "search/songs": return search(params.optString("q"), params.optInt("page", 1), params.optInt("limit", 20));
            case "search/suggest": return suggest(params.optString("q"));
            case "search/history": return ok(new JSONObject().put("history", new JSONArray(searchHistory)));
            case "service/menu": return ok(new JSONObject().put("categories", store.getJSONArray("menu")));
            case "service/order": return order(roomOf(params), params.optJSONArray("items"));
            case "service/call-staff": return callStaff(roomOf(params), params.optString("call_type", "general"));
            case "extend/combos": return combos();
            case "extend/check-hours": return checkHours(roomOf(params), params.optInt("minutes_requested"));
            case "extend/request": return extend(roomOf(params), params.optInt("minutes"));
            case "payment/bill": return bill(sessionOf(params));
            case "payment/request": return requestPayment(sessionOf(params));
            case "payment/bank-info": return ok(new JSONObject().put("bank_accounts", tenant().getJSONArray("bank_accounts")));
            case "player/control": return control(roomOf(params), params.optString("action"), params.optInt("value"));
            case "player/effects": return effect(roomOf(params), params.optString("effect"));
            case "language/change": return changeLanguage(roomOf(params), params.optString("language"));
            case "pusher/auth": return pusherAuth(params.optString("socket_id"), params.optString("channel_name"));
            default: throw new HttpError(404, "No such endpoint: " + endpoint);
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    /** A missing or unknown room answers 404, whatever the call. */
    private Room roomOf(JSONObject params) {
        Room room = rooms.get(params.optString("room_id"));
        if (room == null) throw new HttpError(404, "Unknown room: " + params.optString("room_id"));
        return room;
    }

    private Room sessionOf(JSONObject params) {
        String sessionId = params.optString("session_id");
        for (Room room : rooms.values()) {
            if (sessionId.equals(room.sessionId)) return room;
        }
        throw new HttpError(404, "Unknown session: " + sessionId);
    }

    // ─── Device and tokens ─────────────────────────────────────────────

    private JSONObject activate(JSONObject params) throws JSONException {
        String uuid = params.optString("device_uuid");
        if (uuid.isEmpty()) return fail("device_uuid is required");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        activationCodes.put(uuid, code);
        return ok(new JSONObject().put("activation_code", code));
    }

    /** The licence check: a known device is activated, but its subscription has always expired. */
    private JSONObject verify(JSONObject params) throws JSONException {
        boolean known = activationCodes.containsKey(params.optString("device_uuid"));
        JSONObject data = new JSONObject().put("activated", known).put("license_status", "expired");
        return known ? ok(data) : fail("Unknown device").put("data", data);
    }

    private JSONObject refresh(JSONObject params) throws JSONException {
        String refreshToken = params.optString("refresh_token");
        if (refreshToken.isEmpty() || revokedRefreshTokens.contains(refreshToken)) {
            throw new HttpError(401, "Invalid refresh token");
        }
        revokedRefreshTokens.add(refreshToken);
        return ok(new JSONObject()
                .put("access_token", "at-" + UUID.randomUUID())
                .put("refresh_token", "rt-" + UUID.randomUUID()));
    }

    private JSONObject config() throws JSONException {
        JSONObject tenant = tenant();
        return ok(new JSONObject()
                .put("tenant_id", tenant.getString("id"))
                .put("currency", tenant.getString("currency"))
                .put("features", tenant.getJSONObject("features"))
                .put("payment_settings", new JSONObject().put("bank_accounts", tenant.getJSONArray("bank_accounts"))));
    }

    // ─── Rooms and sessions ────────────────────────────────────────────

    private JSONObject join(JSONObject params) throws JSONException {
        String code = params.optString("room_code");
        Room room = null;
        for (Room r : rooms.values()) {
            if (r.info.getString("code").equals(code)) room = r;
        }
        if (room == null) return fail("Room " + code + " not found");
        if (room.sessionEnded) return fail("The session in " + room.info.getString("name") + " has ended");
        if (room.sessionId == null) {
            room.sessionId = "S" + nextSessionId++;
            room.sessionEnd = now() + room.info.getInt("booked_minutes") * 60_000L;
        }
        if (allowedLanguages().contains(params.optString("language"))) room.language = params.getString("language");
        return ok(new JSONObject()
                .put("room_id", room.info.getString("id"))
                .put("room_name", room.info.getString("name"))
                .put("room_session_id", room.sessionId)
                .put("session_mode", room.info.getString("session_mode"))
                .put("remaining_seconds", room.timed() ? (room.sessionEnd - now()) / 1000 : 0)
                .put("features", tenant().getJSONObject("features")));
    }

    /** Minutes left, rounded up, so a fresh 60-minute session shows 60. */
    private int minutesLeft(Room room) {
        return (int) Math.max(0, (room.sessionEnd - now() + 59_999) / 60_000);
    }

    private JSONObject status(Room room) throws JSONException {
        JSONObject session = null;
        if (room.sessionId != null && !room.sessionEnded) {
            session = new JSONObject().put("id", room.sessionId);
            if (room.timed()) session.put("time_remaining", minutesLeft(room));
        }
        return ok(new JSONObject()
                .put("room_id", room.info.getString("id"))
                .put("room_name", room.info.getString("name"))
                .put("session", session == null ? JSONObject.NULL : session)
                .put("now_playing", room.playing == null ? JSONObject.NULL : playerJson(room))
                .put("player_state", new JSONObject().put("volume", room.volume).put("is_playing", room.isPlaying)));
    }

    /** Moves every room on to the stand-in's clock: songs end, time warnings, sessions close. */
    public synchronized void tick() throws JSONException {
        for (Room room : rooms.values()) {
            if (room.playing != null && room.isPlaying && position(room) >= room.playing.durationSec * 1000L) {
                Entry ended = room.playing;
                events.publish(room.info.getString("id"), "song-ended",
                        new JSONObject().put("queue_id", ended.id).put("video_id", ended.videoId));
                room.history.push(ended);
                startNext(room);
            }
            if (room.sessionId == null || room.sessionEnded || !room.timed()) continue;
            long left = room.sessionEnd - now();
            if (left <= 0) {
                room.sessionEnded = true;
                room.isPlaying = false;
                events.publish(room.info.getString("id"), "room-session-ended",
                        new JSONObject().put("room_id", room.info.getString("id")).put("session_id", room.sessionId));
            } else if (!room.warned && left <= store.getInt("warning_minutes") * 60_000L) {
                room.warned = true;
                events.publish(room.info.getString("id"), "time-warning", new JSONObject().put("minutes", minutesLeft(room)));
            }
        }
    }

    // ─── Queue and player ──────────────────────────────────────────────

    private long position(Room room) {
        long position = room.positionBase + (room.isPlaying ? now() - room.startedAt : 0);
        return room.playing == null ? 0 : Math.min(position, room.playing.durationSec * 1000L);
    }

    private JSONObject playerJson(Room room) throws JSONException {
        JSONObject json = new JSONObject()
                .put("is_playing", room.playing != null && room.isPlaying)
                .put("position_ms", position(room))
                .put("duration_ms", room.playing == null ? 0 : room.playing.durationSec * 1000)
                .put("volume", room.volume);
        if (room.playing != null) {
            json.put("queue_id", room.playing.id).put("video_id", room.playing.videoId)
                    .put("title", room.playing.title).put("thumbnail", room.playing.thumbnail);
        }
        return json;
    }

    private void publishPlayer(Room room) throws JSONException {
        events.publish(room.info.getString("id"), "player-state-changed", playerJson(room));
    }

    private void play(Room room, Entry entry, long positionMs) throws JSONException {
        room.playing = entry;
        room.isPlaying = entry != null;
        room.positionBase = positionMs;
        room.startedAt = now();
        publishPlayer(room);
    }

    private void startNext(Room room) throws JSONException {
        play(room, room.queue.isEmpty() ? null : room.queue.remove(0), 0);
    }

    private JSONArray queueJson(Room room) throws JSONException {
        JSONArray list = new JSONArray();
        List<Entry> all = new ArrayList<>();
        if (room.playing != null) all.add(room.playing);
        all.addAll(room.queue);
        for (Entry entry : all) {
            list.put(new JSONObject()
                    .put("id", entry.id)
                    .put("video_id", entry.videoId)
                    .put("title", entry.title)
                    .put("thumbnail", entry.thumbnail)
                    .put("play_order", list.length() + 1)
                    .put("status", entry == room.playing ? "playing" : "waiting"));
        }
        return list;
    }

    private JSONObject add(Room room, JSONObject params) throws JSONException {
        String videoId = params.optString("video_id");
        JSONObject song = null;
        JSONArray songs = store.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            if (songs.getJSONObject(i).getString("video_id").equals(videoId)) song = songs.getJSONObject(i);
        }
        if (song == null) return fail("Unknown song: " + videoId);
        Entry entry = new Entry();
        entry.id = nextQueueId++;
        entry.videoId = videoId;
        entry.title = song.getString("title");
        entry.thumbnail = params.optString("thumbnail", "");
        entry.durationSec = song.getInt("duration");
        if (params.has("volume")) room.volume = clampVolume(params.getInt("volume"));
        String roomId = room.info.getString("id");
        events.publish(roomId, "song-added", new JSONObject()
                .put("queue_id", entry.id).put("video_id", entry.videoId).put("title", entry.title));
        if (params.optBoolean("play_now")) {
            if (room.playing != null) room.history.push(room.playing);
            play(room, entry, 0);
        } else {
            room.queue.add(entry);
            if (room.playing == null) startNext(room);
        }
        return ok(new JSONObject().put("queue_id", entry.id));
    }

    private JSONObject remove(int queueId) throws JSONException {
        for (Room room : rooms.values()) {
            Entry entry = find(room.queue, queueId);
            if (entry == null && room.playing != null && room.playing.id == queueId) entry = room.playing;
            if (entry == null) continue;
            if (entry == room.playing) startNext(room);
            else room.queue.remove(entry);
            events.publish(room.info.getString("id"), "song-removed",
                    new JSONObject().put("queue_id", queueId).put("video_id", entry.videoId));
            return ok(new JSONObject().put("queue_id", queueId));
        }
        return fail("Queue item " + queueId + " not found");
    }

    private static Entry find(List<Entry> entries, int queueId) {
        for (Entry entry : entries) {
            if (entry.id == queueId) return entry;
        }
        return null;
    }

    /** Waiting songs take the play_order given for their id; songs the order leaves out go last. */
    private JSONObject reorder(Room room, JSONArray order) throws JSONException {
        if (order == null) return fail("order is required");
        Map<Integer, Integer> playOrder = new HashMap<>();
        for (int i = 0; i < order.length(); i++) {
            JSONObject item = order.getJSONObject(i);
            playOrder.put(Integer.parseInt(String.valueOf(item.get("id"))), item.getInt("play_order"));
        }
        room.queue.sort(Comparator.comparing(entry -> playOrder.getOrDefault(entry.id, Integer.MAX_VALUE)));
        events.publish(room.info.getString("id"), "queue-reordered", new JSONObject().put("queue", queueJson(room)));
        return ok(new JSONObject().put("queue", queueJson(room)));
    }

    private JSONObject priority(Room room, int queueId) throws JSONException {
        Entry entry = find(room.queue, queueId);
        if (entry == null) return fail("Queue item " + queueId + " is not waiting in this room");
        room.queue.remove(entry);
        room.queue.add(0, entry);
        events.publish(room.info.getString("id"), "queue-reordered", new JSONObject().put("queue", queueJson(room)));
        return ok(new JSONObject().put("queue", queueJson(room)));
    }

    private JSONObject playNow(int queueId, int volume) throws JSONException {
        for (Room room : rooms.values()) {
            Entry entry = find(room.queue, queueId);
            if (entry == null) continue;
            room.queue.remove(entry);
            if (room.playing != null) room.history.push(room.playing);
            if (volume >= 0) room.volume = clampVolume(volume);
            play(room, entry, 0);
            events.publish(room.info.getString("id"), "queue-reordered", new JSONObject().put("queue", queueJson(room)));
            return ok(playerJson(room));
        }
        return fail("Queue item " + queueId + " is not waiting");
    }

    private static int clampVolume(int volume) {
        return Math.max(0, Math.min(100, volume));
    }

    private JSONObject control(Room room, String action, int value) throws JSONException {
        if (room.playing == null && !action.equals("volume") && !action.equals("previous")) {
            return fail("Nothing is playing");
        }
        switch (action) {
            case "pause":
                room.positionBase = position(room);
                room.isPlaying = false;
                break;
            case "resume":
                room.startedAt = now();
                room.isPlaying = true;
                break;
            case "skip":
                room.history.push(room.playing);
                startNext(room);
                return ok(playerJson(room));
            case "previous":
                if (room.history.isEmpty()) return fail("No previous song");
                if (room.playing != null) room.queue.add(0, room.playing);
                play(room, room.history.pop(), 0);
                return ok(playerJson(room));
            case "replay":
                play(room, room.playing, 0);
                return ok(playerJson(room));
            case "seek":
                room.positionBase = Math.max(0, Math.min(value, room.playing.durationSec * 1000L));
                room.startedAt = now();
                break;
            case "volume":
                room.volume = clampVolume(value);
                break;
            default:
                return fail("Unknown action: " + action);
        }
        publishPlayer(room);
        return ok(playerJson(room));
    }

    private JSONObject effect(Room room, String effect) throws JSONException {
        if (!EFFECTS.contains(effect)) return fail("Unknown effect: " + effect);
        room.effects.add(effect);
        return ok(new JSONObject().put("effect", effect));
    }

    private List<String> allowedLanguages() throws JSONException {
        JSONArray list = tenant().getJSONObject("features").getJSONArray("allowed_languages");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) codes.add(list.getString(i));
        return codes;
    }

    private JSONObject changeLanguage(Room room, String language) throws JSONException {
        if (!allowedLanguages().contains(language)) return fail("Language not allowed: " + language);
        room.language = language;
        events.publish(room.info.getString("id"), "language-changed", new JSONObject().put("language", language));
        return ok(new JSONObject().put("language", language));
    }

    // ─── Songs ─────────────────────────────────────────────────────────

    private JSONObject random(int limit) throws JSONException {
        List<JSONObject> songs = songs();
        Collections.shuffle(songs, random);
        return ok(new JSONObject().put("results", new JSONArray(songs.subList(0, Math.min(limit, songs.size())))));
    }

    private List<JSONObject> songs() throws JSONException {
        JSONArray list = store.getJSONArray("songs");
        List<JSONObject> songs = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) songs.add(list.getJSONObject(i));
        return songs;
    }

    private List<JSONObject> matching(String query) throws JSONException {
        String q = query.toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject song : songs()) {
            if (song.getString("title").toLowerCase(Locale.ROOT).contains(q)
                    || song.getString("channel_name").toLowerCase(Locale.ROOT).contains(q)) {
                found.add(song);
            }
        }
        return found;
    }

    private JSONObject search(String query, int page, int limit) throws JSONException {
        if (page < 1 || limit < 1) return fail("page and limit start at 1");
        if (page == 1) {
            searchHistory.remove(query);
            searchHistory.add(0, query);
            if (searchHistory.size() > 10) searchHistory.remove(10);
        }
        List<JSONObject> found = matching(query);
        int from = Math.min((page - 1) * limit, found.size());
        int to = Math.min(from + limit, found.size());
        return ok(new JSONObject()
                .put("results", new JSONArray(found.subList(from, to)))
                .put("page", page)
                .put("total", found.size())
                .put("has_more", to < found.size()));
    }

    private JSONObject suggest(String query) throws JSONException {
        JSONArray titles = new JSONArray();
        for (JSONObject song : matching(query)) {
            if (titles.length() < 5) titles.put(song.getString("title"));
        }
        return ok(new JSONObject().put("suggestions", titles));
    }

    // ─── Service, extension and payment ────────────────────────────────

    private JSONObject menuItem(String id) throws JSONException {
        JSONArray categories = store.getJSONArray("menu");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getString("id").equals(id)) return items.getJSONObject(j);
            }
        }
        return null;
    }

    private JSONObject order(Room room, JSONArray items) throws JSONException {
        if (room.sessionId == null || room.sessionEnded) return fail("No open session in this room");
        if (items == null || items.length() == 0) return fail("The order has no items");
        int max = store.getInt("max_order_quantity");
        int total = 0;
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            JSONObject item = menuItem(line.optString("menu_item_id"));
            if (item == null) return fail("Unknown menu item: " + line.optString("menu_item_id"));
            if (!item.getBoolean("available")) return fail(item.getString("name") + " is sold out");
            int quantity = line.optInt("quantity");
            if (quantity < 1 || quantity > max) {
                return fail("Quantity for " + item.getString("name") + " must be between 1 and " + max);
            }
            total += item.getInt("price") * quantity;
            summary.append(i > 0 ? ", " : "").append(quantity).append(" x ").append(item.getString("name"));
        }
        int orderId = nextOrderId++;
        room.foodAmount += total;
        events.publish(room.info.getString("id"), "order-status-changed", new JSONObject()
                .put("order_id", orderId).put("status", "received")
                .put("message", "Order #" + orderId + " received: " + summary));
        return ok(new JSONObject().put("order_id", orderId).put("total", total));
    }

    private JSONObject callStaff(Room room, String callType) throws JSONException {
        room.staffCalls.add(callType);
        events.publish(room.info.getString("id"), "notification", new JSONObject()
                .put("type", "staff_call").put("message", "Staff is on the way to " + room.info.getString("name")));
        return ok(new JSONObject().put("call_type", callType));
    }

    private int price(int minutes) throws JSONException {
        return store.getInt("hourly_fee") * minutes / 60;
    }

    private JSONObject combos() throws JSONException {
        JSONArray options = new JSONArray();
        JSONArray minutes = store.getJSONArray("time_options");
        for (int i = 0; i < minutes.length(); i++) {
            options.put(new JSONObject().put("minutes", minutes.getInt(i)).put("price", price(minutes.getInt(i))));
        }
        return ok(new JSONObject().put("time_options", options).put("combos", new JSONArray()));
    }

    /** The time the room may still have: what it is free for, less what is booked and extended. */
    private int maxExtension(Room room) throws JSONException {
        return Math.max(0, room.info.getInt("available_minutes") - room.info.getInt("booked_minutes") - room.extensionMinutes);
    }

    private JSONObject checkHours(Room room, int minutes) throws JSONException {
        return ok(new JSONObject().put("allowed", minutes <= maxExtension(room)).put("max_minutes_possible", maxExtension(room)));
    }

    private JSONObject extend(Room room, int minutes) throws JSONException {
        if (room.sessionId == null || room.sessionEnded || !room.timed()) return fail("No timed session in this room");
        if (minutes <= 0) return fail("minutes must be positive");
        if (minutes > maxExtension(room)) return fail("Only " + maxExtension(room) + " more minutes are possible");
        room.extensionMinutes += minutes;
        room.extensionAmount += price(minutes);
        room.sessionEnd += minutes * 60_000L;
        room.warned = room.sessionEnd - now() <= store.getInt("warning_minutes") * 60_000L;
        events.publish(room.info.getString("id"), "extension-result", new JSONObject()
                .put("approved", true).put("added_minutes", minutes).put("message", "Extended by " + minutes + " minutes"));
        return ok(new JSONObject().put("added_minutes", minutes).put("time_remaining", minutesLeft(room)));
    }

    private JSONObject bill(Room room) throws JSONException {
        int roomTime = price(room.info.getInt("booked_minutes"));
        int total = roomTime + room.extensionAmount + room.foodAmount;
        return ok(new JSONObject()
                .put("session_id", room.sessionId)
                .put("room_time_amount", roomTime)
                .put("extension_amount", room.extensionAmount)
                .put("food_amount", room.foodAmount)
                .put("total_amount", total)
                .put("paid_amount", room.paidAmount)
                .put("remaining_amount", total - room.paidAmount)
                .put("payment_requested", room.paymentRequested));
    }

    private JSONObject requestPayment(Room room) throws JSONException {
        if (room.paymentRequested) return fail("Payment was already requested");
        room.paymentRequested = true;
        events.publish(room.info.getString("id"), "notification", new JSONObject()
                .put("type", "payment").put("message", "Staff will bring the bill for " + room.info.getString("name")));
        return ok(new JSONObject().put("session_id", room.sessionId));
    }

    // ─── Live channel authorisation ────────────────────────────────────

    private JSONObject pusherAuth(String socketId, String channel) throws JSONException {
        if (!channel.startsWith("private-room-") || !rooms.containsKey(channel.substring("private-room-".length()))) {
            throw new HttpError(403, "No such channel: " + channel);
        }
        JSONObject pusher = store.getJSONObject("pusher");
        return new JSONObject().put("auth", pusher.getString("key") + ":" + sign(pusher.getString("secret"), socketId, channel));
    }

    /** Pusher's private channel signature: HMAC-SHA256 of "socket_id:channel" in hex. */
    static String sign(String secret, String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject parse(String json) {
        try {
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            throw new HttpError(400, "Body is not JSON");
        }
    }
}
