// Stands in for every server the app talks to: the realtime database (WebSocket and REST), the identity API (devices joining an account too), the valve API, the password-reset worker, the plants' images and the help centre.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoWSD;

/** One loopback server on one in-memory JSON tree; hosts are told apart by path only. */
public class BackendServer extends NanoWSD {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();
    private static final String MIME = "application/json";
    private static final String RESET = "workers/password_reset";
    private static final String UPCOMING = "valves/v1/valves-upcoming/";
    private static final String SETTINGS = "valves/v1/settings/";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Pattern TIME = Pattern.compile("H(\\d{1,2})M(\\d{1,2})Z");
    private static final DateTimeFormatter CREATED_ON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final List<String> API = Arrays.asList("PUT devices/*", "DELETE gardens/*/devices",
            "GET valves/*/schedule", "POST valves/*/schedule", "POST valves/*/waterings",
            "DELETE valves/*/waterings/*", "PUT valves/*", "POST devices");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Object mLock = new Object();
    private final JsonTree mTree = new JsonTree();
    private final List<Map<String, Object>> mAccounts = new ArrayList<>();
    private final Map<String, Object> mSchedules = new HashMap<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();
    private final Map<String, String> mFirebaseTokens = new HashMap<>();
    private final List<Socket> mSockets = new CopyOnWriteArrayList<>();

    public BackendServer(String seedFile) throws IOException {
        this(seedFile, 0);
    }

    @SuppressWarnings("unchecked")
    public BackendServer(String seedFile, int port) throws IOException {
        super("127.0.0.1", port);
        Map<String, Object> seed = (Map<String, Object>) GSON.fromJson(
                new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8), Object.class);
        mTree.set("", seed.get("tree"));
        for (Object account : (List<?>) seed.get("accounts")) {
            mAccounts.add((Map<String, Object>) account);
        }
        if (seed.get("schedules") != null) {
            mSchedules.putAll((Map<String, Object>) seed.get("schedules"));
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 1 ? args[1] : "stubs/backend/seed.json",
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start(0, false);
        System.out.println(server.getUrl());
    }

    /** Starts on daemon threads; sockets never time out (the client pings only every 45 s). */
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    /** Once the port is known, the data's plant images point here. */
    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        synchronized (mLock) {
            serveImages(mTree.raw(""));
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    /** A copy of the node at path as the database would answer it, or null. */
    public Object get(String path) {
        synchronized (mLock) {
            return mTree.get(path);
        }
    }

    /** Writes a node as another client would; listeners get the change. */
    public void set(String path, Object value) {
        synchronized (mLock) {
            write(path, value, false);
        }
    }

    /** The valves' stored weeks by valve id, as the valve API keeps them. */
    public Map<String, Object> schedules() {
        return mSchedules;
    }

    /** Puts the seed's tree and weeks back and tells the listeners; accounts and sign-ins stay. */
    @SuppressWarnings("unchecked")
    public void reseed(String seedFile) throws IOException {
        Map<String, Object> seed = (Map<String, Object>) GSON.fromJson(
                new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8), Object.class);
        synchronized (mLock) {
            mSchedules.clear();
            mSchedules.putAll((Map<String, Object>) seed.get("schedules"));
            serveImages(seed.get("tree"));
            write("", seed.get("tree"), false);
        }
    }

    /** Ends every API session, as expiry does; the database sign-ins stay. */
    public void expireSessions() {
        synchronized (mLock) {
            mAccessTokens.clear();
        }
    }

    // ---------------------------------------------------------------- the tree and its listeners

    @SuppressWarnings("unchecked")
    private void write(String path, Object value, boolean merge) {
        path = String.join("/", JsonTree.keys(path));
        if (merge) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                mTree.set(path + "/" + e.getKey(), e.getValue());
            }
        } else {
            mTree.set(path, value);
        }
        boolean reset = JsonTree.related(path, RESET) && resetPasswords();
        changed(reset && path.length() > RESET.length() ? RESET : path);
    }

    /** Rewrites every image_url below the node to this server, which draws the images. */
    @SuppressWarnings("unchecked")
    private void serveImages(Object node) {
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if ("image_url".equals(e.getKey()) && e.getValue() instanceof String) {
                    e.setValue(((String) e.getValue()).replaceFirst("^\\w+://[^/]+/", getUrl()));
                } else {
                    serveImages(e.getValue());
                }
            }
        }
    }

    private void changed(String path) {
        for (Socket socket : mSockets) {
            for (Object[] listen : socket.mListens) {
                // Every change related to a listened path resends that whole node, where the
                // realtime database sends only the part that changed.
                if (JsonTree.related((String) listen[0], path)) {
                    socket.data((String) listen[0], listen[1]);
                }
            }
        }
    }

    /** The password-reset worker: answers each request under its key. */
    @SuppressWarnings("unchecked")
    private boolean resetPasswords() {
        Object requests = mTree.raw(RESET);
        boolean done = false;
        if (requests instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) requests).entrySet()) {
                Map<String, Object> request = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : null;
                if (request != null && request.get("email") != null && !request.containsKey("success")
                        && !request.containsKey("error")) {
                    if (account(String.valueOf(request.get("email"))) != null) {
                        request.put("success", true);
                    } else {
                        request.put("error", "No account uses this e-mail address.");
                    }
                    done = true;
                }
            }
        }
        return done;
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public Response serve(IHTTPSession session) {
        Response response = super.serve(session);
        if (response.getStatus() == Response.Status.SWITCH_PROTOCOL) {
            // The client reads these two handshake header names case-sensitively.
            response.addHeader("Upgrade", "websocket");
            response.addHeader("Connection", "Upgrade");
        }
        return response;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Socket(handshake);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response serveHttp(IHTTPSession session) {
        try {
            String length = session.getHeaders().get("content-length");
            byte[] bytes = new byte[length == null ? 0 : Integer.parseInt(length)];
            new DataInputStream(session.getInputStream()).readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8).trim();
            Object body = text.isEmpty() ? null : GSON.fromJson(text, Object.class);
            String uri = session.getUri();
            if (uri.endsWith(".png")) {
                return image(uri);
            } else if (uri.startsWith("/hc/")) {
                return help(uri);
            }
            synchronized (mLock) {
                if (uri.endsWith(".json")) {
                    List<String> auth = session.getParameters().get("auth");
                    return database(session.getMethod(), uri.substring(0, uri.length() - 5),
                            auth == null ? null : auth.get(0), body);
                }
                return api(session.getMethod(), JsonTree.keys(uri), session.getHeaders().get("authorization"),
                        body == null ? new HashMap<>() : (Map<String, Object>) body);
            }
        } catch (IOException | RuntimeException e) {
            return reply(400, map("message", "Bad request: " + e));
        }
    }

    private Response database(Method method, String path, String auth, Object body) {
        if (auth != null && !mFirebaseTokens.containsKey(auth)) {
            return reply(401, map("error", "Permission denied"));
        }
        switch (method) {
            case GET:
                return reply(200, mTree.get(path));
            case PUT:
                write(path, body, false);
                return reply(200, body);
            case PATCH:
                write(path, body, true);
                return reply(200, body);
            case POST:
                String key = pushKey();
                write(path + "/" + key, body, false);
                return reply(200, map("name", key));
            case DELETE:
                write(path, null, false);
                return reply(200, null);
            default:
                return reply(400, map("error", "Unsupported method " + method));
        }
    }

    private Response api(Method method, List<String> keys, String authorization, Map<String, Object> json) {
        StringBuilder route = new StringBuilder(method.name()).append(' ');
        for (int i = 0; i < keys.size(); i++) {
            route.append(i > 0 ? "/" : "").append(i % 2 == 1 ? "*" : keys.get(i));
        }
        String shape = route.toString();
        if (shape.equals("POST login")) {
            return login(json);
        } else if (shape.equals("POST register")) {
            return register(json);
        } else if (!API.contains(shape)) {
            return reply(404, map("message", "Not found."));
        }
        String uid = authorization != null && authorization.startsWith("Bearer ")
                ? mAccessTokens.get(authorization.substring(7)) : null;
        if (uid == null) {
            return reply(401, map("message", "Please sign in again."));
        }
        if (shape.equals("POST devices")) {
            return join(uid, json);
        }
        String id = keys.get(1);
        switch (shape) {
            case "PUT devices/*":
                return device(id, json);
            case "DELETE gardens/*/devices":
                return removeDevice("users_gardens/" + uid + "/" + id, (String) json.get("deviceId"));
            case "GET valves/*/schedule":
                return mSchedules.containsKey(id) ? reply(200, mSchedules.get(id))
                        : reply(404, map("message", "This valve has no schedule."));
            case "POST valves/*/schedule":
                return schedule(id, json);
            case "POST valves/*/waterings":
                return oneOff(id, json);
            case "DELETE valves/*/waterings/*":
                return removeWatering(UPCOMING + id + "/" + keys.get(3));
            default:
                return valveSettings(id, json);
        }
    }

    // ---------------------------------------------------------------- identity API

    private Map<String, Object> account(String email) {
        for (Map<String, Object> account : mAccounts) {
            if (String.valueOf(account.get("email")).equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private Response login(Map<String, Object> json) {
        Map<String, Object> account = account(String.valueOf(json.get("email")));
        if (account == null || account.get("password") == null || !account.get("password").equals(json.get("password"))) {
            return reply(401, map("message", "Wrong e-mail or password."));
        }
        return reply(200, user(account));
    }

    private Response register(Map<String, Object> json) {
        String email = (String) json.get("email");
        String password = (String) json.get("password");
        boolean facebook = "Facebook".equals(json.get("registration_type")) && json.get("facebook_token") != null;
        if (email == null || email.isEmpty() || (password == null || password.isEmpty()) && !facebook) {
            return reply(400, map("message", "E-mail and password are required."));
        }
        Map<String, Object> known = account(email);
        if (known != null && facebook && Boolean.TRUE.equals(known.get("facebook"))) {
            // Facebook made this account: a sign-in; the app's new password is the one it keeps
            known.put("password", password);
            return reply(200, user(known));
        } else if (known != null) {
            return reply(409, map("message", "This e-mail is already registered."));
        }
        Map<String, Object> account = map("email", email, "password", password,
                "uid", "u-" + UUID.randomUUID().toString().substring(0, 8), "name", json.get("name"), "facebook", facebook);
        mAccounts.add(account);
        return reply(201, user(account));
    }

    /** The user's JSON with fresh tokens. */
    private Map<String, Object> user(Map<String, Object> account) {
        String accessToken = UUID.randomUUID().toString();
        String firebaseToken = UUID.randomUUID().toString();
        mAccessTokens.put(accessToken, (String) account.get("uid"));
        mFirebaseTokens.put(firebaseToken, (String) account.get("uid"));
        return map("uid", account.get("uid"), "email", account.get("email"), "name", account.get("name"),
                "accessToken", accessToken, "firebase_token", firebaseToken);
    }

    private Response device(String id, Map<String, Object> json) {
        if (mTree.raw("devices/" + id) == null) {
            return reply(404, map("message", "Unknown device."));
        }
        Map<String, Object> location = new LinkedHashMap<>();
        for (String key : new String[] {"latitude", "longitude"}) {
            if (json.containsKey(key)) {
                location.put(key, json.get(key));
            }
        }
        write("devices/" + id, location, true);
        return reply(200, mTree.get("devices/" + id));
    }

    private Response removeDevice(String garden, String deviceId) {
        if (deviceId == null || mTree.raw(garden + "/devices/" + deviceId) == null) {
            return reply(404, map("message", "Unknown garden or device."));
        }
        mTree.set(garden + "/devices/" + deviceId, null);
        if (mTree.raw(garden + "/devices") == null) {
            mTree.set(garden + "/deleted_at", System.currentTimeMillis() / 1000);
        }
        changed(garden);
        return reply(200, map());
    }

    // ---------------------------------------------------------------- a device joining an account

    /**
     * The announcement of a device that a flash put online: it joins the account under its own id,
     * in the user's garden it names, or in a new garden made from that garden's gardens-meta.
     */
    private Response join(String uid, Map<String, Object> json) {
        String id = (String) json.get("id");
        String type = (String) json.get("type");
        String gardenId = (String) json.get("gardenId");
        if (id == null || gardenId == null || !("sensor".equals(type) || "valve".equals(type))) {
            return reply(400, map("message", "A device names its id, its type (sensor or valve) and a garden."));
        }
        if (mTree.raw("devices/" + id) != null) {
            return reply(409, map("message", "This device has joined already."));
        }
        String email = null;
        for (Map<String, Object> account : mAccounts) {
            if (uid.equals(account.get("uid"))) {
                email = (String) account.get("email");
            }
        }
        Object garden = mTree.raw("users_gardens/" + uid + "/" + gardenId);
        Object meta = mTree.raw("gardens-meta/" + gardenId);
        if (garden == null && mTree.raw("gardens/" + gardenId) == null && meta instanceof Map) {
            write("gardens/" + gardenId, map("id", gardenId, "name", ((Map<?, ?>) meta).get("name"), "owner", email,
                    "device", id, "timezone_mobile", ((Map<?, ?>) meta).get("timezone_mobile")), false);
        } else if (garden == null || garden instanceof Map && (((Map<?, ?>) garden).containsKey("deleted_at")
                || ((Map<?, ?>) garden).containsKey("archived_at"))) {
            return reply(404, map("message", "Unknown garden."));
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        write("devices/" + id, map("type", type, "owner", email, "wifi_ssid", json.get("wifi_ssid"), "status",
                map("wifi", map("status", "normal", "summary", "Connected", "timestamp", String.valueOf(now.getEpochSecond())))), false);
        write("users_devices/" + uid + "/" + id, map("deviceType", type), false);
        write("users_gardens/" + uid + "/" + gardenId + "/devices/" + id,
                map("deviceType", type, "linked", true, "linkedAt", now.toString()), false);
        return reply(201, map("id", id, "gardenId", gardenId));
    }

    // ---------------------------------------------------------------- valve API

    /** Stores the week and turns it into the valve's scheduled upcoming waterings (day 0 is today, UTC). */
    @SuppressWarnings("unchecked")
    private Response schedule(String id, Map<String, Object> json) {
        List<?> days = json.get("schedule") instanceof List ? (List<?>) json.get("schedule") : Collections.emptyList();
        Map<String, Object> upcoming = new LinkedHashMap<>();
        Object old = mTree.raw(UPCOMING + id);
        if (old instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) old).entrySet()) {
                if (e.getValue() instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) e.getValue()).get("oneOff"))) {
                    upcoming.put(e.getKey(), e.getValue());
                }
            }
        }
        long now = System.currentTimeMillis() / 1000;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Object> week = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            Object day = i < days.size() ? days.get(i) : null;
            Object times = day instanceof Map ? ((Map<?, ?>) day).get("times") : null;
            List<?> list = times instanceof List ? (List<?>) times : new ArrayList<>();
            week.add(map("times", list));
            for (Object time : list) {
                Matcher m = TIME.matcher(String.valueOf(((Map<?, ?>) time).get("time")));
                if (!m.matches()) {
                    throw new IllegalArgumentException("time must look like H07M30Z");
                }
                long at = today.plusDays(i).atTime(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))
                        .toEpochSecond(ZoneOffset.UTC);
                if (at > now) {
                    String uuid = UUID.randomUUID().toString();
                    upcoming.put(uuid, map("uuid", uuid, "datetime", at, "duration", ((Map<?, ?>) time).get("duration"),
                            "state", "scheduled", "certainty", 1, "oneOff", false, "skip", false,
                            "reccurrenceId", id + "-" + i + "-" + m.group()));
                }
            }
        }
        Map<String, Object> schedule = map("createdOn", CREATED_ON.format(Instant.now()), "schedule", week);
        mSchedules.put(id, schedule);
        write(UPCOMING + id, upcoming, false);
        return reply(200, schedule);
    }

    private Response oneOff(String id, Map<String, Object> json) {
        String uuid = UUID.randomUUID().toString();
        Map<String, Object> watering = map("uuid", uuid, "datetime", ((Number) json.get("startTimePlanned")).longValue(),
                "duration", ((Number) json.get("durationPlanned")).intValue(), "state", "scheduled", "certainty", 1,
                "oneOff", true, "skip", false);
        write(UPCOMING + id + "/" + uuid, watering, false);
        return reply(200, watering);
    }

    private Response removeWatering(String path) {
        if (mTree.raw(path) == null) {
            return reply(404, map("message", "Unknown watering."));
        }
        write(path, null, false);
        return reply(200, map());
    }

    private Response valveSettings(String id, Map<String, Object> json) {
        if (json.get("settings") instanceof Map) {
            write(SETTINGS + id, json.get("settings"), true);
        }
        Object stored = mTree.raw(SETTINGS + id);
        Map<?, ?> current = stored instanceof Map ? (Map<?, ?>) stored : Collections.emptyMap();
        Map<String, Object> settings = new LinkedHashMap<>();
        for (String key : new String[] {"valveEnabled", "smartAvailable", "smartEnabled", "rainSkipAvailable", "rainSkipEnabled"}) {
            settings.put(key, Boolean.TRUE.equals(current.get(key)));
        }
        for (String key : new String[] {"smartDisabledReason", "rainSkipDisabledReason"}) {
            settings.put(key, current.get(key) == null ? "" : current.get(key));
        }
        return reply(200, map("settings", settings));
    }

    // ---------------------------------------------------------------- images and help pages

    /** A plant's image: a disc in a colour of its own, taken from its file name. */
    private static Response image(String uri) throws IOException {
        String name = uri.substring(uri.lastIndexOf('/') + 1, uri.length() - 4);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.7f, 0.8f));
        graphics.fillOval(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png.toByteArray()),
                png.size());
    }

    /** The help centre: a plain page naming the topic, the path after the language. */
    private static Response help(String uri) {
        String topic = uri.replaceFirst("^/hc/[^/]*/?", "").replace('/', ' ').replace('-', ' ');
        topic = topic.isEmpty() ? "the help centre" : topic;
        return newFixedLengthResponse(Response.Status.OK, "text/html",
                "<html><body><h1>Help: " + topic + "</h1><p>Tips on " + topic + " come here.</p></body></html>");
    }

    // ---------------------------------------------------------------- helpers

    private static Response reply(int status, Object body) {
        return newFixedLengthResponse(Response.Status.lookup(status), MIME, GSON.toJson(body));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A key like the database's push keys: time-ordered, then random. */
    private static String pushKey() {
        // Unlike the database's own generator, the twelve random characters are drawn afresh for
        // every key instead of being incremented within the same millisecond. Two keys made in one
        // millisecond therefore need not sort in the order they were made.
        char[] key = new char[20];
        long now = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 8; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        }
        return new String(key);
    }

    // ---------------------------------------------------------------- realtime protocol (v5)

    /** One client connection: a handshake, then numbered requests answered in order, and data pushes. */
    private final class Socket extends WebSocket {

        private final List<Object[]> mListens = new ArrayList<>();
        private StringBuilder mFrames;
        private int mFramesLeft;

        Socket(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            send(map("t", "c", "d", map("t", "h", "d", map("ts", System.currentTimeMillis(), "v", "5",
                    "h", getHandshakeRequest().getHeaders().get("host"), "s", pushKey()))));
            mSockets.add(this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            mSockets.remove(this);
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            mSockets.remove(this);
        }

        /** A long message comes as a frame count, then its pieces; a lone "0" is a keep-alive. */
        @Override
        @SuppressWarnings("unchecked")
        protected void onMessage(WebSocketFrame frame) {
            String text = frame.getTextPayload();
            if (mFramesLeft == 0) {
                mFrames = new StringBuilder();
                if (text.length() <= 6 && text.matches("\\d+")) {
                    mFramesLeft = Integer.parseInt(text);
                    return;
                }
                mFramesLeft = 1;
            }
            mFrames.append(text);
            if (--mFramesLeft == 0) {
                Map<String, Object> message = (Map<String, Object>) GSON.fromJson(mFrames.toString(), Object.class);
                if ("d".equals(message.get("t"))) {
                    synchronized (mLock) {
                        request((Map<String, Object>) message.get("d"));
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void request(Map<String, Object> request) {
            Map<String, Object> body = (Map<String, Object>) request.get("b");
            String path = String.join("/", JsonTree.keys(String.valueOf(body.getOrDefault("p", ""))));
            Object tag = body.get("t");
            Map<String, Object> reply = map("s", "ok", "d", "");
            switch (String.valueOf(request.get("a"))) {
                case "q":
                case "l":
                    if ("plants".equals(path) && request.remove("late") == null) {
                        // On a phone the catalogue is the long download, stored after the gardens;
                        // RecommendedPlantsManager reads the stored gardens when it arrives.
                        request.put("late", true);
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return;
                            }
                            synchronized (mLock) {
                                request(request);
                            }
                        }).start();
                        return;
                    }
                    // Any query parameters a listen carries under "q" are ignored and the whole
                    // node at the path is sent, where the realtime database would filter and order
                    // it first.
                    mListens.add(new Object[] {path, tag});
                    data(path, tag);
                    reply.put("d", map());
                    break;
                case "n":
                case "u":
                    mListens.removeIf(listen -> listen[0].equals(path) && Objects.equals(listen[1], tag));
                    break;
                case "p":
                    write(path, body.get("d"), false);
                    break;
                case "m":
                    write(path, body.get("d"), true);
                    break;
                case "auth":
                    String uid = mFirebaseTokens.get(String.valueOf(body.get("cred")));
                    reply = uid == null ? map("s", "invalid_token", "d", "This token was not issued here.")
                            : map("s", "ok", "d", map("auth", map("uid", uid, "provider", "custom"),
                                    "expires", System.currentTimeMillis() / 1000 + 86400));
                    break;
                default:
                    // "s" (stats), "unauth" and the on-disconnect actions keep nothing here.
            }
            send(map("t", "d", "d", map("r", request.get("r"), "b", reply)));
        }

        private void data(String path, Object tag) {
            Map<String, Object> body = map("p", path, "d", mTree.get(path));
            if (tag != null) {
                body.put("t", tag);
            }
            send(map("t", "d", "d", map("a", "d", "b", body)));
        }

        private void send(Map<String, Object> message) {
            String text = GSON.toJson(message);
            try {
                if (text.length() > 16384) {
                    send(String.valueOf((text.length() + 16383) / 16384));
                    for (int i = 0; i < text.length(); i += 16384) {
                        send(text.substring(i, Math.min(text.length(), i + 16384)));
                    }
                } else {
                    send(text);
                }
            } catch (IOException e) {
                mSockets.remove(this);
            }
        }
    }
}
