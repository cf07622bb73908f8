/*
 * Stand-in for the app's backend server, which can't be had here: one program that serves the
 * endpoints of ApiService that the app calls, under /app/index.php/apisv2/ on 127.0.0.1, over
 * in-memory state, in the JSON envelope {"code":"ok"|...,"msg":...,"data":...}. Tokens that a real
 * server would mail or text are printed.
 * Run with: java -cp <test class path> com.dorvira.backend.BackendStandIn [port]
 */
package com.dorvira.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class BackendStandIn {
    public static final String PREFIX = "/app/index.php/apisv2/";
    public static final String XMPP_DOMAIN = "service.example";

    public static class User {
        public int id; public String name, pwd, avatar = "0", jid, jpwd;
        public int level = 0; public double duration = 0; public String lastSubscribe = "";
    }
    public static class Profile { public int id, userId, primary, active, type; public String profile, token; }  // active: 2 verified, 1 not yet
    public static class Device { public int id, userId; public String token, type, name, pushToken, info, lati = "", longi = ""; }
    public static class Message { public int id, sender, receiver, mediaType, read, retracted; public String text, media = "", thread, time; }
    public static class CallRecord { public int uid, state; public String sid, from, to, started, answered, finished; }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Profile> profiles = new ArrayList<>();
    final List<Device> devices = new ArrayList<>();
    final Map<String, Integer> relations = new HashMap<>();        // "user:friend" -> relation
    final List<Message> messages = new ArrayList<>();
    final List<CallRecord> calls = new ArrayList<>();
    final Map<String, byte[]> media = new HashMap<>();
    final List<String[]> feedback = new ArrayList<>();
    final List<String[]> invitations = new ArrayList<>();
    final String[][] topics = {{"Getting started", "Sign up with your email or phone, then add friends by QR code or from your contacts."},
            {"Calls", "Calls use talk time. Buy credits or subscribe monthly on the Account Level screen."}};
    private final Map<String, Function<Map<String, String>, JsonElement>> routes = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private HttpServer server;
    private XmppServer xmpp;
    private String baseUrl;

    /** Thrown by a handler to answer a non-"ok" code with a readable message. */
    static class Refusal extends RuntimeException {
        final String code;
        Refusal(String code, String msg) { super(msg); this.code = code; }
    }

    /** The one time format the app's TimeUtility parses: UTC "yyyy-MM-dd HH:mm:ss". */
    static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String now() {
        return utcFormat().format(new Date());
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, true);
        System.out.println("backend stand-in ready: " + backend.baseUrl() + " xmpp 127.0.0.1:5222 truststore " + backend.xmpp.trustStore());
    }

    public synchronized void start(int port, boolean withXmpp) throws Exception {
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/index.php/";
        if (withXmpp) {
            xmpp = new XmppServer();
            xmpp.start();
            for (User user : users.values()) xmpp.addUser(user.jid + "@" + XMPP_DOMAIN, user.jpwd);
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (xmpp != null) xmpp.stop();
    }

    public String baseUrl() { return baseUrl; }
    public XmppServer xmpp() { return xmpp; }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type = "application/json";
        try {
            if (path.startsWith("/media/") && media.containsKey(path)) {
                body = media.get(path);
                type = "application/octet-stream";
            } else if (path.startsWith(PREFIX) && routes.containsKey(path.substring(PREFIX.length()))) {
                Map<String, String> params = parse(exchange);
                JsonObject reply = new JsonObject();
                try {
                    JsonElement data;
                    synchronized (this) {
                        hits.merge(path.substring(PREFIX.length()), 1, Integer::sum);
                        data = routes.get(path.substring(PREFIX.length())).apply(params);
                    }
                    reply.addProperty("code", "ok");
                    // a plain text answer is also the readable message the screens show
                    reply.addProperty("msg", data.isJsonPrimitive() && data.getAsJsonPrimitive().isString() ? data.getAsString() : "success");
                    reply.add("data", data);
                } catch (Refusal r) {
                    reply.addProperty("code", r.code);
                    reply.addProperty("msg", r.getMessage());
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "{\"code\":\"error\",\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = ("{\"code\":\"error\",\"msg\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** Form fields, or multipart parts; an uploaded file is stored and its URL given as "media_file". */
    private Map<String, String> parse(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        byte[] raw = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/")) {
            byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(raw, boundary, 0);
            while (pos >= 0) {
                int headerStart = pos + boundary.length + 2;
                int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int next = indexOf(raw, boundary, headerStart);
                if (headerEnd < 0 || next < 0) break;
                String headers = new String(raw, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(raw, headerEnd + 4, next - 2);
                String name = between(headers, "name=\"", "\"");
                if (headers.contains("filename=\"")) {
                    String file = "/media/" + (nextId++) + "_" + between(headers, "filename=\"", "\"");
                    media.put(file, content);
                    params.put(name, "http://127.0.0.1:" + server.getAddress().getPort() + file);
                } else {
                    String value = new String(content, StandardCharsets.UTF_8);
                    // Retrofit's Gson converter sends each plain part as a JSON value
                    params.put(name, headers.contains("application/json") ? new JsonParser().parse(value).getAsString() : value);
                }
                pos = next;
            }
        } else {
            for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String between(String s, String start, String end) {
        int a = s.indexOf(start) + start.length();
        return s.substring(a, s.indexOf(end, a));
    }

    // ---------------------------------------------------------------- helpers over the state
    static int num(Map<String, String> p, String key) {
        try { return Integer.parseInt(p.get(key).trim()); } catch (RuntimeException e) { throw new Refusal("error", key + " is missing"); }
    }

    User user(int id) {
        User user = users.get(id);
        if (user == null) throw new Refusal("error", "User not found");
        return user;
    }

    Profile profile(String value) {
        for (Profile p : profiles) if (p.profile.equalsIgnoreCase(value)) return p;
        return null;
    }

    int relation(int user, int friend) {
        return relations.getOrDefault(user + ":" + friend, 0);
    }

    JsonObject userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("user_name", u.name);
        o.addProperty("user_avatar", u.avatar);
        o.addProperty("user_jid", u.jid);
        o.addProperty("user_jpwd", u.jpwd);
        o.addProperty("user_show", "");
        o.addProperty("user_mood", "");
        o.addProperty("user_duration", u.duration);
        o.addProperty("user_level", u.level);
        o.addProperty("user_last_subscribe_date", u.lastSubscribe);
        for (Profile p : profiles) if (p.userId == u.id && p.primary == 1) o.addProperty("user_email", p.profile);
        return o;
    }

    JsonObject message(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("msg_id", m.id);
        o.addProperty("msg_sender", m.sender);
        o.addProperty("msg_receiver", m.receiver);
        o.addProperty("msg_text", m.text);
        o.addProperty("msg_media", m.media);
        o.addProperty("msg_thread", m.thread);
        o.addProperty("msg_time", m.time);
        o.addProperty("msg_media_type", m.mediaType);
        o.addProperty("msg_read", m.read);
        o.addProperty("msg_retracted", m.retracted);
        return o;
    }

    static boolean validProfile(String profile) {
        return profile != null && (profile.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || profile.matches("\\+?[0-9]{7,13}"));
    }

    /** A verified profile (type 1 email, 2 phone) as the new user's primary one, and the user's XMPP account. */
    public synchronized User createUser(String name, String profileValue, String pwd) {
        if (!validProfile(profileValue)) throw new Refusal("error", "Email address or phone number is invalid");
        if (profile(profileValue) != null) throw new Refusal("error", "This email or phone number is already registered");
        User u = new User();
        u.id = nextId++;
        u.name = name;
        u.pwd = pwd;
        u.jid = "user" + u.id;  // the app adds "@service.example" wherever it addresses a user
        u.jpwd = Long.toHexString(random.nextLong());
        users.put(u.id, u);
        addProfile(u.id, profileValue, 1, 2);
        if (xmpp != null) xmpp.addUser(u.jid + "@" + XMPP_DOMAIN, u.jpwd);
        return u;
    }

    Profile addProfile(int userId, String value, int primary, int active) {
        Profile p = new Profile();
        p.id = nextId++;
        p.userId = userId;
        p.profile = value;
        p.primary = primary;
        p.active = active;
        p.type = value.contains("@") ? 1 : 2;
        profiles.add(p);
        return p;
    }

    String token(Profile p) {
        p.token = String.format("%04d", random.nextInt(10000));
        System.out.println("[backend] token for " + p.profile + ": " + p.token);
        return p.token;
    }

    public synchronized void setRelation(int user, int friend, int relation) {
        relations.put(user + ":" + friend, relation);
    }

    public synchronized void setDuration(int user, double minutes) {
        users.get(user).duration = minutes;
    }

    public synchronized User userByProfile(String value) {
        Profile p = profile(value);
        return p == null ? null : users.get(p.userId);
    }

    /** How many requests an endpoint ("users/signin", …) has had. */
    public synchronized int hits(String route) { return hits.getOrDefault(route, 0); }
    public synchronized List<Message> messages() { return new ArrayList<>(messages); }
    public synchronized List<CallRecord> calls() { return new ArrayList<>(calls); }
    public synchronized List<Device> devices() { return new ArrayList<>(devices); }
    public synchronized List<String[]> feedback() { return new ArrayList<>(feedback); }
    public synchronized List<String[]> invitations() { return new ArrayList<>(invitations); }
    public synchronized List<Profile> profiles() { return new ArrayList<>(profiles); }
    public synchronized Map<String, Integer> relations() { return new HashMap<>(relations); }

    private JsonElement str(String s) { return new JsonPrimitive(s); }
    private JsonElement num(Number n) { return new JsonPrimitive(n); }

    // ---------------------------------------------------------------- endpoints
    private void routes() {
        Gson gson = new Gson();
        // users
        routes.put("users/signup", p -> {
            createUser(p.get("s_name"), p.get("s_profile"), p.get("s_pwd"));
            return str("Your account has been created. Please sign in.");
        });
        routes.put("users/signin", p -> {
            Profile prf = profile(p.get("s_profile"));
            if (prf == null || !users.get(prf.userId).pwd.equals(p.get("s_pwd"))) throw new Refusal("error", "Invalid user account or password");
            if (prf.active != 2) throw new Refusal("other", "Profile is not verified yet");
            User u = users.get(prf.userId);
            Device d = null;
            for (Device each : devices) if (Objects.equals(each.token, p.get("s_dev_token"))) d = each;
            if (d == null) { d = new Device(); d.id = nextId++; d.token = p.get("s_dev_token"); devices.add(d); }
            d.userId = u.id; d.type = p.get("s_dev_type"); d.name = p.get("s_dev_name"); d.pushToken = p.get("s_push_token"); d.info = p.get("s_dev_info");
            JsonObject data = new JsonObject();
            data.add("user_info", userInfo(u));
            JsonObject setting = new JsonObject();
            setting.addProperty("set_id", u.id);
            setting.addProperty("set_theme", 0);
            setting.addProperty("set_retraction", 0);
            setting.addProperty("set_demo_msg", 0);
            setting.addProperty("set_notification", 1);
            setting.addProperty("set_sound", 1);
            data.add("user_setting", setting);
            JsonArray appInfo = new JsonArray();
            String[][] keys = {{"app_invitestr", "Join me on Rap Chat!"}, {"twilio_access_token", "twilio-token-" + u.id},
                    {"twilio_access_token_ph", "twilio-phone-token-" + u.id}};
            for (String[] kv : keys) { JsonObject o = new JsonObject(); o.addProperty("app_key", kv[0]); o.addProperty("app_data", kv[1]); appInfo.add(o); }
            data.add("app_info", appInfo);
            return data;
        });
        routes.put("users/signout", p -> {
            devices.removeIf(d -> d.userId == num(p, "s_userid") && Objects.equals(d.token, p.get("s_dev_token")));
            return str("Signed out");
        });
        Function<Map<String, String>, JsonElement> tokenRequest = p -> {
            Profile prf = profile(p.get("s_profile"));
            if (prf == null) throw new Refusal("error", "This email or phone number is not registered");
            token(prf);
            return str("A verification code has been sent to " + prf.profile);
        };
        routes.put("users/tokenverify", tokenRequest);
        routes.put("users/tokenpwd", tokenRequest);
        routes.put("users/acc_name_update", p -> { user(num(p, "s_userid")).name = p.get("s_name"); return str("Name updated"); });
        routes.put("users/acc_pwd_update", p -> {
            User u = user(num(p, "s_userid"));
            if (!u.pwd.equals(p.get("s_oldpwd"))) throw new Refusal("error", "Current password is incorrect");
            u.pwd = p.get("s_newpwd");
            return str("Password updated");
        });
        routes.put("users/acc_avatar_update", p -> { user(num(p, "s_userid")).avatar = p.get("s_avatar"); return str("Avatar updated"); });
        routes.put("users/acc_profiles_devices", p -> {
            int id = user(num(p, "s_userid")).id;
            JsonObject data = new JsonObject();
            JsonArray prfs = new JsonArray(), devs = new JsonArray();
            for (Profile prf : profiles) if (prf.userId == id) {
                JsonObject o = new JsonObject();
                o.addProperty("prf_id", prf.id); o.addProperty("prf_profile", prf.profile); o.addProperty("prf_primary", prf.primary);
                o.addProperty("prf_active", prf.active); o.addProperty("prf_user_id", prf.userId); o.addProperty("prf_type", prf.type);
                prfs.add(o);
            }
            for (Device d : devices) if (d.userId == id) {
                JsonObject o = new JsonObject();
                o.addProperty("dvc_id", d.id); o.addProperty("dvc_name", d.name); o.addProperty("dvc_token", d.token); o.addProperty("dvc_type", d.type);
                devs.add(o);
            }
            data.add("profiles", prfs);
            data.add("devices", devs);
            return data;
        });
        routes.put("users/acc_profile_add", p -> {
            if (!validProfile(p.get("s_profile"))) throw new Refusal("error", "Email address or phone number is invalid");
            if (profile(p.get("s_profile")) != null) throw new Refusal("error", "This email or phone number is already registered");
            token(addProfile(user(num(p, "s_userid")).id, p.get("s_profile"), 0, 1));
            return str("A verification code has been sent to " + p.get("s_profile"));
        });
        routes.put("users/acc_profile_remove", p -> {
            Profile prf = profile(p.get("s_profile"));
            if (prf == null || prf.userId != num(p, "s_userid")) throw new Refusal("error", "Profile not found");
            if (prf.primary == 1) throw new Refusal("error", "The primary profile cannot be removed");
            profiles.remove(prf);
            return str("Profile removed");
        });
        routes.put("users/acc_profile_tokenverify", p -> {
            Profile prf = profile(p.get("s_profile"));
            if (prf == null || prf.userId != num(p, "s_userid")) throw new Refusal("error", "Profile not found");
            token(prf);
            return str("A verification code has been sent to " + prf.profile);
        });
        routes.put("users/acc_profile_primary", p -> {
            Profile prf = profile(p.get("s_profile"));
            if (prf == null || prf.userId != num(p, "s_userid")) throw new Refusal("error", "Profile not found");
            if (prf.active != 2) throw new Refusal("error", "Profile is not verified yet");
            for (Profile each : profiles) if (each.userId == prf.userId) each.primary = 0;
            prf.primary = 1;
            return str("Primary profile changed");
        });
        routes.put("users/acc_close", p -> {
            int id = user(num(p, "s_userid")).id;
            users.remove(id);
            profiles.removeIf(prf -> prf.userId == id);
            devices.removeIf(d -> d.userId == id);
            return str("Account closed");
        });
        routes.put("users/device_location_update", p -> {
            for (Device d : devices) if (Objects.equals(d.token, p.get("s_dev_token"))) { d.lati = p.get("s_dev_lati"); d.longi = p.get("s_dev_longi"); }
            return str("Location updated");
        });
        routes.put("users/device_fcmtoken_update", p -> {
            for (Device d : devices) if (Objects.equals(d.token, p.get("s_dev_token"))) d.pushToken = p.get("s_fcm_token");
            return str("Token updated");
        });
        routes.put("users/getUserNameFromId", p -> str(user(num(p, "s_userid")).name));
        routes.put("users/updateTwilioToken", p -> str("twilio-token-" + user(num(p, "s_userid")).id));
        routes.put("users/updateTwilioTokenForPhone", p -> str("twilio-phone-token-" + user(num(p, "s_userid")).id));
        routes.put("users/getDurationInformation", p -> {
            User u = user(num(p, "s_userid"));
            JsonObject o = new JsonObject();
            o.addProperty("duration", u.duration);
            o.addProperty("last_monthly_subscribe", u.lastSubscribe);
            o.addProperty("user_level", u.level);
            return o;
        });
        routes.put("users/reduceRemain", p -> {
            User u = user(num(p, "userid"));
            u.duration = Math.max(0, u.duration - Double.parseDouble(p.get("duration")));
            return num(1);
        });
        routes.put("users/topUpFeature", p -> { user(num(p, "userid")).duration += Double.parseDouble(p.get("duration")); return num(1); });
        routes.put("users/subscribeMonthly", p -> { User u = user(num(p, "s_userid")); u.level = 1; u.lastSubscribe = now(); return num(1); });
        routes.put("users/downgradeToFree", p -> { user(num(p, "s_userid")).level = 0; return num(1); });
        routes.put("users/getCallLog", p -> {
            String id = String.valueOf(user(num(p, "s_userid")).id);
            JsonArray all = new JsonArray();
            for (CallRecord c : calls) if (c.from.equals(id) || c.to.equals(id)) {
                JsonObject o = new JsonObject();
                o.addProperty("from_userid", Integer.parseInt(c.from));
                o.addProperty("to_userid", c.to);
                o.addProperty("call_state", c.state);
                o.addProperty("log_type", c.from.equals(id) ? 2 : (c.state == 2 || c.state == 5 ? 1 : 3));
                o.addProperty("call_started_time", c.started);
                o.addProperty("call_answer_time", answerTime(c));
                o.addProperty("call_finish_time", c.finished);
                all.add(o);
            }
            return all;
        });
        // friends
        routes.put("friends/add_by_profile", p -> {
            User friend = userByProfile(p.get("s_profile"));
            int me = user(num(p, "s_userid")).id;
            if (friend == null || friend.id == me) throw new Refusal("error", "Email address or phone number invalid");
            setRelation(me, friend.id, 3);
            if (relation(friend.id, me) == 0) setRelation(friend.id, me, 3);
            return str("Successfully added.");
        });
        routes.put("friends/invite_by_profile", p -> {
            invitations.add(new String[]{String.valueOf(user(num(p, "s_userid")).id), p.get("s_profile"), p.get("s_type")});
            return str("Invitation recorded");
        });
        routes.put("friends/data_for_contacts", p -> {
            int me = user(num(p, "s_userid")).id;
            Map<String, Integer> states = new LinkedHashMap<>();  // 1: invited by me, unless already a friend
            for (String[] invitation : invitations) if (invitation[0].equals(String.valueOf(me))) states.put(invitation[1], 1);
            for (Profile prf : profiles) if (prf.userId != me && prf.active == 2) {
                int relation = relation(me, prf.userId);
                if (relation > 1 || !states.containsKey(prf.profile)) states.put(prf.profile, relation);
            }
            JsonArray all = new JsonArray();
            states.forEach((profile, state) -> {
                JsonObject o = new JsonObject();
                o.addProperty("frd_profile", profile);
                o.addProperty("frd_relation", state);
                all.add(o);
            });
            return all;
        });
        routes.put("friends/update", p -> { setRelation(user(num(p, "s_userid")).id, num(p, "s_friendid"), num(p, "s_relation")); return str("Updated"); });
        Function<Boolean, Function<Map<String, String>, JsonElement>> blockedList = blocked -> p -> {
            int me = user(num(p, "s_userid")).id;
            JsonArray all = new JsonArray();
            for (User u : users.values()) {
                int rel = relation(me, u.id);
                if (u.id != me && (blocked ? rel == 2 : (rel == 3 || rel == 4))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("user_id", u.id);
                    o.addProperty("user_name", u.name);
                    all.add(o);
                }
            }
            return all;
        };
        routes.put("friends/get_blocked", blockedList.apply(true));
        routes.put("friends/get_unblocked", blockedList.apply(false));
        // messages
        routes.put("messages/send", p -> {
            Message m = new Message();
            m.id = nextId++;
            m.sender = user(num(p, "s_sender")).id;
            m.receiver = user(num(p, "s_receiver")).id;
            m.text = p.getOrDefault("s_msg_text", "");
            m.mediaType = p.containsKey("s_msg_type") ? num(p, "s_msg_type") : 3;
            m.thread = p.getOrDefault("s_msg_thread", p.getOrDefault("s_call_thread", ""));
            m.media = p.getOrDefault("media_file", "");
            m.time = now();
            messages.add(m);
            return message(m);
        });
        routes.put("messages/get_chats", p -> {
            int me = num(p, "s_userid"), friend = num(p, "s_friendid"), first = num(p, "s_firstid");
            JsonArray page = new JsonArray();
            for (int i = messages.size() - 1; i >= 0 && page.size() < 20; i--) {
                Message m = messages.get(i);
                boolean between = (m.sender == me && m.receiver == friend) || (m.sender == friend && m.receiver == me);
                if (between && m.retracted == 0 && (first == 0 || m.id < first)) page.add(message(m));
            }
            return page;
        });
        routes.put("messages/get_for_contacts", p -> {
            int me = user(num(p, "s_userid")).id;
            JsonArray all = new JsonArray();
            for (User u : users.values()) {
                int rel = relation(me, u.id);
                if (u.id == me || rel == 0) continue;
                int in = 0, out = 0;
                String last = "";
                for (Message m : messages) {
                    if (m.retracted == 1) continue;
                    if (m.sender == u.id && m.receiver == me) { if (m.read == 0) in++; last = m.time; }
                    if (m.sender == me && m.receiver == u.id) { if (m.read == 0) out++; last = m.time; }
                }
                JsonObject o = new JsonObject();
                o.addProperty("in_count", in);
                o.addProperty("out_count", out);
                o.add("friend_info", userInfo(u));
                o.addProperty("last_time", last);
                o.addProperty("friend_relation", rel);
                all.add(o);
            }
            return all;
        });
        routes.put("messages/read", p -> {
            for (Message m : messages) if (m.id == num(p, "s_msgid") && m.receiver == num(p, "s_userid")) m.read = 1;
            return str("Read");
        });
        routes.put("messages/retract", p -> {
            for (Message m : messages) if (m.id == num(p, "s_msgid")) {
                if (m.sender != num(p, "s_userid")) throw new Refusal("error", "Only the sender can retract a message");
                m.retracted = 1;
            }
            return str("Retracted");
        });
        routes.put("messages/retract_all", p -> {
            for (Message m : messages) if (m.sender == num(p, "s_userid") && m.receiver == num(p, "s_friendid")) m.retracted = 1;
            return str("Retracted");
        });
        // calls
        routes.put("messages/createOutgoingCall", p -> {
            CallRecord c = new CallRecord();
            c.uid = nextId++;
            c.sid = p.getOrDefault("call_sid", "");
            c.from = String.valueOf(num(p, "from_userid"));
            c.to = p.get("to_userid");
            c.started = c.finished = now();  // answered stays null until the call is answered
            calls.add(c);
            return num(c.uid);
        });
        routes.put("messages/updateOutgoingCallSID", p -> { call(num(p, "call_uid")).sid = p.get("call_sid"); return num(1); });
        routes.put("messages/createIncomingCall", p -> {
            for (CallRecord c : calls) if (c.sid.equals(p.get("call_sid")) && c.to.equals(String.valueOf(num(p, "from_userid")))) return num(c.uid);
            CallRecord c = new CallRecord();
            c.uid = nextId++;
            c.sid = p.get("call_sid");
            c.from = String.valueOf(num(p, "to_userid"));
            c.to = String.valueOf(num(p, "from_userid"));
            c.started = c.finished = now();  // answered stays null until the call is answered
            calls.add(c);
            return num(c.uid);
        });
        routes.put("messages/updateCallState", p -> {
            CallRecord c = call(num(p, "call_uid"));
            if (c.state < 3) {  // a call that has ended (3 rejected, 4 no answer, 5 finished, 6 failed) keeps its state
                c.state = num(p, "call_state");
                if (c.state == 2) c.answered = now();
                if (c.state >= 3) c.finished = now();
            }
            long seconds = c.state >= 3 && c.answered != null ? (parse(c.finished) - parse(c.answered)) / 1000 : 0;
            return num(seconds);
        });
        routes.put("messages/getCallState", p -> {
            CallRecord c = call(num(p, "call_uid"));
            JsonObject o = new JsonObject();
            o.addProperty("call_state", c.state);
            o.addProperty("call_answer_time", answerTime(c));
            o.addProperty("call_finish_time", c.finished);
            return o;
        });
        // support
        routes.put("supports/get_topic_titles", p -> {
            JsonArray all = new JsonArray();
            for (int i = 0; i < topics.length; i++) { JsonObject o = new JsonObject(); o.addProperty("spt_id", i + 1); o.addProperty("spt_title", topics[i][0]); all.add(o); }
            return all;
        });
        routes.put("supports/get_topic", p -> {
            int id = num(p, "s_topicid");
            if (id < 1 || id > topics.length) throw new Refusal("error", "Topic not found");
            JsonObject o = new JsonObject();
            o.addProperty("spt_id", id); o.addProperty("spt_title", topics[id - 1][0]); o.addProperty("spt_text", topics[id - 1][1]);
            return o;
        });
        routes.put("supports/send_feedback", p -> { feedback.add(new String[]{p.get("s_userid"), p.get("s_feedback")}); return str("Thank you for your feedback"); });
    }

    /** The app reads an answer time equal to the start time as a call never answered. */
    static String answerTime(CallRecord c) {
        return c.answered == null ? c.started : c.answered;
    }

    CallRecord call(int uid) {
        for (CallRecord c : calls) if (c.uid == uid) return c;
        throw new Refusal("error", "Call not found");
    }

    static long parse(String time) {
        try {
            return utcFormat().parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
