// Stands in for the app's backend: the REST API under /s/ (on every host the app names for it), the DS
// publish API, the file host, and the state the realtime socket routes (users, conversations, messages).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.eclipse.jetty.http.MultiPartFormInputStream;
import org.eclipse.jetty.server.Request;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

final class Backend {

    static final Set<String> REST_HOSTS = Set.of("prod.app.example", "files.example", "app.example", "api.example",
            "prod.service.example", "prod.company.example");

    static final class Company {
        long id;
        String name, domain;
        JsonObject settings;
    }

    static final class User {
        long id;
        String layerId, phone, email, firstName, lastName, position, status = "2";
        double statusUpdatedAt, joinedAt, updatedAt;
        byte[] avatar;
        String avatarType;
        long avatarUpdatedAt;
        Company company;
        JsonObject bot;
        final Map<String, JsonObject> addressBook = new LinkedHashMap<>();
        final Map<String, JsonObject> devices = new HashMap<>();
        final Map<String, List<Object[]>> log = new HashMap<>();
        final Map<String, Double> visits = new HashMap<>();
    }

    static final class Conv {
        String uuid, name, description, externalLink;
        boolean group, secret;
        int membersType = 2;
        double createdAt, updatedAt;
        User owner;
        byte[] avatar;
        long avatarUpdatedAt;
        final List<User> members = new ArrayList<>();
        /** Receivers who are not on the service, by e-mail address or phone. */
        final List<String> outside = new ArrayList<>();
        final Set<User> muted = new LinkedHashSet<>(), pinned = new LinkedHashSet<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    static final class Msg {
        Conv conv;
        User sender;
        JsonObject body;
        long token;
        final List<JsonObject> readAcks = new ArrayList<>();
        final Map<String, Long> delivered = new HashMap<>();
    }

    static final class Err extends RuntimeException {
        final int status, code;

        Err(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    final Realtime mRealtime = new Realtime(this);
    private final SecureRandom mRandom = new SecureRandom();
    private final List<User> mUsers = new ArrayList<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, String> mPins = new HashMap<>();
    private final Map<String, String[]> mFlashCalls = new HashMap<>();
    private final Map<String, Conv> mConvs = new LinkedHashMap<>();
    private final Map<String, Msg> mMsgs = new HashMap<>();
    private final Map<Long, Object[]> mFiles = new HashMap<>();
    final Map<String, JsonObject> mFormResponses = new HashMap<>();
    private final List<Company> mCompanies = new ArrayList<>();
    private final List<JsonObject> mSenders = new ArrayList<>();
    private final Map<String, List<JsonObject>> mCards = new HashMap<>();
    /** The cards (with "inputs") and carousels (with "cards") that bots answer commands with. */
    private final Map<String, JsonObject> mBotCards = new HashMap<>();
    private long mNextId = 1000, mLastToken;
    /** How far the service's clock runs ahead of the devices' clocks, in milliseconds. */
    volatile long mClockAhead;
    private int mLatestBuild;

    Backend() {
        Company acme = new Company();
        acme.id = 1;
        acme.name = "Acme Corp";
        acme.domain = "acme.example";
        acme.settings = o("hide_company_numbers", false, "sync_device_contacts", true, "hide_calendar", false,
                "app_lock_enabled", false, "use_internal_storage", false, "block_rooted_devices", false);
        mCompanies.add(acme);
        Company vault = new Company();
        vault.id = 2;
        vault.name = "Vault Bank";
        vault.domain = "vault.example";
        vault.settings = o("hide_company_numbers", true, "sync_device_contacts", false, "hide_calendar", true,
                "app_lock_enabled", true, "use_internal_storage", true, "block_rooted_devices", false);
        mCompanies.add(vault);
        Company globex = new Company();
        globex.id = 3;
        globex.name = "Globex";
        globex.domain = "globex.example";
        globex.settings = acme.settings;
        mCompanies.add(globex);
        bot(null, "Weather", "Bot", "Forecasts for any city", "default_bot", "dev_managed", 1,
                "forecast|Forecast for a city|api_with_html_response", "radar|Rain radar map|web_page");
        bot(null, "Trivia", "Bot", "A question a day", "default_bot", "web_channel", 2,
                "question|Ask me a question|api_with_html_response");
        User concierge = bot(null, "Concierge", "Bot", "Bookings and directions", "premium", "dev_managed", 2,
                "agenda|Today's agenda|api_with_html_response", "map|Office map|web_page",
                "message|Message a coworker|deeplink|https://web.messenger.example/messages/new",
                "website|Our website|default|https://company.example/");
        bot(acme, "HR", "Assistant", "Leave, payslips and policies", "premium", "dev_managed", 1,
                "leave|Request leave|deeplink|https://web.messenger.example/messages/new", "payslip|Latest payslip|api_with_html_response");
        JsonArray links = new JsonArray(), rooms = new JsonArray();
        links.add(o("title", "Room list", "type", "web_page", "url", s(arr(concierge.bot, "actions").get(1).getAsJsonObject(), "link")));
        for (String room : new String[]{"Room A", "Room B"}) {
            rooms.add(o("title", room, "description", "Free all day", "inputs", inputs("single_line_text|Attendees")));
        }
        mBotCards.put("/book", o("title", "Book a meeting room", "description", "Pick a day, an office and the agenda.",
                "links", links, "inputs", inputs("single_line_text|Topic", "date|Day", "location|Office",
                        "file_group|Agenda", "signature|Signature")));
        mBotCards.put("/rooms", o("title", "Free rooms", "description", "Rooms free today", "cards", rooms));
        JsonObject news = sender(null, "Example News", "Headlines of the day");
        card(news, "Welcome", "Cards from senders you follow appear here.", false);
        card(news, "Weekly digest", "The five stories most read this week.", true);
        JsonObject hr = sender(acme, "Acme HR", "Company announcements");
        card(hr, "Office closed Friday", "The office is closed for maintenance on Friday.", false);
    }

    // ---- data set helpers ----

    /** Card inputs from type|title pairs, each one required. */
    private static JsonArray inputs(String... typeAndTitle) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < typeAndTitle.length; i++) {
            String[] f = typeAndTitle[i].split("\\|");
            a.add(o("uuid", UUID.randomUUID().toString(), "type", f[0], "title", f[1], "should_validate", true, "position", i));
        }
        return a;
    }

    private User bot(Company company, String first, String last, String description, String type, String botType,
                     int order, String... actions) {
        User u = newUser(null, (first + "." + last + "@bots.example").toLowerCase());
        u.firstName = first;
        u.lastName = last;
        u.company = company;
        JsonArray acts = new JsonArray();
        String uuid = UUID.randomUUID().toString();
        for (String a : actions) {
            String[] p = (a + "|https://prod.app.example/s/bots/" + uuid + "/actions/" + a.split("\\|")[0] + ".html").split("\\|");
            acts.add(o("name", p[0], "description", p[1], "uuid", UUID.randomUUID().toString(), "link_type",
                    p[2], "link", p[3], "auth", p[3].startsWith("https://prod.app.example/")));
        }
        u.bot = o("uuid", uuid, "description", description, "type", type, "bot_type",
                botType, "order", order, "menu", "expanded",
                "default_input", "/", "showcase_image", true, "showcase_image_updated_at", (long) u.joinedAt,
                "actions", acts);
        return u;
    }

    private JsonObject sender(Company company, String name, String about) {
        JsonObject s = o("id", mNextId++, "uuid", UUID.randomUUID().toString(), "first_name", name, "last_name", "",
                "display_name", name, "description", about, "avatar", true, "avatar_updated_at", now(),
                "company_id", company == null ? 0 : company.id);
        mSenders.add(s);
        mCards.put(s.get("uuid").getAsString(), new ArrayList<>());
        return s;
    }

    private JsonObject card(JsonObject sender, String headline, String body, boolean withFile) {
        double t = nowSec();
        JsonObject c = o("uuid", UUID.randomUUID().toString(), "headline", headline, "body", body, "type", "default",
                "showcase_file", withFile, "result_visible", true, "expires_in", 0, "created_at", t,
                "updated_at", t, "sender", o("id", sender.get("id"), "uuid", sender.get("uuid"),
                        "display_name", sender.get("display_name"), "avatar", true, "avatar_updated_at",
                        sender.get("avatar_updated_at")), "reply_to", new JsonArray(),
                "attachments", new JsonArray());
        mCards.get(sender.get("uuid").getAsString()).add(0, c);
        return c;
    }

    /**
     * A sender publishes a card (tests' trigger): stored, and pushed to each user who sees the sender,
     * or to those of them that "to" names.
     */
    private JsonObject publishCard(String senderUuid, JsonObject in) {
        for (JsonObject sender : mSenders) {
            if (s(sender, "uuid").equals(senderUuid)) {
                JsonObject c = card(sender, s(in, "headline"), s(in, "body"), truthy(in, "showcase_file"));
                c.addProperty("type", in.has("type") ? s(in, "type") : "default");
                c.addProperty("expires_in", in.has("expires_in") ? in.get("expires_in").getAsLong() : 0);
                for (JsonElement l : arr(in, "reply_to")) {
                    User r = userByLayerId(l.getAsString());
                    c.getAsJsonArray("reply_to").add(o("first_name", r.firstName, "last_name", r.lastName, "layer_id",
                            r.layerId, "phone", r.phone, "email", r.email, "alrerel_id", r.id));
                }
                for (JsonElement a : arr(in, "attachments")) {
                    JsonObject att = a.getAsJsonObject().deepCopy();
                    att.addProperty("uuid", UUID.randomUUID().toString());
                    c.getAsJsonArray("attachments").add(att);
                }
                for (User u : mUsers) {
                    if (u.phone != null && sees(u, sender) && (!in.has("to") || arr(in, "to").contains(new JsonPrimitive(u.layerId)))) {
                        deliver(u, "broadcast", o("card", card(c, u)), true, null);
                    }
                }
                return c;
            }
        }
        return null;
    }

    private static boolean sees(User u, JsonObject sender) {
        long company = sender.get("company_id").getAsLong();
        return company == 0 || (u.company != null && company == u.company.id);
    }

    // ---- JSON and HTTP helpers ----

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1] instanceof Double ? BigDecimal.valueOf((Double) kv[i + 1]) : kv[i + 1];
            if (v instanceof JsonElement) {
                j.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                j.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                j.addProperty((String) kv[i], (Boolean) v);
            } else if (v != null) {
                j.addProperty((String) kv[i], v.toString());
            }
        }
        return j;
    }

    static String s(JsonObject j, String key) {
        JsonElement e = j == null ? null : j.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject j, String key) {
        JsonElement e = j == null ? null : j.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject j, String key) {
        JsonElement e = j == null ? null : j.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean truthy(JsonObject j, String key) {
        String v = s(j, key);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    static double nowSec() {
        return System.currentTimeMillis() / 1000.0;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String secs(double t) {
        return String.format(Locale.ROOT, "%.3f", t);
    }

    static void send(HttpServletResponse res, int status, String type, byte[] body) throws IOException {
        res.setStatus(status);
        res.setContentType(type);
        res.setContentLength(body.length);
        res.getOutputStream().write(body);
    }

    static void json(HttpServletResponse res, int status, JsonElement body) throws IOException {
        send(res, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject error(int code, String message) {
        JsonArray errors = new JsonArray();
        errors.add(o("code", code, "message", message));
        return o("error", errors);
    }

    static int num(String v, int def) {
        return (int) lnum(v, def);
    }

    static long lnum(String v, long def) {
        try {
            return v == null ? def : new java.math.BigDecimal(v).longValue();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A page of entries in the app's PaginatedResponse shape. */
    static JsonObject page(List<JsonObject> all, String page, String perPage, int defPerPage) {
        int per = Math.max(1, num(perPage, defPerPage)), p = Math.max(1, num(page, 1));
        JsonArray entries = new JsonArray();
        for (int i = (p - 1) * per; i < Math.min(all.size(), p * per); i++) {
            entries.add(all.get(i));
        }
        return o("current_page", p, "per_page", per, "total_entries", all.size(), "entries", entries);
    }

    /** Monotonic time token in microseconds since the epoch, on the service's clock. */
    synchronized long nextToken() {
        mLastToken = Math.max((System.currentTimeMillis() + mClockAhead) * 1000, mLastToken + 1);
        return mLastToken;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static String phoneKey(String phone) {
        return phone == null || digits(phone).isEmpty() ? null : "+" + digits(phone);
    }

    private static boolean samePhone(String a, String b) {
        String da = digits(a), db = digits(b);
        if (da.length() < 7 || db.length() < 7) {
            return false;
        }
        int n = Math.min(10, Math.min(da.length(), db.length()));
        return da.substring(da.length() - n).equals(db.substring(db.length() - n));
    }

    // ---- users ----

    private User newUser(String phone, String email) {
        User u = new User();
        u.id = mNextId++;
        u.layerId = UUID.randomUUID().toString();
        u.phone = phone;
        u.email = email;
        u.joinedAt = u.updatedAt = u.statusUpdatedAt = nowSec();
        mUsers.add(u);
        return u;
    }

    synchronized User userByToken(String token) {
        return token == null ? null : mTokens.get(token);
    }

    synchronized User userByLayerId(String layerId) {
        for (User u : mUsers) {
            if (u.layerId.equals(layerId) || String.valueOf(u.id).equals(layerId)) {
                return u;
            }
        }
        return null;
    }

    private User userByPhone(String phone) {
        for (User u : mUsers) {
            if (u.phone != null && samePhone(u.phone, phone)) {
                return u;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User u : mUsers) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** Resolves a receiver the way the app addresses it: layer id, else email, else phone. */
    private User resolve(JsonObject r) {
        User u = s(r, "layer_id") != null ? userByLayerId(s(r, "layer_id")) : null;
        if (u == null && s(r, "email") != null) {
            u = userByEmail(s(r, "email"));
        }
        if (u == null && s(r, "phone") != null) {
            u = userByPhone(s(r, "phone"));
        }
        return u;
    }

    synchronized String pinFor(String phone) {
        return mPins.get(phone != null && phone.contains("@") ? phone.toLowerCase() : phoneKey(phone));
    }

    static String name(User u) {
        String name = ((u.firstName == null ? "" : u.firstName) + " " + (u.lastName == null ? "" : u.lastName)).trim();
        return !name.isEmpty() ? name : u.phone != null ? u.phone : String.valueOf(u.email);
    }

    JsonObject nodeUser(User u) {
        return o("layer_id", u.layerId, "first_name", u.firstName, "last_name", u.lastName, "email", u.email,
                "phone", u.phone, "alrerel_id", u.id, "avatar", u.avatar != null, "avatar_updated_at",
                u.avatarUpdatedAt);
    }

    /** A user as another user sees it (contacts, receivers, company users, search). */
    JsonObject contact(User u, User viewer) {
        JsonObject j = nodeUser(u);
        boolean myCompany = u.company != null && viewer != null && u.company == viewer.company;
        put(j, "position", u.position, "company_name", u.company == null ? null : u.company.name, "company_id",
                u.company == null ? null : u.company.id, "joined_date", (long) u.joinedAt, "status", u.status,
                "status_updated_at", (long) u.statusUpdatedAt, "statusUpdatedAt", (long) u.statusUpdatedAt,
                "my_company", myCompany, "display_name", name(u), "alrerel_email", u.email, "alrerel_phone", u.phone,
                "type", u.bot == null ? "default" : s(u.bot, "type"), "bot_type", u.bot == null ? null : s(u.bot, "bot_type"));
        return j;
    }

    private static void put(JsonObject j, Object... kv) {
        JsonObject more = o(kv);
        for (Map.Entry<String, JsonElement> e : more.entrySet()) {
            j.add(e.getKey(), e.getValue());
        }
    }

    /** The signed-in user with its access token, company and device state (activation, profile). */
    JsonObject self(User u, String token) {
        JsonObject j = contact(u, u);
        int convs = 0;
        long last = 0;
        for (Conv c : mConvs.values()) {
            if (c.members.contains(u)) {
                convs++;
                last = c.msgs.isEmpty() ? last : Math.max(last, c.msgs.get(c.msgs.size() - 1).token);
            }
        }
        put(j, "id", u.id, "access_token", token, "updated_at", secs(u.updatedAt), "company", company(u.company),
                "device_state", o("conversation_count", convs, "last_message_timetoken", last));
        return j;
    }

    private JsonObject company(Company c) {
        if (c == null) {
            return null;
        }
        int count = 0;
        for (User u : mUsers) {
            count += u.company == c && u.bot == null ? 1 : 0;
        }
        return o("id", c.id, "name", c.name, "domain", c.domain, "settings", c.settings, "users_count", count);
    }

    /** Users who see u: shared conversations, address books and company. */
    private Set<User> related(User u) {
        Set<User> out = new LinkedHashSet<>();
        for (Conv c : mConvs.values()) {
            if (c.members.contains(u)) {
                out.addAll(c.members);
            }
        }
        for (User other : mUsers) {
            if ((u.company != null && other.company == u.company) || knows(other, u)) {
                out.add(other);
            }
        }
        out.remove(u);
        return out;
    }

    /** The address-book entry of owner that names u, or null. */
    private JsonObject abEntry(User owner, User u) {
        for (JsonObject c : owner.addressBook.values()) {
            for (String v : strings(c, new ArrayList<>())) {
                if ((u.phone != null && samePhone(v, u.phone)) || (u.email != null && v.equalsIgnoreCase(u.email))) {
                    return c;
                }
            }
        }
        return null;
    }

    private boolean knows(User owner, User u) {
        return owner != u && abEntry(owner, u) != null;
    }

    private static List<String> strings(JsonElement e, List<String> out) {
        if (e.isJsonPrimitive()) {
            out.add(e.getAsString());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                strings(x, out);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                strings(x.getValue(), out);
            }
        }
        return out;
    }

    // ---- realtime delivery ----

    /** Pushes to the user's topic of this kind; kept pushes are replayed to a join that names a time token. */
    void deliver(User u, String kind, JsonObject payload, boolean keep, Object exceptConnection) {
        if (keep) {
            long token = nextToken();
            if (!kind.equals("control")) {
                payload.addProperty("timetoken", String.valueOf(token));
            }
            u.log.computeIfAbsent(kind, k -> new ArrayList<>()).add(new Object[]{token, payload});
        }
        mRealtime.send(u, kind, payload, exceptConnection);
    }

    synchronized List<JsonObject> replay(User u, String kind, long after) {
        List<JsonObject> out = new ArrayList<>();
        for (Object[] p : u.log.getOrDefault(kind, new ArrayList<>())) {
            if ((Long) p[0] > after) {
                out.add((JsonObject) p[1]);
            }
        }
        return out;
    }

    private void control(Collection<User> to, String event, Object... kv) {
        for (User u : to) {
            JsonObject j = o("event_type", event, "created_date", secs(nowSec()), "uuid", UUID.randomUUID().toString());
            put(j, kv);
            deliver(u, "control", j, true, null);
        }
    }

    /** Handles a push from a socket client; returns the reply's response or throws Err for an error reply. */
    synchronized JsonObject push(User u, String device, String kind, JsonObject p, Object connection) {
        if (kind.equals("search") || p.has("q")) {
            search(u, p, connection);
            return new JsonObject();
        }
        if (p.has("read_ack")) {
            return readAck(u, obj(p, "read_ack"));
        }
        if (p.has("activity")) {
            JsonObject a = obj(p, "activity");
            u.visits.put(String.valueOf(s(a, "conversation_uuid")), nowSec());
            return o("time_token", nextToken());
        }
        if (p.has("typing_status")) {
            JsonObject t = obj(p, "typing_status");
            Conv c = mConvs.get(s(obj(t, "conversation"), "uuid"));
            if (c != null) {
                t.add("user", o("first_name", u.firstName, "last_name", u.lastName, "layer_id", u.layerId));
                for (User m : c.members) {
                    if (m != u) {
                        deliver(m, "messages", o("typing_status", t), false, null);
                    }
                }
            }
            return new JsonObject();
        }
        if (p.has("header") || obj(obj(p, "message"), "conversation") != null) {
            return publish(u, device, obj(p, "message"), connection);
        }
        if (p.has("user")) {
            JsonObject m = obj(p, "message") != null ? obj(p, "message") : obj(p, "broadcast");
            Msg msg = m == null ? null : mMsgs.get(s(m, "uuid"));
            if (msg != null) {
                msg.delivered.put(u.layerId, lnum(s(m, "delivered_at"), 0));
            }
            return o("time_token", nextToken(), "message_uuid", s(m, "uuid"));
        }
        throw new Err(422, 9006, "unknown push");
    }

    private void search(User u, JsonObject p, Object connection) {
        String q = String.valueOf(s(p, "q")).toLowerCase().trim();
        List<JsonObject> hits = new ArrayList<>();
        for (User x : mUsers) {
            String hay = (name(x) + " " + x.email + " " + x.phone).toLowerCase();
            if (x != u && x.bot == null && !q.isEmpty() && (hay.contains(q) || (!digits(q).isEmpty()
                    && digits(x.phone).contains(digits(q))))) {
                hits.add(o("layer_id", x.layerId, "first_name", x.firstName, "last_name", x.lastName,
                        "alrerel_id", String.valueOf(x.id), "email", x.email, "phone", x.phone));
            }
        }
        JsonObject page = page(hits, s(p, "page"), s(p, "perPage") != null ? s(p, "perPage") : s(p, "per_page"), 5);
        JsonObject result = o("current_page", page.get("current_page"), "total_entries", hits.size(), "per_page",
                page.get("per_page"), "q", s(p, "q"), "contacts", page.get("entries"));
        mRealtime.sendTo(connection, "search", result);
    }

    private JsonObject readAck(User reader, JsonObject ack) {
        JsonObject m = obj(ack, "message");
        String uuid = m != null ? s(m, "uuid") : s(ack, "message_uuid");
        double readAt = ack.has("read_at") ? Double.parseDouble(s(ack, "read_at")) : nowSec();
        Msg msg = mMsgs.get(uuid);
        User to = msg != null ? msg.sender : userByLayerId(s(obj(m, "user"), "layer_id"));
        String convUuid = msg != null ? msg.conv.uuid : s(m, "conversation_uuid");
        if (msg != null && msg.readAcks.stream().noneMatch(a -> reader.layerId.equals(s(obj(a, "user"), "layer_id")))) {
            msg.readAcks.add(o("uuid", UUID.randomUUID().toString(), "message_uuid", uuid, "read_at", readAt,
                    "message_user_uid", msg.sender.layerId, "user", nodeUser(reader), "conversation_uuid", convUuid,
                    "user_id", reader.id));
        }
        if (to != null && to != reader) {
            deliver(to, "messages", o("user", o("first_name", reader.firstName, "last_name", reader.lastName,
                    "layer_id", reader.layerId), "read_ack", o("message_uuid", uuid, "read_at", readAt,
                    "conversation_uuid", convUuid)), true, null);
        }
        return o("time_token", nextToken());
    }

    // ---- conversations and messages ----

    private Conv conv(String uuid, User u) {
        Conv c = uuid == null ? null : mConvs.get(uuid);
        if (c == null || !c.members.contains(u)) {
            throw new Err(404, 9005, "Conversation not found");
        }
        return c;
    }

    /** Finds or creates the conversation a publish or create request names; a secret one stands apart, unannounced. */
    private Conv openConversation(User u, String uuid, boolean group, JsonArray receivers, String name,
                                  String description, boolean secret, byte[] avatar) {
        Conv c = uuid == null ? null : mConvs.get(uuid);
        if (c != null) {
            if (!c.members.contains(u)) {
                throw new Err(403, 9003, "Not a member of this conversation");
            }
            return c;
        }
        List<User> members = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (JsonElement r : receivers) {
            User m = resolve(r.getAsJsonObject());
            if (m == null) {
                JsonObject ro = r.getAsJsonObject();
                unknown.add(s(ro, "email") != null ? s(ro, "email") : String.valueOf(s(ro, "phone")));
            } else if (m != u && !members.contains(m)) {
                members.add(m);
            }
        }
        if (members.isEmpty() && unknown.isEmpty()) {
            throw new Err(422, 9006, "A conversation needs at least one other member");
        }
        if (!group && !secret && members.size() == 1) {
            for (Conv x : mConvs.values()) {
                if (!x.group && !x.secret && x.members.size() == 2 && x.members.contains(u) && x.members.contains(members.get(0))) {
                    return x;
                }
            }
        }
        c = new Conv();
        c.uuid = uuid != null ? uuid : UUID.randomUUID().toString();
        c.group = group;
        c.secret = secret;
        c.name = name;
        c.description = description;
        c.owner = u;
        c.createdAt = c.updatedAt = nowSec();
        c.members.add(u);
        c.members.addAll(members);
        c.outside.addAll(unknown);
        if (avatar != null) { // stored before the members hear of the conversation
            c.avatar = avatar;
            c.avatarUpdatedAt = now();
        }
        mConvs.put(c.uuid, c);
        for (User m : secret ? List.<User>of() : c.members) {
            control(List.of(m), "new_conversation", "conversation", entry(c, m));
        }
        return c;
    }

    /** A conversation as the viewer sees it (device init, details, create, new_conversation). */
    JsonObject entry(Conv c, User viewer) {
        JsonArray receivers = new JsonArray();
        for (User m : c.members) {
            if (m != viewer) {
                JsonObject r = contact(m, viewer);
                r.addProperty("muted", c.muted.contains(m));
                receivers.add(r);
            }
        }
        JsonObject owner = c.owner == null ? null : contact(c.owner, viewer);
        JsonObject j = o("uuid", c.uuid, "name", c.name, "description", c.description, "mode", c.group,
                "members_type", c.membersType, "created_at", (long) c.createdAt, "updated_at", secs(c.updatedAt),
                "avatar", c.avatar != null, "avatar_updated_at", c.avatarUpdatedAt, "external_link", c.externalLink,
                "pinned", c.pinned.contains(viewer), "muted", c.muted.contains(viewer), "user", owner, "owner", owner,
                "receivers", receivers, "message_count", c.msgs.size());
        if (!c.msgs.isEmpty()) {
            j.add("last_message", history(c.msgs.get(c.msgs.size() - 1)));
        }
        return j;
    }

    private JsonObject nodeConv(Conv c, User viewer) {
        JsonArray receivers = new JsonArray();
        for (User m : c.members) {
            if (m != viewer) {
                receivers.add(nodeUser(m));
            }
        }
        return o("uuid", c.uuid, "name", c.name, "mode", c.group, "receivers", receivers);
    }

    private JsonObject history(Msg m) {
        JsonArray acks = new JsonArray(), att = new JsonArray();
        m.readAcks.forEach(acks::add);
        if (obj(m.body, "attachments") != null) {
            att.add(obj(m.body, "attachments"));
        }
        return o("uuid", s(m.body, "uuid"), "content", s(m.body, "content"), "content_type",
                s(m.body, "content_type"), "created_at", m.body.get("created_at"), "user", nodeUser(m.sender),
                "conversation", o("uuid", m.conv.uuid), "attachments", att, "external_source",
                s(m.body, "external_source"), "secret", m.body.get("secret"), "expires_in", m.body.get("expires_in"),
                "read_acks", acks, "time_token", m.token);
    }

    /** Stores a chat message and routes it: pn_native to the other members, an echo to the sender's me topic. */
    private JsonObject publish(User u, String device, JsonObject m, Object connection) {
        if (m == null) {
            throw new Err(422, 9006, "message missing");
        }
        JsonObject jc = obj(m, "conversation");
        Conv c = openConversation(u, s(jc, "uuid"), truthy(jc, "mode"), arr(jc, "receivers"), s(jc, "name"), null,
                truthy(m, "secret"), null);
        String uuid = s(m, "uuid") != null ? s(m, "uuid") : UUID.randomUUID().toString();
        Msg msg = mMsgs.get(uuid);
        if (msg == null) {
            msg = new Msg();
            msg.conv = c;
            msg.sender = u;
            msg.token = nextToken();
            String type = s(m, "content_type") == null || s(m, "content_type").isEmpty() ? "text" : s(m, "content_type");
            JsonObject att = obj(m, "attachments");
            String content = s(m, "content");
            if (type.equals("form_response")) {
                JsonObject form = formResponse(u, c, obj(att, "form_response"), content);
                att = o("form_response", form);
                content = s(form, "form_title");
            }
            msg.body = o("uuid", uuid, "content", content, "content_type", type, "created_at",
                    m.has("created_at") ? m.get("created_at").getAsDouble() : msg.token / 1e6, "attachments", att,
                    "external_source", s(m, "external_source"), "secret", truthy(m, "secret") ? true : null,
                    "expires_in", m.get("expires_in"));
            mMsgs.put(uuid, msg);
            c.msgs.add(msg);
            c.updatedAt = nowSec();
            for (User r : c.members) {
                if (r != u) {
                    deliver(r, "messages", pnNative(msg, r), true, null);
                }
            }
            deliver(u, "me", meEcho(msg), true, connection);
            botReplies(msg);
        }
        return o("time_token", msg.token, "conversation_uuid", c.uuid, "message_uuid", uuid);
    }

    /** A bot in the conversation answers a person: with the action the text names, or with its menu. */
    private void botReplies(Msg msg) {
        for (User b : new ArrayList<>(msg.conv.members)) {
            if (b.bot != null && msg.sender.bot == null) {
                String text = String.valueOf(s(msg.body, "content")).trim(), reply = null, menu = "";
                for (JsonElement e : arr(b.bot, "actions")) {
                    String link = "/" + s(e.getAsJsonObject(), "name");
                    menu += " " + link;
                    if (text.startsWith(link)) {
                        reply = s(e.getAsJsonObject(), "description") + ": " + text.substring(link.length()).trim();
                    }
                }
                JsonObject card = mBotCards.containsKey(text) ? mBotCards.get(text).deepCopy() : null;
                String kind = card == null ? "text" : card.has("cards") ? "card_carousel" : "default_card";
                if (card != null) {
                    card.addProperty("uuid", UUID.randomUUID().toString());
                    arr(card, "cards").forEach(c -> c.getAsJsonObject().addProperty("uuid", UUID.randomUUID().toString()));
                }
                publish(b, null, o("uuid", UUID.randomUUID().toString(), "content", card != null ? s(card, "title")
                        : reply != null ? reply : s(b.bot, "description") + ". Try:" + menu, "content_type", kind,
                        "attachments", card == null ? null : o(kind, card), "conversation",
                        o("uuid", msg.conv.uuid, "mode", msg.conv.group)), null);
            }
        }
    }

    private JsonObject botEntry(User b, User viewer, JsonArray actions) {
        JsonObject j = contact(b, viewer);
        j.remove("status");
        b.bot.entrySet().forEach(e -> j.add(e.getKey(), e.getValue()));
        j.add("actions", actions);
        j.addProperty("company_id", b.company == null ? "0" : String.valueOf(b.company.id));
        return j;
    }

    /**
     * Changes a bot as its developer would ({"disabled", "description", "actions": [{name, description,
     * link_type, link}]}) and sends the users who see it the control events that the change makes.
     */
    synchronized void changeBot(String uuid, JsonObject change) {
        User b = userByLayerId(s(botByUuid(uuid), "layer_id"));
        Map<String, JsonArray> events = new LinkedHashMap<>();
        if (change.has("description") && !change.get("description").equals(b.bot.get("description"))) {
            b.bot.add("description", change.get("description"));
            events.put("bot_updated", arr(b.bot, "actions"));
        }
        if (change.has("actions")) {
            Map<String, JsonObject> old = new LinkedHashMap<>();
            arr(b.bot, "actions").forEach(e -> old.put(s(e.getAsJsonObject(), "name"), e.getAsJsonObject()));
            JsonArray now = new JsonArray();
            for (JsonElement e : arr(change, "actions")) {
                JsonObject a = e.getAsJsonObject().deepCopy(), was = old.remove(s(a, "name"));
                a.addProperty("uuid", was == null ? UUID.randomUUID().toString() : s(was, "uuid"));
                a.addProperty("auth", truthy(a, "auth"));
                now.add(a);
                String event = was == null ? "bot_actions_added" : was.equals(a) ? null : "bot_actions_updated";
                if (event != null) {
                    events.computeIfAbsent(event, k -> new JsonArray()).add(a);
                }
            }
            old.values().forEach(a -> events.computeIfAbsent("bot_actions_removed", k -> new JsonArray()).add(a));
            b.bot.add("actions", now);
        }
        if (change.has("disabled") && change.get("disabled").getAsBoolean() != truthy(b.bot, "disabled")) {
            b.bot.addProperty("disabled", change.get("disabled").getAsBoolean());
            events.put(truthy(b.bot, "disabled") ? "bot_deleted" : "bot_enabled", arr(b.bot, "actions"));
        }
        for (User u : mUsers) {
            if (u.bot == null && (b.company == null || b.company == u.company)) {
                events.forEach((event, actions) -> control(List.of(u), event, "bot", botEntry(b, u, actions)));
            }
        }
    }

    /** A bot writes to a user, as its developer's service would through the platform. */
    synchronized void botSays(String uuid, String layerId, String text) {
        JsonArray to = new JsonArray();
        to.add(o("layer_id", layerId));
        publish(userByLayerId(s(botByUuid(uuid), "layer_id")), null, o("content", text, "content_type", "text",
                "conversation", o("mode", false, "receivers", to)), null);
    }

    private JsonObject message(Msg msg) {
        JsonObject b = msg.body;
        return o("uuid", s(b, "uuid"), "content_type", s(b, "content_type"), "content", s(b, "content"),
                "created_at", secs(b.get("created_at").getAsDouble()), "attachments", b.get("attachments"),
                "external_source", s(b, "external_source"), "secret", b.get("secret"), "expires_in", b.get("expires_in"));
    }

    JsonObject pnNative(Msg msg, User to) {
        JsonObject pn = o("message", message(msg), "created_at", secs(msg.body.get("created_at").getAsDouble()),
                "user", nodeUser(msg.sender), "conversation", nodeConv(msg.conv, to));
        String type = s(msg.body, "content_type"), content = s(msg.body, "content");
        String summary = type.equals("text") || type.equals("rich_text") ? abbreviate(content)
                : name(msg.sender) + " sent a " + type;
        String title = msg.conv.group ? name(msg.sender) + "@" + (msg.conv.name == null ? "Group" : msg.conv.name)
                : name(msg.sender);
        return o("pn_native", pn, "pn_gcm", o("data", o("title", title, "summary", summary, "secret",
                msg.body.get("secret"), "user", nodeUser(msg.sender), "conversation", nodeConv(msg.conv, to),
                "gcm_native", pn)));
    }

    private static String abbreviate(String s) {
        return s == null ? "" : s.length() > 200 ? s.substring(0, 197) + "..." : s;
    }

    private JsonObject meEcho(Msg msg) {
        JsonObject m = message(msg);
        m.add("conversation", o("mode", msg.conv.group, "uuid", msg.conv.uuid));
        return o("message", m);
    }

    private JsonObject formResponse(User u, Conv c, JsonObject submitted, String content) {
        String title = s(submitted, "form_title") != null ? s(submitted, "form_title")
                : content != null ? content : "Form";
        JsonObject stored = o("content_type", "form_response", "uuid", UUID.randomUUID().toString(), "reference",
                String.valueOf(mNextId++), "form_title", title);
        mFormResponses.put(s(stored, "uuid"), o("response", stored, "answers", submitted, "by", name(u),
                "conversation", c.uuid, "created_at", nowSec()));
        return stored;
    }

    private void leave(Conv c, User u, User by) {
        c.members.remove(u);
        c.muted.remove(u);
        c.pinned.remove(u);
        JsonArray gone = new JsonArray();
        gone.add(contact(u, null));
        List<User> told = new ArrayList<>(c.members);
        told.add(u);
        if (by == u) { // one who leaves: the others hear users_left, the leaver's devices the removal
            JsonArray ids = new JsonArray();
            ids.add(u.layerId);
            for (User m : c.members) {
                deliver(m, "messages", o("users_left", o("uuid", UUID.randomUUID().toString(), "created_at",
                        secs(nowSec()), "conversation_uuid", c.uuid, "layer_ids", ids)), true, null);
            }
            told = List.of(u);
        }
        control(told, "conversation_members_removed", "conversation", o("uuid", c.uuid, "name", c.name, "mode",
                c.group, "members_type", c.membersType, "receivers", gone, "removed_by", by.layerId));
        if (c.owner == u && !c.members.isEmpty()) {
            c.owner = c.members.get(0);
            control(c.members, "conversation_admin_changed", "conversation", o("uuid", c.uuid, "mode", c.group,
                    "members_type", c.membersType, "name", c.name, "created_at", (long) c.createdAt, "owner",
                    nodeUser(c.owner)));
        }
    }

    private void conversationUpdated(Conv c) {
        c.updatedAt = nowSec();
        control(c.members, "conversation_updated", "conversation", o("name", c.name, "mode", c.group, "members_type",
                c.membersType, "avatar_updated_at", c.avatarUpdatedAt, "uuid", c.uuid, "description", c.description,
                "avatar", c.avatar != null));
    }

    // ---- HTTP ----

    /** Serves the backend hosts; returns false for any other host. */
    boolean handle(String host, String target, Request req, HttpServletResponse res) throws IOException {
        if (host.equals("verification.sinch.example")) {
            synchronized (this) {
                json(res, 200, flashCall(req.getMethod() + " " + target, req));
            }
            return true;
        }
        boolean ds = host.equals("ds.app.example");
        if (!ds && !(REST_HOSTS.contains(host) && target.startsWith("/s/"))) {
            return false;
        }
        String route = req.getMethod() + " " + (ds ? target : target.substring(2));
        try {
            Object out;
            synchronized (this) {
                out = ds ? ds(target, req) : rest(route, req, res);
            }
            if (out instanceof JsonElement) {
                json(res, req.getMethod().equals("POST") && !ds ? 201 : 200, (JsonElement) out);
            } else if (out instanceof Object[]) {
                Object[] file = (Object[]) out;
                send(res, 200, (String) file[1], (byte[]) file[2]);
            } else if (out == null) {
                json(res, 404, error(9005, "Not found: " + route));
            }
        } catch (Err e) {
            JsonArray members = new JsonArray();
            members.add(e.getMessage());
            json(res, e.status, e.status == 422 && route.startsWith("POST /conversations")
                    ? o("errors", o("members", members)) : error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(res, 500, error(9000, String.valueOf(e)));
        }
        return true;
    }

    private JsonObject body(Request req) throws IOException {
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonElement e = new JsonParser().parse(text);
        return e.isJsonObject() ? e.getAsJsonObject() : o("list", e);
    }

    private Map<String, Object[]> parts(Request req) throws IOException {
        Map<String, Object[]> out = new HashMap<>();
        String type = req.getContentType();
        if (type == null || !type.startsWith("multipart/")) {
            return out;
        }
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        MultiPartFormInputStream in = new MultiPartFormInputStream(req.getInputStream(), type,
                new MultipartConfigElement(tmp.getPath()), tmp);
        for (Part p : in.getParts()) {
            byte[] bytes = p.getInputStream().readAllBytes();
            out.put(p.getName(), new Object[]{p.getSubmittedFileName(), p.getContentType(), bytes});
        }
        in.deleteParts();
        return out;
    }

    private static String text(Map<String, Object[]> parts, String name) {
        Object[] p = parts.get(name);
        return p == null ? null : new String((byte[]) p[2], StandardCharsets.UTF_8);
    }

    private User auth(Request req) {
        User u = userByToken(req.getHeader("Access-Token") != null ? req.getHeader("Access-Token")
                : req.getParameter("access_token"));
        if (u == null) {
            throw new Err(401, 9003, "Invalid access token");
        }
        return u;
    }

    private static String[] match(String route, String pattern) {
        Matcher m = Pattern.compile(pattern.replace(".", "\\.").replace("*", "([^/]+?)") + "$").matcher(route);
        if (!m.matches()) {
            return null;
        }
        String[] g = new String[m.groupCount() + 1];
        for (int i = 1; i <= m.groupCount(); i++) {
            g[i] = m.group(i);
        }
        return g;
    }

    /** The flash-call verification service: calls the number from a new caller id, then confirms the id seen. */
    private JsonObject flashCall(String route, Request req) throws IOException {
        JsonObject b = body(req);
        String[] m = match(route, "PUT /verification/v1/verifications/number/*");
        if (m == null) {
            String phone = phoneKey(s(obj(b, "identity"), "endpoint")), cli = String.format("+1555%07d", mRandom.nextInt(10000000));
            mFlashCalls.put(phone, new String[]{cli, s(b, "custom"), null});
            // Unlike a real flash-call service, no call is placed: the caller id is only printed
            // here and kept, so flashCallFrom can hand it out.
            System.out.println("Flash call to " + phone + " from " + cli);
            return o("id", UUID.randomUUID().toString(), "method", "flashCall", "flashCall", o("cliFilter", "\\" + cli));
        }
        String[] call = mFlashCalls.get(phoneKey(m[1]));
        boolean ok = call != null && call[0].equals(s(obj(b, "flashCall"), "cli"));
        if (ok) {
            call[2] = call[1];
        }
        return o("status", ok ? "SUCCESSFUL" : "FAIL");
    }

    synchronized String flashCallFrom(String phone) {
        String[] call = mFlashCalls.get(phoneKey(phone));
        return call == null ? null : call[0];
    }

    /** A newer build of the app (registered by a device, or published): devices on an older build are told. */
    private void release(int build, String name, String message, boolean force) {
        if (build > mLatestBuild) {
            mLatestBuild = build;
            for (User x : mUsers) {
                if (x.devices.values().stream().anyMatch(v -> num(s(v, "internal_build"), build) < build)) {
                    control(List.of(x), "app_version_changed", "version", o("device_type", "android", "os_name",
                            "android", "version_code", build, "version_name", name, "message", message, "force", force));
                }
            }
        }
    }

    /** DS: POST /messages.json with the socket publish envelope; answers like a Phoenix reply. */
    private Object ds(String target, Request req) throws IOException {
        if (!"POST".equals(req.getMethod()) || !target.equals("/messages.json")) {
            return null;
        }
        JsonObject b = body(req);
        User u = userByToken(s(obj(b, "header"), "access_token"));
        if (u == null) {
            u = auth(req);
        }
        try {
            return o("status", "ok", "response", publish(u, s(obj(b, "header"), "device_uuid"), obj(b, "message"), null));
        } catch (Err e) {
            return o("status", "error", "response", o("reason", e.getMessage()));
        }
    }

    private Object rest(String route, Request req, HttpServletResponse res) throws IOException {
        String[] m;
        if ((m = match(route, "POST /sign_ups.json")) != null || (m = match(route, "POST /sign_ups/resend.json")) != null) {
            JsonObject b = body(req);
            boolean resend = route.contains("resend");
            String key = s(b, "email") != null ? s(b, "email").toLowerCase() : phoneKey(s(b, "phone"));
            if (key == null) {
                throw new Err(422, 9001, "Enter a valid phone number");
            }
            if (!resend && mPins.containsKey(key)) {
                throw new Err(422, 9004, "A PIN was already sent to " + key);
            }
            String pin = mPins.computeIfAbsent(key, k -> String.format("%04d", mRandom.nextInt(10000)));
            // No SMS or e-mail is sent, unlike a live sign-up service: the PIN is only printed,
            // though the reply says it was sent.
            System.out.println("PIN for " + key + ": " + pin);
            return o("success", true, key.contains("@") ? "email" : "phone", key, "message", "PIN sent to " + key);
        }
        if (route.equals("POST /sign_ups/activate.json") || route.equals("POST /v1/email_sign_ups/activate.json")
                || route.equals("POST /phone_verifications/activate.json")) {
            JsonObject b = body(req);
            String key = s(b, "email") != null ? s(b, "email").toLowerCase() : phoneKey(s(b, "phone"));
            boolean flashCall = route.startsWith("POST /phone_verifications");
            String[] call = mFlashCalls.getOrDefault(key, new String[3]);
            if (key == null || (flashCall ? !String.valueOf(s(b, "token")).equals(call[2])
                    : !String.valueOf(s(b, "activation_code")).equals(mPins.get(key)))) {
                throw new Err(422, 9002, "The PIN is not valid");
            }
            mPins.remove(key);
            mFlashCalls.remove(key);
            String token = req.getHeader("Access-Token");
            User u = key.contains("@") ? userByToken(token) : null;
            // A work e-mail that another account holds signs this device in to that account.
            if (u != null && (userByEmail(key) == null || userByEmail(key) == u)) {
                workEmail(u, key);
            } else {
                u = key.contains("@") ? userByEmail(key) : userByPhone(key);
                if (u == null) {
                    u = key.contains("@") ? newUser(null, key) : newUser(key, null);
                    if (key.contains("@")) {
                        workEmail(u, key);
                    }
                    joined(u);
                }
                token = new java.math.BigInteger(130, mRandom).toString(32);
                mTokens.put(token, u);
            }
            u.devices.put(String.valueOf(req.getHeader("DEVICE-ID")), o("activated_at", nowSec()));
            return o("user", self(u, token));
        }
        if ((m = match(route, "GET /files/*")) != null) {
            Object[] f = mFiles.get((long) num(m[1].replaceAll("\\..*", ""), -1));
            return f == null ? null : new Object[]{f[0], f[1], f[2]};
        }
        if ((m = match(route, "GET /users/*/avatar")) != null || (m = match(route, "GET /users/*/avatar.json")) != null) {
            User x = userByLayerId(m[1]);
            return x == null || x.avatar == null ? null : new Object[]{null, x.avatarType, x.avatar};
        }
        if ((m = match(route, "GET /conversations/*/avatar")) != null) {
            Conv c = mConvs.get(m[1]);
            return c == null || c.avatar == null ? null : new Object[]{null, "image/png", c.avatar};
        }
        if ((m = match(route, "GET /bots/*/avatar.json")) != null || (m = match(route, "GET /bots/*/showcase_image.json")) != null
                || (m = match(route, "GET /broadcast/cards/*/showcase_file.json")) != null
                || (m = match(route, "GET /broadcast/senders/*/avatar.json")) != null) {
            return new Object[]{null, "image/png", OutsideApis.image(route, 240, 160, "png")};
        }
        if ((m = match(route, "POST /admin/broadcast/senders/*/cards.json")) != null) {
            return publishCard(m[1], obj(body(req), "card"));
        }
        if ((m = match(route, "GET /broadcast/cards/*.html")) != null) {
            for (List<JsonObject> cards : mCards.values()) {
                for (JsonObject c : cards) {
                    if (s(c, "uuid").equals(m[1])) {
                        return new Object[]{null, "text/html; charset=utf-8", ("<html><body><h1>"
                                + OutsideApis.esc(s(c, "headline")) + "</h1><p>" + OutsideApis.esc(s(c, "body"))
                                + "</p></body></html>").getBytes(StandardCharsets.UTF_8)};
                    }
                }
            }
            return null;
        }
        if (route.equals("POST /admin/app_versions.json")) {
            JsonObject v = obj(body(req), "version");
            release(num(s(v, "version_code"), 0), s(v, "version_name"), s(v, "message"), truthy(v, "force"));
            return o("success", true, "version", v);
        }
        if ((m = match(route, "POST /admin/users/*/logout.json")) != null) {
            User x = userByLayerId(m[1]);
            if (x == null) {
                return null;
            }
            mTokens.values().removeIf(t -> t == x);
            control(List.of(x), "logout");
            return o("success", true);
        }
        User u = auth(req);
        String token = req.getHeader("Access-Token") != null ? req.getHeader("Access-Token") : req.getParameter("access_token");
        if (route.equals("POST /files.json")) {
            Object[] p = parts(req).get("data");
            if (p == null) {
                throw new Err(422, 9006, "part data missing");
            }
            long id = mNextId++;
            String type = p[1] == null ? "application/octet-stream" : (String) p[1];
            mFiles.put(id, new Object[]{p[0], type, p[2]});
            String kind = type.startsWith("image/") ? "image" : type.startsWith("video/") ? "video"
                    : type.startsWith("audio/") ? "audio" : "file";
            return o("file", o("content_type", type, "name", p[0] == null ? "file" + id : p[0], "size",
                    ((byte[]) p[2]).length, "type", kind, "uuid", id));
        }
        if (route.equals("POST /invitations.json")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(body(req), "list")) {
                String email = s(e.getAsJsonObject(), "email");
                out.add(o("uuid", UUID.randomUUID().toString(), "email", email, "status",
                        userByEmail(email) != null ? "registered" : "invited", "invited_by", u.layerId,
                        "created_at", secs(nowSec())));
            }
            return o("invitations", out);
        }
        if (route.equals("POST /contacts.json") || route.equals("PUT /contacts/update_all.json")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(body(req), "contacts")) {
                JsonObject c = e.getAsJsonObject();
                String ab = s(c, "ab_uuid") != null ? s(c, "ab_uuid") : s(c, "uuid");
                u.addressBook.put(ab != null ? ab : UUID.randomUUID().toString(), c);
                for (User x : mUsers) {
                    if (x != u && x.bot == null && abEntry(u, x) == c) {
                        JsonObject j = contact(x, u);
                        j.addProperty("ab_uuid", ab);
                        j.addProperty("normalized_address", x.phone != null ? x.phone : x.email);
                        out.add(j);
                    }
                }
            }
            return o("contacts", out);
        }
        if (route.equals("PUT /contacts/delete_all.json")) {
            JsonArray ids = arr(body(req), "ab_uuids");
            for (JsonElement e : ids) {
                JsonObject d = e.isJsonObject() ? e.getAsJsonObject() : o("uuid", e);
                u.addressBook.remove(s(d, "uuid") != null ? s(d, "uuid") : s(d, "ab_uuid"));
            }
            return o("ab_uuids", ids);
        }
        if (route.equals("GET /contacts.json")) {
            List<JsonObject> known = new ArrayList<>();
            for (Map.Entry<String, JsonObject> ab : u.addressBook.entrySet()) {
                for (User x : mUsers) {
                    if (x != u && x.bot == null && abEntry(u, x) == ab.getValue()) {
                        JsonObject j = contact(x, u);
                        j.addProperty("ab_uuid", ab.getKey());
                        known.add(j);
                    }
                }
            }
            return page(known, req.getParameter("page"), req.getParameter("per_page"), 100);
        }
        if ((m = match(route, "GET /users/*/presence.json")) != null) {
            User x = userByLayerId(m[1]);
            return x == null ? null : o("user", o("layer_id", x.layerId, "status", x.status, "status_name", x.status,
                    "status_updated_at", (long) x.statusUpdatedAt));
        }
        if ((m = match(route, "PUT /users/*.json")) != null || (m = match(route, "PUT /users/*")) != null) {
            if (userByLayerId(m[1]) != u) {
                throw new Err(403, 9003, "You can only change your own profile");
            }
            Map<String, Object[]> parts = parts(req);
            JsonObject user = parts.containsKey("user") ? new JsonParser().parse(text(parts, "user")).getAsJsonObject()
                    : new JsonObject();
            String first = text(parts, "user[first_name]"), last = text(parts, "user[last_name]");
            String position = text(parts, "user[position]");
            u.firstName = first != null ? first : s(user, "first_name") != null ? s(user, "first_name") : u.firstName;
            u.lastName = last != null ? last : s(user, "last_name") != null ? s(user, "last_name") : u.lastName;
            u.position = position != null ? position : s(user, "position") != null ? s(user, "position") : u.position;
            Object[] avatar = parts.get("user[avatar]");
            if (avatar != null) {
                u.avatar = (byte[]) avatar[2];
                u.avatarType = avatar[1] == null ? "image/jpeg" : (String) avatar[1];
                u.avatarUpdatedAt = now();
                for (User owner : mUsers) {
                    if (knows(owner, u)) {
                        control(List.of(owner), "contact_avatar_updated", "user", o("layer_id", u.layerId, "alrerel_id",
                                u.id, "email", u.email, "phone", u.phone, "avatar_updated_at", u.avatarUpdatedAt));
                    }
                }
            }
            u.updatedAt = nowSec();
            List<User> told = new ArrayList<>(related(u));
            told.add(u);
            for (User x : told) {
                control(List.of(x), "contact_updated", "user", contact(u, x));
            }
            return o("user", self(u, token));
        }
        if (route.equals("GET /users/buddies_with_avatar.json")) {
            List<JsonObject> out = new ArrayList<>();
            for (User x : mUsers) {
                if (x.avatar != null && (knows(u, x) || related(u).contains(x))) {
                    out.add(o("layer_id", x.layerId, "phone", x.phone, "email", x.email, "alrerel_id", x.id,
                            "avatar", true, "avatar_updated_at", x.avatarUpdatedAt));
                }
            }
            return withToken(page(out, req.getParameter("page"), req.getParameter("per_page"), 50));
        }
        if (route.equals("GET /system/time.json")) {
            return new JsonPrimitive(BigDecimal.valueOf(nowSec()));
        }
        if (route.equals("PUT /devices/register_version.json")) {
            JsonObject d = obj(body(req), "device");
            u.devices.put(String.valueOf(req.getHeader("DEVICE-ID")), d == null ? new JsonObject() : d);
            release(num(s(d, "internal_build"), 0), s(d, "current_version"), "Version " + s(d, "current_version")
                    + " is available", false);
            return o("success", true, "device", d);
        }
        if (route.equals("POST /conversations.json")) {
            Map<String, Object[]> parts = parts(req);
            JsonObject c = parts.isEmpty() ? obj(body(req), "conversation") : o("uuid", text(parts, "conversation[uuid]"),
                    "name", text(parts, "conversation[name]"), "description", text(parts, "conversation[description]"),
                    "mode", text(parts, "conversation[mode]"), "receivers", parts.containsKey("receivers")
                            ? new JsonParser().parse(text(parts, "receivers")) : null);
            JsonObject avatar = obj(c, "avatar_file_64");
            byte[] photo = avatar != null && s(avatar, "data") != null ? Base64.getMimeDecoder().decode(s(avatar, "data"))
                    : parts.containsKey("conversation[avatar]") ? (byte[]) parts.get("conversation[avatar]")[2] : null;
            Conv conv = openConversation(u, s(c, "uuid"), truthy(c, "mode"), arr(c, "receivers"), s(c, "name"),
                    s(c, "description"), false, photo);
            conv.externalLink = s(c, "external_link") != null ? s(c, "external_link") : conv.externalLink;
            conv.membersType = num(s(c, "members_type"), conv.membersType);
            if (photo != null && conv.avatar != photo) { // a conversation that was already there takes it here
                conv.avatar = photo;
                conv.avatarUpdatedAt = now();
            }
            return o("conversation", entry(conv, u));
        }
        if (route.equals("GET /conversations.json") || route.equals("GET /v1/conversations.json")) {
            boolean groupsOnly = "group".equals(req.getParameter("mode"));
            List<Conv> list = new ArrayList<>();
            for (Conv c : mConvs.values()) {
                if (c.members.contains(u) && !c.secret && (!groupsOnly || c.group)) {
                    list.add(c);
                }
            }
            list.sort((a, b) -> Double.compare(b.updatedAt, a.updatedAt));
            List<JsonObject> out = new ArrayList<>();
            list.forEach(c -> out.add(entry(c, u)));
            return withToken(page(out, req.getParameter("page"), req.getParameter("per_page"), 100));
        }
        if (route.equals("GET /v1/conversations/owned.json")) {
            List<JsonObject> out = new ArrayList<>();
            for (Conv c : mConvs.values()) {
                if (c.owner == u && c.members.contains(u)) {
                    out.add(o("uuid", c.uuid, "mode", c.group));
                }
            }
            return withToken(page(out, req.getParameter("page"), req.getParameter("per_page"), 50));
        }
        if ((m = match(route, "GET /conversations/*/messages.json")) != null) {
            Conv c = conv(m[1], u);
            List<JsonObject> out = new ArrayList<>();
            for (int i = c.msgs.size() - 1; i >= 0; i--) {
                out.add(history(c.msgs.get(i)));
            }
            return withToken(page(out, req.getParameter("page"), req.getParameter("per_page"), 50));
        }
        if (route.equals("GET /v1/messages.json")) {
            long after = lnum(req.getParameter("timetoken"), 0);
            List<Msg> all = new ArrayList<>();
            for (Conv c : mConvs.values()) {
                if (c.members.contains(u)) {
                    c.msgs.stream().filter(x -> x.token > after).forEach(all::add);
                }
            }
            all.sort((a, b) -> Long.compare(a.token, b.token));
            List<JsonObject> out = new ArrayList<>();
            all.forEach(x -> out.add(history(x)));
            return withToken(page(out, req.getParameter("page"), req.getParameter("per_page"), 100));
        }
        if (route.equals("POST /v1/messages.json") || route.equals("POST /messages.json")) {
            JsonObject b = body(req);
            JsonObject msg = obj(b, "message") != null ? obj(b, "message") : b;
            JsonObject reply = publish(u, req.getHeader("DEVICE-ID"), msg, null);
            Msg stored = mMsgs.get(s(reply, "message_uuid"));
            JsonArray att = new JsonArray();
            att.add(stored.body.get("attachments") == null ? new JsonObject() : stored.body.get("attachments"));
            return o("message", o("uuid", s(reply, "message_uuid"), "attachments", att, "created_at",
                    stored.body.get("created_at"), "conversation", o("uuid", stored.conv.uuid)), "uuid",
                    s(reply, "message_uuid"), "time_token", String.valueOf(stored.token));
        }
        if ((m = match(route, "GET /conversations/*.json")) != null) {
            return o("conversation", entry(conv(m[1], u), u));
        }
        if ((m = match(route, "PATCH /conversations/*.json")) != null || (m = match(route, "PUT /conversations/*.json")) != null) {
            Conv c = conv(m[1], u);
            Map<String, Object[]> parts = parts(req);
            JsonObject jc = parts.isEmpty() ? obj(body(req), "conversation") : null;
            String name = jc != null ? s(jc, "name") : text(parts, "conversation[name]");
            String description = jc != null ? s(jc, "description") : text(parts, "conversation[description]");
            c.name = name != null ? name : c.name;
            c.description = description != null ? description : c.description;
            if (parts.containsKey("conversation[avatar]")) {
                c.avatar = (byte[]) parts.get("conversation[avatar]")[2];
                c.avatarUpdatedAt = now();
            }
            conversationUpdated(c);
            return o("success", true, "conversation", entry(c, u));
        }
        if ((m = match(route, "PUT /conversations/*/add_members.json")) != null) {
            Conv c = conv(m[1], u);
            JsonArray added = new JsonArray(), messages = new JsonArray();
            List<User> fresh = new ArrayList<>();
            for (JsonElement e : arr(obj(body(req), "conversation"), "receivers")) {
                User x = resolve(e.getAsJsonObject());
                if (x == null) {
                    JsonObject r = e.getAsJsonObject();
                    messages.add((s(r, "email") != null ? s(r, "email") : s(r, "phone")) + " is not a registered user");
                } else if (!c.members.contains(x)) {
                    c.members.add(x);
                    fresh.add(x);
                    added.add(contact(x, u));
                } else {
                    messages.add(name(x) + " is already a member");
                }
            }
            if (!fresh.isEmpty()) {
                List<User> old = new ArrayList<>(c.members);
                old.removeAll(fresh);
                control(old, "conversation_members_added", "conversation", o("uuid", c.uuid, "name", c.name, "mode",
                        c.group, "members_type", c.membersType, "receivers", added));
                for (User x : fresh) {
                    control(List.of(x), "new_conversation", "conversation", entry(c, x));
                }
                c.updatedAt = nowSec();
            }
            return o("message", messages, "conversation", o("receivers", added));
        }
        if ((m = match(route, "PUT /conversations/*/remove_members.json")) != null) {
            Conv c = conv(m[1], u);
            if (c.owner != u) {
                throw new Err(403, 9003, "Only the group admin can remove members");
            }
            for (JsonElement e : arr(obj(body(req), "conversation"), "receivers")) {
                User x = resolve(e.getAsJsonObject());
                if (x != null && c.members.contains(x)) {
                    leave(c, x, u);
                }
            }
            return o("success", true);
        }
        if ((m = match(route, "PUT /conversations/*/*.json")) != null) {
            Conv c = conv(m[1], u);
            switch (m[2]) {
                case "pin":
                    c.pinned.add(u);
                    break;
                case "unpin":
                    c.pinned.remove(u);
                    break;
                case "mute":
                case "unmute":
                    if (m[2].equals("mute") ? c.muted.add(u) : c.muted.remove(u)) {
                        JsonArray who = new JsonArray();
                        who.add(o("layer_id", u.layerId, "first_name", u.firstName, "last_name", u.lastName));
                        control(c.members, "conversation_members_" + m[2] + "d", "conversation", o("uuid", c.uuid,
                                "name", c.name, "mode", c.group, "members_type", c.membersType, "receivers", who));
                    }
                    break;
                case "leave":
                    leave(c, u, u);
                    break;
                default:
                    return null;
            }
            return o("success", true);
        }
        if (route.equals("GET /bots.json")) {
            List<JsonObject> out = new ArrayList<>();
            for (User b : mUsers) {
                if (b.bot != null && (b.company == null || b.company == u.company) && !truthy(b.bot, "disabled")) {
                    out.add(botEntry(b, u, arr(b.bot, "actions")));
                }
            }
            return page(out, req.getParameter("page"), req.getParameter("per_page"), 50);
        }
        if ((m = match(route, "GET /bots/*/actions/*.html")) != null) {
            for (User b : mUsers) {
                for (JsonElement e : b.bot != null && m[1].equals(s(b.bot, "uuid")) ? arr(b.bot, "actions") : new JsonArray()) {
                    if (m[2].equals(s(e.getAsJsonObject(), "name"))) {
                        long said = mConvs.values().stream().filter(c -> c.members.contains(u) && c.members.contains(b))
                                .mapToLong(c -> c.msgs.size()).sum();
                        return new Object[]{null, "text/html; charset=utf-8", ("<html><body><h1>" + OutsideApis.esc(name(b))
                                + ": " + OutsideApis.esc(s(e.getAsJsonObject(), "description")) + "</h1><p>For "
                                + OutsideApis.esc(name(u)) + ", " + said + " messages with " + OutsideApis.esc(name(b))
                                + " so far.</p></body></html>").getBytes(StandardCharsets.UTF_8)};
                    }
                }
            }
            return null;
        }
        if ((m = match(route, "GET /company/*/stats.json")) != null || (m = match(route, "GET /company/*/users.json")) != null) {
            if (u.company == null || !String.valueOf(u.company.id).equals(m[1])) {
                throw new Err(403, 9003, "Not a member of this company");
            }
            if (route.contains("stats")) {
                return o("company", company(u.company));
            }
            List<JsonObject> out = new ArrayList<>();
            for (User x : mUsers) {
                if (x.company == u.company && x.bot == null) {
                    out.add(contact(x, u));
                }
            }
            return page(out, req.getParameter("page"), req.getParameter("per_page"), 100);
        }
        if (route.equals("GET /broadcast/senders.json")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject sender : mSenders) {
                if (sees(u, sender)) {
                    JsonObject j = sender.deepCopy();
                    List<JsonObject> cards = mCards.get(s(sender, "uuid"));
                    j.add("recent_card", cards.isEmpty() ? null : card(cards.get(0), u));
                    out.add(j);
                }
            }
            return withToken(page(out, req.getParameter("page"), req.getParameter("per_page"), 200));
        }
        if ((m = match(route, "GET /broadcast/senders/*/cards.json")) != null) {
            List<JsonObject> cards = mCards.get(m[1]);
            if (cards == null) {
                return null;
            }
            List<JsonObject> out = new ArrayList<>();
            cards.forEach(c -> out.add(card(c, u)));
            return withToken(page(out, req.getParameter("page"), req.getParameter("per_page"), 200));
        }
        if (route.equals("PUT /broadcast/cards/bulk_read.json")) {
            for (JsonElement e : arr(body(req), "read_acks")) {
                JsonObject ack = e.getAsJsonObject();
                for (List<JsonObject> cards : mCards.values()) {
                    for (JsonObject c : cards) {
                        if (c.get("uuid").getAsString().equals(s(ack, "uuid"))) {
                            JsonObject readers = obj(c, "read_by") != null ? obj(c, "read_by") : new JsonObject();
                            readers.add(u.layerId, ack.get("read_at"));
                            c.add("read_by", readers);
                            deliver(u, "broadcast", o("broadcast_ack", o("broadcast_uuid", s(ack, "uuid"),
                                    "read_at", ack.get("read_at"))), true, null);
                        }
                    }
                }
            }
            return o("success", true);
        }
        return null;
    }

    private JsonObject withToken(JsonObject page) {
        page.addProperty("time_token", nextToken());
        return page;
    }

    private JsonObject card(JsonObject c, User viewer) {
        JsonObject j = c.deepCopy();
        JsonObject readers = obj(j, "read_by");
        j.remove("read_by");
        j.addProperty("acknowledged", readers != null && readers.has(viewer.layerId));
        return j;
    }

    /** A verified work e-mail: joins the company of its domain, if any. */
    private void workEmail(User u, String email) {
        u.email = email;
        Company before = u.company;
        for (Company c : mCompanies) {
            if (email.endsWith("@" + c.domain)) {
                u.company = c;
            }
        }
        JsonObject company = u.company == null ? null : o("id", u.company.id, "name", u.company.name);
        control(List.of(u), "work_email_changed", "user", o("layer_id", u.layerId, "email", email, "company", company));
        if (u.company != null && u.company != before && u.phone != null) {
            control(List.of(u), "company_assigned", "user", o("email", email, "layer_id", u.layerId, "company", company));
            List<User> colleagues = new ArrayList<>();
            for (User x : mUsers) {
                if (x.company == u.company && x != u && x.bot == null) {
                    colleagues.add(x);
                }
            }
            control(colleagues, "company_contacts_refresh", "total_company_users", colleagues.size() + 1);
        }
    }

    /** Tells every user whose address book names the new user that a contact joined. */
    private void joined(User u) {
        System.out.println("New user " + (u.phone != null ? u.phone : u.email) + " layer_id " + u.layerId);
        for (User owner : mUsers) {
            JsonObject entry = owner == u ? null : abEntry(owner, u);
            if (entry != null) {
                String ab = null;
                for (Map.Entry<String, JsonObject> e : owner.addressBook.entrySet()) {
                    ab = e.getValue() == entry ? e.getKey() : ab;
                }
                JsonObject contact = contact(u, owner);
                contact.addProperty("ab_uuid", ab);
                String who = u.phone != null ? u.phone : u.email;
                control(List.of(owner), "contact_joined", "pn_native", o("event_type", "contact_joined",
                        "created_date", secs(nowSec()), "uuid", UUID.randomUUID().toString(), "contact", contact),
                        "pn_gcm", o("data", o("type", "event_contact_joined", "title", "Contact joined", "summary",
                                who + " joined", "user", nodeUser(u))));
            }
        }
    }

    synchronized String devices(String layerId) {
        return userByLayerId(layerId).devices.toString();
    }

    /** The texts sent to a receiver who is not on the service (an e-mail address or phone), oldest first. */
    synchronized List<String> messagesTo(String receiver) {
        List<String> texts = new ArrayList<>();
        for (Conv c : mConvs.values()) {
            for (Msg msg : c.outside.contains(receiver) ? c.msgs : List.<Msg>of()) {
                texts.add(s(msg.body, "content"));
            }
        }
        return texts;
    }

    synchronized String addressBook(String layerId) {
        return new com.google.gson.Gson().toJson(userByLayerId(layerId).addressBook);
    }

    /** A bot's public face for its web channel page, or null. */
    synchronized JsonObject botByUuid(String uuid) {
        for (User u : mUsers) {
            if (u.bot != null && uuid.equals(s(u.bot, "uuid"))) {
                return o("name", name(u), "description", s(u.bot, "description"), "layer_id", u.layerId);
            }
        }
        return null;
    }

    /** Marks a user online ("1") or offline ("2") and tells the users who see them. */
    synchronized void presence(User u, boolean online) {
        u.status = online ? "1" : "2";
        u.statusUpdatedAt = nowSec();
        JsonArray list = new JsonArray();
        list.add(o("layer_id", u.layerId, "updated_at", (long) u.statusUpdatedAt));
        for (User x : related(u)) {
            deliver(x, "messages", o(u.status, list), false, null);
        }
    }
}
