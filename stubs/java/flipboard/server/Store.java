package flipboard.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local server's in-memory data, seeded from stubs/seed.json. Tests read and change it directly
 * ({@code server.store}); every answer of {@link LocalServer} is computed from it.
 */
public class Store {

    /** A user of the local backend, with the password the login calls check. */
    public static class User {
        public String uid;
        public String username;
        public String password;
        public String name;
        public String email;
        public String image;
        public String description;
        public Map<String, Integer> experiments = new HashMap<>();
        /** The user's sections in order, the cover first (remote ids of the catalog). */
        public List<String> sections = new ArrayList<>();
        public List<String> favorites = new ArrayList<>();
        public int favoritesSequence;
        public List<String> follows = new ArrayList<>();
        /** Accounts at outside services; {@code connected} when linked to this user. */
        public List<Account> services = new ArrayList<>();
        public Set<String> readItems = new LinkedHashSet<>();
        public List<Map<String, String>> saved = new ArrayList<>();
        public long syncToken;
    }

    public static class Account {
        public String service;
        public String username;
        public String password;
        public String serviceUserid;
        public String screenname;
        public boolean connected;
        /** The outside service asks this user to sign in again (compose/like answer "relogin"). */
        public boolean needsRelogin;
    }

    /** A section of the catalog: topic, publisher feed, magazine (with {@code userid} its owner) or the cover. */
    public static class Section {
        public String remoteid;
        public String title;
        public String service;
        public String feedType;
        public String description;
        public String rootTopic;
        public String userid;
        public String magazineVisibility;
        public String magazineCategory;
        public boolean magazineContributorsCanInviteOthers;
        public String coverItemId;
        public String imageURL;
        public String link;
        /** For content guides: the topics a publisher writes about. */
        public List<String> topics = new ArrayList<>();
        public List<String> contributors = new ArrayList<>();
        /** Open invitations to contribute, each accepted once. */
        public List<String> inviteTokens = new ArrayList<>();
        public List<Item> items = new ArrayList<>();
    }

    public static class Item {
        public String id;
        public String type = "post";
        public String title;
        public String text;
        public String service;
        public String sourceURL;
        public String authorDisplayName;
        public String authorUsername;
        public String imageURL;
        public long dateCreated;
        /** The children of a "group" item. */
        public List<Item> items;
    }

    public static class Comment {
        public String id;
        public String oid;
        public String uid;
        public String text;
        public long dateCreated;
    }

    public static class Notification {
        public String id;
        public String uid;
        public String type;
        public String text;
        public String sectionid;
        public long dateCreated;
        public boolean read;
    }

    /** An outside service with its login config, as the app's ConfigService reads it. */
    public static class Service {
        public String id;
        public String name;
        public String authenticationMode;
        public String authenticationEndPoint;
        public String authenticationUserNameKey;
        public String subsectionMethodName;
        public int loginPageTabletPortraitWidth;
        public int loginPageTabletPortraitHeight;
        public int loginPageTabletLandscapeWidth;
        public int loginPageTabletLandscapeHeight;
    }

    /** A usage upload as it reached the server. */
    public static class Upload {
        public String uid;
        public String contentType;
        public String body;
        public long time;
    }

    public List<User> users = new ArrayList<>();
    public List<Section> catalog = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public List<Service> services = new ArrayList<>();

    // State made by requests (not in the seed).
    public final List<Upload> usage = new ArrayList<>();
    public final Map<String, Set<String>> likes = new HashMap<>();
    public final Map<String, Integer> shares = new HashMap<>();
    public final Map<String, String> shortLinks = new HashMap<>();
    public final Map<String, String> apiTokens = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, String> imageTypes = new HashMap<>();
    public final List<String> reservedUrls = new ArrayList<>();
    public final List<String> rawRequests = new ArrayList<>();
    /** Users each user blocked, by uid. */
    public final Map<String, Set<String>> blocks = new HashMap<>();
    /** Reports of users: reporter uid, reported uid, section. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    /** While set, the login calls answer 418 (maintenance). */
    public boolean maintenance;
    private int nextId = 1;

    public static Store load(Path seed) throws IOException {
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Store.class);
        }
    }

    /** stubs/seed.json, looked for from the working directory (the project or one of its modules). */
    public static Path defaultSeed() {
        for (String candidate : new String[]{"stubs/seed.json", "../stubs/seed.json"}) {
            Path path = Paths.get(candidate);
            if (Files.exists(path)) {
                return path;
            }
        }
        throw new IllegalStateException("stubs/seed.json not found from " + Paths.get("").toAbsolutePath());
    }

    public synchronized String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    public User user(String uid) {
        for (User u : users) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    public User userByName(String name) {
        for (User u : users) {
            if (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    public Section section(String remoteid) {
        for (Section s : catalog) {
            if (s.remoteid.equals(remoteid)) {
                return s;
            }
        }
        return null;
    }

    public Item item(String id) {
        for (Section s : catalog) {
            for (Item i : s.items) {
                if (i.id.equals(id)) {
                    return i;
                }
            }
        }
        return null;
    }

    public Service service(String id) {
        for (Service s : services) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public List<Section> magazinesOf(User user) {
        List<Section> result = new ArrayList<>();
        for (Section s : catalog) {
            if ("magazine".equals(s.feedType) && (user.uid.equals(s.userid) || s.contributors.contains(user.uid))) {
                result.add(s);
            }
        }
        return result;
    }
}
