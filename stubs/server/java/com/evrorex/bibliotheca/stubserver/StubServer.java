/*
 * Stand-in for the app's servers, which cannot be had: a small HTTP server (the JDK's HttpServer)
 * that serves every path of api.ApiServices from the data files in stubs/server/data (on the test
 * class path under /server/). It runs in-process on a free loopback port; start() sets the system
 * property bibliotheca.api, so AppConfig.apiUrl sends "https://<host>/<base>/<path>" to
 * "http://127.0.0.1:<port>/<host>/<base>/<path>". Every answer is computed from the data and from
 * what was sent: sign-in, password change, paging, filters, facets, sync status, purchases. The
 * rules are described in the "_about" entries of the data files. Not part of the app.
 */
package com.evrorex.bibliotheca.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    public static final String PROPERTY = "bibliotheca.api";
    public static final int MAGAZINES_PER_PAGE = 4;
    public static final int ISSUES_PER_PAGE = 20;
    public static final int DISCOVER_HITS_PER_PAGE = 10;

    // The base URLs of ApiServiceFactory, without the scheme.
    static final String SERVICES = "services.example/";
    static final String BIBLIMETA = "sls.example/biblimeta/prod/";
    static final String MAGLISTS = "sls.example/maglists/prod/";
    static final String SEARCH = "sgapig.example/searchap/prod/search/";
    static final String CL = "dev.example/services/mobile/v4/cl/";
    static final String GETADS = "getads.example/";
    // Hosts the app builds image URLs on: any path there is answered with the cover PNG.
    static final String[] IMAGE_HOSTS = {"cdn.publisher.example/", "cdn.media.example/", "images.example/", "cdn.example/"};

    /** One request as the server received it. params holds the query and form fields. */
    public static final class Request {
        public final String method, path, query, body;
        public final Map<String, String> params, headers;

        Request(String method, String path, String query, String body, Map<String, String> params, Map<String, String> headers) {
            this.method = method; this.path = path; this.query = query; this.body = body;
            this.params = params; this.headers = headers;
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static StubServer shared;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private JsonObject users, magazines, issues, libraries, categories, stores, sync, content;
    private byte[] cover, edition;

    private StubServer(int port) throws IOException {
        load();
        // Binds only the loopback address and answers plain HTTP on a port the system picks,
        // because start() passes port 0. The app's service URLs instead name each host with https.
        // Here the host travels as the first segment of the path, which is why every route key
        // below begins with a host.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port and points the app at it (system property bibliotheca.api). */
    public static StubServer start() {
        try {
            StubServer server = new StubServer(0);
            System.setProperty(PROPERTY, server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** One server for the whole test run, started on first use; each call re-points bibliotheca.api at it. */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = start();
        }
        System.setProperty(PROPERTY, shared.baseUrl());
        return shared;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (baseUrl().equals(System.getProperty(PROPERTY))) {
            System.clearProperty(PROPERTY);
        }
        synchronized (StubServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Back to the state of the data files: users, tokens and purchases as loaded; the record is cleared. */
    public synchronized void reset() {
        load();
        requests.clear();
    }

    /** The requests whose path ("<host>/<base>/<relative>") ends with the given path, oldest first. */
    public synchronized List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.endsWith(path)) {
                out.add(r);
            }
        }
        return out;
    }

    /** A copy of a user's current record (pin, subscription, purchased, ...), by card number, user_id or uuid. */
    public synchronized JsonObject user(String cardOrId) {
        JsonObject u = findUser(cardOrId);
        return u == null ? null : u.deepCopy();
    }

    /** Issues a token for a user, valid for token_hours, or already expired. */
    public synchronized String issueToken(String userId, boolean expired) {
        return newToken(userId, expired ? now() - 1000 : 0);
    }

    // ---- data ----

    private void load() {
        users = json("users.json");
        magazines = json("magazines.json");
        issues = json("issues.json");
        libraries = json("libraries.json");
        categories = json("categories.json");
        stores = json("stores.json");
        sync = json("sync.json");
        content = json("content.json");
        cover = bytes("cover.png");
        edition = bytes("edition.pdf");
        tokens.clear();
        for (JsonObject u : list(users, "users")) {
            for (JsonObject t : list(u, "tokens")) {
                JsonObject info = new JsonObject();
                info.addProperty("user_id", s(u, "user_id"));
                info.addProperty("expires", parseTime(s(t, "expires")));
                tokens.put(s(t, "token"), info);
            }
        }
    }

    private static InputStream resource(String name) {
        InputStream in = StubServer.class.getResourceAsStream("/server/" + name);
        if (in == null) {
            throw new IllegalStateException("missing stub data /server/" + name);
        }
        return in;
    }

    private static JsonObject json(String name) {
        try (InputStreamReader reader = new InputStreamReader(resource(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String name) {
        try (InputStream in = resource(name)) {
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject find(List<JsonObject> items, String key, String value) {
        for (JsonObject o : items) {
            if (s(o, key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private JsonObject findUser(String id) {
        if (id == null || id.trim().isEmpty() || id.trim().equals("0")) {
            return null;
        }
        for (JsonObject u : list(users, "users")) {
            if (s(u, "user_id").equals(id.trim()) || s(u, "uuid").equals(id.trim()) || s(u, "card").equals(id.trim())) {
                return u;
            }
        }
        return null;
    }

    private JsonObject magazine(String mid) {
        return find(list(magazines, "magazines"), "objectID", mid);
    }

    /** A magazine's issues, newest first. */
    private List<JsonObject> issuesOf(String mid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : list(issues, "issues")) {
            if (s(i, "mid").equals(mid)) {
                out.add(i);
            }
        }
        out.sort(Comparator.comparing((JsonObject i) -> s(i, "editionPublished")).reversed());
        return out;
    }

    private boolean libraryHolds(String libId, String mid) {
        JsonObject lib = find(list(libraries, "libraries"), "lib_id", libId);
        return lib != null && strings(lib, "magazines").contains(mid);
    }

    private JsonObject store(String storeId) {
        return find(list(stores, "stores"), "store_id", storeId);
    }

    private String categoryName(String code) {
        return s(find(list(categories, "categories"), "category_id", code), "name");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Request r = read(ex);
            synchronized (this) {
                requests.add(r);
                Object answer = route(r);
                if (answer instanceof byte[]) {
                    out = (byte[]) answer;
                    type = out == edition ? "application/pdf" : "image/png";
                } else {
                    out = gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail f) {
            code = f.code;
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            out = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Request read(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        decodeInto(params, query);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            decodeInto(params, body);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().isEmpty() ? "" : h.getValue().get(0));
        }
        return new Request(ex.getRequestMethod(), path, query, body, params, headers);
    }

    private static void decodeInto(Map<String, String> params, String encoded) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** The dispatcher: one path of ApiServices per case. */
    private Object route(Request r) {
        switch (r.path) {
            case BIBLIMETA + "bibli_login": need(r, "GET"); return login(r);
            case BIBLIMETA + "sync_data": need(r, "GET"); return syncData(r);
            case BIBLIMETA + "check_sync": need(r, "POST"); return checkSync(r);
            case SERVICES + "bibli_change_password": need(r, "POST"); return changePassword(r);
            case SERVICES + "upgrade_account": need(r, "POST"); return upgradeAccount(r);
            case SERVICES + "purchase": need(r, "POST"); return purchase(r);
            case SERVICES + "account": need(r, "GET"); return account(r);
            case SERVICES + "user_by_device": need(r, "GET"); return userByDevice(r);
            case SERVICES + "ad_campaign":
            case GETADS + "ad_campaign": need(r, "GET"); return adCampaign(r);
            case MAGLISTS + "bibli_library_magazines": need(r, "GET"); return libraryMagazines(r);
            case MAGLISTS + "bibli_related_magazines": need(r, "GET"); return relatedMagazines(r);
            case MAGLISTS + "magazine_issues": need(r, "GET"); return magazineIssues(r);
            case MAGLISTS + "favourites": need(r, "GET"); return favourites(r);
            case MAGLISTS + "recommended_reads": need(r, "GET"); return recommendedReads(r);
            case MAGLISTS + "stores": need(r, "GET"); return stores();
            case MAGLISTS + "edition": need(r, "GET"); return editionFile(r);
            case SEARCH + "bibli_library_magazines": need(r, "GET"); return searchMagazines(r);
            case SEARCH + "discover_pages": need(r, "GET"); return discoverPages(r);
            case CL + "popular_keywords": need(r, "GET"); return popularKeywords(r);
            default:
                String lower = r.path.toLowerCase(Locale.ROOT);
                boolean imageHost = false;
                for (String host : IMAGE_HOSTS) {
                    imageHost |= lower.startsWith(host);
                }
                if (imageHost || lower.matches(".*\\.(png|jpe?g|gif|webp)$")) {
                    // Every image request gets the same cover.png bytes, sent as image/png,
                    // whatever file the path names. That covers any path on an image host and any
                    // path ending in a picture extension. A real image host serves the picture the
                    // path asks for, so a test here cannot tell covers apart by their bytes.
                    return cover;
                }
                throw new Fail(404, "no such path: /" + r.path);
        }
    }

    private static void need(Request r, String method) {
        if (!r.method.equals(method)) {
            throw new Fail(405, r.method + " not allowed on /" + r.path);
        }
    }

    // ---- sign-in, tokens and account ----

    private JsonObject login(Request r) {
        String card = r.p("card"), pin = r.p("pin");
        JsonObject u = find(list(users, "users"), "card", card);
        String refusal = card.isEmpty() || pin.isEmpty() ? "Enter your library card number and PIN."
                : u == null ? "This library card number is not known."
                : u.get("blocked").getAsBoolean() ? "This library card is blocked. Please contact your library."
                : !s(u, "pin").equals(pin) ? "The PIN does not match this library card." : null;
        JsonObject o = new JsonObject();
        if (refusal != null) {
            o.addProperty("status", "0");
            o.addProperty("message", refusal);
            return o;
        }
        int logins = u.get("logins").getAsInt();
        u.addProperty("logins", logins + 1);
        o.addProperty("status", "1");
        o.addProperty("message", "Welcome, " + s(u, "name") + ".");
        for (String key : new String[]{"user_id", "uuid", "name", "email", "country_code", "store_id", "age_rating", "lib_id", "lib_usr_id"}) {
            o.addProperty(key, s(u, key));
        }
        o.addProperty("lib_name", s(find(list(libraries, "libraries"), "lib_id", s(u, "lib_id")), "lib_name"));
        o.addProperty("bar_code", card);
        o.addProperty("token", newToken(s(u, "user_id"), 0));
        o.addProperty("is_new_user", logins == 0 ? "1" : "0");
        return o;
    }

    private String newToken(String userId, long expires) {
        String token = "tk-" + userId + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JsonObject info = new JsonObject();
        info.addProperty("user_id", userId);
        info.addProperty("expires", expires != 0 ? expires
                : now() + users.get("token_hours").getAsLong() * 3600000L);
        tokens.put(token, info);
        return token;
    }

    /** "valid", "expired", or "foreign" (unknown, revoked or issued to someone else). */
    private String tokenState(String token, JsonObject user) {
        JsonObject info = tokens.get(token);
        if (info == null || user == null || !s(info, "user_id").equals(s(user, "user_id"))) {
            return "foreign";
        }
        return info.get("expires").getAsLong() <= now() ? "expired" : "valid";
    }

    /**
     * The wall clock. Under Robolectric, System.currentTimeMillis() in this (instrumented) class answers the
     * sandbox's fake clock; java.util.Date reads the real one, which token expiry needs.
     */
    private static long now() {
        return new Date().getTime();
    }

    private static long parseTime(String iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException("bad expiry in users.json: " + iso);
        }
    }

    /** The sync rule of users.json: Failure, Logout, Refresh (with a new token) or Success. */
    private JsonObject checkSync(Request r) {
        JsonObject item;
        try {
            JsonElement e = JsonParser.parseString(r.body);
            item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "the sync body is not JSON");
        }
        String token = r.headers.containsKey("token") ? r.headers.get("token").trim() : "";
        JsonObject u = findUser(s(item, "uid"));
        String status, newToken = "";
        if (token.isEmpty()) {
            status = "Failure";
        } else if (u == null) {
            status = "Logout";
        } else {
            String state = tokenState(token, u);
            if (state.equals("expired")) {
                tokens.remove(token);
                newToken = newToken(s(u, "user_id"), 0);
                status = "Refresh";
            } else {
                status = state.equals("valid") ? "Success" : "Logout";
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("user_token", newToken);
        return o;
    }

    private JsonObject changePassword(Request r) {
        JsonObject u = findUser(r.p("uid"));
        String oldPassword = r.params.containsKey("old_password") ? r.params.get("old_password") : "";
        String newPassword = r.params.containsKey("new_password") ? r.params.get("new_password") : "";
        String response;
        if (u == null || newPassword.trim().isEmpty()) {
            response = "0";
        } else if (!s(u, "pin").equals(oldPassword)) {
            response = "-1";
        } else {
            u.addProperty("pin", newPassword);
            response = "1";
        }
        JsonObject o = new JsonObject();
        o.addProperty("response", response);
        return o;
    }

    private JsonObject flag(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", ok ? "1" : "0");
        return o;
    }

    private boolean subscribe(JsonObject u, String product) {
        if (!strings(users, "subscription_products").contains(product)) {
            return false;
        }
        u.addProperty("subscription", "1");
        return true;
    }

    private JsonObject upgradeAccount(Request r) {
        JsonObject u = findUser(r.p("uid"));
        return flag(u != null && !r.p("purchase_data").isEmpty() && subscribe(u, r.p("product_id")));
    }

    /** A subscription product subscribes the user; "issue_<editionId>" adds that edition to the user's purchases. */
    private JsonObject purchase(Request r) {
        JsonObject u = findUser(r.p("uid"));
        String product = r.p("product");
        if (u == null || r.p("purchase_data").isEmpty()) {
            return flag(false);
        }
        if (subscribe(u, product)) {
            return flag(true);
        }
        JsonObject issue = find(list(issues, "issues"), "editionPriceIdentifier", product);
        if (issue == null) {
            return flag(false);
        }
        if (!strings(u, "purchased").contains(s(issue, "editionId"))) {
            u.getAsJsonArray("purchased").add(s(issue, "editionId"));
        }
        return flag(true);
    }

    private JsonObject account(Request r) {
        JsonObject u = findUser(r.p("uid"));
        JsonObject o = new JsonObject();
        boolean valid = u != null && tokenState(r.p("token"), u).equals("valid");
        o.addProperty("status", valid ? "1" : "0");
        o.addProperty("subscription", valid ? s(u, "subscription") : "0");
        o.addProperty("message", u == null ? "Unknown user." : !valid ? "Please sign in again."
                : s(u, "subscription").equals("1") ? "Gold subscription active." : "No subscription.");
        return o;
    }

    /** The user who registered this device (with a new token); for an unknown device a guest (userID "") of the country's store. */
    private JsonObject userByDevice(Request r) {
        String udid = r.p("udid"), country = r.p("country").isEmpty() ? "US" : r.p("country").toUpperCase(Locale.ROOT);
        JsonObject u = null;
        for (JsonObject candidate : list(users, "users")) {
            if (!udid.isEmpty() && strings(candidate, "devices").contains(udid)) {
                u = candidate;
            }
        }
        JsonObject store = find(list(stores, "stores"), "country_code", country);
        JsonObject o = new JsonObject();
        o.addProperty("userID", s(u, "user_id"));
        o.addProperty("uuID", s(u, "uuid"));
        o.addProperty("usrFName", s(u, "name"));
        o.addProperty("usrEmail", s(u, "email"));
        o.addProperty("ageRating", s(u, "age_rating"));
        o.addProperty("storeID", u != null ? s(u, "store_id") : store != null ? s(store, "store_id") : "4");
        o.addProperty("country_Code", u != null ? s(u, "country_code") : country);
        o.addProperty("isFBUser", u == null ? "0" : s(u, "is_fb_user"));
        o.addProperty("token", u == null ? "" : newToken(s(u, "user_id"), 0));
        return o;
    }

    // ---- start-up data ----

    private JsonObject syncData(Request r) {
        String country = r.p("country");
        if (country.isEmpty()) {
            country = s(store(r.p("storeID")), "country_code");
        }
        JsonObject o = new JsonObject();
        o.add("categories", categories.getAsJsonArray("categories").deepCopy());
        JsonArray forex = new JsonArray();
        for (JsonObject f : list(stores, "forex")) {
            JsonObject row = f.deepCopy();
            row.remove("symbol");
            forex.add(row);
        }
        o.add("forex", forex);
        o.add("live_notifications", sync.getAsJsonArray("live_notifications").deepCopy());
        JsonArray messages = new JsonArray();
        for (JsonObject m : list(sync, "messages")) {
            if (s(m, "country").equals("*") || s(m, "country").equalsIgnoreCase(country)) {
                messages.add(s(m, "text"));
            }
        }
        o.add("messages", messages);
        return o;
    }

    private JsonArray stores() {
        return stores.getAsJsonArray("stores").deepCopy();
    }

    /**
     * The user's favourite magazines; none for a guest. magLang is the store-language listing a favourite is shown
     * under: every favourite is listed under "All", the app's default filter (mag_lang='All').
     */
    private JsonArray favourites(Request r) {
        JsonObject u = findUser(r.p("uid"));
        JsonArray out = new JsonArray();
        for (String mid : u == null ? Collections.<String>emptyList() : strings(u, "favourites")) {
            JsonObject m = magazine(mid);
            JsonObject f = new JsonObject();
            f.addProperty("magId", mid);
            f.addProperty("magName", s(m, "magName"));
            f.addProperty("magLang", "All");
            f.addProperty("ageRating", s(m, "ageRat"));
            out.add(f);
        }
        return out;
    }

    private JsonArray popularKeywords(Request r) {
        String sid = r.p("sid").isEmpty() ? "4" : r.p("sid");
        String lang = r.p("news_lang").isEmpty() ? "en" : r.p("news_lang");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject k : list(content, "popular_keywords")) {
            if (s(k, "sid").equals(sid) && s(k, "lang").equalsIgnoreCase(lang)) {
                found.add(k);
            }
        }
        found.sort(Comparator.comparing((JsonObject k) -> k.get("searches").getAsInt()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject k : found.subList(0, Math.min(10, found.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("keyword", s(k, "keyword"));
            out.add(o);
        }
        return out;
    }

    /** The user's favourite magazines first, then their categories, then the rest; newest first in each group. */
    private JsonObject recommendedReads(Request r) {
        JsonObject u = findUser(r.p("uid"));
        List<String> favourites = u == null ? Collections.<String>emptyList() : strings(u, "favourites");
        Set<String> favouriteCategories = new LinkedHashSet<>();
        for (String mid : favourites) {
            favouriteCategories.add(s(magazine(mid), "category"));
        }
        List<JsonObject> articles = list(content, "articles");
        Comparator<JsonObject> byGroup = Comparator.comparing((JsonObject a) -> favourites.contains(s(a, "mid")) ? 0
                : favouriteCategories.contains(s(magazine(s(a, "mid")), "category")) ? 1 : 2);
        articles.sort(byGroup.thenComparing(Comparator.comparing((JsonObject a) -> s(a, "published")).reversed()));
        JsonArray list = new JsonArray();
        for (JsonObject a : articles.subList(0, Math.min(6, articles.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("title", s(a, "title"));
            o.addProperty("magName", s(magazine(s(a, "mid")), "magName"));
            o.addProperty("mid", s(a, "mid"));
            o.addProperty("img", s(a, "img"));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("mArticlesList", list);
        return o;
    }

    /** The interactives of every active campaign whose targets (empty = any) hold the request's mid, pcat, mag_lang and country. */
    private JsonObject adCampaign(Request r) {
        Set<String> interactives = new LinkedHashSet<>();
        for (JsonObject c : list(content, "campaigns")) {
            if (c.get("active").getAsBoolean() && targets(c, "mids", r.p("mid")) && targets(c, "categories", r.p("pcat"))
                    && targets(c, "languages", r.p("mag_lang")) && targets(c, "countries", r.p("country"))) {
                interactives.addAll(strings(c, "interactives"));
            }
        }
        JsonArray out = new JsonArray();
        for (String i : interactives) {
            out.add(i);
        }
        JsonObject o = new JsonObject();
        o.add("interactives", out);
        return o;
    }

    private static boolean targets(JsonObject campaign, String key, String value) {
        List<String> wanted = strings(campaign, key);
        for (String w : wanted) {
            if (w.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return wanted.isEmpty();
    }

    // ---- magazines ----

    private static Set<String> codes(String list) {
        Set<String> out = new LinkedHashSet<>();
        for (String c : list.split(",")) {
            if (!c.trim().isEmpty()) {
                out.add(c.trim().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private String languageName(String code) {
        return s(categories.getAsJsonObject("languages"), code);
    }

    private String newestIssue(String mid) {
        List<JsonObject> all = issuesOf(mid);
        return all.isEmpty() ? "" : s(all.get(0), "editionPublished");
    }

    /**
     * The catalogue filtered by lib_id, mid, categoryID, collection, lang and query (each optional; lists are
     * comma-separated; categories and languages by code or name, collections by name). categoryID "NA" lists new
     * arrivals (newest issue first) and "BS" the popular ones; otherwise magazines are in name order.
     */
    private List<JsonObject> filterMagazines(Request r) {
        String lib = r.p("lib_id");
        Set<String> mids = codes(r.p("mid")), cats = codes(r.p("categoryID")), langs = codes(r.p("lang"));
        Set<String> collections = codes(r.p("collection").isEmpty() ? r.p("collections") : r.p("collection"));
        boolean newArrivals = cats.remove("na"), popular = cats.remove("bs");
        langs.remove("all");
        String[] words = r.p("query").toLowerCase(Locale.ROOT).split("\\s+");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : list(magazines, "magazines")) {
            String mid = s(m, "objectID");
            boolean inCollection = collections.isEmpty();
            for (String c : strings(m, "collections")) {
                inCollection |= collections.contains(c.toLowerCase(Locale.ROOT)) || collections.contains(slug(c));
            }
            String text = (s(m, "magName") + " " + s(m, "publisher") + " " + s(m, "description") + " " + s(m, "scat") + " "
                    + categoryName(s(m, "category")) + " " + languageName(s(m, "lang")) + " " + strings(m, "collections"))
                    .toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String w : words) {
                matches &= text.contains(w);
            }
            if ((lib.isEmpty() || libraryHolds(lib, mid)) && (mids.isEmpty() || mids.contains(mid)) && inCollection && matches
                    && (cats.isEmpty() || cats.contains(s(m, "category")) || cats.contains(categoryName(s(m, "category")).toLowerCase(Locale.ROOT)))
                    && (langs.isEmpty() || langs.contains(s(m, "lang")) || langs.contains(languageName(s(m, "lang")).toLowerCase(Locale.ROOT)))) {
                out.add(m);
            }
        }
        if (newArrivals) {
            out.sort(Comparator.comparing((JsonObject m) -> newestIssue(s(m, "objectID"))).reversed());
        } else if (popular) {
            out.sort(Comparator.comparing((JsonObject m) -> m.get("popularity").getAsInt()).reversed());
        } else {
            out.sort(Comparator.comparing((JsonObject m) -> s(m, "magName").toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    private static JsonObject hit(JsonObject m, boolean goldAsNumber) {
        JsonObject h = new JsonObject();
        h.addProperty("magName", s(m, "magName"));
        h.addProperty("imgPath", "covers/" + s(m, "objectID") + ".png");
        h.addProperty("objectID", s(m, "objectID"));
        if (goldAsNumber) {
            h.addProperty("isGold", Integer.parseInt(s(m, "isGold")));
        } else {
            h.addProperty("isGold", s(m, "isGold"));
        }
        h.addProperty("ageRat", s(m, "ageRat"));
        return h;
    }

    /** Categories, collections and languages of the magazines found (the whole result, not just the page). */
    private JsonObject facets(List<JsonObject> found) {
        Map<String, String> cats = new LinkedHashMap<>(), langs = new LinkedHashMap<>();
        Set<String> collections = new java.util.TreeSet<>();
        for (JsonObject c : list(categories, "categories")) {
            for (JsonObject m : found) {
                if (s(m, "category").equals(s(c, "category_id"))) {
                    cats.put(s(c, "category_id"), s(c, "name"));
                }
            }
        }
        for (String code : categories.getAsJsonObject("languages").keySet()) {
            for (JsonObject m : found) {
                if (s(m, "lang").equals(code)) {
                    langs.put(code, languageName(code));
                }
            }
        }
        for (JsonObject m : found) {
            collections.addAll(strings(m, "collections"));
        }
        JsonObject fact = new JsonObject();
        fact.add("cat", codeNames(cats, null));
        Map<String, String> byName = new LinkedHashMap<>();
        for (String c : collections) {
            byName.put(slug(c), c);
        }
        fact.add("collections", codeNames(byName, ""));
        fact.add("lang", codeNames(langs, null));
        return fact;
    }

    private static JsonArray codeNames(Map<String, String> items, String belongsTo) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, String> e : items.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("code", e.getKey());
            o.addProperty("name", e.getValue());
            if (belongsTo != null) {
                o.addProperty("belongsTo", belongsTo);
            }
            out.add(o);
        }
        return out;
    }

    private static int pageNumber(Request r) {
        try {
            return Math.max(0, Integer.parseInt(r.p("page")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int pageCount(int items, int perPage) {
        return (items + perPage - 1) / perPage;
    }

    private static <T> List<T> pageOf(List<T> items, int page, int perPage) {
        int from = Math.min(items.size(), page * perPage);
        return items.subList(from, Math.min(items.size(), from + perPage));
    }

    /** MagDataResponse: a zero-based page of MAGAZINES_PER_PAGE hits, nbPages and the facets. */
    private JsonObject libraryMagazines(Request r) {
        List<JsonObject> found = filterMagazines(r);
        int page = pageNumber(r);
        JsonArray hits = new JsonArray();
        for (JsonObject m : pageOf(found, page, MAGAZINES_PER_PAGE)) {
            hits.add(hit(m, false));
        }
        JsonObject o = new JsonObject();
        o.add("hits", hits);
        o.addProperty("page", page);
        o.addProperty("nbPages", pageCount(found.size(), MAGAZINES_PER_PAGE));
        o.add("fact", facets(found));
        return o;
    }

    /** The search listing, read untyped by the app: page and nbPages as strings, isGold as a number. */
    private JsonObject searchMagazines(Request r) {
        List<JsonObject> found = filterMagazines(r);
        int page = pageNumber(r);
        JsonArray hits = new JsonArray();
        for (JsonObject m : pageOf(found, page, MAGAZINES_PER_PAGE)) {
            hits.add(hit(m, true));
        }
        JsonObject o = new JsonObject();
        o.add("hits", hits);
        o.addProperty("page", String.valueOf(page));
        o.addProperty("nbPages", String.valueOf(pageCount(found.size(), MAGAZINES_PER_PAGE)));
        return o;
    }

    /** Other magazines of the category (categoryID, else the magazine's own) in the library, most popular first. */
    private JsonObject relatedMagazines(Request r) {
        String mid = r.p("mid"), lib = r.p("lib_id");
        Set<String> cats = codes(r.p("categoryID").isEmpty() ? s(magazine(mid), "category") : r.p("categoryID"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : list(magazines, "magazines")) {
            if (!s(m, "objectID").equals(mid) && cats.contains(s(m, "category")) && (lib.isEmpty() || libraryHolds(lib, s(m, "objectID")))) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((JsonObject m) -> m.get("popularity").getAsInt()).reversed());
        JsonArray hits = new JsonArray();
        for (JsonObject m : found) {
            hits.add(hit(m, false));
        }
        JsonObject o = new JsonObject();
        o.add("hits", hits);
        o.addProperty("page", 0);
        o.addProperty("nbPages", found.isEmpty() ? 0 : 1);
        o.add("fact", facets(found));
        return o;
    }

    // ---- issues ----

    /** "yyyy-MM-dd" from a date, a date-time or epoch seconds/millis; "" stays "". */
    private static String day(String date) {
        if (date.matches("\\d{9,}")) {
            long t = Long.parseLong(date);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(new Date(t < 100000000000L ? t * 1000 : t));
        }
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    /**
     * Issues published before date ("" = from the newest), newest first, ISSUES_PER_PAGE of them. subscribed lists
     * the magazine's editions readable through the user's library (or a gold subscription to a gold magazine),
     * purchased the user's bought editions of it, both for the whole magazine; gold_status is "1" for a subscriber
     * on a gold magazine.
     */
    private JsonObject magazineIssues(Request r) {
        String mid = r.p("mid");
        JsonObject m = magazine(mid);
        if (m == null) {
            throw new Fail(mid.isEmpty() ? 400 : 404, "no magazine " + mid);
        }
        String before = day(r.p("date"));
        List<JsonObject> all = issuesOf(mid);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject i : all) {
            if (found.size() < ISSUES_PER_PAGE && (before.isEmpty() || s(i, "editionPublished").compareTo(before) < 0)) {
                found.add(i);
            }
        }
        JsonObject u = findUser(r.p("uid"));
        boolean gold = u != null && s(u, "subscription").equals("1");
        boolean readable = u != null && (libraryHolds(s(u, "lib_id"), mid) || (gold && s(m, "isGold").equals("1")));
        List<String> bought = u == null ? Collections.<String>emptyList() : strings(u, "purchased");
        JsonArray list = new JsonArray(), subscribed = new JsonArray(), purchased = new JsonArray();
        for (JsonObject i : found) {
            JsonObject issue = i.deepCopy();
            issue.remove("pages");
            list.add(issue);
        }
        for (JsonObject i : all) {
            if (readable) {
                subscribed.add(s(i, "editionId"));
            }
            if (bought.contains(s(i, "editionId"))) {
                purchased.add(s(i, "editionId"));
            }
        }
        JsonObject magazine = new JsonObject();
        magazine.addProperty("mid", mid);
        magazine.addProperty("mag_Name", s(m, "magName"));
        magazine.addProperty("mag_gold", s(m, "isGold"));
        magazine.addProperty("isAdsupported", s(m, "isAdsupported"));
        magazine.addProperty("pcat", s(m, "category"));
        magazine.addProperty("scat", s(m, "scat"));
        magazine.addProperty("pubId", s(m, "pubId"));
        magazine.addProperty("originCode", s(m, "originCode"));
        magazine.addProperty("magLanguage", s(m, "lang"));
        magazine.addProperty("and_first_issue_date", all.isEmpty() ? "" : s(all.get(all.size() - 1), "editionPublished"));
        JsonObject forex = find(list(stores, "forex"), "countryCode", s(store(r.p("storeID")), "country_code"));
        JsonObject o = new JsonObject();
        o.add("magazine", magazine);
        o.add("issues", list);
        o.addProperty("gold_status", gold && s(m, "isGold").equals("1") ? "1" : "0");
        o.add("subscribed", subscribed);
        o.add("purchased", purchased);
        o.addProperty("currency_symbol", forex == null ? "$" : s(forex, "symbol"));
        return o;
    }

    /** The edition goes only to a user who may read it: through the library, gold, a purchase, or a free issue. */
    private byte[] editionFile(Request r) {
        JsonObject issue = find(list(issues, "issues"), "editionId", r.p("eid"));
        if (issue == null || !s(issue, "mid").equals(r.p("mid"))) {
            throw new Fail(404, "no edition " + r.p("eid") + " of magazine " + r.p("mid"));
        }
        JsonObject u = findUser(r.p("uid"));
        boolean gold = u != null && s(u, "subscription").equals("1");
        if (!s(issue, "editionPrice").toLowerCase(Locale.ROOT).contains("free") && (u == null
                || !(libraryHolds(s(u, "lib_id"), r.p("mid")) || (gold && s(magazine(r.p("mid")), "isGold").equals("1"))
                || strings(u, "purchased").contains(r.p("eid"))))) {
            throw new Fail(403, "edition " + r.p("eid") + " is not readable for user " + r.p("uid"));
        }
        // Every readable edition gets the same edition.pdf bytes, whatever eid names. Only the 404
        // and 403 checks above depend on the edition asked for. A real edition download would send
        // that edition's own file.
        return edition;
    }

    // ---- discover ----

    /**
     * Pages whose text contains q. Without issueid: one hit per issue (newest first) with its matching pages and fIn
     * = their number (0 when more than 3: three buttons and "more"). With issueid: one hit per matching page of that
     * issue (fIn 1). DISCOVER_HITS_PER_PAGE hits a page (zero-based "page").
     */
    private JsonObject discoverPages(Request r) {
        String q = r.p("q"), issueId = r.p("issueid");
        List<JsonObject> scope = new ArrayList<>();
        if (!issueId.isEmpty()) {
            JsonObject issue = find(list(issues, "issues"), "editionId", issueId);
            if (issue == null) {
                throw new Fail(404, "no issue " + issueId);
            }
            scope.add(issue);
        } else {
            scope = list(issues, "issues");
            scope.sort(Comparator.comparing((JsonObject i) -> s(i, "editionPublished")).reversed());
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject issue : q.isEmpty() ? Collections.<JsonObject>emptyList() : scope) {
            List<JsonObject> matching = new ArrayList<>();
            for (JsonObject p : list(issue, "pages")) {
                if (s(p, "text").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
                    matching.add(p);
                }
            }
            if (!issueId.isEmpty()) {
                for (JsonObject p : matching) {
                    hits.add(discoverHit(issue, Collections.singletonList(p), q, 1));
                }
            } else if (!matching.isEmpty()) {
                hits.add(discoverHit(issue, matching, q, matching.size() <= 3 ? matching.size() : 0));
            }
        }
        int page = pageNumber(r);
        JsonArray out = new JsonArray();
        for (JsonObject h : pageOf(hits, page, DISCOVER_HITS_PER_PAGE)) {
            out.add(h);
        }
        JsonObject o = new JsonObject();
        o.add("hits", out);
        o.addProperty("nbPages", pageCount(hits.size(), DISCOVER_HITS_PER_PAGE));
        return o;
    }

    private JsonObject discoverHit(JsonObject issue, List<JsonObject> pages, String q, int fIn) {
        JsonArray pageList = new JsonArray();
        for (JsonObject p : pages) {
            JsonObject page = new JsonObject();
            page.addProperty("page", p.get("page").getAsInt());
            page.addProperty("highLight", highlight(s(p, "text"), q));
            pageList.add(page);
        }
        JsonObject mag = new JsonObject();
        mag.addProperty("magId", s(issue, "mid"));
        mag.addProperty("magName", s(magazine(s(issue, "mid")), "magName"));
        JsonObject iss = new JsonObject();
        iss.addProperty("issId", s(issue, "editionId"));
        iss.addProperty("issName", s(issue, "editionName"));
        iss.addProperty("img", "/covers/" + s(issue, "mid") + "/" + s(issue, "editionId") + ".png");
        JsonObject h = new JsonObject();
        h.add("pages", pageList);
        h.add("magDetails", mag);
        h.add("issue", iss);
        h.addProperty("fIn", fIn);
        return h;
    }

    /** The page text as HTML with every occurrence of q in bold; '+' is written as an entity (the app drops highlights holding '+'). */
    private static String highlight(String text, String q) {
        StringBuilder out = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT), lq = q.toLowerCase(Locale.ROOT);
        int at = 0;
        for (int found; (found = lower.indexOf(lq, at)) >= 0; at = found + q.length()) {
            out.append(html(text.substring(at, found))).append("<b>").append(html(text.substring(found, found + q.length()))).append("</b>");
        }
        return out.append(html(text.substring(at))).toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("+", "&#43;");
    }
}
