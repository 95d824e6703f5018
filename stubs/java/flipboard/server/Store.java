package flipboard.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The local server's in-memory data, seeded from stubs/seed.json; tests read and change it directly. */
public class Store {
    public static class User {
        public String uid, username, password, name, email, image, description;
        public Map<String, Integer> experiments = new HashMap<>();
        public List<String> sections = new ArrayList<>(), favorites = new ArrayList<>(), follows = new ArrayList<>();
        public int favoritesSequence;
        public List<Account> services = new ArrayList<>();
        public Set<String> readItems = new LinkedHashSet<>();
        public List<Map<String, Object>> saved = new ArrayList<>();
        public long syncToken;
    }

    public static class Account {
        public String service, username, password, serviceUserid, screenname;
        public boolean connected, needsRelogin;
    }

    public static class Section {
        public String remoteid, title, service, feedType, description, rootTopic, userid, magazineVisibility,
                magazineCategory, coverItemId, imageURL, link;
        public boolean magazineContributorsCanInviteOthers;
        /** topics: what a publisher writes about (content guides); inviteTokens: each accepted once. */
        public List<String> topics = new ArrayList<>(), contributors = new ArrayList<>(), inviteTokens = new ArrayList<>();
        public List<Item> items = new ArrayList<>();
    }

    public static class Item {
        public String id, type = "post", title, text, service, sourceURL, authorDisplayName, authorUsername, imageURL;
        public long dateCreated;
        public List<Item> items;
    }

    public static class Comment {
        public String id, oid, uid, text;
        public long dateCreated;
    }

    public static class Notification {
        public String id, uid, type, text, sectionid;
        public long dateCreated;
        public boolean read;
    }

    public static class Service {
        public String id, name, authenticationMode, authenticationEndPoint, authenticationUserNameKey, subsectionMethodName;
        public int loginPageTabletPortraitWidth, loginPageTabletPortraitHeight, loginPageTabletLandscapeWidth, loginPageTabletLandscapeHeight;
    }

    public static class Upload {
        public String uid, body;
    }

    public List<User> users = new ArrayList<>();
    public List<Section> catalog = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public List<Service> services = new ArrayList<>();

    public final List<Upload> usage = new ArrayList<>();
    public final Map<String, Set<String>> likes = new HashMap<>(), blocks = new HashMap<>();
    public final Map<String, Integer> shares = new HashMap<>();
    public final Map<String, String> shortLinks = new HashMap<>(), apiTokens = new HashMap<>(), imageTypes = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    public final List<String> rawRequests = new ArrayList<>();
    public final List<Map<String, Object>> reports = new ArrayList<>();
    /** While set, the login calls answer 418. */
    public boolean maintenance;
    private int nextId = 1;

    public static Store load(Path seed) throws IOException {
        try (Reader reader = Files.newBufferedReader(seed)) {
            return new Gson().fromJson(reader, Store.class);
        }
    }

    /** stubs/seed.json from the project or one of its modules. */
    public static Path defaultSeed() {
        Path path = Paths.get("stubs/seed.json");
        return Files.exists(path) ? path : Paths.get("../stubs/seed.json");
    }

    public synchronized String newId(String prefix) {
        return prefix + "-" + nextId++;
    }

    public User user(String uid) {
        return users.stream().filter(u -> u.uid.equals(uid)).findFirst().orElse(null);
    }

    public User userByName(String name) {
        return users.stream().filter(u -> name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email)).findFirst().orElse(null);
    }

    public Section section(String remoteid) {
        return catalog.stream().filter(s -> s.remoteid.equals(remoteid)).findFirst().orElse(null);
    }

    public Item item(String id) {
        return catalog.stream().flatMap(s -> s.items.stream()).filter(i -> i.id.equals(id)).findFirst().orElse(null);
    }

    public Service service(String id) {
        return services.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null);
    }

    public List<Section> magazinesOf(User user) {
        return catalog.stream().filter(s -> "magazine".equals(s.feedType) && (user.uid.equals(s.userid) || s.contributors.contains(user.uid))).toList();
    }
}
