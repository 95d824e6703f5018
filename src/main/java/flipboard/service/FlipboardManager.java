/*
 * Holds the app-wide state built once in the constructor: application context, default shared
 * preferences, two persisted install ids, version info, the User, a single FlapClient under
 * several field names, FlapService and analytics. The constructor stores itself in the static
 * instance first, and static helpers such as getPreferences depend on that having happened. Many
 * accessors are aliases of one object, and the section lists come straight from the User. Sections
 * observers sit in a copy-on-write list. The server's service list is fetched on first use and
 * cached.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import com.google.firebase.analytics.FirebaseAnalytics;
import flipboard.gui.section.LoadMoreMode;
import flipboard.io.HttpRequests;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.toolbox.NetworkManager;
import flipboard.toolbox.SectionsObserver;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/** The app singleton, made by the Application class: context, preferences, device ids, user, backend clients. */
public class FlipboardManager {
    public static final String EXTRA_NEW_USER = "extra_new_user";
    public static final String PREF_KEY_FROM_BRIEFING = "from_briefing";
    public static final String PREF_KEY_REFERRING_CAMPAIGN = "referring_campaign";
    /**
     * Holds the signed-in user's id; read in the constructor, with User.ANONYMOUS_UID when absent.
     */
    static final String PREF_KEY_UID = "uid";

    /**
     * Static and not volatile; null until the constructor runs, then the latest manager built.
     */
    public static FlipboardManager instance;

    public enum HomeLayout { HOME_CAROUSEL, TOC }

    public enum SectionsEvent { RESET_SECTIONS }

    public enum AppMode {
        NORMAL("normal"), MAGAZINE("magazine");
        public final String modeName;
        AppMode(String modeName) { this.modeName = modeName; }
    }

    public static class AppInfo {
        final String version;
        AppInfo(String version) { this.version = version; }
        public String getVersion() { return version; }
        public String getDeviceName() { return Build.MANUFACTURER + " " + Build.MODEL; }
    }

    public static class Browser {
        public String currentUrl;
        public void setCurrentUrl(String url) { currentUrl = url; }
    }

    /** Background schedulers, one thread per name. */
    public static class NamedSchedulers {
        private final Map<String, Scheduler> schedulers = new HashMap<>();

        /**
         * Makes a single-thread executor the first time a name is asked for and returns that same
         * scheduler afterwards, so all work under one name runs in order on one thread;
         * synchronized so two first callers of a name can't each make one.
         */
        public synchronized Scheduler named(String name) {
            if (!schedulers.containsKey(name)) schedulers.put(name, Schedulers.from(Executors.newSingleThreadExecutor()));
            return schedulers.get(name);
        }
    }

    public static class DebugState {
        /**
         * Wrapped in a synchronized list so pages on any thread can add breadcrumbs.
         */
        public final List<String> breadcrumbs = Collections.synchronizedList(new ArrayList<String>());
    }

    public static class CrashInfo {
        public String lastSectionId, lastItemId, lastItemSourceUrl, lastEnteredScreen;
    }

    public static class LoadMoreSettings {
        public LoadMoreMode mode = LoadMoreMode.PULL_TO_LOAD;
    }

    public static class Edition {
        public String locale;
    }

    public final Context appContext;
    public final SharedPreferences sharedPreferences;
    /**
     * Random UUID strings made on the first run and kept in shared preferences, so they stay the
     * same across launches.
     */
    public final String udid, tuuid;
    public final int versionCode;
    private final AppInfo appInfo;
    /** account is the same User. */
    public final User user, account;
    /** The one backend client under its three names. */
    public final FlapClient flap, flapClient, networkClient;
    public final FlapService flapService;
    public final HttpRequests httpRequests = new HttpRequests();
    public final NetworkManager networkManager;
    public final FirebaseAnalytics analytics, firebaseAnalytics;
    public final DebugState debugState = new DebugState();
    public final CrashInfo crashInfo = new CrashInfo();
    public final LoadMoreSettings loadMoreSettings = new LoadMoreSettings();
    public HomeLayout homeLayout = HomeLayout.HOME_CAROUSEL;
    public AppMode appMode = AppMode.NORMAL;
    public Edition currentEdition;
    public long syncToken;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NamedSchedulers schedulers = new NamedSchedulers();
    private final Browser browser = new Browser();
    private final Map<String, ConfigService> serviceConfigs = new HashMap<>();
    private final List<SectionsObserver<FlipboardManager, SectionsEvent, Object>> sectionsObservers = new CopyOnWriteArrayList<>();

    public FlipboardManager(Context context) {
        // Set before anything else so objects built below can already reach the manager through
        // instance.
        instance = this;
        appContext = context.getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        udid = readOrCreateId("udid");
        tuuid = readOrCreateId("tuuid");
        // If the package lookup fails, info stays null, versionCode becomes 0 and the version
        // string "0".
        PackageInfo info = null;
        try {
            info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception ignored) {
        }
        versionCode = info != null ? info.versionCode : 0;
        appInfo = new AppInfo(info != null && info.versionName != null ? info.versionName : "0");
        // Written only when missing, so the key keeps the version from the first launch while
        // later launches leave it alone.
        if (!sharedPreferences.contains("activated_version")) {
            sharedPreferences.edit().putString("activated_version", appInfo.version).apply();
        }
        // user and account are one object; the uid comes from preferences or falls back to the
        // anonymous uid.
        user = account = new User(sharedPreferences.getString(PREF_KEY_UID, User.ANONYMOUS_UID));
        networkManager = new NetworkManager(appContext);
        // One FlapClient assigned to all three fields, so they share its short-link cache and its
        // OkHttp client.
        flap = flapClient = networkClient = new FlapClient();
        flapService = new FlapService(appContext);
        analytics = firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
    }

    public static FlipboardManager getInstance() { return instance; }

    public static SharedPreferences getPreferences() { return instance.sharedPreferences; }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * the getString just after sees the new UUID.
     */
    private String readOrCreateId(String key) {
        if (!sharedPreferences.contains(key)) {
            sharedPreferences.edit().putString(key, UUID.randomUUID().toString()).apply();
        }
        return sharedPreferences.getString(key, null);
    }

    public User getUser() { return user; }

    public User getCurrentAccount() { return user; }

    public FlapClient getApi() { return flap; }

    public HttpRequests getHttpRequests() { return httpRequests; }

    public AppInfo getAppInfo() { return appInfo; }

    public Browser getBrowser() { return browser; }

    public NamedSchedulers getSchedulers() { return schedulers; }

    public String getClientId() { return "android"; }

    /** The app version when the app first ran on this device. */
    public String activatedVersion() { return sharedPreferences.getString("activated_version", appInfo.version); }

    /**
     * Masks out the size bits of screenLayout; large and xlarge both count, since the check is >=
     * SCREENLAYOUT_SIZE_LARGE.
     */
    public boolean isTablet() {
        return (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's diagonal in inches. */
    public float getScreenSize() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Turns each side into inches and takes the hypotenuse, e.g. 1080x1920 pixels at 420 dpi
        // gives 2.571 and 4.571 inches, about 5.25.
        return (float) Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    public boolean isMagazineMode() { return appMode == AppMode.MAGAZINE; }

    public boolean isLegacyHomeEnabled() { return homeLayout == HomeLayout.TOC; }

    /** The TOC layout has the sections grid before the first section. */
    public boolean hasExtraStartPage() { return homeLayout == HomeLayout.TOC; }

    public boolean isLoggedOut() { return user.isAnonymous(); }

    public boolean isBusy() { return user.syncing; }

    /**
     * Queues the runnable on the main thread's looper.
     */
    public void post(Runnable runnable) { mainHandler.post(runnable); }

    public List<Section> getSections() { return user.getSections(); }

    public List<Section> getAllSections() { return user.getSections(); }

    public List<Section> getCachedSections() { return user.getSections(); }

    public void refreshSections(List<Section> sections) { SectionsKt.refreshSections(sections, true, 3); }

    public void addSectionsObserver(SectionsObserver<FlipboardManager, SectionsEvent, Object> observer) { sectionsObservers.add(observer); }

    public void removeSectionsObserver(SectionsObserver<FlipboardManager, SectionsEvent, Object> observer) { sectionsObservers.remove(observer); }

    /**
     * The copy-on-write list lets an observer add or remove observers from inside onEvent without
     * disturbing this loop.
     */
    void notifySectionsObservers(SectionsEvent event) {
        for (SectionsObserver<FlipboardManager, SectionsEvent, Object> observer : sectionsObservers) {
            observer.onEvent(this, event, null);
        }
    }

    /** An outside service's login settings, from the server's service list (read once, on the io scheduler). */
    public ConfigService getServiceConfig(String serviceId) {
        // The lock is held across the blocking network call, so concurrent callers wait for the
        // one fetch instead of starting their own.
        synchronized (serviceConfigs) {
            if (serviceConfigs.isEmpty()) {
                try {
                    // Blocks the calling thread until the io-scheduler request gives its first
                    // answer; an error, a missing answer or a null services list surfaces as a
                    // RuntimeException.
                    for (ConfigService service : flap.getNetwork().getServices().subscribeOn(Schedulers.io()).toBlocking().first().services) {
                        serviceConfigs.put(service.id, service);
                    }
                } catch (RuntimeException e) {
                    // The cache stays empty after a failure, so the next call asks the server
                    // again; an empty list from the server also leads to a refetch each time.
                    return null;
                }
            }
            return serviceConfigs.get(serviceId);
        }
    }

    /** After an outside service's login: reads the user's state again, hands the service's section (or null) on. */
    public void loginService(final String serviceId, UserInfo info, String navFrom, final SectionsObserver observer) {
        // The lookup waits until the user's sync finishes, so it sees the section list as the
        // server now has it.
        user.sync(new Runnable() {
            @Override
            public void run() {
                Section found = null;
                for (Section section : user.getSections()) {
                    // The found == null check keeps the first section of that service; later
                    // matches are ignored.
                    if (found == null && serviceId.equals(section.getService())) found = section;
                }
                // found is null when the sync brought no section of that service.
                observer.onLoginResult(FlipboardManager.this, found, null);
            }
        });
    }

    /** Signs out of an outside service and drops its sections and its account from the user's services. */
    public void signOut(String serviceId) {
        // Tells the server first, then drops the matching local sections, then the service's
        // entries in the cached user info.
        flapService.removeService(user, serviceId);
        user.removeSectionsOfService(serviceId);
        UserInfo info = user.getUserInfo();
        if (info != null && info.myServices != null) info.myServices.removeIf(account -> serviceId.equals(account.service));
    }
}
