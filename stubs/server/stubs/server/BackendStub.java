// Stand-in for the app's backend server (test scope, not shipped): a small HTTP server on 127.0.0.1 that
// answers the app's form/multipart POSTs (/v2_login, /v2_get_cards, …, api/helpdesk/*, the booking calls)
// with the JSON its parsers read, and the page/image URLs its web views and image loaders open.
// State comes from stubs/server/data.json; a password is checked, the token issued at sign-in is checked on
// later calls ("Access Denied" otherwise), and what a call changes stays for later calls.
// Test use: BackendStub s = new BackendStub(); s.start(); … s.baseUrl() …; s.stop();
// Standalone: java -cp <classes>:<gson.jar> stubs.server.BackendStub [port] [data.json]
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    /** One request: path, merged query/form/multipart fields, uploaded files, the signed-in account. */
    static final class Req {
        String method, path, host;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonObject acct;

        String p(String... names) {
            for (String n : names) if (p.get(n) != null) return p.get(n);
            return null;
        }

        String ps(String... names) {
            String v = p(names);
            return v == null ? "" : v;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Redirect {
        final String to;

        Redirect(String to) {
            this.to = to;
        }
    }

    private static final class Route {
        final boolean priv;
        final Handler h;

        Route(boolean priv, Handler h) {
            this.priv = priv;
            this.h = h;
        }
    }

    // a 1x1 PNG for every image URL the app loads
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    private static final int PAGE = 10;

    private final JsonObject db;
    private final long t0 = System.currentTimeMillis() / 1000L;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, JsonObject> oneIdCodes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private long lastTick;
    private int seq = 10000;
    private HttpServer server;
    /** Every request as "METHOD path", in arrival order (for tests). */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The fields of the last request to each path (query, form or multipart), for tests. */
    public final Map<String, Map<String, String>> lastForm = Collections.synchronizedMap(new HashMap<>());

    public BackendStub() throws IOException {
        this(openData());
    }

    public BackendStub(Reader data) {
        db = JsonParser.parseReader(data).getAsJsonObject();
        try {
            data.close();
        } catch (IOException ignored) {
        }
        for (JsonElement a : arr(db, "accounts")) {
            JsonObject acct = a.getAsJsonObject();
            if (!s(acct, "token").isEmpty()) sessions.put(s(acct, "token"), acct);
        }
        routes();
    }

    private static Reader openData() throws IOException {
        String prop = System.getProperty("backendstub.data");
        if (prop != null) return Files.newBufferedReader(Paths.get(prop), StandardCharsets.UTF_8);
        for (String res : new String[]{"/stubs/server/data.json", "/data.json"}) {
            InputStream in = BackendStub.class.getResourceAsStream(res);
            if (in != null) return new InputStreamReader(in, StandardCharsets.UTF_8);
        }
        for (String f : new String[]{"stubs/server/data.json", "data.json"}) {
            Path path = Paths.get(f);
            if (Files.exists(path)) return Files.newBufferedReader(path, StandardCharsets.UTF_8);
        }
        throw new IOException("stubs/server/data.json not found");
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = args.length > 1
                ? new BackendStub(Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) : new BackendStub();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in on " + stub.baseUrl());
    }

    /** Starts on a free port of 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        return start(0);
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return port();
    }

    /** Stops outside the lock: a request still being served waits for it, and stop waits for that request. */
    public void stop() {
        HttpServer stopping;
        synchronized (this) {
            stopping = server;
            server = null;
        }
        if (stopping != null) stopping.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/" — the value for the debugconfig prefs baseurl / baseloginurl / clientbaseurl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The live data (accounts, cards, …) as the calls have changed it. */
    public synchronized JsonObject data() {
        return db;
    }

    /** The account a user name signs in as, or null. */
    public synchronized JsonObject account(String user) {
        for (JsonElement a : arr(db, "accounts"))
            if (s(a.getAsJsonObject(), "user").equalsIgnoreCase(user)) return a.getAsJsonObject();
        return null;
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            r.host = ex.getRequestHeaders().getFirst("Host");
            form(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) multipart(body, type, r);
            else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.p);
            lastForm.put(r.path, r.p);
            calls.add(r.method + " " + r.path);
            Object out;
            synchronized (this) {
                out = dispatch(r);
            }
            send(ex, out);
        } catch (Throwable t) {
            t.printStackTrace();
            byte[] b = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static void multipart(byte[] body, String type, Req r) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher m = NAME.matcher(head);
            if (!m.find()) continue;
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=") || head.toLowerCase().contains("content-type:")) r.files.putIfAbsent(m.group(1), bytes);
            else r.p.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, Object out) throws IOException {
        if (out instanceof Redirect) {
            ex.getResponseHeaders().add("Location", ((Redirect) out).to);
            ex.sendResponseHeaders(302, -1);
            return;
        }
        byte[] b;
        String type;
        if (out instanceof byte[]) {
            b = (byte[]) out;
            type = b.length > 3 && b[1] == 'P' ? "image/png" : "image/jpeg";
        } else if (out instanceof JsonElement) {
            b = out.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            b = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private Object dispatch(Req r) throws Exception {
        r.acct = sessions.get(r.ps("token"));
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            if (!r.path.endsWith("/" + e.getKey())) continue;
            if (e.getValue().priv && r.acct == null)
                return e.getKey().matches("v2_get_(appointments|slots)")
                        ? o("code", "403", "msg", "Access Denied", "data", new JsonArray()) : o("msg", "Access Denied", "result", "Failed", "code", 403);
            return e.getValue().h.handle(r);
        }
        Matcher web = Pattern.compile("/app/(\\d+)$").matcher(r.path);
        if (web.find()) return cardPage(r, "OL" + web.group(1));
        int up = r.path.indexOf("/upload/");
        if (up >= 0 && uploads.containsKey(r.path.substring(up + 1))) return uploads.get(r.path.substring(up + 1));
        Matcher photo = Pattern.compile("getphotocardimg/(\\d+)").matcher(r.path);
        if (photo.find() && uploads.containsKey("upload/photo/" + photo.group(1))) return uploads.get("upload/photo/" + photo.group(1));
        if (r.path.matches(".*(/img/|getcardimg|getphotocardimg|getappimg|profileimage).*|.*\\.(png|jpg|jpeg)$")) return PNG;
        if (r.method.equals("GET")) return page(r.path.substring(r.path.lastIndexOf('/') + 1), "<p>" + esc(r.path) + "</p>");
        return o("msg", "Unknown call " + r.path, "result", "Failed", "code", 404);
    }

    private void pub(String name, Handler h) {
        routes.put(name, new Route(false, h));
    }

    private void priv(String name, Handler h) {
        routes.put(name, new Route(true, h));
    }

    // ------------------------------------------------------------------ the calls

    private void routes() {
        // sign-in, version, push
        pub("v2_login", this::login);
        pub("v2_login_third_party", this::loginThirdParty);
        priv("v2_logout", r -> {
            sessions.remove(r.ps("token"));
            return o("result", "Success", "msg", "Success");
        });
        priv("v2_get_uid", r -> o("uid", s(r.acct, "uid"), "msg", "OK"));
        pub("v2_check_version", this::checkVersion);
        priv("v2_register_push", r -> {
            r.acct.add("push", o("service", r.ps("service"), "push_token", r.ps("push_token"), "custom_id", r.ps("custom_id")));
            return o("msg", r.ps("push_token").isEmpty() ? "No push token" : "OK");
        });
        // cards
        priv("v2_get_cards", this::getCards);
        pub("v2_get_store_categories", r -> o("msg", "OK", "categories", arr(db, "categories")));
        pub("v2_get_online_cards", this::onlineCards);
        pub("v2_get_online_card_detail", r -> {
            JsonObject c = card(r.p("card_id"));
            return c == null ? o("msg", "Card not found", "code", "404") : detail(c, r.acct);
        });
        pub("v2_get_card_by_custom_id", r -> {
            for (JsonElement c : arr(db, "cards"))
                if (s(c.getAsJsonObject(), "custom_id").equals(r.ps("custom_id")))
                    return o("code", 200, "msg", "OK", "data", cardRow(c.getAsJsonObject(), member(r.acct, s(c.getAsJsonObject(), "card_id"), false), "A"));
            return o("code", 404, "msg", "Card not found");
        });
        priv("v2_subscribe_online_card", this::subscribeOnline);
        priv("v2_subscribe_private_card", this::subscribePrivate);
        priv("v2_subscribe_by_ticket", this::subscribeTicket);
        priv("v2_update_card", this::updateCard);
        priv("v2_add_card_comment", r -> {
            JsonObject c = photoCard(r.acct, r.p("card_id"));  // a note on one's own photo card, or a comment on a card one is member of
            if (c == null && (c = card(r.p("card_id"))) != null && member(r.acct, s(c, "card_id"), true) == null) c = null;
            if (c == null) return o("msg", "You are not member of this card.");
            if (r.ps("comment", "desc").trim().isEmpty() && !r.files.containsKey("image")) return o("msg", "Empty comment");
            JsonObject f = o("feed_id", id(), "card_id", s(c, "card_id"), "type", "comment", "detail", r.ps("comment", "desc"),
                    "image", upload(r), "created", now(), "uid", s(r.acct, "uid"));
            list(r.acct, "activity").add(f);
            return o("msg", "Success");
        });
        priv("v2_get_qr_verify_code", r -> {
            JsonObject m = member(r.acct, cid(r.p("card_id")), true);
            if (m == null) return o("code", 252, "msg", "You are not member of this card.");
            long slot = System.currentTimeMillis() / 10000L;  // a new code every 10 s
            String otp = String.format("%06d", Math.abs((s(r.acct, "uid") + cid(r.p("card_id")) + slot).hashCode()) % 1000000);
            return o("code", 200, "msg", "OK", "data", o("code", otp, "verifycode", s(r.acct, "uid") + otp, "displaycode", otp.substring(0, 3) + " " + otp.substring(3)));
        });
        priv("v2_bind_plastic_card", this::bindPlastic);
        priv("v2_unbind_plastic_card", r -> {
            JsonObject m = member(r.acct, cid(r.p("card_id")), true);
            if (m == null || !s(m, "plastic").equals(r.ps("card_barcode"))) return o("code", 404, "msg", "This plastic card is not bound to you.");
            m.addProperty("plastic", "");
            return o("code", 200, "msg", "Success");
        });
        priv("v2_bind_referrer_code", r -> {
            JsonObject m = member(r.acct, cid(r.p("card_id")), true);
            if (m == null) return o("code", 252, "msg", "You are not member of this card.");
            if (!s(m, "referrer").isEmpty()) return o("code", 409, "msg", "A referrer is already set.");
            for (JsonElement a : arr(db, "accounts"))
                if (a != r.acct && s(a.getAsJsonObject(), "referrer_code").equalsIgnoreCase(r.ps("referrer_code"))) {
                    m.addProperty("referrer", r.ps("referrer_code"));
                    return o("code", 200, "msg", "Success");
                }
            return o("code", 404, "msg", "Invalid referrer code.");
        });
        pub("cardapp/cardapp_sync/post_android", this::photoCardSync);
        // feeds, posts, comments, news, helpdesk
        priv("v2_get_feeds", this::getFeeds);
        priv("v2_get_allposts", this::allPosts);
        priv("v2_update_feed", this::updateFeed);
        priv("v2_get_post_comments", this::postComments);
        priv("v2_update_post_comment", r -> {
            for (JsonElement p : arr(db, "posts"))
                for (JsonElement c : arr(p.getAsJsonObject(), "comments"))
                    if (s(c.getAsJsonObject(), "cid").equals(r.ps("cid")) && s(c.getAsJsonObject(), "uid").equals(s(r.acct, "uid"))
                            && r.ps("action").equals("delete")) {
                        arr(p.getAsJsonObject(), "comments").remove(c);
                        return o("result", "Success", "msg", "Success");
                    }
            return o("result", "Failed", "msg", "Comment not found");
        });
        pub("v2_get_news", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement n : arr(db, "news")) {
                JsonObject x = n.getAsJsonObject().deepCopy();
                x.addProperty("created", String.valueOf(time(x.get("created"))));
                out.add(x);
            }
            return o("msg", "OK", "news", out);
        });
        priv("api/helpdesk/getmsg", this::helpdeskGet);
        priv("api/helpdesk/postmsg", this::helpdeskPost);
        // coupons, points, rewards, codes
        priv("v3_get_coupons", this::getCoupons);
        priv("v3_get_coupon_detail", r -> {
            JsonObject cp = coupon(r.p("coupon_id"));
            JsonObject m = cp == null ? null : member(r.acct, s(cp, "card_id"), true);
            if (m == null) return o("code", 404, "msg", "Coupon not found");
            JsonObject d = couponJson(cp, m);
            d.add("list", obj(obj(m, "coupons"), s(cp, "source_id")).has("codes") ? arr(obj(obj(m, "coupons"), s(cp, "source_id")), "codes") : new JsonArray());
            return o("code", 200, "msg", "OK", "data", d);
        });
        priv("v2_use_code", this::useCode);
        priv("v2_get_point", this::getPoint);
        priv("v2_get_rewards", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement w : arr(db, "rewards"))
                if (s(w.getAsJsonObject(), "card_id").equals(cid(r.p("card_id")))) {
                    JsonObject x = w.getAsJsonObject().deepCopy();
                    x.addProperty("start_date", time(x.get("start_date")));
                    x.addProperty("expire_date", time(x.get("expire_date")));
                    x.remove("need_info");
                    out.add(x);
                }
            return o("code", 200, "msg", "OK", "data", out);
        });
        priv("v2_use_point_product", this::usePointProduct);
        priv("v2_confirm_use_point", r -> {
            JsonObject q = find(arr(db, "point_requests"), "tid", r.ps("tid"));
            if (q == null) return o("code", 404, "msg", "Transaction not found");
            q.addProperty("status", r.ps("status"));
            return o("code", 200, "msg", "OK");
        });
        priv("v2_add_point_ticket", r -> {
            JsonObject t = find(arr(db, "point_tickets"), "serial", r.ps("serial"));
            if (t == null || (r.p("card_id") != null && !cid(r.p("card_id")).equals(s(t, "card_id"))))
                return o("code", 404, "msg", "Invalid ticket");
            if (t.has("used_by")) return o("code", 409, "msg", "This ticket has already been used");
            JsonObject m = member(r.acct, s(t, "card_id"), true);
            if (m == null) return o("code", 252, "msg", "You are not member of this card.");
            t.addProperty("used_by", s(r.acct, "uid"));
            addPoints(r.acct, s(t, "card_id"), i(t, "point"), "Point ticket " + s(t, "serial"));
            return o("code", 200, "msg", "You got " + i(t, "point") + " points",
                    "data", o("card_id", s(t, "card_id"), "new", String.valueOf(i(t, "point")), "now", String.valueOf(i(m, "points"))));
        });
        // credits
        priv("v2_get_credits", r -> {
            JsonObject m = member(r.acct, cid(r.p("card_id")), true);
            if (m == null) return o("code", 252, "msg", "You are not member of this card.");
            JsonArray out = new JsonArray();
            for (JsonElement c : arr(db, "credits"))
                if (s(c.getAsJsonObject(), "card_id").equals(cid(r.p("card_id")))) {
                    JsonObject cd = c.getAsJsonObject();
                    out.add(o("cdid", s(cd, "cdid"), "credit_name", s(cd, "credit_name"), "credit_unit", s(cd, "credit_unit"),
                            "amount", credit(m, s(cd, "cdid")), "can_buy", s(cd, "can_buy")));
                }
            return o("code", 200, "msg", "OK", "data", out);
        });
        priv("v2_get_credits_price", r -> {
            JsonObject cd = find(arr(db, "credits"), "cdid", r.ps("cdid"));
            if (member(r.acct, cid(r.p("card_id")), true) == null) return o("code", 252, "msg", "You are not member of this card.");
            JsonArray out = new JsonArray();
            if (cd != null)
                for (JsonElement pe : arr(cd, "prices")) {
                    JsonObject x = pe.getAsJsonObject().deepCopy();
                    x.addProperty("card_id", s(cd, "card_id"));
                    x.addProperty("cdid", s(cd, "cdid"));
                    x.addProperty("canbuy", s(cd, "can_buy"));
                    out.add(x);
                }
            return o("code", 200, "msg", "OK", "data", out);
        });
        priv("v2_get_credits_usage", r -> {
            JsonObject m = member(r.acct, cid(r.p("card_id")), true);
            if (m == null) return o("code", 252, "msg", "You are not member of this card.");
            JsonArray hist = new JsonArray();
            for (JsonElement h : arr(obj(m, "credit_history"), r.ps("cdid"))) {
                JsonObject x = h.getAsJsonObject().deepCopy();
                x.addProperty("at", time(x.get("at")));
                hist.add(x);
            }
            return o("code", 200, "msg", "OK", "data", o("now", credit(m, r.ps("cdid")), "expiring", 0, "history", reverse(hist)));
        });
        priv("v2_create_credits_order", r -> {
            JsonObject cd = find(arr(db, "credits"), "cdid", r.ps("cdid"));
            JsonObject price = cd == null ? null : find(arr(cd, "prices"), "cdpid", r.ps("cdpid"));
            if (price == null) return o("code", 404, "msg", "Price not found");
            if (member(r.acct, s(cd, "card_id"), true) == null) return o("code", 252, "msg", "You are not member of this card.");
            String oid = "CR" + id();
            list(r.acct, "credit_orders").add(o("id", oid, "card_id", s(cd, "card_id"), "cdid", s(cd, "cdid"),
                    "credit_value", price.get("credit_value"), "status", "N"));
            return o("code", 200, "msg", "OK", "data", o("web", base(r) + "linepay/pay?order_id=" + oid + "&token=" + r.ps("token"),
                    "app", "line://pay/payment/" + oid));
        });
        priv("v2_get_credits_by_promptpay", r -> {
            JsonObject pp = obj(obj(db, "promptpay"), r.ps("promptpay"));
            if (!pp.has("cdid")) return o("code", 404, "msg", "Unknown PromptPay account");
            JsonObject cd = find(arr(db, "credits"), "cdid", s(pp, "cdid"));
            boolean mem = member(r.acct, s(pp, "card_id"), true) != null;
            return o("code", mem ? 200 : 252, "msg", mem ? "OK" : "You are not member of this card.", "data",
                    a(o("cdid", s(cd, "cdid"), "card_id", s(cd, "card_id"), "credit_name", s(cd, "credit_name"), "credit_unit", s(cd, "credit_unit"))));
        });
        // shop
        priv("v2_shop_productcategory", r -> {
            JsonObject shop = shop(r.p("card_id"));
            if (shop == null) return o("code", 404, "msg", "This card has no shop");
            JsonArray out = new JsonArray();
            for (JsonElement c : arr(shop, "categories")) {
                int n = 0;
                for (JsonElement p : arr(shop, "products")) if (s(p.getAsJsonObject(), "category").equals(s(c.getAsJsonObject(), "id"))) n++;
                JsonObject x = c.getAsJsonObject().deepCopy();
                x.addProperty("product_count", String.valueOf(n));
                out.add(x);
            }
            return o("code", 200, "msg", "OK", "data", out);
        });
        priv("v2_get_credit_products", r -> products(r, false));
        priv("v2_get_products_foryou", r -> products(r, true));
        priv("v2_shop_updatecart", this::updateCart);
        priv("v2_shop_getorderdetail", r -> {
            JsonObject ord = r.ps("order_id").matches("0?") ? cart(r.acct, cid(r.p("card_id"))) : order(r.acct, r.ps("order_id"));
            return ord == null ? o("code", 404, "msg", "Order not found") : o("code", 200, "msg", "OK", "data", orderJson(r, r.acct, ord));
        });
        priv("v2_shop_getorders", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list(r.acct, "orders")) {
                JsonObject ord = e.getAsJsonObject();
                if (!s(ord, "card_id").equals(cid(r.p("card_id")))) continue;
                JsonObject first = product(shop(s(ord, "card_id")), s(arr(ord, "items").get(0).getAsJsonObject(), "product_id"));
                out.add(o("id", s(ord, "id"), "update_date", time(ord.get("updated")), "status", s(ord, "status"),
                        "status_name", statusName(s(ord, "status")), "image", first == null ? "" : s(first, "image"), "price", total(ord, true)));
            }
            return o("code", 200, "msg", "OK", "data", reverse(out));
        });
        priv("v2_shop_placeorder", this::placeOrder);
        priv("v2_shop_reorder", r -> {
            JsonObject old = order(r.acct, r.ps("order_id"));
            if (old == null) return o("code", 404, "msg", "Order not found");
            JsonObject cart = cart(r.acct, s(old, "card_id"));
            for (JsonElement it : arr(old, "items")) setItem(cart, s(it.getAsJsonObject(), "product_id"), i(it.getAsJsonObject(), "amount"));
            cart.addProperty("updated", Math.max(now(), time(cart.get("updated")) + 1));
            return o("code", 200, "msg", "OK", "data", orderJson(r, r.acct, cart));
        });
        pub("linepay/pay", r -> page("LINE Pay", "<p>Order " + esc(r.ps("order_id")) + "</p><a id=\"pay\" href=\"confirm?order_id="
                + esc(r.ps("order_id")) + "&token=" + esc(r.ps("token")) + "\">Pay</a> <a id=\"cancel\" href=\"complete?order_id=" + esc(r.ps("order_id")) + "\">Cancel</a>"));
        pub("linepay/confirm", this::linePayConfirm);
        pub("linepay/complete", r -> o("success", false, "msg", "Cancelled"));
        // booking (Retrofit: api.BookingApi / api.ApiService, see /work/brief/booking-api.md)
        priv("v2_get_appointments", this::appointments);
        priv("v2_get_appointment_detail", r -> {
            JsonObject ap = appointment(r.acct, r.ps("appointment_id"));
            return ap == null ? o("code", "404", "msg", "Appointment not found") : o("code", "200", "msg", "OK", "data", appointmentJson(r.acct, ap));
        });
        priv("v2_get_slots", this::slots);
        priv("v2_get_slot_detail", r -> {
            JsonObject sl = slot(r.ps("card_id"), r.ps("slot_id"));
            return sl == null ? o("code", "404", "msg", "Slot not found") : o("code", "200", "msg", "OK", "data", slotJson(sl, r.ps("card_id")));
        });
        priv("v2_book_appointment", this::book);
        priv("v2_update_appointment", this::book);
        priv("v2_remove_appointment", r -> {
            JsonObject ap = appointment(r.acct, r.ps("appointment_id"));
            if (ap == null || !s(ap, "status").equals("W")) return o("code", 400, "msg", "Only a waiting appointment can be removed");
            ap.addProperty("status", "C");
            ap.addProperty("last_update", String.valueOf(now()));
            return o("code", 200, "msg", "Success");
        });
        // map search (BranchSearchLoader, SearchOoi tasks)
        pub("mapsearch/json/search", this::mapSearch);
        // web pages
        pub("register", this::registerPage);
        pub("forgotpassword", this::forgotPage);
        pub("profile", this::profilePage);
        pub("api/oauth/getcode", this::oneIdPage);
        pub("privateweb/consent", r -> r.acct == null ? page("Consent", "<p>Please sign in.</p>")
                : page("Consent", "<p>We keep your name and phone number to give you points and coupons.</p>"
                + "<a id=\"approve\" href=\"consent/approve?token=" + esc(r.ps("token")) + "\">Accept</a>"
                + (r.ps("close").isEmpty() ? "" : " <a id=\"close\" href=\"consent/close\">Not now</a>")));
        pub("privateweb/consent/approve", r -> {
            if (r.acct == null) return o("msg", "Access Denied", "result", "Failed");
            r.acct.addProperty("consent", "Y");
            return o("msg", "OK", "result", "Success");
        });
        pub("privateweb/consent/close", r -> o("msg", "OK", "result", "Cancelled"));
        pub("store_map.php", r -> page("Map", "<div id=\"map\"></div><script>var stores=" + mapStores(r)
                + ";function getStore(){return JSON.stringify(stores);}function moveTo(p){}"
                + "if(window.android)window.android.onData(getStore());</script>"));
    }

    // ---- sign-in

    private Object login(Req r) {
        if (r.ps("user").isEmpty() || r.ps("pass").isEmpty()) return o("msg", "Please enter your username and password");
        JsonObject a = account(r.ps("user"));
        if (a == null || !md5(s(a, "password")).equalsIgnoreCase(r.ps("pass"))) return o("msg", "Invalid username or password");
        return signedIn(a, r);
    }

    private Object loginThirdParty(Req r) {
        JsonObject a = null;
        if (r.ps("service").equals("oneid")) a = oneIdCodes.remove(r.ps("access_token"));
        else if (!r.ps("access_token").isEmpty())
            for (JsonElement e : arr(db, "accounts"))
                if (s(obj(e.getAsJsonObject(), "social"), r.ps("service")).equals(r.ps("user")) && !r.ps("user").isEmpty()) a = e.getAsJsonObject();
        return a == null ? o("msg", "This account is not registered yet") : signedIn(a, r);
    }

    private JsonObject signedIn(JsonObject a, Req r) {
        String token = "tok-" + s(a, "uid") + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        sessions.put(token, a);
        a.addProperty("uuid", r.ps("uuid"));
        return o("msg", "OK", "token", token, "uid", s(a, "uid"), "user", s(a, "user"), "consent", s(a, "consent"));
    }

    private Object checkVersion(Req r) {
        JsonObject v = obj(db, "version");
        boolean old = !s(v, "min_version").isEmpty() && compareVersions(r.ps("version"), s(v, "min_version")) < 0;
        JsonObject out = o("msg", "OK", "result", a(o("name", "force_upgrade", "value", old ? "Y" : s(v, "force_upgrade")),
                o("name", "disable_online", "value", s(v, "disable_online"))));
        if (r.acct != null) {
            out.addProperty("consent", s(r.acct, "consent"));
            out.addProperty("profile_complete", r.acct.get("profile_complete").getAsBoolean());
            out.addProperty("fullname", (s(r.acct, "fname") + " " + s(r.acct, "lname")).trim());
        }
        return out;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    // ---- cards

    private Object getCards(Req r) {
        long since = r.ps("update").isEmpty() ? 0 : (long) Double.parseDouble(r.ps("update"));
        JsonArray out = new JsonArray();
        JsonObject unread = new JsonObject();
        for (Map.Entry<String, JsonElement> e : obj(r.acct, "cards").entrySet()) {
            JsonObject m = e.getValue().getAsJsonObject();
            JsonObject c = card(e.getKey());
            if (c == null) continue;
            boolean on = s(m, "status").equals("Y");
            if (since > 0 && time(m.get("changed"), m.get("since")) <= since) continue;
            if (!on) {
                if (since > 0 && s(m, "status").equals("N")) out.add(o("card_id", e.getKey(), "status", "D"));
                continue;
            }
            out.add(cardRow(c, m, since > 0 && time(m.get("since")) <= since ? "U" : "A"));
            int n = 0;
            for (JsonElement p : arr(db, "posts"))
                if (s(p.getAsJsonObject(), "card_id").equals(e.getKey()) && !contains(list(r.acct, "read"), s(p.getAsJsonObject(), "feed_id"))) n++;
            unread.addProperty(e.getKey(), n);
        }
        for (JsonElement e : list(r.acct, "photocards")) {
            JsonObject pc = e.getAsJsonObject();
            if (since > 0 && time(pc.get("changed"), pc.get("created")) <= since) continue;
            if (pc.has("deleted")) {
                if (since > 0) out.add(o("card_id", s(pc, "card_id"), "status", "D"));
                continue;
            }
            out.add(photoRow(pc, since > 0 && time(pc.get("created")) <= since ? "U" : "A"));
        }
        JsonObject near = new JsonObject();
        if (!r.ps("lat").isEmpty() && !r.ps("lon").isEmpty())
            for (JsonElement b : arr(db, "branches"))
                if (distanceKm(b.getAsJsonObject(), r) < 5 && obj(r.acct, "cards").has(s(b.getAsJsonObject(), "card_id")))
                    near.addProperty(s(b.getAsJsonObject(), "card_id"), Math.round(distanceKm(b.getAsJsonObject(), r) * 1000));
        return o("msg", "OK", "cards", out, "near", near, "unread_feeds", unread);
    }

    private JsonObject cardRow(JsonObject c, JsonObject m, String status) {
        String id = s(c, "card_id");
        JsonObject x = o("card_id", id, "status", status, "cat_id", s(c, "cat_id"), "category", categoryName(s(c, "cat_id")),
                "pin", m == null ? "0" : String.valueOf(time(m.get("pin"))), "description", s(c, "description"),
                "created", m == null ? t0 : time(m.get("since")), "expire_date", m == null ? 0 : time(m.get("expire_date")),
                "unique_id", num(id.replace("OL", "")), "changed", m == null ? t0 : time(m.get("changed"), m.get("since")), "name", s(c, "name"),
                "images", image(c), "menu", arr(c, "menu"), "app", arr(c, "app"), "noti", m == null || !s(m, "noti").equals("N") ? "Y" : "N",
                "hide", m != null && s(m, "hide").equals("Y") ? "Y" : "N", "img_updated", String.valueOf(t0),
                "level_id", m == null ? "" : s(m, "level_id"), "branch", s(c, "branch"));
        return x;
    }

    private JsonObject photoRow(JsonObject pc, String status) {
        JsonArray images = new JsonArray();
        String thumb = "";
        for (JsonElement e : arr(pc, "images")) {
            JsonObject im = e.getAsJsonObject();
            images.add(o("thumb", i(im, "thumb"), "path", "client/getphotocardimg/" + s(im, "fid") + "/full", "order", i(im, "order"), "fid", s(im, "fid")));
            if (i(im, "thumb") == 1 || thumb.isEmpty()) thumb = "client/getphotocardimg/" + s(im, "fid") + "/crop";
        }
        return o("card_id", s(pc, "card_id"), "status", status, "cat_id", s(pc, "cat_id"), "category", categoryName(s(pc, "cat_id")),
                "pin", "0", "description", s(pc, "description"), "created", time(pc.get("created")), "expire_date", 0,
                "changed", time(pc.get("changed"), pc.get("created")), "name", s(pc, "name"), "images", images, "images_thumb", thumb);
    }

    private JsonObject detail(JsonObject c, JsonObject acct) {
        String id = s(c, "card_id");
        JsonObject m = member(acct, id, false);
        String level = m == null ? "" : s(m, "level_id");
        return o("code", "200", "msg", "OK", "card_id", id, "benefits", s(c, "benefits"), "cat_id", s(c, "cat_id"), "created", String.valueOf(t0),
                "description", s(c, "description"), "expired", m == null ? "0" : String.valueOf(time(m.get("expire_date"))),
                "greeting_msg", s(c, "greeting_msg"), "merchant_name", s(c, "merchant"), "merchant_tel", s(c, "merchant_tel"),
                "merchant_url", s(c, "merchant_url"), "mid", id.replace("OL", ""), "name", s(c, "name"),
                "need_verify", s(c, "kind").equals("password") ? "Y" : "N", "period", "0", "image", image(c), "price", price(c),
                "status", s(c, "status"), "subscribed", m == null ? "N" : s(m, "status"), "updated", String.valueOf(t0),
                "ooi_id", s(c, "ooi_id"), "tags", s(c, "tags"), "img_updated", String.valueOf(t0),
                "publish", s(c, "kind").equals("private") ? "N" : "Y", "self_subscribe", selfSubscribe(c), "full", "N",
                "level_id", level, "level", s(obj(c, "levels"), level), "branch", s(c, "branch"),
                "referrer_code", m == null ? "" : s(m, "referrer"), "plastic_card_img", arr(c, "plastic_codes").size() > 0 ? "img/plastic/" + id : "",
                "plastic_back", arr(c, "plastic_codes").size() > 0 ? "img/plastic/" + id + "/back" : "",
                "plastic_card_no", m == null ? "" : s(m, "plastic"), "verify_code", m == null ? "" : s(acct, "uid"));
    }

    private Object onlineCards(Req r) {
        String mode = r.ps("mode"), cat = r.ps("category"), kw = r.ps("keyword").toLowerCase();
        int offset = num(r.ps("offset"));
        boolean catKw = find(arr(db, "categories"), "cat_id", kw) != null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(db, "cards")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject m = member(r.acct, s(c, "card_id"), false);
            if (s(c, "kind").equals("private")) continue;
            if (!cat.isEmpty() && !cat.equals("0") && !cat.equals(s(c, "cat_id"))) continue;
            // the store's category lists send the category id as the keyword; any other keyword is a text search
            if (catKw ? !kw.equals(s(c, "cat_id")) : !kw.isEmpty() && !(s(c, "name") + " " + s(c, "description")).toLowerCase().contains(kw)) continue;
            if (mode.equals("featured") && !(c.has("featured") && c.get("featured").getAsBoolean())) continue;
            if (mode.equals("notown") && m != null && s(m, "status").equals("Y")) continue;
            if (mode.equals("nearby") && nearestKm(c, r) > 20) continue;
            found.add(c);
        }
        if (mode.equals("nearby")) found.sort((x, y) -> Double.compare(nearestKm(x, r), nearestKm(y, r)));
        JsonArray out = new JsonArray();
        for (int k = Math.max(offset, 0); k < found.size() && k < Math.max(offset, 0) + PAGE; k++) {
            JsonObject c = found.get(k);
            JsonObject m = member(r.acct, s(c, "card_id"), false);
            out.add(o("card_id", s(c, "card_id"), "name", s(c, "name"), "cat_id", s(c, "cat_id"), "description", s(c, "description"),
                    "price", price(c), "image", image(c), "merchant", s(c, "merchant"), "status", s(c, "status"),
                    "subscribed", m == null ? "N" : s(m, "status"), "expired", m == null ? 0 : time(m.get("expire_date")),
                    "self_subscribe", selfSubscribe(c), "full", "N"));
        }
        return o("msg", "OK", "cards", out);
    }

    private Object subscribeOnline(Req r) {
        JsonObject c = card(r.p("card_id"));
        if (c == null) return o("msg", "Card not found");
        String kind = s(c, "kind");
        if (kind.equals("private") || kind.equals("ticket")) return o("msg", "This card can only be joined with its code");
        if (kind.equals("password") && !md5(s(c, "pass")).equalsIgnoreCase(r.ps("pass"))) return o("msg", "Wrong card password");
        if (kind.equals("paid") && member(r.acct, s(c, "card_id"), true) == null) {
            JsonObject m = join(r.acct, s(c, "card_id"), null);
            m.addProperty("status", "W");
            if (i(c, "period_days") > 0) m.addProperty("expire_date", now() + 86400L * i(c, "period_days"));  // the paid period's end
            String orderId = id();
            m.addProperty("order_id", orderId);
            return o("msg", "Request payment", "code", orderId);
        }
        join(r.acct, s(c, "card_id"), null);
        return o("msg", "Success");
    }

    private Object subscribePrivate(Req r) {
        JsonObject c = card(r.p("card_id"));
        if (c == null || !s(c, "kind").equals("private")) return o("code", 404, "msg", "Card not found");
        if (!contains(arr(c, "totp"), r.ps("totp"))) return o("code", 403, "msg", "The code is wrong or has expired");
        if (c.has("need_consent") && !s(r.acct, "consent").equals("Y"))
            return o("code", 260, "msg", "Please accept the terms first", "data", o("card_id", s(c, "card_id")));
        String level = obj(c, "levels").has(r.ps("level")) ? r.ps("level") : obj(c, "levels").keySet().stream().findFirst().orElse("");
        join(r.acct, s(c, "card_id"), level);
        return o("code", 200, "msg", "Success", "data", o("card_id", s(c, "card_id")));
    }

    private Object subscribeTicket(Req r) {
        for (JsonElement e : arr(db, "cards")) {
            JsonObject c = e.getAsJsonObject();
            if (!contains(arr(c, "tickets"), r.ps("serial"))) continue;
            if (r.p("card_id") != null && !cid(r.p("card_id")).equals(s(c, "card_id"))) break;
            if (contains(list(c, "tickets_used"), r.ps("serial"))) return o("code", 409, "msg", "This ticket has already been used");
            if (c.has("need_consent") && !s(r.acct, "consent").equals("Y"))
                return o("code", 260, "msg", "Please accept the terms first", "data", o("card_id", s(c, "card_id")));
            list(c, "tickets_used").add(r.ps("serial"));
            join(r.acct, s(c, "card_id"), null);
            return o("code", 200, "msg", "Success", "data", o("card_id", s(c, "card_id")));
        }
        return o("code", 404, "msg", "Invalid ticket");
    }

    private JsonObject join(JsonObject acct, String cardId, String level) {
        JsonObject m = sub(sub(acct, "cards"), cardId);
        long t = tick();
        m.addProperty("status", "Y");
        m.addProperty("since", t);
        m.addProperty("changed", t);
        if (level != null) m.addProperty("level_id", level);
        if (!m.has("points")) m.addProperty("points", 0);
        return m;
    }

    private Object updateCard(Req r) {
        String action = r.ps("action");
        for (JsonElement e : list(r.acct, "photocards"))
            if (s(e.getAsJsonObject(), "card_id").equals(r.ps("card_id"))) {
                if (action.equals("delete")) e.getAsJsonObject().addProperty("deleted", true);
                e.getAsJsonObject().addProperty("changed", tick());
                return o("msg", "Success", "result", "Success");
            }
        JsonObject m = member(r.acct, cid(r.p("card_id")), true);
        if (m == null) return o("msg", "Card not found", "result", "Failed");
        switch (action) {
            case "pin": m.addProperty("pin", now()); break;
            case "unpin": m.addProperty("pin", 0); break;
            case "noti": m.addProperty("noti", "Y"); break;
            case "nonoti": m.addProperty("noti", "N"); break;
            case "hide": m.addProperty("hide", "Y"); break;
            case "unhide": m.addProperty("hide", "N"); break;
            case "delete": m.addProperty("status", "N"); break;
            default: return o("msg", "Unknown action", "result", "Failed");
        }
        m.addProperty("changed", tick());
        return o("msg", "Success", "result", "Success");
    }

    private Object bindPlastic(Req r) {
        JsonObject c = card(r.p("card_id"));
        JsonObject m = c == null ? null : member(r.acct, s(c, "card_id"), true);
        if (m == null) return o("code", 252, "msg", "You are not member of this card.");
        String code = r.ps("card_barcode");
        if (!contains(arr(c, "plastic_codes"), code)) return o("code", 404, "msg", "This is not a plastic card of " + s(c, "name"));
        for (JsonElement a : arr(db, "accounts")) {
            JsonObject om = obj(obj(a.getAsJsonObject(), "cards"), s(c, "card_id"));
            if (a != r.acct && s(om, "plastic").equals(code)) return o("code", 409, "msg", "This plastic card is already bound to an account.");
        }
        if (!r.acct.get("profile_complete").getAsBoolean()) return o("code", 311, "msg", "Please complete your profile first");
        m.addProperty("plastic", code);
        return o("code", 200, "msg", "Success");
    }

    private Object photoCardSync(Req r) {
        String token = r.ps("password").replace("token://", "");
        JsonObject acct = sessions.get(token.isEmpty() ? r.ps("token") : token);
        if (acct == null) return "Access Denied";
        JsonObject pc = null;
        for (JsonElement e : list(acct, "photocards"))
            if (!r.ps("nid").isEmpty() && s(e.getAsJsonObject(), "card_id").equals(r.ps("nid"))) pc = e.getAsJsonObject();
        if (pc == null) {
            pc = o("card_id", id(), "created", now());
            list(acct, "photocards").add(pc);
        }
        pc.addProperty("name", r.ps("title"));
        pc.addProperty("cat_id", categoryId(r.ps("tags")));
        pc.addProperty("changed", tick());
        String[] fids = r.ps("fid").split(",", -1), states = r.ps("imageId").split(",", -1), orders = r.ps("order").split(",", -1),
                defaults = r.ps("defaultOrder").split(",", -1);
        JsonArray images = new JsonArray();
        List<String> outFids = new ArrayList<>(), outOrders = new ArrayList<>();
        for (int k = 0; k < orders.length && !orders[k].isEmpty(); k++) {
            if (k < states.length && states[k].endsWith("D")) continue;  // local_id + status, "D" = removed
            String fid = k < fids.length ? fids[k] : "";
            if (fid.isEmpty() || fid.equals("null") || fid.equals("0")) {
                fid = id();
                byte[] bytes = r.files.get("imagefile" + k);
                uploads.put("upload/photo/" + fid, bytes == null ? PNG : bytes);
            }
            images.add(o("fid", fid, "order", num(orders[k]), "thumb", k < defaults.length ? num(defaults[k]) : 0));
            outFids.add(fid);
            outOrders.add(orders[k]);
        }
        pc.add("images", images);
        return s(pc, "card_id") + ":" + String.join(",", outFids) + ":" + String.join(",", outOrders) + ":" + time(pc.get("changed"));
    }

    // ---- feeds, comments, helpdesk

    private Object getFeeds(Req r) {
        boolean photo = photoCard(r.acct, r.p("card_id")) != null;  // the notes of one's own photo card
        String cardId = photo ? r.ps("card_id").trim() : cid(r.p("card_id")), app = r.ps("app");
        if (!photo && member(r.acct, cardId, true) == null) return o("msg", "You are not member of this card.", "code", 252);
        List<JsonObject> rows = new ArrayList<>();
        if (app.equals("coupon")) {
            for (JsonElement e : arr(db, "coupons"))
                if (s(e.getAsJsonObject(), "card_id").equals(cardId)) rows.add(couponFeed(e.getAsJsonObject(), member(r.acct, cardId, true)));
        } else if (app.equals("comment")) {
            for (JsonElement e : list(r.acct, "activity"))
                if (s(e.getAsJsonObject(), "card_id").equals(cardId) && s(e.getAsJsonObject(), "type").equals("comment"))
                    rows.add(feedRow(e.getAsJsonObject(), r.acct));
        } else {
            for (JsonElement e : arr(db, "posts"))
                if (s(e.getAsJsonObject(), "card_id").equals(cardId)) rows.add(feedRow(e.getAsJsonObject(), r.acct));
            for (JsonElement e : list(r.acct, "activity"))
                if (s(e.getAsJsonObject(), "card_id").equals(cardId) && !s(e.getAsJsonObject(), "type").equals("comment"))
                    rows.add(feedRow(e.getAsJsonObject(), r.acct));
        }
        JsonArray page = page(rows, r, r.acct);
        int unreadFeeds = 0;
        for (JsonElement e : arr(db, "posts"))
            if (s(e.getAsJsonObject(), "card_id").equals(cardId) && !contains(list(r.acct, "read"), s(e.getAsJsonObject(), "feed_id"))) unreadFeeds++;
        int unreadHelp = 0;
        for (JsonElement e : arr(obj(r.acct, "helpdesk"), cardId))
            if (s(e.getAsJsonObject(), "user_type").equals("M") && !e.getAsJsonObject().has("read")) unreadHelp++;
        if (app.isEmpty() || app.equals("default"))
            for (JsonElement f : page) if (!contains(list(r.acct, "read"), s(f.getAsJsonObject(), "feed_id"))) list(r.acct, "read").add(s(f.getAsJsonObject(), "feed_id"));
        return o("msg", "OK", "code", 200, "unread_apps", o("feed", unreadFeeds, "helpdesk", unreadHelp), "feeds", page);
    }

    private JsonArray page(List<JsonObject> rows, Req r, JsonObject acct) {
        long to = num(r.ps("to")), from = num(r.ps("from"));
        rows.removeIf(x -> contains(list(acct, "hidden"), s(x, "feed_id")) || (to > 0 && x.get("created").getAsLong() >= to)
                || (from > 0 && x.get("created").getAsLong() <= from));
        rows.sort((x, y) -> Long.compare(y.get("created").getAsLong(), x.get("created").getAsLong()));
        JsonArray out = new JsonArray();
        for (int k = 0; k < rows.size() && k < PAGE; k++) out.add(rows.get(k));
        return out;
    }

    private JsonObject feedRow(JsonObject f, JsonObject acct) {
        JsonArray likes = arr(f, "likes");
        int commented = 0;
        for (JsonElement c : arr(f, "comments")) if (s(c.getAsJsonObject(), "uid").equals(s(acct, "uid"))) commented = 1;
        String type = f.has("type") ? s(f, "type") : "post";
        return o("feed_id", s(f, "feed_id"), "card_id", s(f, "card_id"), "detail", s(f, "detail"), "created", time(f.get("created")),
                "expired", 0, "link", s(f, "link"), "status", "A", "type", type,
                "be_read", contains(list(acct, "read"), s(f, "feed_id")) ? "Y" : "N", "image", s(f, "image"),
                "source_id", f.has("source_id") ? s(f, "source_id") : s(f, "feed_id"), "liked", contains(likes, s(acct, "uid")) ? 1 : 0,
                "commented", commented, "like_count", likes.size(), "comment_count", arr(f, "comments").size());
    }

    private Object allPosts(Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : arr(db, "posts")) {
            JsonObject f = e.getAsJsonObject();
            if (member(r.acct, s(f, "card_id"), true) == null) continue;
            JsonObject x = feedRow(f, r.acct);
            x.addProperty("card_id", s(f, "card_id").replace("OL", ""));
            rows.add(x);
        }
        return o("msg", "OK", "feeds", page(rows, r, r.acct));
    }

    private Object updateFeed(Req r) {
        String action = r.ps("action"), feedId = r.ps("feed_id");
        JsonObject post = find(arr(db, "posts"), "feed_id", feedId);
        String uid = s(r.acct, "uid");
        if (post == null) {
            if (action.equals("delete") && (coupon(feedId) != null || find(list(r.acct, "activity"), "feed_id", feedId) != null)) {
                list(r.acct, "hidden").add(feedId);
                return o("result", "Success", "msg", "Success");
            }
            return o("result", "Failed", "msg", "Post not found");
        }
        switch (action) {
            case "like":
                if (!contains(arr(post, "likes"), uid)) list(post, "likes").add(uid);
                break;
            case "unlike":
            case "delete":
                arr(post, "likes").remove(new JsonPrimitive(uid));
                break;
            case "share":
                post.addProperty("shares", i(post, "shares") + 1);
                break;
            case "comment":
                if (r.ps("comment").trim().isEmpty() && !r.files.containsKey("image")) return o("result", "Failed", "msg", "Empty comment");
                list(post, "comments").add(o("cid", id(), "uid", uid, "name", s(r.acct, "user"), "comment", r.ps("comment"),
                        "created", tick(), "image", upload(r)));
                break;
            default:
                return o("result", "Failed", "msg", "Unknown action");
        }
        return o("result", "Success", "msg", "Success");
    }

    private Object postComments(Req r) {
        JsonObject post = find(arr(db, "posts"), "feed_id", r.ps("pid"));
        if (post == null) return o("msg", "Post not found");
        long to = num(r.ps("to")), from = num(r.ps("from"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : arr(post, "comments")) {
            JsonObject c = e.getAsJsonObject();
            long created = time(c.get("created"));
            if ((to > 0 && from <= 0 && created >= to) || (from > 0 && created <= from)) continue;
            rows.add(o("cid", s(c, "cid"), "comment", s(c, "comment"), "name", s(c, "name"), "created", String.valueOf(created),
                    "image", s(c, "image"), "uid", s(c, "uid")));
        }
        rows.sort((x, y) -> Long.compare(Long.parseLong(s(y, "created")), Long.parseLong(s(x, "created"))));
        JsonArray out = new JsonArray();
        for (int k = 0; k < rows.size() && k < 20; k++) out.add(rows.get(k));
        return o("msg", "OK", "comments", out, "comment_count", arr(post, "comments").size(), "like_count", arr(post, "likes").size());
    }

    private Object helpdeskGet(Req r) {
        String cardId = cid(r.p("card_id"));
        long to = num(r.ps("to"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : arr(obj(r.acct, "helpdesk"), cardId)) {
            JsonObject m = e.getAsJsonObject();
            long ts = time(m.get("timestamp"));
            if (to > 0 && ts >= to) continue;
            if (s(m, "user_type").equals("M")) m.addProperty("read", true);
            rows.add(o("msg_id", s(m, "msg_id"), "timestamp", ts, "msg", s(m, "msg"), "image", s(m, "image"),
                    "user_type", s(m, "user_type"), "username", s(m, "username")));
        }
        rows.sort((x, y) -> Long.compare(y.get("timestamp").getAsLong(), x.get("timestamp").getAsLong()));
        JsonArray out = new JsonArray();
        for (int k = 0; k < rows.size() && k < 20; k++) out.add(rows.get(k));
        return o("result", out);
    }

    private Object helpdeskPost(Req r) {
        String cardId = cid(r.p("card_id"));
        if (member(r.acct, cardId, true) == null) return o("result", "Failed", "msg", "You are not member of this card.");
        if (r.ps("msg").trim().isEmpty() && !r.files.containsKey("image")) return o("result", "Failed", "msg", "Empty message");
        list(sub(r.acct, "helpdesk"), cardId).add(o("msg_id", id(), "timestamp", tick(), "msg", r.ps("msg"), "image", upload(r),
                "user_type", "C", "username", s(r.acct, "user")));
        return o("result", "Success", "msg", "Success");
    }

    // ---- coupons, codes, points

    private JsonObject couponJson(JsonObject cp, JsonObject m) {
        JsonObject mine = obj(obj(m, "coupons"), s(cp, "source_id"));
        boolean usedUp = i(cp, "limit_no") > 0 && i(mine, "used") >= i(cp, "limit_no");
        long created = time(cp.get("created"));
        JsonObject x = o("source_id", s(cp, "source_id"), "card_id", s(cp, "card_id"), "detail", s(cp, "detail"), "created", created,
                "expired", time(cp.get("expired")), "status", usedUp ? "U" : "A", "image", s(cp, "image"), "begin_date", time(cp.get("begin_date")),
                "limit_no", i(cp, "limit_no"), "limited", s(cp, "limited").equals("Y") && i(cp, "available_count") <= 0 ? "Y" : "N", "usable_day", cp.has("usable_day") ? arr(cp, "usable_day") : JsonNull.INSTANCE,
                "total_count", i(cp, "total_count"), "available_count", i(cp, "available_count"), "updated", time(cp.get("updated"), cp.get("created")),
                "used", i(mine, "used"));
        if (cp.has("live_begin")) {  // a live pass: valid from live_begin for duration (S seconds / D days)
            x.addProperty("live_begin", time(cp.get("live_begin")));
            x.addProperty("duration", i(cp, "duration"));
            x.addProperty("duration_type", s(cp, "duration_type"));
            x.addProperty("pass_code", s(cp, "pass_code"));
            x.addProperty("use_date", String.valueOf(time(mine.get("last_used"))));
            x.addProperty("received", created);
        }
        return x;
    }

    private JsonObject couponFeed(JsonObject cp, JsonObject m) {
        JsonObject x = couponJson(cp, m);
        x.addProperty("feed_id", s(cp, "source_id"));
        x.addProperty("type", "coupon");
        x.addProperty("link", "");
        x.addProperty("be_read", "Y");
        if (!cp.has("usable_day")) x.add("usable_day", a((Object[]) DAYS));
        return x;
    }

    private Object getCoupons(Req r) {
        String cardId = cid(r.p("card_id")), filter = r.ps("filter");
        JsonObject m = member(r.acct, cardId, true);
        if (m == null) return o("msg", "You are not member of this card.", "code", 252);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : arr(db, "coupons")) {
            JsonObject cp = e.getAsJsonObject();
            if (!s(cp, "card_id").equals(cardId) || contains(list(r.acct, "hidden"), s(cp, "source_id"))) continue;
            JsonObject x = couponJson(cp, m);
            boolean valid = s(x, "status").equals("A") && time(cp.get("expired")) > now();
            if ((filter.equals("V") && !valid) || (filter.equals("I") && valid)) continue;
            rows.add(x);
        }
        rows.sort((x, y) -> Long.compare(y.get("created").getAsLong(), x.get("created").getAsLong()));
        int offset = num(r.ps("offset"));
        JsonArray out = new JsonArray();
        for (int k = offset; k < rows.size() && k < offset + PAGE; k++) out.add(rows.get(k));
        JsonObject res = o("msg", "OK", "code", 200);
        if (out.size() > 0) res.add("data", out);
        return res;
    }

    private Object useCode(Req r) {
        String[] t = r.ps("code").replace("ldcd://", "").split(":");
        int k = 0;
        while (k < t.length && !t[k].matches("UC|UD")) k++;
        if (k + 2 >= t.length) return o("msg", "Invalid code", "result", "Failed");
        String cardId = "OL" + num(t[k + 1].length() > 1 ? t[k + 1].substring(1) : t[k + 1]);
        JsonObject m = member(r.acct, cardId, true);
        if (m == null) return o("msg", "You are not member of this card.", "result", "Failed");
        if (t[k].equals("UD")) {
            JsonObject cd = find(arr(db, "credits"), "cdid", t[k + 2]);
            double amount = k + 3 < t.length && t[k + 3].matches("\\d+(\\.\\d+)?") ? Double.parseDouble(t[k + 3]) : 0;
            if (cd == null || !s(cd, "card_id").equals(cardId)) return o("msg", "Invalid code", "result", "Failed");
            if (amount <= 0) return o("msg", "Please enter the amount", "result", "Failed");
            if (credit(m, t[k + 2]) < amount) return o("msg", "Not enough " + s(cd, "credit_name"), "result", "Failed");
            String tid = "C-" + id();
            addCredit(m, t[k + 2], -amount, k + 4 < t.length ? t[k + 4] : "Used credits", tid);
            activity(r.acct, cardId, "credits", "Used " + fmt(amount) + " " + s(cd, "credit_unit"), t[k + 2]);
            return o("msg", "Used " + fmt(amount) + " " + s(cd, "credit_unit"), "result", "Success", "code", tid);
        }
        JsonObject cp = coupon(t[k + 2].replaceFirst("^0+(?=.)", ""));
        if (cp == null || !s(cp, "card_id").equals(cardId)) return o("msg", "Coupon not found", "result", "Failed");
        JsonObject x = couponJson(cp, m);
        String day = DAYS[java.time.LocalDate.now().getDayOfWeek().getValue() % 7];
        if (time(cp.get("expired")) <= now()) return o("msg", "This coupon has expired", "result", "Failed");
        if (time(cp.get("begin_date")) > now()) return o("msg", "This coupon cannot be used yet", "result", "Failed");
        if (s(x, "status").equals("U")) return o("msg", "You have used this coupon already", "result", "Failed");
        if (s(cp, "limited").equals("Y") && i(cp, "available_count") <= 0) return o("msg", "This coupon is fully redeemed", "result", "Failed");
        if (cp.has("usable_day") && !contains(arr(cp, "usable_day"), day)) return o("msg", "This coupon cannot be used today", "result", "Failed");
        JsonObject mine = sub(sub(m, "coupons"), s(cp, "source_id"));
        mine.addProperty("used", i(mine, "used") + 1);
        mine.addProperty("last_used", now());
        if (s(cp, "limited").equals("Y")) cp.addProperty("available_count", i(cp, "available_count") - 1);
        cp.addProperty("updated", tick());
        String tid = "U-" + id();
        list(mine, "codes").add(o("code", tid, "used", now(), "received", time(cp.get("created")), "expired", time(cp.get("expired")),
                "status", "U", "usage_status", "used"));
        activity(r.acct, cardId, "coupon", "Used: " + s(cp, "detail"), s(cp, "source_id"));
        return o("msg", "Coupon used: " + s(cp, "detail"), "result", "Success", "code", tid);
    }

    private Object getPoint(Req r) {
        JsonObject m = member(r.acct, cid(r.p("card_id")), true);
        if (m == null) return o("code", 252, "msg", "You are not member of this card.");
        String filter = r.ps("filter");
        JsonArray hist = new JsonArray();
        int balance = 0, filtered = 0;  // a filtered answer's "now" is that filter's total, a used one positive
        for (JsonElement e : list(m, "point_history")) {
            JsonObject h = e.getAsJsonObject();
            int amount = (int) Double.parseDouble(s(h, "amount"));
            balance += amount;
            boolean gain = !s(h, "amount").startsWith("-");
            if ((filter.equals("G") && !gain) || (filter.equals("U") && gain)) continue;
            filtered += Math.abs(amount);
            hist.add(o("amount", s(h, "amount"), "at", time(h.get("at")), "name", s(h, "name"), "balance", h.has("balance") ? s(h, "balance") : String.valueOf(balance),
                    "transaction_id", s(h, "transaction_id")));
        }
        return o("code", 200, "msg", "OK", "data", o("now", filter.isEmpty() ? i(m, "points") : filtered, "expiring", 0, "history", reverse(hist)));
    }

    private Object usePointProduct(Req r) {
        String cardId = cid(r.p("card_id"));
        JsonObject m = member(r.acct, cardId, true);
        if (m == null) return o("code", 252, "msg", "You are not member of this card.");
        JsonObject w = find(arr(db, "rewards"), "reward_id", r.ps("pp_id"));
        JsonObject q = find(arr(db, "point_requests"), "tid", r.ps("pp_id"));
        if ((w == null || !s(w, "card_id").equals(cardId)) && (q == null || !s(q, "card_id").equals(cardId)))
            return o("code", 404, "msg", "Reward not found");
        if (q != null && q.has("used")) return o("code", 409, "msg", "This request has already been used");
        int cost = w != null ? -i(w, "point_amount") : i(q, "point");  // a reward's point_amount is negative: what it takes
        if (w != null && w.has("need_info") && r.p("thaiid") == null) return o("code", 312, "msg", "Please enter your Thai ID and card number");
        if (r.p("thaiid") != null && !r.ps("thaiid").matches("\\d{13}")) return o("code", 400, "msg", "The Thai ID must have 13 digits");
        if (i(m, "points") < cost) return o("code", 402, "msg", "Not enough points");
        String name = w != null ? s(w, "name") : s(q, "remark");
        String tid = addPoints(r.acct, cardId, -cost, name);
        if (q != null) q.addProperty("used", s(r.acct, "uid"));
        return o("code", 200, "msg", "Redeemed " + name, "data", o("card_id", cardId, "new", String.valueOf(cost),
                "now", String.valueOf(i(m, "points")), "transaction_id", tid, "remark", name));
    }

    private String addPoints(JsonObject acct, String cardId, int delta, String name) {
        JsonObject m = member(acct, cardId, true);
        m.addProperty("points", i(m, "points") + delta);
        String tid = "P-" + id();
        list(m, "point_history").add(o("amount", String.valueOf(delta), "at", now(), "name", name, "balance", String.valueOf(i(m, "points")),
                "transaction_id", tid));
        activity(acct, cardId, "point", (delta > 0 ? "Got " : "Used ") + Math.abs(delta) + " points: " + name, tid);
        return tid;
    }

    private static double credit(JsonObject m, String cdid) {
        JsonObject c = obj(m, "credits");
        return c.has(cdid) ? c.get(cdid).getAsDouble() : 0;
    }

    private void addCredit(JsonObject m, String cdid, double delta, String name, String tid) {
        sub(m, "credits").addProperty(cdid, credit(m, cdid) + delta);
        list(sub(m, "credit_history"), cdid).add(o("transaction_id", tid, "amount", delta, "name", name, "at", now()));
    }

    private void activity(JsonObject acct, String cardId, String type, String detail, String sourceId) {
        list(acct, "activity").add(o("feed_id", id(), "card_id", cardId, "type", type, "detail", detail, "created", tick(), "source_id", sourceId));
    }

    // ---- shop

    private Object products(Req r, boolean forYou) {
        JsonObject shop = shop(r.p("card_id"));
        if (shop == null) return o("code", 404, "msg", "This card has no shop");
        String kw = r.ps("keyword").toLowerCase(), cat = r.ps("category");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : arr(shop, "products")) {
            JsonObject p = e.getAsJsonObject();
            if (forYou && !p.has("foryou")) continue;
            if (r.ps("fortry").equals("true") && !s(p, "try").equals("Y")) continue;
            if (!cat.isEmpty() && !cat.equals(s(p, "category"))) continue;
            // "#hot", "#recommended": a tag of the product; "#*" lists all
            if (kw.startsWith("#") ? !kw.equals("#*") && !(p.has("tags") && arr(p, "tags").contains(new JsonPrimitive(kw.substring(1))))
                    : !kw.isEmpty() && !(s(p, "product_name") + " " + s(p, "description")).toLowerCase().contains(kw)) continue;
            JsonObject cd = find(arr(db, "credits"), "card_id", cid(r.p("card_id")));
            JsonObject x = p.deepCopy();
            x.remove("foryou");
            x.remove("tags");
            x.addProperty("cdid", cd == null ? "" : s(cd, "cdid"));
            x.addProperty("credit_name", cd == null ? "" : s(cd, "credit_name"));
            x.addProperty("credit_unit", cd == null ? "" : s(cd, "credit_unit"));
            x.addProperty("currency", s(shop, "currency"));
            x.addProperty("can_buy", "Y");
            x.addProperty("try", s(p, "try").equals("Y") ? "Y" : "N");
            if (!x.has("images")) x.add("images", a(s(p, "image")));
            if (!x.has("detail")) x.addProperty("detail", s(p, "description"));
            rows.add(x);
        }
        int offset = r.ps("fortry").equals("true") ? 0 : num(r.ps("offset"));
        JsonArray out = new JsonArray();
        for (int k = offset; k < rows.size() && k < offset + PAGE; k++) out.add(rows.get(k));
        return o("code", 200, "msg", "OK", "total", rows.size(), "data", out);
    }

    private Object updateCart(Req r) {
        String cardId = cid(r.p("card_id"));
        JsonObject shop = shop(cardId);
        if (shop == null || product(shop, r.ps("product_id")) == null) return o("code", 404, "msg", "Product not found");
        JsonObject cart = cart(r.acct, cardId);
        setItem(cart, r.ps("product_id"), Math.max(0, num(r.ps("amount"))));
        cart.addProperty("updated", Math.max(num(r.ps("time")), Math.max(now(), time(cart.get("updated")))));
        return o("code", 200, "msg", "OK", "data", orderJson(r, r.acct, cart));
    }

    private static void setItem(JsonObject cart, String productId, int amount) {
        JsonObject it = find(arr(cart, "items"), "product_id", productId);
        if (it == null && amount > 0) list(cart, "items").add(o("product_id", productId, "amount", amount));
        else if (it != null && amount > 0) it.addProperty("amount", amount);
        else if (it != null) arr(cart, "items").remove(it);
    }

    private Object placeOrder(Req r) {
        String cardId = cid(r.p("card_id"));
        JsonObject shop = shop(cardId);
        if (shop == null) return o("code", 404, "msg", "This card has no shop");
        JsonObject ord;
        if (!r.ps("order_id").isEmpty()) {
            ord = order(r.acct, r.ps("order_id"));
            if (ord == null || !s(ord, "status").equals("N")) return o("code", 404, "msg", "This order cannot be paid");
        } else {
            JsonObject cart = cart(r.acct, cardId);
            if (arr(cart, "items").size() == 0) return o("code", 400, "msg", "Your cart is empty");
            JsonObject pm = find(arr(shop, "payment_methods"), "id", r.ps("payment_method"));
            JsonObject sm = find(arr(shop, "shipping_methods"), "id", r.ps("shipping_method"));
            if (pm == null || sm == null) return o("code", 400, "msg", "Please choose a payment and a shipping method");
            String address = r.ps("shipping_address").trim().isEmpty() ? s(cart, "shipping_address") : r.ps("shipping_address");
            if (sm.get("fee").getAsDouble() > 0 && address.trim().isEmpty()) return o("code", 400, "msg", "Please enter the shipping address");
            cart.addProperty("payment_method", s(pm, "id"));
            cart.addProperty("shipping_method", s(sm, "id"));
            cart.addProperty("shipping_address", address);
            cart.addProperty("note", r.ps("note"));
            double total = total(cart, true);
            String type = s(pm, "type");
            if (type.equals("omise")) return o("code", 402, "msg", "The card payment was declined");
            if (type.equals("credit")) {
                JsonObject m = member(r.acct, cardId, true);
                String cdid = arr(pm, "value").size() > 0 ? arr(pm, "value").get(0).getAsString() : "";
                if (m == null || credit(m, cdid) < total) return o("code", 402, "msg", "Not enough " + s(pm, "credit_name"));
                addCredit(m, cdid, -total, "Shop order", "C-" + id());
            }
            ord = cart.deepCopy();
            ord.addProperty("id", id());
            ord.addProperty("status", type.equals("credit") ? "P" : "N");
            ord.addProperty("updated", Math.max(now(), time(cart.get("updated"))));
            list(r.acct, "orders").add(ord);
            obj(r.acct, "carts").remove(cardId);
            activity(r.acct, cardId, "shop_buy", "Order " + s(ord, "id") + ": " + statusName(s(ord, "status")), s(ord, "id"));
        }
        if (r.p("return_uri") != null) {
            String q = "?order_id=" + s(ord, "id") + "&token=" + r.ps("token");
            return o("code", 200, "msg", "OK", "data", o("payment_app_uri", "line://pay/payment/" + s(ord, "id"),
                    "payment_web_uri", base(r) + "linepay/pay" + q, "return_uri", base(r) + "linepay/confirm" + q, "complete_uri", base(r) + "linepay/complete" + q));
        }
        return o("code", 200, "msg", "OK", "data", orderJson(r, r.acct, ord));
    }

    private Object linePayConfirm(Req r) {
        JsonObject acct = sessions.get(r.ps("token"));
        if (acct == null) return o("success", false, "msg", "Access Denied");
        JsonObject ord = order(acct, r.ps("order_id"));
        if (ord != null && s(ord, "status").equals("N")) {
            ord.addProperty("status", "P");
            ord.addProperty("updated", tick());
            return o("success", true, "msg", "Paid");
        }
        JsonObject co = find(list(acct, "credit_orders"), "id", r.ps("order_id"));
        if (co != null && s(co, "status").equals("N")) {
            co.addProperty("status", "P");
            addCredit(member(acct, s(co, "card_id"), true), s(co, "cdid"), co.get("credit_value").getAsDouble(), "Top up (LINE Pay)", "C-" + id());
            return o("success", true, "msg", "Paid");
        }
        return o("success", false, "msg", "Nothing to pay");
    }

    private JsonObject cart(JsonObject acct, String cardId) {
        JsonObject carts = sub(acct, "carts");
        if (!carts.has(cardId)) carts.add(cardId, o("id", "0", "card_id", cardId, "status", "I", "items", new JsonArray(), "updated", 0,
                "payment_method", "", "shipping_method", "", "shipping_address", s(acct, "address"), "note", ""));
        return obj(carts, cardId);
    }

    private JsonObject order(JsonObject acct, String id) {
        return find(list(acct, "orders"), "id", id);
    }

    private JsonObject orderJson(Req r, JsonObject acct, JsonObject ord) {
        JsonObject shop = shop(s(ord, "card_id"));
        JsonArray pms = new JsonArray(), sms = new JsonArray(), detail = new JsonArray();
        for (JsonElement e : arr(shop, "payment_methods")) {
            JsonObject x = e.getAsJsonObject().deepCopy();
            if (!x.has("credit_name")) x.addProperty("credit_name", "");
            if (!x.has("credit_unit")) x.addProperty("credit_unit", "");
            x.addProperty("current", s(x, "id").equals(s(ord, "payment_method")) ? "1" : "0");
            x.addProperty("status", "A");
            pms.add(x);
        }
        for (JsonElement e : arr(shop, "shipping_methods")) {
            JsonObject x = e.getAsJsonObject().deepCopy();
            x.addProperty("current", s(x, "id").equals(s(ord, "shipping_method")) ? "1" : "0");
            x.addProperty("status", "A");
            sms.add(x);
        }
        for (JsonElement e : arr(ord, "items")) {
            JsonObject p = product(shop, s(e.getAsJsonObject(), "product_id"));
            detail.add(o("amount", i(e.getAsJsonObject(), "amount"), "credit_product_id", s(p, "credit_product_id"), "product_name", s(p, "product_name"),
                    "product_price", Double.parseDouble(s(p, "product_price")), "price_before_discount", s(p, "price_before_discount"),
                    "description", s(p, "description"), "image", s(p, "image")));
        }
        JsonObject sm = find(arr(shop, "shipping_methods"), "id", s(ord, "shipping_method"));
        return o("status", s(ord, "status"), "status_name", statusName(s(ord, "status")), "status_remark", s(ord, "status").equals("N") ? "Waiting for payment" : "",
                "total_price", total(ord, false), "currency", s(shop, "currency"), "noted", s(ord, "note"), "id", s(ord, "id"),
                "updated", time(ord.get("updated")), "card_id", s(ord, "card_id"), "available_payment_method", pms, "payment_method", s(ord, "payment_method"),
                "available_shipping_method", sms, "shipping_address", s(ord, "shipping_address"), "shipping_fee", sm == null ? 0 : sm.get("fee").getAsDouble(),
                "shipping_name", sm == null ? "" : s(sm, "name"), "shipping_method", s(ord, "shipping_method"),
                "customer", o("address", s(acct, "address"), "lname", s(acct, "lname"), "fname", s(acct, "fname"), "mail", s(acct, "mail"),
                        "tel", s(acct, "tel"), "social", s(obj(acct, "social"), "fb"), "uid", s(acct, "uid")),
                "detail", detail, "tracking_number", s(ord, "status").equals("P") ? "EMS" + s(ord, "id") + "TH" : "",
                "tracking_url", s(ord, "status").equals("P") ? base(r) + "tracking?order=" + s(ord, "id") : "");
    }

    private double total(JsonObject ord, boolean withFee) {
        JsonObject shop = shop(s(ord, "card_id"));
        double sum = 0;
        for (JsonElement e : arr(ord, "items"))
            sum += i(e.getAsJsonObject(), "amount") * Double.parseDouble(s(product(shop, s(e.getAsJsonObject(), "product_id")), "product_price"));
        JsonObject sm = find(arr(shop, "shipping_methods"), "id", s(ord, "shipping_method"));
        return sum + (withFee && sm != null ? sm.get("fee").getAsDouble() : 0);
    }

    private static String statusName(String st) {
        switch (st) {
            case "I": return "In cart";
            case "N": return "Waiting for payment";
            case "P": return "Paid";
            case "R": return "Shipped";
            case "C": return "Cancelled";
            default: return st;
        }
    }

    private JsonObject shop(String cardId) {
        JsonObject shops = obj(db, "shops");
        return cardId != null && shops.has(cid(cardId)) ? obj(shops, cid(cardId)) : null;
    }

    private static JsonObject product(JsonObject shop, String id) {
        return shop == null ? null : find(arr(shop, "products"), "credit_product_id", id);
    }

    // ---- booking

    private Object appointments(Req r) {
        String filter = r.ps("filter");
        JsonArray out = new JsonArray();
        for (JsonElement e : list(r.acct, "appointments")) {
            JsonObject ap = e.getAsJsonObject();
            if (!cid(s(ap, "card_id")).equals(cid(r.p("card_id")))) continue;
            boolean active = s(ap, "status").matches("W|A") && time(ap.get("start_time")) + 60L * i(ap, "duration") > now();
            if ((filter.equals("A") && !active) || (filter.equals("I") && active)) continue;
            out.add(appointmentJson(r.acct, ap));
        }
        return o("code", "200", "msg", "OK", "data", out);
    }

    private Object slots(Req r) {
        JsonObject b = obj(obj(db, "booking"), cid(r.p("card_id")).replace("OL", ""));
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(b, "slots")) out.add(slotJson(e.getAsJsonObject(), r.ps("card_id")));
        JsonObject a = r.acct;
        return o("code", "200", "msg", "OK", "user", o("uid", s(a, "uid"), "name", s(a, "user"), "birthday", obj(a, "birthday"), "mail", s(a, "mail"),
                "fname", s(a, "fname"), "lname", s(a, "lname"), "address", s(a, "address"), "tel", s(a, "tel"), "gender", s(a, "gender"),
                "social", s(obj(a, "social"), "fb")), "data", out, "paging", o("first", "", "previous", "", "next", "", "last", "", "count", out.size()),
                "pages", "1", "opening_hours", obj(b, "opening_hours"), "booking_range", arr(b, "booking_range"));
    }

    private Object book(Req r) {
        JsonObject sl = slot(r.ps("card_id"), r.ps("slot_id"));
        if (sl == null) return o("code", 404, "msg", "Slot not found");
        if (member(r.acct, cid(r.ps("card_id")), true) == null) return o("code", 252, "msg", "You are not member of this card.");
        String phone = r.ps("contact", "phone", "mobile");
        long start = num(r.ps("start_time")), end = num(r.ps("end_time"));
        if (!phone.replaceAll("[^0-9]", "").matches("(66|0)\\d{8,9}")) return o("code", 400, "msg", "Invalid phone number");
        if (start < now()) return o("code", 400, "msg", "Please choose a time in the future");
        String day = DAYS[java.time.Instant.ofEpochSecond(start).atZone(java.time.ZoneId.systemDefault()).getDayOfWeek().getValue() % 7];
        boolean open = false;  // on a slot of the same activity: the app books a merged activity under its first slot
        for (JsonElement e : arr(obj(obj(db, "booking"), cid(r.ps("card_id")).replace("OL", "")), "slots")) {
            JsonObject x = e.getAsJsonObject();
            open |= s(x, "activity_id").equals(s(sl, "activity_id")) && start >= time(x.get("start_time")) && start <= time(x.get("end_time"))
                    && s(x, "weekdays").contains(day);
        }
        if (!open) return o("code", 400, "msg", "This day is not bookable");
        JsonObject ap = r.ps("appointment_id").isEmpty() ? null : appointment(r.acct, r.ps("appointment_id"));
        if (!r.ps("appointment_id").isEmpty() && (ap == null || !s(ap, "status").equals("W")))
            return o("code", 400, "msg", "Only a waiting appointment can be changed");
        int taken = 0;
        for (JsonElement a : arr(db, "accounts"))
            for (JsonElement e : list(a.getAsJsonObject(), "appointments")) {
                JsonObject x = e.getAsJsonObject();
                if (x != ap && s(x, "slot_id").equals(s(sl, "slot_id")) && s(x, "status").matches("W|A") && time(x.get("start_time")) < Math.max(end, start + 60)
                        && time(x.get("start_time")) + 60L * i(x, "duration") > start) taken++;
            }
        if (taken >= num(s(sl, "limit_no"))) return o("code", 409, "msg", "This time is fully booked");
        if (ap == null) {
            ap = o("appointment_id", id(), "slot_id", s(sl, "slot_id"), "card_id", cid(r.ps("card_id")).replace("OL", ""), "status", "W");
            list(r.acct, "appointments").add(ap);
        }
        ap.addProperty("mobile", phone);
        ap.addProperty("remark", r.ps("remark"));
        ap.addProperty("start_time", start);
        ap.addProperty("duration", end > start ? (int) ((end - start) / 60) : num(s(sl, "duration")));
        ap.addProperty("last_update", String.valueOf(now()));
        return o("code", 200, "msg", "Success", "id", s(ap, "appointment_id"));
    }

    private JsonObject appointmentJson(JsonObject acct, JsonObject ap) {
        JsonObject sl = slot(s(ap, "card_id"), s(ap, "slot_id"));
        long start = time(ap.get("start_time"));
        return o("appointment_id", s(ap, "appointment_id"), "slot_id", s(ap, "slot_id"), "cuid", s(acct, "uid"), "fname", s(acct, "fname"), "lname", s(acct, "lname"),
                "username", s(acct, "user"), "mobile", s(ap, "mobile"), "contact", s(ap, "mobile"), "remark", s(ap, "remark"),
                "start_time", start, "end_time", start + 60L * i(ap, "duration"), "activity_name", s(sl, "activity_name"),
                "staff_name", s(sl, "staff_name"), "card_id", s(ap, "card_id"), "description", s(sl, "description"),
                "duration", String.valueOf(i(ap, "duration")), "weekdays", s(sl, "weekdays"), "limit_no", s(sl, "limit_no"),
                "last_update", ap.has("last_update") ? s(ap, "last_update") : String.valueOf(t0), "status", s(ap, "status"), "image", s(sl, "image"));
    }

    private JsonObject slotJson(JsonObject sl, String cardId) {
        JsonObject x = sl.deepCopy();
        x.addProperty("start_time", String.valueOf(time(sl.get("start_time"))));
        x.addProperty("end_time", String.valueOf(time(sl.get("end_time"))));
        x.addProperty("card_id", cid(cardId).replace("OL", ""));
        return x;
    }

    private JsonObject slot(String cardId, String slotId) {
        return find(arr(obj(obj(db, "booking"), cid(cardId).replace("OL", "")), "slots"), "slot_id", slotId);
    }

    private static JsonObject appointment(JsonObject acct, String id) {
        return find(list(acct, "appointments"), "appointment_id", id);
    }

    // ---- map

    private Object mapSearch(Req r) {
        String tag = r.ps("tag"), kw = r.ps("keyword").toLowerCase();
        int offset = num(r.ps("offset")), limit = r.p("limit") == null ? PAGE : num(r.ps("limit"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(db, "branches")) {
            JsonObject b = e.getAsJsonObject();
            if (!tag.isEmpty() && !tag.equals(s(b, "tag"))) continue;
            if (!kw.isEmpty() && !(s(b, "name") + " " + s(b, "address") + " " + s(b, "id")).toLowerCase().contains(kw)) continue;
            found.add(b);
        }
        if (!r.ps("lat").isEmpty()) found.sort((x, y) -> Double.compare(distanceKm(x, r), distanceKm(y, r)));
        JsonArray out = new JsonArray();
        for (int k = offset; k < found.size() && k < offset + limit; k++) out.add(found.get(k));
        return o("data", out);
    }

    private String mapStores(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(db, "branches")) {
            JsonObject b = e.getAsJsonObject();
            if (s(b, "card_id").equals(cid(r.p("card_id"))) || s(b, "tag").equals(r.ps("tag")) || s(b, "id").equals(r.ps("ooi")))
                out.add(o("lat", s(b, "lat"), "lon", s(b, "lon"), "name", s(b, "name"), "id", s(b, "id"), "showlevel", "1", "name_en", s(b, "name")));
        }
        return out.toString();
    }

    private double distanceKm(JsonObject b, Req r) {
        double lat = Double.parseDouble(r.ps("lat").isEmpty() ? "999" : r.ps("lat")), lon = Double.parseDouble(r.ps("lon").isEmpty() ? "999" : r.ps("lon"));
        if (lat > 900) return 1e9;
        double dLat = Math.toRadians(b.get("lat").getAsDouble() - lat), dLon = Math.toRadians(b.get("lon").getAsDouble() - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(b.get("lat").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private double nearestKm(JsonObject card, Req r) {
        double best = 1e9;
        for (JsonElement b : arr(db, "branches"))
            if (s(b.getAsJsonObject(), "card_id").equals(s(card, "card_id"))) best = Math.min(best, distanceKm(b.getAsJsonObject(), r));
        return best;
    }

    // ---- web pages (the card's page of WebActivity, register, forgot password, profile, ONE ID sign-in)

    /** ApiConfig.appUrl/&lt;card&gt;?view=1 booking, 2 coupon, 3 shop order, 4 point, 6 credits, 7 feed &detail_id=…&token=… */
    private Object cardPage(Req r, String cardId) {
        JsonObject c = card(cardId), m = member(r.acct, cardId, true);
        if (c == null) return page("Not found", "<p>No card " + esc(cardId) + "</p>");
        if (m == null) return page(s(c, "name"), "<p>" + esc(s(c, "description")) + "</p><p id=\"join\">Join this card to see more.</p>");
        StringBuilder b = new StringBuilder("<ul>");
        String view = r.ps("view"), detail = r.ps("detail_id");
        if (view.equals("1"))
            for (JsonElement e : list(r.acct, "appointments")) {
                JsonObject ap = appointmentJson(r.acct, e.getAsJsonObject());
                if (cid(s(ap, "card_id")).equals(cardId)) b.append(li(s(ap, "activity_name") + " " + s(ap, "start_time") + " " + s(ap, "status")));
            }
        else if (view.equals("2") && coupon(detail) != null)
            b.append(li(s(coupon(detail), "detail") + " (" + s(couponJson(coupon(detail), m), "status") + ")"));
        else if (view.equals("3") && order(r.acct, detail) != null)
            b.append(li("Order " + detail + ": " + statusName(s(order(r.acct, detail), "status")) + ", " + fmt(total(order(r.acct, detail), true))));
        else if (view.equals("6"))
            for (Map.Entry<String, JsonElement> e : obj(m, "credits").entrySet()) b.append(li(s(find(arr(db, "credits"), "cdid", e.getKey()), "credit_name") + ": " + fmt(e.getValue().getAsDouble())));
        else if (view.equals("7"))
            for (JsonElement e : arr(db, "posts")) {
                if (s(e.getAsJsonObject(), "card_id").equals(cardId)) b.append(li(s(e.getAsJsonObject(), "detail")));
            }
        else b.append(li("Points: " + i(m, "points")));
        return page(s(c, "name"), b.append("</ul>").toString());
    }

    private static String li(String text) {
        return "<li>" + esc(text) + "</li>";
    }

    private Object registerPage(Req r) {
        if (r.method.equals("GET")) return page("Register", accountForm("register", r, null));
        String user = r.ps("user").trim();
        String err = user.isEmpty() || r.ps("pass").length() < 6 ? "Enter a user name and a password of 6 characters or more"
                : account(user) != null ? "This user name is taken" : null;
        if (err != null) return page("Register", accountForm("register", r, err));
        JsonObject a = newAccount(r, null);
        JsonObject in = signedIn(a, r);
        return new Redirect("synera://card/login/" + s(a, "user") + "/" + s(in, "token") + "/" + s(a, "uid"));
    }

    private Object forgotPage(Req r) {
        if (!r.ps("reset").isEmpty()) {  // the link of the reset mail: a new password, then the app's sign-in link
            JsonObject acct = find(arr(db, "accounts"), "reset_code", r.ps("reset"));
            if (acct == null) return page("Forgot password", "<p id=\"error\">This link is no longer valid.</p>");
            if (r.ps("pass").length() < 6)
                return page("Set a new password", "<form method=\"post\" action=\"forgotpassword\"><input type=\"hidden\" name=\"reset\" value=\""
                        + esc(r.ps("reset")) + "\"><input name=\"pass\" type=\"password\"><button id=\"save\">Save</button></form>");
            acct.addProperty("password", r.ps("pass"));
            acct.remove("reset_code");
            return new Redirect("synera://card/login/" + s(acct, "user") + "/" + s(signedIn(acct, r), "token") + "/" + s(acct, "uid"));
        }
        if (r.method.equals("GET"))
            return page("Forgot password", "<form method=\"post\" action=\"forgotpassword\"><input name=\"mail\" placeholder=\"E-mail or user name\">"
                    + "<button id=\"send\">Send</button></form>");
        for (JsonElement a : arr(db, "accounts")) {
            JsonObject acct = a.getAsJsonObject();
            if (!r.ps("mail").isEmpty() && (s(acct, "mail").equalsIgnoreCase(r.ps("mail")) || s(acct, "user").equalsIgnoreCase(r.ps("mail")))) {
                acct.addProperty("reset_requested", now());
                acct.addProperty("reset_code", "R" + id());  // sent by mail as forgotpassword?reset=<code>
                return page("Forgot password", "<p id=\"done\">A link to set a new password was sent to " + esc(s(acct, "mail")) + ".</p>");
            }
        }
        return page("Forgot password", "<p id=\"error\">No account uses " + esc(r.ps("mail")) + ".</p>");
    }

    private Object profilePage(Req r) {
        JsonObject a = r.acct;
        String social = r.ps("socialtoken");
        if (a == null && social.isEmpty()) return page("Profile", "<p>Please sign in.</p>");
        if (r.method.equals("GET")) return page("Profile", accountForm("profile", r, null));
        if (r.ps("fname").trim().isEmpty() || !r.ps("tel").replaceAll("[^0-9]", "").matches("(66|0)\\d{8,9}"))
            return page("Profile", accountForm("profile", r, "Enter your name and a valid phone number"));
        if (a == null) {
            String user = r.ps("user").trim().isEmpty() ? "user" + (seq + 1) : r.ps("user").trim();
            if (account(user) != null) return page("Profile", accountForm("profile", r, "This user name is taken"));
            r.p.put("user", user);
            a = newAccount(r, social);
        }
        for (String k : new String[]{"fname", "lname", "mail", "tel", "address", "thaiid"}) if (r.p(k) != null) a.addProperty(k, r.ps(k));
        a.addProperty("profile_complete", true);
        String token = r.acct != null ? r.ps("token") : s(signedIn(a, r), "token");
        // ProfileActivity returns this address as "url"; its '/'-parts 5, 6 and 7 are the token, the uid and the user name
        return new Redirect("cardsapp://profile/done/" + s(a, "user") + "/" + token + "/" + s(a, "uid") + "/" + s(a, "user"));
    }

    private JsonObject newAccount(Req r, String social) {
        JsonObject a = o("uid", id(), "user", r.ps("user").trim(), "password", r.p("pass") == null ? Long.toHexString(Double.doubleToLongBits(Math.random())) : r.ps("pass"),
                "fname", r.ps("fname"), "lname", r.ps("lname"), "mail", r.ps("mail", "email"), "tel", r.ps("tel"), "address", "", "gender", "",
                "birthday", o("day", "", "month", "", "year", ""), "consent", "N", "profile_complete", false, "social", new JsonObject(),
                "referrer_code", "R" + (seq + 1), "cards", new JsonObject());
        if (social != null) {  // "fb:<fb uid>:<access token>:<app id>" or "oneid::<code>:<n>"
            String[] t = social.split(":", -1);
            if (t.length > 1) obj(a, "social").addProperty(t[0], t[1].isEmpty() && t.length > 2 ? t[2] : t[1]);
        }
        arr(db, "accounts").add(a);
        return a;
    }

    private String accountForm(String action, Req r, String error) {
        StringBuilder b = new StringBuilder(error == null ? "" : "<p id=\"error\">" + esc(error) + "</p>");
        b.append("<form method=\"post\" action=\"").append(action).append("\">");
        for (String k : new String[]{"token", "uid", "socialtoken", "cardid"})
            if (r.p(k) != null) b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.ps(k))).append("\">");
        String[] fields = action.equals("register") ? new String[]{"user", "pass", "fname", "lname", "mail", "tel"}
                : r.acct == null ? new String[]{"user", "fname", "lname", "mail", "tel"} : new String[]{"fname", "lname", "mail", "tel", "address", "thaiid"};
        for (String k : fields) {
            String v = r.p(k) != null ? r.ps(k) : r.acct != null ? s(r.acct, k) : k.equals("mail") ? r.ps("email") : "";
            b.append("<label>").append(k).append(" <input name=\"").append(k).append("\"").append(k.equals("pass") ? " type=\"password\"" : "")
                    .append(" value=\"").append(esc(v)).append("\"></label><br>");
        }
        return b.append("<button id=\"submit\">Save</button></form>").toString();
    }

    private Object oneIdPage(Req r) {
        if (r.method.equals("GET") || r.p("user") == null)
            return page("ONE ID", "<form method=\"post\" action=\"getcode\"><input name=\"user\"><input name=\"pass\" type=\"password\"><button id=\"signin\">Sign in</button></form>");
        JsonObject a = account(r.ps("user"));
        if (a == null || !s(a, "password").equals(r.ps("pass"))) return page("ONE ID", "<p id=\"error\">Invalid username or password</p>");
        String code = "one-" + id();
        oneIdCodes.put(code, a);
        return new Redirect("https://auth.example/oneid?code=" + code);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ lookups

    private JsonObject card(String id) {
        return id == null ? null : find(arr(db, "cards"), "card_id", cid(id));
    }

    private JsonObject coupon(String id) {
        return find(arr(db, "coupons"), "source_id", id);
    }

    /** The account's membership of a card; with active=true only a subscribed ("Y") one. */
    private static JsonObject member(JsonObject acct, String cardId, boolean active) {
        if (acct == null || cardId == null || !obj(acct, "cards").has(cardId)) return null;
        JsonObject m = obj(obj(acct, "cards"), cardId);
        return active && !s(m, "status").equals("Y") ? null : m;
    }

    /** The account's own photo card of that id, unless deleted; or null. */
    private static JsonObject photoCard(JsonObject acct, String id) {
        JsonObject pc = find(arr(acct, "photocards"), "card_id", id == null ? "" : id.trim());
        return pc == null || pc.has("deleted") ? null : pc;
    }

    /** "OL1001", "1001" and the QR form "9001001" all name card OL1001; other ids stay (a photo card's id, digits too, is looked up with photoCard). */
    private static String cid(String id) {
        if (id == null) return "";
        id = id.trim();
        if (id.matches("9\\d{6}")) return "OL" + Integer.parseInt(id.substring(1));
        return id.matches("\\d{1,6}") ? "OL" + Integer.parseInt(id) : id;
    }

    private String categoryName(String catId) {
        JsonObject c = find(arr(db, "categories"), "cat_id", catId);
        return c == null ? "others" : s(c, "name");
    }

    private String categoryId(String name) {
        for (JsonElement c : arr(db, "categories"))
            if (s(c.getAsJsonObject(), "name").equalsIgnoreCase(name) || s(c.getAsJsonObject(), "cat_id").equals(name)) return s(c.getAsJsonObject(), "cat_id");
        return "8";
    }

    private static String image(JsonObject c) {
        return "img/card/" + s(c, "card_id").replace("OL", "");
    }

    private static String price(JsonObject c) {
        return s(c, "price").isEmpty() ? "0" : s(c, "price");
    }

    private static String selfSubscribe(JsonObject c) {
        return s(c, "kind").matches("public|paid|password") ? "Y" : "N";
    }

    private String upload(Req r) {
        byte[] b = r.files.get("image");
        if (b == null || b.length == 0) return "";
        String path = "upload/" + id() + ".jpg";
        uploads.put(path, b);
        return path;
    }

    private String base(Req r) {
        String p = r.path.substring(0, r.path.lastIndexOf('/') + 1);
        return "http://" + r.host + p;
    }

    private long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A strictly rising timestamp, so "changed since" never misses two changes in one second. */
    private long tick() {
        lastTick = Math.max(now(), lastTick + 1);
        return lastTick;
    }

    private String id() {
        return String.valueOf(++seq);
    }

    /** A time from the data: epoch seconds, or "+Nd"/"-Nd" days from the start; the first present one. */
    private long time(JsonElement... es) {
        for (JsonElement e : es) {
            if (e == null || e.isJsonNull()) continue;
            String v = e.getAsString();
            if (v.matches("[+-]\\d+d")) return t0 + Long.parseLong(v.substring(0, v.length() - 1).replace("+", "")) * 86400L;
            return (long) Double.parseDouble(v);
        }
        return 0;
    }

    // ------------------------------------------------------------------ JSON helpers

    static JsonObject o(Object... kv) {
        JsonObject x = new JsonObject();
        for (int k = 0; k + 1 < kv.length; k += 2) x.add((String) kv[k], j(kv[k + 1]));
        return x;
    }

    static JsonArray a(Object... vs) {
        JsonArray x = new JsonArray();
        for (Object v : vs) x.add(j(v));
        return x;
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(String.valueOf(v));
    }

    static String s(JsonObject x, String k) {
        if (x == null || !x.has(k) || x.get(k).isJsonNull()) return "";
        JsonElement e = x.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject x, String k) {
        return x == null || !x.has(k) || x.get(k).isJsonNull() ? 0 : (int) Double.parseDouble(x.get(k).getAsString());
    }

    /** A child object, or an empty detached one. */
    static JsonObject obj(JsonObject x, String k) {
        return x != null && x.has(k) && x.get(k).isJsonObject() ? x.getAsJsonObject(k) : new JsonObject();
    }

    /** A child object, created in place when missing. */
    static JsonObject sub(JsonObject x, String k) {
        if (!x.has(k) || !x.get(k).isJsonObject()) x.add(k, new JsonObject());
        return x.getAsJsonObject(k);
    }

    /** A child array, or an empty detached one. */
    static JsonArray arr(JsonObject x, String k) {
        return x != null && x.has(k) && x.get(k).isJsonArray() ? x.getAsJsonArray(k) : new JsonArray();
    }

    /** A child array, created in place when missing. */
    static JsonArray list(JsonObject x, String k) {
        if (!x.has(k) || !x.get(k).isJsonArray()) x.add(k, new JsonArray());
        return x.getAsJsonArray(k);
    }

    static JsonObject find(JsonArray xs, String k, String v) {
        for (JsonElement e : xs) if (e.isJsonObject() && s(e.getAsJsonObject(), k).equals(v)) return e.getAsJsonObject();
        return null;
    }

    static boolean contains(JsonArray xs, String v) {
        for (JsonElement e : xs) if (e.isJsonPrimitive() && e.getAsString().equals(v)) return true;
        return false;
    }

    static JsonArray reverse(JsonArray xs) {
        JsonArray out = new JsonArray();
        for (int k = xs.size() - 1; k >= 0; k--) out.add(xs.get(k));
        return out;
    }

    static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x & 0xFF));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
