package flipboard.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A small local replacement of the app's backend: answers every path the app calls (FlapService's and
 * the FlapClient interface's) from an in-memory {@link Store} seeded from stubs/seed.json. Login
 * errors, missing parameters and unknown ids are answered as the app expects them; nothing is canned.
 * Run: {@code java -cp <class path> flipboard.server.LocalServer 8080 [seed.json]}.
 */
public class LocalServer {

    static final int ERROR_WRONG_PASSWORD = 1101;
    static final int ERROR_UNKNOWN_USER = 1102;
    static final int ERROR_CANCELLED = 1103;
    static final int ERROR_INVALID_TOKEN = 1105;
    static final int ERROR_NOT_SIGNED_IN = 1106;
    static final int ERROR_DUPLICATE = 1120;
    static final String COVER_ID = "auth/cover";
    static final int PAGE_SIZE = 20;

    public final Store store;
    /** Every request as "METHOD /path?query", oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A finished non-JSON answer. */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        Raw(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    static final class Missing extends Exception {
        Missing(String name) {
            super("missing parameter: " + name);
        }
    }

    /** One request: its parameters (query and form body), body bytes, the caller and this server's base URL. */
    final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;
        final String base;
        final Store.User user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            path = uri.getPath();
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = readAll(ex.getRequestBody());
            parseForm(uri.getRawQuery());
            if (body.length > 0 && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            String uid = p("userid");
            user = uid == null ? null : store.user(uid);
        }

        private void parseForm(String form) throws UnsupportedEncodingException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> values = params.get(key);
                if (values == null) {
                    values = new ArrayList<>();
                    params.put(key, values);
                }
                values.add(value);
            }
        }

        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String key) {
            List<String> values = params.get(key);
            return values == null ? new ArrayList<String>() : values;
        }

        String need(String key) throws Missing {
            String value = p(key);
            if (value == null || value.isEmpty()) {
                throw new Missing(key);
            }
            return value;
        }

        int number(String key, int fallback) {
            String value = p(key);
            try {
                return value == null ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    public LocalServer(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        routeAll();
    }

    /** Starts a server seeded from stubs/seed.json; port 0 picks a free port. */
    public static LocalServer start(int port) throws IOException {
        return start(port, Store.defaultSeed());
    }

    public static LocalServer start(int port, Path seed) throws IOException {
        LocalServer server = new LocalServer(Store.load(seed), port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        LocalServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Local server listening on " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- plumbing

    private void serve(HttpExchange ex) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            Req r = new Req(ex);
            Handler handler = find(r.path);
            Object answer;
            if (handler == null) {
                answer = new Raw(404, "application/json", gson.toJson(fail(404, "unknown path " + r.path)).getBytes(StandardCharsets.UTF_8), null);
            } else {
                try {
                    synchronized (store) {
                        answer = handler.handle(r);
                    }
                } catch (Missing e) {
                    answer = new Raw(400, "application/json", gson.toJson(fail(400, e.getMessage())).getBytes(StandardCharsets.UTF_8), null);
                }
            }
            Raw raw = answer instanceof Raw ? (Raw) answer
                    : new Raw(200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8), null);
            ex.getResponseHeaders().set("Content-Type", raw.contentType);
            if (raw.location != null) {
                ex.getResponseHeaders().set("Location", raw.location);
            }
            ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
            if (raw.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(raw.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, message.length);
            ex.getResponseBody().write(message);
        } finally {
            ex.close();
        }
    }

    /** Exact path first; then without a last segment (FlapService adds "/{userid}"); then a path prefix. */
    private Handler find(String path) {
        Handler handler = routes.get(path);
        int slash = path.lastIndexOf('/');
        if (handler == null && slash > 0) {
            handler = routes.get(path.substring(0, slash));
        }
        if (handler == null) {
            for (String prefix : new String[]{"/img/", "/s/", "/v1/status/"}) {
                if (path.startsWith(prefix)) {
                    handler = routes.get(prefix);
                }
            }
        }
        return handler;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, Object> ok() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", true);
        return map;
    }

    static Map<String, Object> fail(int code, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", false);
        map.put("errorcode", code);
        map.put("errormessage", message);
        return map;
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> notSignedIn() {
        return fail(ERROR_NOT_SIGNED_IN, "Sign in first");
    }

    // ---------------------------------------------------------------- views of the store

    Map<String, Object> toc(Store.Section s, String base) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("remoteid", s.remoteid);
        map.put("title", s.title);
        map.put("service", s.service);
        map.put("feedType", s.feedType);
        map.put("imageUrl", sectionImage(s, base));
        map.put("description", s.description);
        map.put("rootTopic", s.rootTopic);
        if (s.userid != null) {
            Store.User owner = store.user(s.userid);
            map.put("userid", s.userid);
            map.put("authorUsername", owner == null ? null : owner.username);
            map.put("magazineVisibility", s.magazineVisibility);
            map.put("magazineCategory", s.magazineCategory);
            map.put("magazineContributorsCanInviteOthers", s.magazineContributorsCanInviteOthers);
            map.put("coverItemId", s.coverItemId);
            map.put("contributors", s.contributors);
        }
        return map;
    }

    String sectionImage(Store.Section s, String base) {
        if (s.imageURL != null) {
            return s.imageURL.startsWith("/") ? base + s.imageURL : s.imageURL;
        }
        return base + "/img/" + encode(s.remoteid.replace('/', '_')) + ".png";
    }

    List<Map<String, Object>> tocs(List<String> ids, String base) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : ids) {
            Store.Section s = store.section(id);
            if (s != null) {
                list.add(toc(s, base));
            }
        }
        return list;
    }

    Map<String, Object> item(Store.Item i, String sectionid, String base) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", i.id);
        map.put("type", i.type);
        map.put("title", i.title);
        map.put("text", i.text);
        map.put("service", i.service);
        map.put("socialId", i.id);
        map.put("itemActivityId", i.id);
        map.put("sourceURL", i.sourceURL);
        map.put("sourceDomain", i.sourceURL == null ? null : URI.create(i.sourceURL).getHost());
        map.put("imageUrl", i.imageURL != null ? (i.imageURL.startsWith("/") ? base + i.imageURL : i.imageURL) : base + "/img/" + encode(i.id) + ".png");
        map.put("authorDisplayName", i.authorDisplayName);
        map.put("authorUsername", i.authorUsername);
        map.put("dateCreated", i.dateCreated);
        map.put("sectionid", sectionid);
        Set<String> likers = store.likes.get(i.id);
        map.put("likeCount", likers == null ? 0 : likers.size());
        if (i.items != null) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (Store.Item child : i.items) {
                children.add(item(child, sectionid, base));
            }
            map.put("items", children);
        }
        return map;
    }

    Map<String, Object> userInfo(Store.User u, String base) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("userid", u.uid);
        info.put("username", u.username);
        info.put("name", u.name);
        info.put("email", u.email);
        info.put("image", u.image == null ? base + "/img/user-" + u.uid + ".png" : (u.image.startsWith("/") ? base + u.image : u.image));
        info.put("description", u.description);
        List<Map<String, Object>> services = new ArrayList<>();
        for (Store.Account a : u.services) {
            if (a.connected) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("remoteid", "auth/" + a.service + "/" + a.serviceUserid);
                s.put("service", a.service);
                s.put("title", a.screenname);
                s.put("userid", a.serviceUserid);
                s.put("feedType", "profile");
                services.add(s);
            }
        }
        info.put("myServices", services);
        Map<String, Object> answer = ok();
        answer.put("experiments", u.experiments);
        answer.put("userInfo", info);
        return answer;
    }

    Map<String, Object> loginFailure(int code, int detail, String message) {
        Map<String, Object> answer = fail(code, message);
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("error", detail);
        answer.put("loginDetails", details);
        return answer;
    }

    /** Items of a section; the cover shows the newest items of the user's other sections. */
    List<Map<String, Object>> feed(Store.Section s, Store.User u, String base) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (COVER_ID.equals(s.remoteid) && u != null) {
            List<Object[]> all = new ArrayList<>();
            for (String id : u.sections) {
                Store.Section other = store.section(id);
                if (other != null && !COVER_ID.equals(id)) {
                    for (Store.Item i : other.items) {
                        all.add(new Object[]{i, other.remoteid});
                    }
                }
            }
            all.sort((a, b) -> Long.compare(((Store.Item) b[0]).dateCreated, ((Store.Item) a[0]).dateCreated));
            for (Object[] pair : all) {
                items.add(item((Store.Item) pair[0], (String) pair[1], base));
            }
        } else {
            for (Store.Item i : s.items) {
                items.add(item(i, s.remoteid, base));
            }
        }
        return items;
    }

    static <T> Map<String, Object> page(List<T> all, String pageKey, String field) {
        int from = 0;
        try {
            from = pageKey == null || pageKey.isEmpty() ? 0 : Integer.parseInt(pageKey);
        } catch (NumberFormatException ignored) {
        }
        from = Math.max(0, Math.min(from, all.size()));
        int to = Math.min(all.size(), from + PAGE_SIZE);
        Map<String, Object> answer = ok();
        answer.put(field, new ArrayList<>(all.subList(from, to)));
        answer.put("pageKey", to < all.size() ? String.valueOf(to) : null);
        return answer;
    }

    /** A sign-in token: an api token made by getApiToken, or an outside sign-in's "signin:&lt;provider&gt;:&lt;email&gt;". */
    Store.User tokenUser(String token) {
        String uid = store.apiTokens.get(token);
        if (uid != null) {
            return store.user(uid);
        }
        String[] parts = token.split(":", 3);
        if (parts.length == 3 && parts[0].equals("signin")) {
            Store.User u = store.userByName(parts[2]);
            return u != null && parts[2].equalsIgnoreCase(u.email) ? u : null;
        }
        return null;
    }

    Store.Account account(Store.User u, String service) {
        for (Store.Account a : u.services) {
            if (a.service.equals(service)) {
                return a;
            }
        }
        return null;
    }

    Store.Account connect(Store.User u, String service) {
        Store.Account a = account(u, service);
        if (a == null) {
            a = new Store.Account();
            a.service = service;
            a.serviceUserid = store.newId(service);
            a.screenname = u.username;
            u.services.add(a);
        }
        a.connected = true;
        addServiceSections(u, service);
        return a;
    }

    /** A connected service's catalog sections join the user's sections; removeService drops them. */
    void addServiceSections(Store.User u, String service) {
        for (Store.Section s : store.catalog) {
            if (service.equals(s.service) && !u.sections.contains(s.remoteid)) {
                u.sections.add(s.remoteid);
                u.syncToken++;
            }
        }
    }

    /** Checks an outside service's user name and password; answers the user owning that account. */
    Map<String, Object> outsideLogin(String service, String username, String password, String base) {
        for (Store.User u : store.users) {
            Store.Account a = account(u, service);
            if (a != null && username.equalsIgnoreCase(a.username)) {
                if (!password.equals(a.password)) {
                    return loginFailure(ERROR_WRONG_PASSWORD, 1, "Wrong password");
                }
                a.connected = true;
                a.needsRelogin = false;
                addServiceSections(u, service);
                return userInfo(u, base);
            }
        }
        return loginFailure(ERROR_UNKNOWN_USER, 2, "No " + service + " account named " + username);
    }

    Store.Section magazineOwnedBy(Req r, String remoteid) {
        Store.Section s = store.section(remoteid);
        return s != null && ("magazine".equals(s.feedType) || "board".equals(s.feedType)) && r.user != null && r.user.uid.equals(s.userid) ? s : null;
    }

    // ---------------------------------------------------------------- routes

    private void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Login rows answer 418 while the store is in maintenance. */
    private void authRoute(String path, Handler handler) {
        route(path, r -> store.maintenance ? new Raw(418, "text/plain", "maintenance".getBytes(StandardCharsets.UTF_8), null) : handler.handle(r));
    }

    private void routeAll() {
        // Accounts
        authRoute("/v1/flipboard/login", r -> {
            String username = r.need("username");
            String password = r.need("password");
            Store.User u = store.userByName(username);
            if (u == null) {
                return loginFailure(ERROR_UNKNOWN_USER, 2, "No account named " + username);
            }
            return password.equals(u.password) ? userInfo(u, r.base) : loginFailure(ERROR_WRONG_PASSWORD, 1, "Wrong password");
        });
        authRoute("/v1/flipboard/loginWithToken", r -> {
            String service = r.need("service");
            Store.User u = tokenUser(r.need("access_token"));
            if (u == null) {
                return loginFailure(ERROR_INVALID_TOKEN, 3, "The " + service + " sign-in was not accepted");
            }
            connect(u, service);
            return userInfo(u, r.base);
        });
        Handler xauth = r -> {
            String service = r.p("loginService");
            Store.Service config = service == null ? null : store.service(service);
            if (config == null) {
                for (Store.Service s : store.services) {
                    if (s.authenticationEndPoint != null && r.path.startsWith("/" + s.authenticationEndPoint)) {
                        config = s;
                    }
                }
            }
            if (config == null) {
                throw new Missing("loginService");
            }
            String key = config.authenticationUserNameKey != null ? config.authenticationUserNameKey : "username";
            return outsideLogin(config.id, r.need(key), r.need("password"), r.base);
        };
        authRoute("/v1/users/xauthLogin", xauth);
        for (Store.Service s : store.services) {
            if (s.authenticationEndPoint != null) {
                authRoute("/" + s.authenticationEndPoint, xauth);
            }
        }
        authRoute("/v1/flipboard/updateAccountProfile", r -> {
            if (r.user == null) {
                return notSignedIn();
            }
            String username = r.p("username");
            if (username != null && !username.equalsIgnoreCase(r.user.username)) {
                Store.User other = store.userByName(username);
                if (other != null) {
                    return fail(ERROR_DUPLICATE, "The user name " + username + " is taken");
                }
                r.user.username = username;
            }
            if (r.p("realName") != null) {
                r.user.name = r.p("realName");
            }
            if (r.p("image") != null) {
                r.user.image = r.p("image");
            }
            if (r.p("description") != null) {
                r.user.description = r.p("description");
            }
            return userInfo(r.user, r.base);
        });
        route("/v1/flipboard/removeService", r -> {
            String service = r.need("service");
            Store.Account a = r.user == null ? null : account(r.user, service);
            if (a == null || !a.connected) {
                return fail(ERROR_UNKNOWN_USER, "No " + service + " account is connected");
            }
            a.connected = false;
            r.user.sections.removeIf(id -> store.section(id) != null && service.equals(store.section(id).service));
            r.user.syncToken++;
            return ok();
        });
        route("/v1/users/getApiToken", r -> {
            String clientId = r.need("client_id");
            if (r.user == null) {
                return notSignedIn();
            }
            String token = "api-" + clientId + "-" + store.newId(r.user.uid);
            store.apiTokens.put(token, r.user.uid);
            Map<String, Object> answer = ok();
            answer.put("access_token", token);
            return answer;
        });
        route("/v1/users/convertToken", r -> {
            Store.User u = tokenUser(r.need("token"));
            if (u == null) {
                return fail(ERROR_INVALID_TOKEN, "Unknown token");
            }
            Map<String, Object> answer = userInfo(u, r.base);
            answer.put("userid", u.uid);
            return answer;
        });

        // Service login pages (web mode)
        route("/v1/users/services", r -> {
            String service = r.need("loginService");
            if (store.service(service) == null) {
                return html(404, "<p>Unknown service " + escape(service) + "</p>");
            }
            String token = r.p("token");
            if (token != null) {
                Store.User u = tokenUser(token);
                return yoyo(u == null ? fail(ERROR_INVALID_TOKEN, "Unknown token") : userInfoConnected(u, service, r.base));
            }
            String cancel = "flipboard://yoyo?json=" + encode(gson.toJson(fail(ERROR_CANCELLED, "cancelled")));
            return html(200, "<h1>Sign in to " + escape(store.service(service).name) + "</h1>"
                    + "<form method=\"post\" action=\"/v1/users/servicesSubmit\">"
                    + "<input type=\"hidden\" name=\"loginService\" value=\"" + escape(service) + "\">"
                    + "<input type=\"hidden\" name=\"subscribe\" value=\"" + ("true".equals(r.p("subscribe"))) + "\">"
                    + "<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Sign in</button></form><a id=\"cancel\" href=\"" + cancel + "\">Cancel</a>");
        });
        route("/v1/users/servicesSubmit", r -> yoyo(outsideLogin(r.need("loginService"), r.need("username"), r.need("password"), r.base)));
        route("/v1/users/nytimesCallback", r -> {
            r.need("url");
            return yoyo(r.user == null ? fail(ERROR_NOT_SIGNED_IN, "Sign in first") : userInfo(r.user, r.base));
        });

        // Social
        route("/v1/social/commentary", r -> {
            List<Map<String, Object>> items = new ArrayList<>();
            for (String oid : r.all("oid")) {
                List<Map<String, Object>> comments = new ArrayList<>();
                for (Store.Comment c : store.comments) {
                    if (c.oid.equals(oid)) {
                        Store.User author = store.user(c.uid);
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("id", c.id);
                        m.put("type", "comment");
                        m.put("text", c.text);
                        m.put("userid", c.uid);
                        m.put("authorDisplayName", author == null ? null : author.name);
                        m.put("dateCreated", c.dateCreated);
                        comments.add(m);
                    }
                }
                Set<String> likers = store.likes.get(oid);
                Integer shares = store.shares.get(oid);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", oid);
                entry.put("commentary", comments);
                entry.put("commentCount", comments.size());
                entry.put("likeCount", likers == null ? 0 : likers.size());
                entry.put("shareCount", shares == null ? 0 : shares);
                entry.put("isLiked", likers != null && r.user != null && likers.contains(r.user.uid));
                items.add(entry);
            }
            if (items.isEmpty()) {
                throw new Missing("oid");
            }
            Map<String, Object> answer = ok();
            answer.put("items", items);
            return answer;
        });
        Handler compose = r -> {
            String text = r.path.startsWith("/v1/social/compose") ? r.need("message") : r.need("text");
            if (r.user == null) {
                return notSignedIn();
            }
            Store.Item original = null;
            if (!r.path.startsWith("/v1/social/compose")) {
                original = store.item(r.need("oid"));
                if (original == null) {
                    return fail(404, "No item " + r.p("oid"));
                }
            }
            List<String> targets = r.all("target");
            if (targets.isEmpty()) {
                throw new Missing("target");
            }
            Map<String, Object> responses = new LinkedHashMap<>();
            List<Store.Section> magazines = new ArrayList<>();
            for (String target : targets) {
                Store.Section magazine = store.section(target);
                Store.Account a = account(r.user, target);
                Map<String, Object> response = new LinkedHashMap<>();
                if (magazine != null && "magazine".equals(magazine.feedType)
                        && (r.user.uid.equals(magazine.userid) || magazine.contributors.contains(r.user.uid))) {
                    magazines.add(magazine);
                    continue;
                } else if (a != null && a.connected && a.needsRelogin) {
                    response.put("action", "relogin");
                    response.put("service", a.service);
                } else if (a == null || !a.connected) {
                    response.put("action", "error");
                    response.put("message", "Can't post to " + target);
                } else {
                    continue;
                }
                responses.put(target, response);
            }
            if (!responses.isEmpty()) {
                Map<String, Object> answer = fail(400, "Could not post to " + String.join(", ", responses.keySet()));
                answer.put("targetResponses", responses);
                return answer;
            }
            List<String> ids = new ArrayList<>();
            for (Store.Section magazine : magazines) {
                Store.Item post = new Store.Item();
                post.id = store.newId("post");
                post.title = original != null ? original.title : text;
                post.text = text;
                post.sourceURL = r.p("url") != null ? r.p("url") : original != null ? original.sourceURL : null;
                post.imageURL = original != null ? "/img/" + encode(original.id) + ".png" : null;
                post.authorDisplayName = r.user.name;
                post.authorUsername = r.user.username;
                post.service = r.p("service");
                post.dateCreated = System.currentTimeMillis() / 1000;
                magazine.items.add(0, post);
                ids.add(post.id);
            }
            Map<String, Object> answer = ok();
            answer.put("ids", ids);
            return answer;
        };
        route("/v1/social/compose", compose);
        route("/v1/social/shareWithComment", compose);
        route("/v1/social/share", r -> {
            String oid = r.need("oid");
            if (store.item(oid) == null) {
                return fail(404, "No item " + oid);
            }
            Integer count = store.shares.get(oid);
            store.shares.put(oid, count == null ? 1 : count + 1);
            Map<String, Object> answer = ok();
            answer.put("shareCount", store.shares.get(oid));
            return answer;
        });
        Handler like = r -> {
            String oid = r.need("oid");
            Store.Item item = store.item(oid);
            if (r.user == null) {
                return notSignedIn();
            }
            if (item == null) {
                return fail(404, "No item " + oid);
            }
            Store.Account a = item.service == null ? null : account(r.user, item.service);
            if (a != null && a.connected && a.needsRelogin) {
                Map<String, Object> answer = fail(401, "Sign in to " + a.service + " again");
                answer.put("action", "relogin");
                answer.put("service", a.service);
                return answer;
            }
            Set<String> likers = store.likes.computeIfAbsent(oid, k -> new LinkedHashSet<>());
            if (r.path.startsWith("/v1/social/like")) {
                likers.add(r.user.uid);
            } else {
                likers.remove(r.user.uid);
            }
            Map<String, Object> answer = ok();
            answer.put("likeCount", likers.size());
            return answer;
        };
        route("/v1/social/like", like);
        route("/v1/social/unlike", like);
        route("/v1/social/save", r -> {
            String service = r.need("service");
            String url = r.need("url");
            if (r.user == null) {
                return notSignedIn();
            }
            Store.Account a = account(r.user, service);
            if (a == null || !a.connected) {
                return fail(ERROR_UNKNOWN_USER, "No " + service + " account is connected");
            }
            Map<String, String> saved = new LinkedHashMap<>();
            saved.put("service", service);
            saved.put("url", url);
            saved.put("title", r.p("title"));
            saved.put("oid", r.p("oid"));
            r.user.saved.add(saved);
            return ok();
        });
        Handler readState = r -> {
            r.need("sectionid");
            if (r.user == null) {
                return notSignedIn();
            }
            List<String> oids = r.all("oid");
            if (oids.isEmpty()) {
                throw new Missing("oid");
            }
            if (r.path.startsWith("/v1/social/read")) {
                r.user.readItems.addAll(oids);
            } else {
                r.user.readItems.removeAll(oids);
            }
            Map<String, Object> answer = ok();
            answer.put("readCount", r.user.readItems.size());
            return answer;
        };
        route("/v1/social/read", readState);
        route("/v1/social/unread", readState);
        Handler follows = r -> {
            Store.User whose = r.p("serviceUserid") != null ? store.user(r.p("serviceUserid")) : r.user;
            if (whose == null) {
                return r.p("serviceUserid") != null ? fail(ERROR_UNKNOWN_USER, "Unknown user") : notSignedIn();
            }
            List<Map<String, Object>> people = new ArrayList<>();
            boolean emails = r.path.startsWith("/v1/social/suggestedFollowsFromEmail");
            if (emails && r.all("email").isEmpty()) {
                throw new Missing("email");
            }
            for (Store.User u : store.users) {
                boolean in;
                if (r.path.startsWith("/v1/social/followers")) {
                    in = u.follows.contains(whose.uid);
                } else if (r.path.startsWith("/v1/social/follows")) {
                    in = whose.follows.contains(u.uid);
                } else {
                    in = u != whose && !whose.follows.contains(u.uid) && (!emails || emailMatches(u.email, r.all("email")));
                }
                if (in) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("userid", u.uid);
                    m.put("username", u.username);
                    m.put("name", u.name);
                    m.put("remoteid", "auth/profile/" + u.uid);
                    m.put("feedType", "profile");
                    m.put("imageUrl", r.base + "/img/user-" + u.uid + ".png");
                    people.add(m);
                }
            }
            if ("true".equals(r.p("showStaffPicks")) && !r.path.startsWith("/v1/social/follow")) {
                for (Store.Section s : store.catalog) {
                    if ("publisher".equals(s.feedType)) {
                        people.add(toc(s, r.base));
                    }
                }
            }
            return page(people, r.p("pageKey"), "items");
        };
        for (String path : new String[]{"/v1/social/followers", "/v1/social/follows", "/v1/social/suggestedFollows", "/v1/social/suggestedFollowsFromEmail"}) {
            route(path, follows);
        }
        route("/v1/social/getMyShareLists", r -> serviceSections(r, r.need("service")));
        for (Store.Service s : store.services) {
            if (s.subsectionMethodName != null) {
                route("/" + s.subsectionMethodName, r -> serviceSections(r, null));
            }
        }

        // Magazines
        route("/v1/flipboard/uploadImage", r -> {
            if (r.body.length == 0) {
                throw new Missing("image bytes");
            }
            String id = store.newId("upload");
            store.images.put(id, r.body);
            store.imageTypes.put(id, r.contentType == null ? "application/octet-stream" : r.contentType);
            if ("Avatar".equals(r.p("type")) && r.user != null) {
                r.user.image = "/img/" + id;
            }
            Map<String, Object> answer = ok();
            answer.put("result", r.base + "/img/" + id);
            return answer;
        });
        route("/v1/curator/createMagazine", r -> {
            String title = r.need("title");
            if (r.user == null) {
                return notSignedIn();
            }
            for (Store.Section s : store.magazinesOf(r.user)) {
                if (title.equalsIgnoreCase(s.title) && r.user.uid.equals(s.userid)) {
                    return fail(ERROR_DUPLICATE, "You already have a magazine named " + title);
                }
            }
            Store.Section magazine = new Store.Section();
            magazine.remoteid = "sid/magazine/" + store.newId(r.user.uid);
            magazine.title = title;
            magazine.feedType = "magazine";
            magazine.service = r.p("service");
            magazine.userid = r.user.uid;
            magazine.description = r.p("description");
            magazine.magazineCategory = r.p("magazineCategory");
            magazine.magazineVisibility = r.p("magazineVisibility") == null ? "public" : r.p("magazineVisibility");
            magazine.link = r.p("link");
            store.catalog.add(magazine);
            Map<String, Object> answer = ok();
            answer.put("section", toc(magazine, r.base));
            return answer;
        });
        route("/v1/curator/editMagazine", r -> {
            String target = r.need("target");
            Store.Section magazine = magazineOwnedBy(r, target);
            if (magazine == null) {
                return fail(404, "You have no magazine " + target);
            }
            List<String> keys = r.all("key");
            List<String> values = r.all("value");
            if (keys.isEmpty()) {
                throw new Missing("key");
            }
            if (keys.size() != values.size()) {
                return fail(400, keys.size() + " keys but " + values.size() + " values");
            }
            for (int i = 0; i < keys.size(); i++) {
                String value = values.get(i);
                switch (keys.get(i)) {
                    case "title": magazine.title = value; break;
                    case "description": magazine.description = value; break;
                    case "magazineVisibility": magazine.magazineVisibility = value; break;
                    case "magazineCategory": magazine.magazineCategory = value; break;
                    case "magazineContributorsCanInviteOthers":
                        if (!value.equals("true") && !value.equals("false")) {
                            return fail(400, "magazineContributorsCanInviteOthers must be true or false, not " + value);
                        }
                        magazine.magazineContributorsCanInviteOthers = Boolean.parseBoolean(value);
                        break;
                    case "coverItemId":
                        if (!value.isEmpty() && !containsItem(magazine, value)) {
                            return fail(404, "No item " + value + " in " + target);
                        }
                        magazine.coverItemId = value.isEmpty() ? null : value;
                        break;
                    case "imageURL": magazine.imageURL = value.isEmpty() ? null : value; break;
                    default: return fail(400, "Unknown key " + keys.get(i));
                }
            }
            Map<String, Object> answer = ok();
            answer.put("section", toc(magazine, r.base));
            return answer;
        });
        route("/v1/curator/destroyMagazine", r -> {
            String target = r.need("target");
            Store.Section magazine = magazineOwnedBy(r, target);
            if (magazine == null) {
                return fail(404, "You have no magazine " + target);
            }
            store.catalog.remove(magazine);
            for (Store.User u : store.users) {
                u.sections.remove(target);
                if (u.favorites.remove(target)) {
                    u.favoritesSequence++;
                }
            }
            return ok();
        });
        route("/v1/social/destroy", r -> {
            String oid = r.need("oid");
            String target = r.need("target");
            Store.Section magazine = store.section(target);
            if (magazine == null || r.user == null || !(r.user.uid.equals(magazine.userid) || magazine.contributors.contains(r.user.uid))) {
                return fail(404, "You can't edit " + target);
            }
            for (Store.Item i : magazine.items) {
                if (i.id.equals(oid)) {
                    magazine.items.remove(i);
                    if (oid.equals(magazine.coverItemId)) {
                        magazine.coverItemId = null;
                    }
                    return ok();
                }
            }
            return fail(404, "No item " + oid + " in " + target);
        });
        route("/v1/curator/removeContributor", r -> {
            String target = r.need("target");
            String contributor = r.need("contributorid");
            Store.Section magazine = store.section(target);
            if (magazine == null || r.user == null || !(r.user.uid.equals(magazine.userid) || r.user.uid.equals(contributor))) {
                return fail(404, "You can't edit " + target);
            }
            if (!magazine.contributors.remove(contributor)) {
                return fail(404, contributor + " is not a contributor of " + target);
            }
            return ok();
        });
        route("/v1/curator/acceptInvite", r -> {
            String target = r.need("sectionid");
            String token = r.need("token");
            if (r.user == null) {
                return notSignedIn();
            }
            Store.Section magazine = store.section(target);
            if (magazine == null || !magazine.inviteTokens.remove(token)) {
                return fail(404, "No invite " + token + " to " + target);
            }
            if (!magazine.contributors.contains(r.user.uid)) {
                magazine.contributors.add(r.user.uid);
            }
            return ok();
        });
        route("/v1/social/flipInto", r -> {
            String target = r.need("target");
            String url = r.need("url");
            Store.Section magazine = store.section(target);
            if (magazine == null || r.user == null || !(r.user.uid.equals(magazine.userid) || magazine.contributors.contains(r.user.uid))) {
                return fail(404, "You can't flip into " + target);
            }
            Store.Item item = new Store.Item();
            item.id = store.newId("flip");
            item.title = r.p("title");
            item.sourceURL = url;
            item.authorDisplayName = r.user.name;
            item.authorUsername = r.user.username;
            item.dateCreated = System.currentTimeMillis() / 1000;
            magazine.items.add(0, item);
            Map<String, Object> answer = ok();
            answer.put("id", item.id);
            return answer;
        });
        route("/v1/social/toggleBlockUser", r -> {
            if (r.user == null) {
                return notSignedIn();
            }
            String other = r.need("blockuserid");
            if (store.user(other) == null) {
                return fail(404, "No user " + other);
            }
            Set<String> blocked = store.blocks.computeIfAbsent(r.user.uid, k -> new LinkedHashSet<>());
            boolean nowBlocked = !blocked.remove(other);
            if (nowBlocked) {
                blocked.add(other);
            }
            Map<String, Object> answer = ok();
            answer.put("blocked", nowBlocked);
            return answer;
        });
        route("/v1/social/reportUser", r -> {
            if (r.user == null) {
                return notSignedIn();
            }
            String other = r.need("reportuserid");
            if (store.user(other) == null) {
                return fail(404, "No user " + other);
            }
            Map<String, String> report = new HashMap<>();
            report.put("uid", r.user.uid);
            report.put("reported", other);
            report.put("sectionid", r.p("sectionid"));
            store.reports.add(report);
            return ok();
        });
        route("/v1/social/reserveURL", r -> {
            if (r.user == null) {
                return notSignedIn();
            }
            String url = r.base + "/@" + r.user.username + "/" + store.newId("m");
            store.reservedUrls.add(url);
            Map<String, Object> answer = ok();
            answer.put("result", url);
            return answer;
        });
        route("/v1/users/sourceMagazineURL", r -> {
            String url = r.need("url");
            for (Store.Section s : store.catalog) {
                if ("magazine".equals(s.feedType) && url.equals(s.link)) {
                    Map<String, Object> answer = ok();
                    answer.put("result", s.remoteid);
                    answer.put("magazine", toc(s, r.base));
                    return answer;
                }
            }
            return fail(404, "No magazine at " + url);
        });

        // Search
        route("/v1/social/sectionSearch", this::search);

        // The FlapClient interface
        route("/v1/flipboard/userState", r -> {
            if (r.user == null) {
                return notSignedIn();
            }
            Map<String, Object> answer = ok();
            answer.put("userInfo", userInfo(r.user, r.base).get("userInfo"));
            answer.put("sections", tocs(r.user.sections, r.base));
            List<Map<String, Object>> magazines = new ArrayList<>();
            for (Store.Section s : store.magazinesOf(r.user)) {
                magazines.add(toc(s, r.base));
            }
            answer.put("magazines", magazines);
            answer.put("favorites", tocs(r.user.favorites, r.base));
            answer.put("lastUpdatedSequenceId", r.user.favoritesSequence);
            answer.put("syncToken", r.user.syncToken);
            return answer;
        });
        route("/v1/flipboard/addSection", r -> {
            String remoteid = r.need("sectionid");
            if (r.user == null) {
                return notSignedIn();
            }
            Store.Section s = store.section(remoteid);
            if (s == null) {
                s = new Store.Section();
                s.remoteid = remoteid;
                s.title = r.need("title");
                s.feedType = r.p("feedType");
                s.imageURL = r.p("imageURL");
                store.catalog.add(s);
            }
            if (!r.user.sections.contains(remoteid)) {
                r.user.sections.add(remoteid);
                r.user.syncToken++;
            }
            Map<String, Object> answer = ok();
            answer.put("section", toc(s, r.base));
            return answer;
        });
        route("/v1/social/shortenSection", r -> {
            String remoteid = r.need("sectionid");
            if (store.section(remoteid) == null) {
                return fail(404, "No section " + remoteid);
            }
            String code = store.newId("s");
            store.shortLinks.put(code, remoteid);
            Map<String, Object> answer = ok();
            answer.put("result", r.base + "/s/" + code);
            return answer;
        });
        route("/s/", r -> {
            String remoteid = store.shortLinks.get(r.path.substring(3));
            return remoteid == null ? html(404, "<p>Unknown link</p>")
                    : new Raw(302, "text/plain", new byte[0], "flipboard://showSection?sectionid=" + encode(remoteid));
        });
        route("/v1/curator/createBoard", r -> {
            String title = r.need("title");
            String rootTopic = r.need("rootTopic");
            if (r.user == null) {
                return notSignedIn();
            }
            for (String id : r.user.sections) {
                Store.Section s = store.section(id);
                if (s != null && "board".equals(s.feedType) && rootTopic.equals(s.rootTopic)) {
                    return fail(ERROR_DUPLICATE, "You already have a board for " + title);
                }
            }
            Store.Section board = new Store.Section();
            board.remoteid = "sid/board/" + store.newId(r.user.uid);
            board.title = title;
            board.feedType = "board";
            board.rootTopic = rootTopic;
            board.userid = r.user.uid;
            for (String topic : r.all("topicid")) {
                Store.Section s = store.section(topic);
                if (s != null) {
                    board.items.addAll(s.items);
                    board.topics.add(topic);
                }
            }
            store.catalog.add(board);
            r.user.sections.add(board.remoteid);
            r.user.syncToken++;
            Map<String, Object> answer = ok();
            answer.put("board", toc(board, r.base));
            return answer;
        });
        route("/v1/curator/updateBoard", r -> {
            String remoteid = r.need("sectionid");
            Store.Section board = magazineOwnedBy(r, remoteid);
            if (board == null || !"board".equals(board.feedType)) {
                return fail(404, "You have no board " + remoteid);
            }
            List<String> topics = r.all("topicid");
            if (topics.isEmpty()) {
                throw new Missing("topicid");
            }
            board.topics = new ArrayList<>();
            board.items = new ArrayList<>();
            for (String topic : topics) {
                Store.Section s = store.section(topic);
                if (s == null) {
                    return fail(404, "No topic " + topic);
                }
                board.topics.add(topic);
                board.items.addAll(s.items);
            }
            Map<String, Object> answer = ok();
            answer.put("section", toc(board, r.base));
            return answer;
        });
        route("/v1/boards/topics", r -> {
            List<Map<String, Object>> topics = new ArrayList<>();
            for (Store.Section s : store.catalog) {
                if ("topic".equals(s.feedType)) {
                    Map<String, Object> topic = new LinkedHashMap<>();
                    topic.put("remoteid", s.remoteid);
                    topic.put("title", s.title);
                    topic.put("service", s.service);
                    topic.put("feedType", s.feedType);
                    topic.put("customizationType", hasRelated(s) ? "topics" : "none");
                    topics.add(topic);
                }
            }
            Map<String, Object> answer = ok();
            answer.put("topics", topics);
            return answer;
        });
        route("/v1/content/guide", r -> {
            String remoteid = r.need("sectionid");
            Store.Section section = store.section(remoteid);
            if (section == null) {
                return fail(404, "No section " + remoteid);
            }
            String topic = section.rootTopic != null ? section.rootTopic : section.remoteid;
            List<Map<String, Object>> publishers = new ArrayList<>();
            List<Map<String, Object>> topics = new ArrayList<>();
            for (Store.Section s : store.catalog) {
                if ("publisher".equals(s.feedType) && (s.topics.contains(topic) || s.topics.contains(remoteid))) {
                    publishers.add(toc(s, r.base));
                } else if ("topic".equals(s.feedType) && !s.remoteid.equals(topic) && !s.remoteid.equals(remoteid)) {
                    topics.add(toc(s, r.base));
                }
            }
            List<Map<String, Object>> groups = new ArrayList<>();
            groups.add(group("publishers", "Sources", publishers));
            groups.add(group("topics", "More topics", topics));
            Map<String, Object> answer = ok();
            answer.put("groups", groups);
            return answer;
        });
        route("/v1/social/favorites", r -> r.user == null ? notSignedIn() : favorites(r));
        route("/v1/social/addFavorite", r -> {
            String remoteid = r.need("sectionid");
            if (r.user == null) {
                return notSignedIn();
            }
            if (r.user.favorites.contains(remoteid)) {
                return fail(ERROR_DUPLICATE, remoteid + " is a favorite already");
            }
            if (store.section(remoteid) == null) {
                Store.Section s = new Store.Section();
                s.remoteid = remoteid;
                s.title = r.need("title");
                s.imageURL = r.p("imageURL");
                store.catalog.add(s);
            }
            r.user.favorites.add(remoteid);
            r.user.favoritesSequence++;
            return favorites(r);
        });
        route("/v1/social/removeFavorites", r -> {
            List<String> ids = r.all("sectionid");
            if (ids.isEmpty()) {
                throw new Missing("sectionid");
            }
            if (r.user == null) {
                return notSignedIn();
            }
            if (!r.user.favorites.removeAll(ids)) {
                return fail(404, "None of " + ids + " is a favorite");
            }
            r.user.favoritesSequence++;
            return favorites(r);
        });
        route("/v1/social/moveFavorite", r -> {
            int from = Integer.parseInt(r.need("from"));
            int to = Integer.parseInt(r.need("to"));
            if (r.user == null) {
                return notSignedIn();
            }
            int size = r.user.favorites.size();
            if (from < 0 || from >= size || to < 0 || to >= size) {
                return fail(400, "Index out of range (0.." + (size - 1) + ")");
            }
            r.user.favorites.add(to, r.user.favorites.remove(from));
            r.user.favoritesSequence++;
            return favorites(r);
        });
        route("/v1/social/notifications", r -> {
            if (r.user == null) {
                return notSignedIn();
            }
            List<Store.Notification> mine = new ArrayList<>();
            int unread = 0;
            for (Store.Notification n : store.notifications) {
                if (n.uid.equals(r.user.uid)) {
                    mine.add(n);
                    unread += n.read ? 0 : 1;
                }
            }
            mine.sort((a, b) -> Long.compare(b.dateCreated, a.dateCreated));
            Map<String, Object> answer = ok();
            answer.put("unreadCount", unread);
            answer.put("items", mine);
            return answer;
        });
        route("/v1/social/markNotificationsRead", r -> {
            List<String> ids = r.all("id");
            if (ids.isEmpty()) {
                throw new Missing("id");
            }
            if (r.user == null) {
                return notSignedIn();
            }
            int unread = 0;
            for (Store.Notification n : store.notifications) {
                if (n.uid.equals(r.user.uid)) {
                    n.read |= ids.contains(n.id);
                    unread += n.read ? 0 : 1;
                }
            }
            Map<String, Object> answer = ok();
            answer.put("unreadCount", unread);
            return answer;
        });
        route("/v1/static/services", r -> {
            Map<String, Object> answer = ok();
            answer.put("services", store.services);
            return answer;
        });
        route("/v1/sections/feed", r -> {
            String remoteid = r.need("sectionid");
            Store.Section s = store.section(remoteid);
            if (s == null) {
                return fail(404, "No section " + remoteid);
            }
            if (COVER_ID.equals(remoteid) && r.user == null) {
                return notSignedIn();
            }
            List<Map<String, Object>> items = feed(s, r.user, r.base);
            int limit = Math.max(1, r.number("limit", PAGE_SIZE));
            int from = Math.min(items.size(), Math.max(0, r.number("pageKey", 0)));
            int to = Math.min(items.size(), from + limit);
            Map<String, Object> answer = ok();
            answer.put("section", toc(s, r.base));
            answer.put("items", new ArrayList<>(items.subList(from, to)));
            answer.put("pageKey", to < items.size() ? String.valueOf(to) : null);
            return answer;
        });

        // Usage uploads, kept and listed
        route("/v1/usage", r -> {
            if (r.method.equals("POST")) {
                if (r.body.length == 0) {
                    throw new Missing("body");
                }
                Store.Upload upload = new Store.Upload();
                upload.uid = r.p("userid");
                upload.contentType = r.contentType;
                upload.body = new String(r.body, StandardCharsets.UTF_8);
                upload.time = System.currentTimeMillis();
                store.usage.add(upload);
                Map<String, Object> answer = ok();
                answer.put("count", store.usage.size());
                return answer;
            }
            Map<String, Object> answer = ok();
            answer.put("uploads", store.usage);
            return answer;
        });

        // Any status, for plain requests (RawRequest): /v1/status/<code>; the request is kept.
        route("/v1/status/", r -> {
            int status = Integer.parseInt(r.path.substring("/v1/status/".length()).split("/")[0]);
            store.rawRequests.add(r.method + " " + r.path + " " + new String(r.body, StandardCharsets.UTF_8));
            return new Raw(status, "text/plain", new byte[0], null);
        });

        // Placeholder images (generated) and uploaded ones
        route("/img/", r -> {
            String name = r.path.substring("/img/".length());
            byte[] uploaded = store.images.get(name);
            if (uploaded != null) {
                return new Raw(200, store.imageTypes.get(name), uploaded, null);
            }
            return new Raw(200, "image/png", placeholder(name, r.number("w", 160), r.number("h", 120)), null);
        });
    }

    /** A topic has publishers or other topics to pick from when a board is personalized. */
    boolean hasRelated(Store.Section topic) {
        for (Store.Section s : store.catalog) {
            if ("publisher".equals(s.feedType) && s.topics.contains(topic.rootTopic)) {
                return true;
            }
        }
        return false;
    }

    Map<String, Object> group(String id, String title, List<Map<String, Object>> sections) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("groupid", id);
        group.put("title", title);
        group.put("sections", sections);
        return group;
    }

    Map<String, Object> favorites(Req r) {
        Map<String, Object> answer = ok();
        answer.put("lastUpdatedSequenceId", r.user.favoritesSequence);
        answer.put("upToDate", r.number("count", -1) == r.user.favoritesSequence);
        answer.put("favorites", tocs(r.user.favorites, r.base));
        return answer;
    }

    /** Sections of the outside services the user has connected (one service, or all). */
    Object serviceSections(Req r, String service) {
        if (r.user == null) {
            return notSignedIn();
        }
        if (service != null) {
            Store.Account a = account(r.user, service);
            if (a == null || !a.connected) {
                return fail(ERROR_UNKNOWN_USER, "No " + service + " account is connected");
            }
        }
        List<Map<String, Object>> sections = new ArrayList<>();
        for (Store.Section s : store.catalog) {
            Store.Account a = s.service == null ? null : account(r.user, s.service);
            if (a != null && a.connected && (service == null || service.equals(s.service))) {
                sections.add(toc(s, r.base));
            }
        }
        return page(sections, r.p("pageKey"), "sections");
    }

    boolean containsItem(Store.Section s, String id) {
        for (Store.Item i : s.items) {
            if (i.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    static boolean emailMatches(String email, List<String> hashes) throws Exception {
        if (email == null) {
            return false;
        }
        String plain = email.toLowerCase(Locale.US) + "friend";
        for (String algorithm : new String[]{"MD5", "SHA-1", "SHA-256"}) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            for (String hash : hashes) {
                if (hash.equalsIgnoreCase(hex.toString()) || hash.equalsIgnoreCase(plain)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sections (and people) whose title holds q. With nostream=true one {stream:[category...]} object;
     * otherwise a JSON array of items each with its category. categories=medium/medium2 keep 3 a
     * category (medium2 tells which have more), see_more=&lt;category&gt; gives all of one, autosuggest
     * keeps 5 titles that start with q.
     */
    Object search(Req r) throws Missing {
        if (r.p("q") == null) {
            throw new Missing("q");
        }
        String q = r.p("q").trim().toLowerCase(Locale.US);
        String categories = r.p("categories");
        String seeMore = r.p("see_more");
        boolean autosuggest = "autosuggest".equals(categories);
        Map<String, List<Map<String, Object>>> byCategory = new LinkedHashMap<>();
        List<Object[]> candidates = new ArrayList<>();
        for (Store.Section s : store.catalog) {
            if (s.title != null && !COVER_ID.equals(s.remoteid) && !"board".equals(s.feedType)
                    && !"private".equals(s.magazineVisibility)) {
                Store.User owner = s.userid == null ? null : store.user(s.userid);
                candidates.add(new Object[]{s.title, s.feedType, s.remoteid, s.service, sectionImage(s, r.base), s.description, owner == null ? null : owner.name});
            }
        }
        for (Store.User u : store.users) {
            candidates.add(new Object[]{u.name, "profile", "auth/profile/" + u.uid, null, r.base + "/img/user-" + u.uid + ".png", u.description, null});
        }
        for (Object[] c : candidates) {
            String title = ((String) c[0]).toLowerCase(Locale.US);
            if (autosuggest ? !title.startsWith(q) : !title.contains(q)) {
                continue;
            }
            String feedType = c[1] == null ? "topic" : (String) c[1];
            String category = autosuggest ? "autosuggest" : feedType;
            if (seeMore != null && !seeMore.equals(category)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("title", c[0]);
            item.put("feedType", feedType);
            item.put("category", category);
            item.put("remoteid", c[2]);
            item.put("service", c[3]);
            item.put("imageURL", c[4]);
            item.put("description", c[5]);
            item.put("magazineAuthor", c[6]);
            byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(item);
        }
        int keep = autosuggest ? 5 : seeMore != null || categories == null ? Integer.MAX_VALUE : 3;
        List<Map<String, Object>> stream = new ArrayList<>();
        List<Map<String, Object>> flat = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : byCategory.entrySet()) {
            List<Map<String, Object>> items = e.getValue();
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("category", e.getKey());
            category.put("categoryTitle", categoryTitle(e.getKey()));
            category.put("searchResultItems", new ArrayList<>(items.subList(0, Math.min(keep, items.size()))));
            if (items.size() > keep && "medium2".equals(categories)) {
                category.put("moreResult", e.getKey());
            }
            stream.add(category);
            flat.addAll(items.subList(0, Math.min(keep, items.size())));
        }
        if ("true".equals(r.p("nostream"))) {
            Map<String, Object> answer = ok();
            answer.put("stream", stream);
            return answer;
        }
        return flat;
    }

    static String categoryTitle(String category) {
        switch (category) {
            case "topic": return "Topics";
            case "magazine": return "Magazines";
            case "profile": return "People";
            case "publisher": return "Sources";
            case "autosuggest": return "Suggestions";
            default: return category.substring(0, 1).toUpperCase(Locale.US) + category.substring(1);
        }
    }

    private Map<String, Object> userInfoConnected(Store.User u, String service, String base) {
        connect(u, service);
        return userInfo(u, base);
    }

    /** The end of a service login: the page moves to the app's callback with the answer as JSON. */
    Raw yoyo(Map<String, Object> answer) {
        String target = "flipboard://yoyo?json=" + encode(gson.toJson(answer));
        Raw page = html(302, "<a id=\"done\" href=\"" + escape(target) + "\">Continue</a>");
        return new Raw(302, page.contentType, page.body, target);
    }

    static Raw html(int status, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
        return new Raw(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain PNG in a colour taken from the name, so each picture differs. */
    static byte[] placeholder(String name, int width, int height) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int w = Math.max(1, Math.min(width, 1024));
        int h = Math.max(1, Math.min(height, 1024));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = name.hashCode();
        g.setColor(new Color(0x40 + (hash & 0x7f), 0x40 + ((hash >> 8) & 0x7f), 0x40 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 4, h / 3, w / 2, Math.max(1, h / 3));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
