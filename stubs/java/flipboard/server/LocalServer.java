/*
 * Answers the app's backend paths from an in-memory Store over plain HTTP on the loopback address,
 * so no request leaves the machine. Each exchange is logged, parsed into a Req, and matched to a
 * handler by its path or that path's parent. The handler then runs while holding the store's lock,
 * so no two handlers run at once. A returned map becomes a 200 JSON body, while a Raw keeps its
 * own status, type and Location. A thrown Stop sends its ready answer instead, and any other
 * exception becomes a 500 carrying the exception text.
 */
package flipboard.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import flipboard.server.Store.Account;
import flipboard.server.Store.Item;
import flipboard.server.Store.Section;
import flipboard.server.Store.User;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Local stand-in of the backend: every path the app calls, answered from the in-memory {@link Store}. */
public class LocalServer {
    static final int WRONG_PASSWORD = 1101, UNKNOWN_USER = 1102, INVALID_TOKEN = 1105, DUPLICATE = 1120, PAGE_SIZE = 20;
    static final String COVER = "auth/cover";

    public final Store store;
    /** Every request as "METHOD /path?query", oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    record Raw(int status, String type, byte[] body, String location) {
    }

    /** Ends a request early with this answer. */
    static final class Stop extends Exception {
        final Object answer;

        Stop(Object answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }

    final class Req {
        final String method, path, contentType, base;
        final Map<String, List<String>> params = new HashMap<>();
        final byte[] body;
        final User user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = ex.getRequestBody().readAllBytes();
            parse(ex.getRequestURI().getRawQuery());
            if (body.length > 0 && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, UTF_8));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            base = host != null ? "http://" + host : baseUrl();
            // The caller is simply the user named by the userid parameter. Nothing here proves the
            // request comes from that user, so a test can act as anyone by passing their id.
            user = p("userid") == null ? null : store.user(p("userid"));
        }

        void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.computeIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), k -> new ArrayList<>())
                        .add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }

        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, List.of());
        }

        String need(String key) throws Stop {
            if (p(key) == null || p(key).isEmpty()) throw missing(key);
            return p(key);
        }

        List<String> needAll(String key) throws Stop {
            if (all(key).isEmpty()) throw missing(key);
            return all(key);
        }

        /** The signed-in user, or the request ends with "Sign in first". */
        User u() throws Stop {
            if (user == null) throw new Stop(notSignedIn());
            return user;
        }

        int number(String key) {
            try {
                return Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    private LocalServer(Store store, int port) throws IOException {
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
        System.out.println("Local server listening on " + (args.length > 1 ? start(port, Paths.get(args[1])) : start(port)).baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            requests.add(ex.getRequestMethod() + " " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            Req r = new Req(ex);
            Handler handler = find(r.path);
            Object answer;
            try {
                if (handler == null) throw new Stop(json(404, fail(404, "unknown path " + r.path)));
                synchronized (store) {
                    answer = handler.handle(r);
                }
            } catch (Stop stop) {
                answer = stop.answer;
            }
            Raw raw = answer instanceof Raw x ? x : json(200, answer);
            ex.getResponseHeaders().set("Content-Type", raw.type);
            if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
            ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
            if (raw.body.length > 0) ex.getResponseBody().write(raw.body);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] message = String.valueOf(e).getBytes(UTF_8);
            ex.sendResponseHeaders(500, message.length);
            ex.getResponseBody().write(message);
        } finally {
            ex.close();
        }
    }

    /** The path's route, else its parent's: FlapService adds "/{userid}", /img/{name}, /v1/status/{code}. */
    private Handler find(String path) {
        Handler handler = routes.get(path);
        // Only one level is stripped, so /v1/status/503 falls back to /v1/status and /img/x.png
        // falls back to /img. A path such as /a/b/c, with no route for /a/b/c or /a/b, gets null
        // and then a 404, and a one-segment path like /foo gets no fallback at all.
        return handler != null || path.lastIndexOf('/') <= 0 ? handler : routes.get(path.substring(0, path.lastIndexOf('/')));
    }

    Raw json(int status, Object answer) {
        return new Raw(status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(UTF_8), null);
    }

    Stop missing(String name) {
        return new Stop(json(400, fail(400, "missing parameter: " + name)));
    }

    /** A JSON object of the given key, value pairs, in order. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> map = m("success", true);
        map.putAll(m(kv));
        return map;
    }

    static Map<String, Object> fail(int code, String message, Object... kv) {
        Map<String, Object> map = m("success", false, "errorcode", code, "errormessage", message);
        map.putAll(m(kv));
        return map;
    }

    static Map<String, Object> notSignedIn() {
        return fail(1106, "Sign in first");
    }

    static Map<String, Object> loginFailure(int code, int detail, String message) {
        return fail(code, message, "loginDetails", m("error", detail));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    /** An image URL: a stored one (on this server when it starts with "/"), else a generated one. */
    static String img(String url, String name, String base) {
        return url == null ? base + "/img/" + enc(name) + ".png" : url.startsWith("/") ? base + url : url;
    }

    Map<String, Object> toc(Section s, String base) {
        User owner = s.userid == null ? null : store.user(s.userid);
        return m("remoteid", s.remoteid, "title", s.title, "service", s.service, "feedType", s.feedType, "rootTopic", s.rootTopic,
                "imageUrl", img(s.imageURL, s.remoteid.replace('/', '_'), base), "userid", s.userid,
                "authorUsername", owner == null ? null : owner.username,
                "profileSectionLink", owner == null ? null : base + "/@" + owner.username);
    }

    List<Map<String, Object>> tocs(List<String> ids, String base) {
        return ids.stream().map(store::section).filter(Objects::nonNull).map(s -> toc(s, base)).toList();
    }

    Map<String, Object> item(Item i, String sectionid, String base) {
        return m("id", i.id, "type", i.type, "title", i.title, "service", i.service, "socialId", i.id, "itemActivityId", i.id,
                "sourceURL", i.sourceURL, "sourceDomain", i.sourceURL == null ? null : URI.create(i.sourceURL).getHost(),
                "imageUrl", img(i.imageURL, i.id, base), "authorDisplayName", i.authorDisplayName, "authorUsername", i.authorUsername,
                "dateCreated", i.dateCreated, "sectionid", sectionid,
                "items", i.items == null ? null : i.items.stream().map(child -> item(child, sectionid, base)).toList());
    }

    Map<String, Object> userInfo(User u, String base) {
        List<Object> services = new ArrayList<>();
        for (Account a : u.services) {
            if (a.connected) {
                services.add(m("remoteid", "auth/" + a.service + "/" + a.serviceUserid, "service", a.service,
                        "title", a.screenname, "userid", a.serviceUserid, "feedType", "profile"));
            }
        }
        return ok("experiments", u.experiments, "userInfo", m("userid", u.uid, "username", u.username, "name", u.name, "myServices", services));
    }

    /** Items of a section; the cover shows the newest items of the user's other sections. */
    List<Map<String, Object>> feed(Section s, User u, String base) {
        List<Map<String, Object>> items = new ArrayList<>();
        User owner = "profile".equals(s.feedType) && s.userid != null ? store.user(s.userid) : null;
        for (String id : COVER.equals(s.remoteid) && u != null ? u.sections
                : owner != null ? store.magazinesOf(owner).stream().map(magazine -> magazine.remoteid).toList() : List.of(s.remoteid)) {
            Section from = store.section(id);
            if (from != null && (!COVER.equals(id) || u == null)) {
                for (Item i : from.items) items.add(item(i, from.remoteid, base));
            }
        }
        if (COVER.equals(s.remoteid) || owner != null) items.sort((a, b) -> Long.compare((Long) b.get("dateCreated"), (Long) a.get("dateCreated")));
        return items;
    }

    /**
     * With 45 entries and a limit of 20, pageKey 20 gives entries 20 to 39 and pageKey "40".
     * pageKey 40 then gives entries 40 to 44 and a null pageKey, which ends the paging. A missing
     * or non-numeric pageKey arrives as -1 from number and is clamped to 0.
     */
    static Map<String, Object> page(List<?> all, int from, int limit, String field, Object... kv) {
        from = Math.max(0, Math.min(from, all.size()));
        int to = Math.min(all.size(), from + limit);
        Map<String, Object> answer = ok(kv);
        answer.put(field, new ArrayList<>(all.subList(from, to)));
        answer.put("pageKey", to < all.size() ? String.valueOf(to) : null);
        return answer;
    }

    /** A sign-in token: an api token made by getApiToken, or an outside sign-in's "signin:provider:email". */
    User tokenUser(String token) {
        String uid = store.apiTokens.get(token);
        if (uid != null) return store.user(uid);
        String[] parts = token.split(":", 3);
        User u = parts.length == 3 && parts[0].equals("signin") ? store.userByName(parts[2]) : null;
        return u != null && parts[2].equalsIgnoreCase(u.email) ? u : null;
    }

    /** Outside credentials given as a token: an outside sign-in's "signin:provider:email", or an api token. */
    boolean outsideToken(String token) {
        String[] parts = token.split(":", 3);
        // Only the token's shape is checked: any signin:provider:x with a non-empty x passes, even
        // when no user has that email. loginWithToken then links the service to the userid caller,
        // not to a user the token names. With no userid, the answer is 1106 "Sign in first".
        return store.apiTokens.containsKey(token) || parts.length == 3 && parts[0].equals("signin") && !parts[2].isEmpty();
    }

    static Account account(User u, String service) {
        return u.services.stream().filter(a -> a.service.equals(service)).findFirst().orElse(null);
    }

    /** The user's connected account at the service, or the request ends with an error. */
    static Account linked(User u, String service) throws Stop {
        Account a = u == null ? null : account(u, service);
        if (a == null || !a.connected) throw new Stop(fail(UNKNOWN_USER, "No " + service + " account is connected"));
        return a;
    }

    /** Links the service to the signed-in user (its catalog sections join the user's) and answers the user. */
    Map<String, Object> connect(User u, String service, String base) {
        if (u == null) return notSignedIn();
        Account a = account(u, service);
        if (a == null) {
            u.services.add(a = new Account());
            a.service = service;
            a.serviceUserid = store.newId(service);
            a.screenname = u.username;
        }
        a.connected = true;
        a.needsRelogin = false;
        for (Section s : store.catalog) {
            if (service.equals(s.service) && !u.sections.contains(s.remoteid)) {
                u.sections.add(s.remoteid);
                u.syncToken++;
            }
        }
        return userInfo(u, base);
    }

    /** The outside account at the service with this user name, whoever's entry holds it. */
    Account outside(String service, String username) {
        for (User u : store.users) {
            Account a = account(u, service);
            if (a != null && username.equalsIgnoreCase(a.username)) return a;
        }
        return null;
    }

    /** Checks an outside service's user name and password; links the service to the signed-in user me. */
    Map<String, Object> outsideLogin(User me, String service, String username, String password, String base) {
        Account a = outside(service, username);
        if (a == null) return loginFailure(UNKNOWN_USER, 2, "No " + service + " account named " + username);
        // Passwords are compared as the plain strings held in the store.
        return password.equals(a.password) ? connect(me, service, base) : loginFailure(WRONG_PASSWORD, 1, "Wrong password");
    }

    static boolean canEdit(Section magazine, User u) {
        return magazine != null && u != null && (u.uid.equals(magazine.userid) || magazine.contributors.contains(u.uid));
    }

    /** The caller's own magazine or board, or the request ends with an error. */
    Section owned(Req r, String key, String what) throws Stop {
        String remoteid = r.need(key);
        Section s = store.section(remoteid);
        if (s == null || !what.equals(s.feedType) || r.user == null || !r.user.uid.equals(s.userid)) {
            throw new Stop(fail(404, "You have no " + what + " " + remoteid));
        }
        return s;
    }

    Section section(Req r) throws Stop {
        String remoteid = r.need("sectionid");
        Section s = store.section(remoteid);
        User owner = remoteid.startsWith("auth/profile/") ? store.user(remoteid.substring(13)) : null;
        if (s == null && owner != null) { // A user's profile, made when first asked for: their magazines' items.
            s = newSection(remoteid, owner.name, "profile", owner.uid);
            s.service = "flipboard";
            s.imageURL = owner.image;
        }
        if (s == null) throw new Stop(fail(404, "No section " + remoteid));
        return s;
    }

    Section newSection(String remoteid, String title, String feedType, String userid) {
        Section s = new Section();
        s.remoteid = remoteid;
        s.title = title;
        s.feedType = feedType;
        s.userid = userid;
        store.catalog.add(s);
        return s;
    }

    Item newItem(String prefix, User u, String title, String url) {
        Item item = new Item();
        item.id = store.newId(prefix);
        item.title = title;
        item.sourceURL = url;
        item.authorDisplayName = u.name;
        item.authorUsername = u.username;
        item.dateCreated = System.currentTimeMillis() / 1000;
        return item;
    }

    Map<String, Object> favorites(Req r) throws Stop {
        return ok("lastUpdatedSequenceId", r.u().favoritesSequence, "favorites", tocs(r.user.favorites, r.base));
    }

    /** Sections of the outside services the user has connected (one service, or all). */
    Object serviceSections(Req r, String service) throws Stop {
        User me = r.u();
        if (service != null) linked(me, service);
        List<Object> sections = new ArrayList<>();
        for (Section s : store.catalog) {
            Account a = s.service == null ? null : account(me, s.service);
            if (a != null && a.connected && (service == null || service.equals(s.service))) sections.add(toc(s, r.base));
        }
        return page(sections, r.number("pageKey"), PAGE_SIZE, "sections");
    }

    /** One handler for each of the space-separated paths. */
    private void on(String paths, Handler handler) {
        for (String path : paths.split(" ")) routes.put(path, handler);
    }

    /** Login paths answer 418 while the store is in maintenance. */
    private Handler auth(Handler handler) {
        // While store.maintenance is set, every wrapped login path answers 418 before its handler
        // or any parameter check runs.
        return r -> store.maintenance ? new Raw(418, "text/plain", "maintenance".getBytes(UTF_8), null) : handler.handle(r);
    }

    private void routeAll() {
        on("/v1/flipboard/login", auth(r -> {
            String username = r.need("username"), password = r.need("password");
            User u = store.userByName(username);
            return u == null ? loginFailure(UNKNOWN_USER, 2, "No account named " + username)
                    : password.equals(u.password) ? userInfo(u, r.base) : loginFailure(WRONG_PASSWORD, 1, "Wrong password");
        }));
        on("/v1/flipboard/loginWithToken", auth(r -> {
            String service = r.need("service");
            return outsideToken(r.need("access_token")) ? connect(r.user, service, r.base)
                    : loginFailure(INVALID_TOKEN, 3, "The " + service + " sign-in was not accepted");
        }));
        Handler xauth = auth(r -> {
            Store.Service config = r.p("loginService") == null ? null : store.service(r.p("loginService"));
            for (Store.Service s : store.services) {
                if (config == null && s.authenticationEndPoint != null && r.path.startsWith("/" + s.authenticationEndPoint)) config = s;
            }
            if (config == null) throw missing("loginService");
            String key = config.authenticationUserNameKey != null ? config.authenticationUserNameKey : "username";
            return outsideLogin(r.user, config.id, r.need(key), r.need("password"), r.base);
        });
        on("/v1/users/xauthLogin", xauth);
        store.services.stream().filter(s -> s.authenticationEndPoint != null).forEach(s -> on("/" + s.authenticationEndPoint, xauth));
        on("/v1/flipboard/updateAccountProfile", auth(r -> {
            User me = r.u();
            String username = r.p("username");
            if (username != null && !username.equalsIgnoreCase(me.username)) {
                if (store.userByName(username) != null) return fail(DUPLICATE, "The user name " + username + " is taken");
                me.username = username;
            }
            if (r.p("realName") != null) me.name = r.p("realName");
            if (r.p("image") != null) me.image = r.p("image");
            if (r.p("description") != null) me.description = r.p("description");
            return userInfo(me, r.base);
        }));
        on("/v1/flipboard/removeService", r -> {
            String service = r.need("service");
            linked(r.user, service).connected = false;
            r.user.sections.removeIf(id -> store.section(id) != null && service.equals(store.section(id).service));
            r.user.syncToken++;
            return ok();
        });
        on("/v1/users/getApiToken", r -> {
            // The token has the form api-<client_id>-<new id> and is kept in apiTokens, so
            // tokenUser and outsideToken accept it on later requests.
            String token = "api-" + r.need("client_id") + "-" + store.newId(r.u().uid);
            store.apiTokens.put(token, r.user.uid);
            return ok("access_token", token);
        });
        on("/v1/users/convertToken", r -> {
            User u = tokenUser(r.need("token"));
            if (u == null) return fail(INVALID_TOKEN, "Unknown token");
            Map<String, Object> answer = userInfo(u, r.base);
            answer.put("userid", u.uid);
            return answer;
        });
        // Service login pages (web mode)
        on("/v1/users/services", r -> {
            String service = r.need("loginService");
            if (store.service(service) == null) return html(404, "<p>Unknown service " + escape(service) + "</p>");
            if (r.p("token") != null) {
                return yoyo(outsideToken(r.p("token")) ? connect(r.user, service, r.base) : fail(INVALID_TOKEN, "Unknown token"));
            }
            String cancel = "flipboard://yoyo?json=" + enc(gson.toJson(fail(1103, "cancelled")));
            return html(200, "<h1>Sign in to " + escape(store.service(service).name) + "</h1>"
                    + "<form method=\"post\" action=\"/v1/users/servicesSubmit\">"
                    + "<input type=\"hidden\" name=\"loginService\" value=\"" + escape(service) + "\">"
                    + "<input type=\"hidden\" name=\"subscribe\" value=\"" + "true".equals(r.p("subscribe")) + "\">"
                    + "<input type=\"hidden\" name=\"userid\" value=\"" + escape(String.valueOf(r.p("userid"))) + "\">"
                    + "<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Sign in</button></form><a id=\"cancel\" href=\"" + cancel + "\">Cancel</a>");
        });
        on("/v1/users/servicesSubmit", r -> {
            String service = r.need("loginService"), username = r.need("username"), password = r.need("password");
            Account a = outside(service, username);
            if ("nytimes".equals(service) && a != null && password.equals(a.password)) {
                // The NYT's own login ends on its success page with the NYT-S value, which the app hands to nytimesCallback.
                return new Raw(302, "text/html; charset=utf-8", new byte[0], r.base + "/nytimes/success.html?NYT-S=" + enc(a.username));
            }
            return yoyo(outsideLogin(r.user, service, username, password, r.base));
        });
        on("/v1/users/nytimesCallback", r -> {
            r.parse(URI.create(r.need("url")).getRawQuery());
            String cookie = r.p("NYT-S");
            return yoyo(cookie == null || outside("nytimes", cookie) == null ? fail(INVALID_TOKEN, "No NYT-S sign-in in the url")
                    : connect(r.user, "nytimes", r.base));
        });
        // Social
        on("/v1/social/commentary", r -> {
            List<Object> items = new ArrayList<>();
            for (String oid : r.needAll("oid")) {
                items.add(m("id", oid, "commentary", store.comments.stream().filter(c -> c.oid.equals(oid)).toList()));
            }
            return ok("items", items);
        });
        on("/v1/social/compose /v1/social/shareWithComment", r -> {
            boolean plain = r.path.startsWith("/v1/social/compose");
            String text = r.need(plain ? "message" : "text");
            User me = r.u();
            Item original = plain ? null : store.item(r.need("oid"));
            if (!plain && original == null) return fail(404, "No item " + r.p("oid"));
            Map<String, Object> responses = new LinkedHashMap<>();
            List<Section> magazines = new ArrayList<>();
            for (String target : r.needAll("target")) {
                Section magazine = store.section(target);
                Account a = account(me, magazine != null && magazine.service != null ? magazine.service : target);
                if (magazine != null && "magazine".equals(magazine.feedType) && canEdit(magazine, me)) {
                    magazines.add(magazine);
                } else if (a == null || !a.connected || a.needsRelogin) {
                    responses.put(target, a != null && a.connected ? m("action", "relogin", "service", a.service)
                            : m("action", "error", "message", "Can't post to " + target));
                }
            }
            if (!responses.isEmpty()) {
                return fail(400, "Could not post to " + String.join(", ", responses.keySet()), "targetResponses", responses);
            }
            List<String> ids = new ArrayList<>();
            for (Section magazine : magazines) {
                String url = r.p("url") != null ? r.p("url") : original != null ? original.sourceURL : null;
                Item post = newItem("post", me, original != null ? original.title : text, url);
                post.text = text;
                post.imageURL = original != null ? "/img/" + enc(original.id) + ".png" : null;
                post.service = r.p("service");
                magazine.items.add(0, post);
                ids.add(post.id);
            }
            return ok("ids", ids);
        });
        on("/v1/social/share", r -> {
            String oid = r.need("oid");
            return store.item(oid) == null ? fail(404, "No item " + oid) : ok("shareCount", store.shares.merge(oid, 1, Integer::sum));
        });
        on("/v1/social/like /v1/social/unlike", r -> {
            String oid = r.need("oid");
            Item item = store.item(oid);
            User me = r.u();
            if (item == null) return fail(404, "No item " + oid);
            Account a = item.service == null ? null : account(me, item.service);
            if (a != null && a.connected && a.needsRelogin) {
                return fail(401, "Sign in to " + a.service + " again", "action", "relogin", "service", a.service);
            }
            var likers = store.likes.computeIfAbsent(oid, k -> new LinkedHashSet<>());
            if (r.path.startsWith("/v1/social/like")) likers.add(me.uid); else likers.remove(me.uid);
            return ok("likeCount", likers.size());
        });
        on("/v1/social/save", r -> {
            String service = r.need("service"), url = r.need("url");
            linked(r.u(), service);
            r.user.saved.add(m("service", service, "url", url, "title", r.p("title"), "oid", r.p("oid")));
            return ok();
        });
        on("/v1/social/read /v1/social/unread", r -> {
            r.need("sectionid");
            User me = r.u();
            List<String> oids = r.needAll("oid");
            if (r.path.startsWith("/v1/social/read")) me.readItems.addAll(oids); else me.readItems.removeAll(oids);
            return ok("readCount", me.readItems.size());
        });
        on("/v1/social/followers /v1/social/follows /v1/social/suggestedFollows /v1/social/suggestedFollowsFromEmail", r -> {
            String other = r.p("serviceUserid");
            User whose = other != null ? store.user(other) : r.user;
            if (whose == null) return other != null ? fail(UNKNOWN_USER, "Unknown user") : notSignedIn();
            List<String> emails = r.path.startsWith("/v1/social/suggestedFollowsFromEmail") ? r.needAll("email") : null;
            List<Object> people = new ArrayList<>();
            for (User u : store.users) {
                boolean in = r.path.startsWith("/v1/social/followers") ? u.follows.contains(whose.uid)
                        : r.path.startsWith("/v1/social/follows") ? whose.follows.contains(u.uid)
                        : u != whose && !whose.follows.contains(u.uid) && (emails == null || u.email != null && emails.contains(sha1(u.email)));
                if (in) {
                    people.add(m("userid", u.uid, "username", u.username, "name", u.name, "remoteid", "auth/profile/" + u.uid,
                            "feedType", "profile", "imageUrl", img(u.image, "user-" + u.uid, r.base)));
                }
            }
            if ("true".equals(r.p("showStaffPicks")) && !r.path.startsWith("/v1/social/follow")) {
                store.catalog.stream().filter(s -> "publisher".equals(s.feedType)).forEach(s -> people.add(toc(s, r.base)));
            }
            return page(people, r.number("pageKey"), PAGE_SIZE, "items");
        });
        on("/v1/social/getMyShareLists", r -> serviceSections(r, r.need("service")));
        store.services.stream().filter(s -> s.subsectionMethodName != null).forEach(s -> on("/" + s.subsectionMethodName, r -> serviceSections(r, null)));
        // Magazines
        on("/v1/flipboard/uploadImage", r -> {
            if (r.body.length == 0) throw missing("image bytes");
            String id = store.newId("upload");
            store.images.put(id, r.body);
            store.imageTypes.put(id, r.contentType == null ? "application/octet-stream" : r.contentType);
            if ("Avatar".equals(r.p("type")) && r.user != null) r.user.image = "/img/" + id;
            return ok("result", r.base + "/img/" + id);
        });
        on("/v1/curator/createMagazine", r -> {
            String title = r.need("title");
            User me = r.u();
            if (store.magazinesOf(me).stream().anyMatch(s -> title.equalsIgnoreCase(s.title) && me.uid.equals(s.userid))) {
                return fail(DUPLICATE, "You already have a magazine named " + title);
            }
            Section magazine = newSection("sid/magazine/" + store.newId(me.uid), title, "magazine", me.uid);
            magazine.service = r.p("service");
            magazine.description = r.p("description");
            magazine.magazineCategory = r.p("magazineCategory");
            magazine.magazineVisibility = r.p("magazineVisibility") == null ? "public" : r.p("magazineVisibility");
            magazine.link = r.p("link");
            return ok("section", toc(magazine, r.base));
        });
        on("/v1/curator/editMagazine", r -> {
            Section magazine = owned(r, "target", "magazine");
            List<String> keys = r.needAll("key"), values = r.all("value");
            if (keys.size() != values.size()) return fail(400, keys.size() + " keys but " + values.size() + " values");
            for (int i = 0; i < keys.size(); i++) {
                String value = values.get(i);
                switch (keys.get(i)) {
                    case "title" -> magazine.title = value;
                    case "description" -> magazine.description = value;
                    case "magazineVisibility" -> magazine.magazineVisibility = value;
                    case "magazineCategory" -> magazine.magazineCategory = value;
                    case "magazineContributorsCanInviteOthers" -> {
                        if (!value.equals("true") && !value.equals("false")) return fail(400, keys.get(i) + " must be true or false");
                        magazine.magazineContributorsCanInviteOthers = Boolean.parseBoolean(value);
                    }
                    case "coverItemId" -> {
                        if (!value.isEmpty() && magazine.items.stream().noneMatch(it -> it.id.equals(value))) return fail(404, "No item " + value);
                        magazine.coverItemId = value.isEmpty() ? null : value;
                    }
                    case "imageURL" -> magazine.imageURL = value.isEmpty() ? null : value;
                    default -> {
                        return fail(400, "Unknown key " + keys.get(i));
                    }
                }
            }
            return ok("section", toc(magazine, r.base));
        });
        on("/v1/curator/destroyMagazine", r -> {
            Section magazine = owned(r, "target", "magazine");
            store.catalog.remove(magazine);
            for (User u : store.users) {
                u.sections.remove(magazine.remoteid);
                if (u.favorites.remove(magazine.remoteid)) u.favoritesSequence++;
            }
            return ok();
        });
        on("/v1/social/destroy", r -> {
            String oid = r.need("oid"), target = r.need("target");
            Section magazine = store.section(target);
            if (!canEdit(magazine, r.user)) return fail(404, "You can't edit " + target);
            if (!magazine.items.removeIf(i -> i.id.equals(oid))) return fail(404, "No item " + oid + " in " + target);
            if (oid.equals(magazine.coverItemId)) magazine.coverItemId = null;
            return ok();
        });
        on("/v1/curator/removeContributor", r -> {
            String target = r.need("target"), contributor = r.need("contributorid");
            Section magazine = store.section(target);
            if (magazine == null || r.user == null || !(r.user.uid.equals(magazine.userid) || r.user.uid.equals(contributor))) {
                return fail(404, "You can't edit " + target);
            }
            return magazine.contributors.remove(contributor) ? ok() : fail(404, contributor + " is not a contributor of " + target);
        });
        on("/v1/curator/acceptInvite", r -> {
            String target = r.need("sectionid"), token = r.need("token");
            User me = r.u();
            Section magazine = store.section(target);
            if (magazine == null || !magazine.inviteTokens.remove(token)) return fail(404, "No invite " + token + " to " + target);
            if (!magazine.contributors.contains(me.uid)) magazine.contributors.add(me.uid);
            return ok();
        });
        on("/v1/social/flipInto", r -> {
            String target = r.need("target"), url = r.need("url");
            Section magazine = store.section(target);
            if (!canEdit(magazine, r.user)) return fail(404, "You can't flip into " + target);
            Item item = newItem("flip", r.user, r.p("title"), url);
            magazine.items.add(0, item);
            return ok("id", item.id);
        });
        on("/v1/social/toggleBlockUser /v1/social/reportUser", r -> {
            User me = r.u();
            boolean block = r.path.startsWith("/v1/social/toggleBlockUser");
            String other = r.need(block ? "blockuserid" : "reportuserid");
            if (store.user(other) == null) return fail(404, "No user " + other);
            if (!block) {
                store.reports.add(m("uid", me.uid, "reported", other, "sectionid", r.p("sectionid")));
                return ok();
            }
            var blocked = store.blocks.computeIfAbsent(me.uid, k -> new LinkedHashSet<>());
            return ok("blocked", !blocked.remove(other) && blocked.add(other));
        });
        on("/v1/social/reserveURL", r -> ok("result", r.base + "/@" + r.u().username + "/" + store.newId("m")));
        on("/v1/users/sourceMagazineURL", r -> {
            String url = r.need("url");
            for (Section s : store.catalog) {
                if ("magazine".equals(s.feedType) && url.equals(s.link)) return ok("result", s.remoteid, "magazine", toc(s, r.base));
            }
            return fail(404, "No magazine at " + url);
        });
        on("/v1/social/sectionSearch", this::search);
        // The FlapNetwork interface
        on("/v1/flipboard/userState", r -> {
            User me = r.u();
            return ok("userInfo", userInfo(me, r.base).get("userInfo"), "sections", tocs(me.sections, r.base),
                    "magazines", store.magazinesOf(me).stream().map(s -> toc(s, r.base)).toList(),
                    "favorites", tocs(me.favorites, r.base), "lastUpdatedSequenceId", me.favoritesSequence, "syncToken", me.syncToken);
        });
        on("/v1/flipboard/addSection", r -> {
            String remoteid = r.need("sectionid");
            User me = r.u();
            Section s = store.section(remoteid);
            if (s == null) {
                s = newSection(remoteid, r.need("title"), r.p("feedType"), null);
                s.imageURL = r.p("imageURL");
            }
            if (!me.sections.contains(remoteid)) {
                me.sections.add(remoteid);
                me.syncToken++;
            }
            return ok("section", toc(s, r.base));
        });
        // The user's sections in the given order; ones the request leaves out keep their order at the end.
        on("/v1/flipboard/moveSection", r -> {
            List<String> order = r.needAll("sectionid");
            User me = r.u();
            me.sections.sort(Comparator.comparingInt(id -> order.contains(id) ? order.indexOf(id) : order.size()));
            me.syncToken++;
            return ok();
        });
        on("/v1/flipboard/removeSection", r -> {
            String remoteid = r.need("sectionid");
            if (!r.u().sections.remove(remoteid)) return fail(404, "You don't follow " + remoteid);
            r.user.syncToken++;
            return ok();
        });
        on("/v1/social/shortenSection", r -> {
            String remoteid = section(r).remoteid, code = store.newId("s");
            store.shortLinks.put(code, remoteid);
            return ok("result", r.base + "/s/" + code);
        });
        on("/v1/curator/createBoard", r -> {
            String title = r.need("title"), rootTopic = r.need("rootTopic");
            User me = r.u();
            if (me.sections.stream().map(store::section).anyMatch(s -> s != null && "board".equals(s.feedType) && rootTopic.equals(s.rootTopic))) {
                return fail(DUPLICATE, "You already have a board for " + title);
            }
            Section board = newSection("sid/board/" + store.newId(me.uid), title, "board", me.uid);
            board.rootTopic = rootTopic;
            setTopics(board, r.all("topicid"), false);
            me.sections.add(board.remoteid);
            me.syncToken++;
            return ok("board", toc(board, r.base));
        });
        on("/v1/curator/updateBoard", r -> {
            Section board = owned(r, "sectionid", "board");
            setTopics(board, r.needAll("topicid"), true);
            return ok("section", toc(board, r.base));
        });
        on("/v1/boards/topics", r -> ok("topics", store.catalog.stream().filter(s -> "topic".equals(s.feedType)).map(s -> m(
                "remoteid", s.remoteid, "title", s.title, "service", s.service, "feedType", s.feedType, "customizationType",
                store.catalog.stream().anyMatch(p -> "publisher".equals(p.feedType) && p.topics.contains(s.rootTopic)) ? "topics" : "none")).toList()));
        on("/v1/content/guide", r -> {
            Section section = section(r);
            String remoteid = section.remoteid, topic = section.rootTopic != null ? section.rootTopic : remoteid;
            List<Object> publishers = new ArrayList<>(), topics = new ArrayList<>();
            for (Section s : store.catalog) {
                if ("publisher".equals(s.feedType) && (s.topics.contains(topic) || s.topics.contains(remoteid))) {
                    publishers.add(toc(s, r.base));
                } else if ("topic".equals(s.feedType) && !s.remoteid.equals(topic) && !s.remoteid.equals(remoteid)) {
                    topics.add(toc(s, r.base));
                }
            }
            return ok("groups", List.of(m("groupid", "publishers", "title", "Sources", "sections", publishers),
                    m("groupid", "topics", "title", "More topics", "sections", topics)));
        });
        on("/v1/social/favorites", this::favorites);
        on("/v1/social/addFavorite", r -> {
            String remoteid = r.need("sectionid");
            User me = r.u();
            if (me.favorites.contains(remoteid)) return fail(DUPLICATE, remoteid + " is a favorite already");
            if (store.section(remoteid) == null) newSection(remoteid, r.need("title"), null, null).imageURL = r.p("imageURL");
            me.favorites.add(remoteid);
            me.favoritesSequence++;
            return favorites(r);
        });
        on("/v1/social/removeFavorites", r -> {
            List<String> ids = r.needAll("sectionid");
            if (!r.u().favorites.removeAll(ids)) return fail(404, "None of " + ids + " is a favorite");
            r.user.favoritesSequence++;
            return favorites(r);
        });
        on("/v1/social/moveFavorite", r -> {
            int from = Integer.parseInt(r.need("from")), to = Integer.parseInt(r.need("to"));
            List<String> favorites = r.u().favorites;
            int size = favorites.size();
            if (from < 0 || from >= size || to < 0 || to >= size) return fail(400, "Index out of range (0.." + (size - 1) + ")");
            favorites.add(to, favorites.remove(from));
            r.user.favoritesSequence++;
            return favorites(r);
        });
        on("/v1/social/notifications /v1/social/markNotificationsRead", r -> {
            List<String> ids = r.path.startsWith("/v1/social/mark") ? r.needAll("id") : null;
            User me = r.u();
            List<Store.Notification> mine = new ArrayList<>();
            for (Store.Notification n : store.notifications) {
                if (n.uid.equals(me.uid)) {
                    n.read |= ids != null && ids.contains(n.id);
                    mine.add(n);
                }
            }
            mine.sort((a, b) -> Long.compare(b.dateCreated, a.dateCreated));
            return ok("unreadCount", mine.stream().filter(n -> !n.read).count(), "items", ids == null ? mine : null);
        });
        on("/v1/static/services", r -> ok("services", store.services));
        on("/v1/sections/feed", r -> {
            Section s = section(r);
            if (COVER.equals(s.remoteid) && r.user == null) return notSignedIn();
            int limit = r.number("limit");
            return page(feed(s, r.user, r.base), r.number("pageKey"), limit < 0 ? PAGE_SIZE : Math.max(1, limit), "items", "section", toc(s, r.base));
        });
        on("/v1/usage", r -> {
            if (r.body.length == 0) throw missing("body");
            Store.Upload upload = new Store.Upload();
            upload.uid = r.p("userid");
            upload.body = new String(r.body, UTF_8);
            store.usage.add(upload);
            return ok("count", store.usage.size());
        });
        // Any status for plain requests: /v1/status/<code>; the request is kept.
        on("/v1/status", r -> {
            // /v1/status/503 answers 503 with an empty body. A code that is not a number, or a
            // bare /v1/status with no fourth segment, throws here and becomes a 500.
            int status = Integer.parseInt(r.path.split("/")[3]);
            store.rawRequests.add(r.method + " " + r.path + " " + new String(r.body, UTF_8));
            return new Raw(status, "text/plain", new byte[0], null);
        });
        // Uploaded images, else a generated placeholder
        on("/img", r -> {
            String name = r.path.substring(5);
            byte[] uploaded = store.images.get(name);
            return uploaded != null ? new Raw(200, store.imageTypes.get(name), uploaded, null) : new Raw(200, "image/png", placeholder(name), null);
        });
    }

    /** A board's topics and their items; with strict, an unknown topic is an error. */
    void setTopics(Section board, List<String> topics, boolean strict) throws Stop {
        board.topics = new ArrayList<>();
        board.items = new ArrayList<>();
        for (String topic : topics) {
            Section s = store.section(topic);
            if (s == null && strict) throw new Stop(fail(404, "No topic " + topic));
            if (s != null) {
                board.topics.add(topic);
                board.items.addAll(s.items);
            }
        }
    }

    static String sha1(String email) throws Exception {
        byte[] plain = (email.toLowerCase(Locale.US) + "friend").getBytes(UTF_8);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(plain));
    }

    /**
     * Sections and people whose title holds q. nostream=true: {stream:[category...]}, else a flat array.
     * categories=medium/medium2 keep 3 a category, see_more=category all of one, autosuggest 5 that start with q.
     */
    Object search(Req r) throws Stop {
        if (r.p("q") == null) throw missing("q");
        String q = r.p("q").trim().toLowerCase(Locale.US), categories = r.p("categories"), seeMore = r.p("see_more");
        boolean autosuggest = "autosuggest".equals(categories);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Section s : store.catalog) {
            if (s.title != null && !COVER.equals(s.remoteid) && !"board".equals(s.feedType) && !"private".equals(s.magazineVisibility)) {
                User owner = s.userid == null ? null : store.user(s.userid);
                found.add(m("title", s.title, "feedType", s.feedType == null ? "topic" : s.feedType, "remoteid", s.remoteid,
                        "service", s.service, "imageURL", img(s.imageURL, s.remoteid.replace('/', '_'), r.base),
                        "description", s.description, "magazineAuthor", owner == null ? null : owner.name));
            }
        }
        for (User u : store.users) {
            found.add(m("title", u.name, "feedType", "profile", "remoteid", "auth/profile/" + u.uid,
                    "imageURL", img(u.image, "user-" + u.uid, r.base), "description", u.description));
        }
        Map<String, List<Map<String, Object>>> byCategory = new LinkedHashMap<>();
        for (Map<String, Object> item : found) {
            String title = ((String) item.get("title")).toLowerCase(Locale.US);
            String category = autosuggest ? "autosuggest" : (String) item.get("feedType");
            if ((autosuggest ? title.startsWith(q) : title.contains(q)) && (seeMore == null || seeMore.equals(category))) {
                item.put("category", category);
                byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(item);
            }
        }
        int keep = autosuggest ? 5 : seeMore != null || categories == null ? Integer.MAX_VALUE : 3;
        List<Object> stream = new ArrayList<>(), flat = new ArrayList<>();
        byCategory.forEach((category, items) -> {
            List<Map<String, Object>> kept = items.subList(0, Math.min(keep, items.size()));
            stream.add(m("category", category, "categoryTitle", categoryTitle(category), "searchResultItems", kept,
                    "moreResult", items.size() > keep && "medium2".equals(categories) ? category : null));
            flat.addAll(kept);
        });
        return "true".equals(r.p("nostream")) ? ok("stream", stream) : flat;
    }

    static String categoryTitle(String category) {
        return switch (category) {
            case "topic" -> "Topics";
            case "magazine" -> "Magazines";
            case "profile" -> "People";
            case "publisher" -> "Sources";
            case "autosuggest" -> "Suggestions";
            default -> category.substring(0, 1).toUpperCase(Locale.US) + category.substring(1);
        };
    }

    /** The end of a service login: the page moves to the app's callback with the answer as JSON. */
    Raw yoyo(Map<String, Object> answer) {
        String target = "flipboard://yoyo?json=" + enc(gson.toJson(answer));
        return new Raw(302, "text/html; charset=utf-8", html(302, "<a id=\"done\" href=\"" + escape(target) + "\">Continue</a>").body, target);
    }

    static Raw html(int status, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
        return new Raw(status, "text/html; charset=utf-8", page.getBytes(UTF_8), null);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain 160x120 PNG in a colour taken from the name, so each picture differs. */
    static byte[] placeholder(String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int hash = name.hashCode();
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Each channel is 0x40 plus seven bits of the name's hashCode, so it stays within 64..191.
        // For example, the name "a" (hashCode 97) gives red 161, green 64 and blue 64, and the
        // white 80x40 block below sits centred on it.
        g.setColor(new Color(0x40 + (hash & 0x7f), 0x40 + ((hash >> 8) & 0x7f), 0x40 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillRect(40, 40, 80, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
