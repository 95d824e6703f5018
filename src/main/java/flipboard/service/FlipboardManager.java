package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The app singleton, created by the Application class: the app context and preferences, the device
 * ids, the signed-in user, the backend clients, schedulers and app-wide settings.
 */
public class FlipboardManager {
    public static final String EXTRA_NEW_USER = "extra_new_user";
    public static final String PREF_KEY_FROM_BRIEFING = "from_briefing";
    public static final String PREF_KEY_REFERRING_CAMPAIGN = "referring_campaign";
    static final String PREF_KEY_UID = "uid";

    public static FlipboardManager instance;

    public enum HomeLayout {
        HOME_CAROUSEL, TOC
    }

    /** What the user's sections observers are told. */
    public enum SectionsEvent {
        RESET_SECTIONS
    }

    public enum AppMode {
        NORMAL("normal"), MAGAZINE("magazine");

        public final String modeName;

        AppMode(String modeName) {
            this.modeName = modeName;
        }
    }

    /** The app version and the device, as sent to the server. */
    public static class AppInfo {
        private final String version;

        AppInfo(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }

        public String getDeviceName() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
    }

    /** The in-app browser's state. */
    public static class Browser {
        private String currentUrl;

        public String getCurrentUrl() {
            return currentUrl;
        }

        public void setCurrentUrl(String url) {
            currentUrl = url;
        }
    }

    /** Named background schedulers, one thread each. */
    public static class NamedSchedulers {
        private final Map<String, Scheduler> schedulers = new HashMap<>();

        public synchronized Scheduler named(String name) {
            Scheduler scheduler = schedulers.get(name);
            if (scheduler == null) {
                scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
                schedulers.put(name, scheduler);
            }
            return scheduler;
        }
    }

    /** Steps recorded for crash reports. */
    public static class DebugState {
        public final List<String> breadcrumbs = Collections.synchronizedList(new ArrayList<String>());
    }

    /** What the user was looking at, for crash reports. */
    public static class CrashInfo {
        public String lastSectionId;
        public String lastItemId;
        public String lastItemSourceUrl;
        public String lastEnteredScreen;
    }

    public static class LoadMoreSettings {
        public LoadMoreMode mode = LoadMoreMode.PULL_TO_LOAD;
    }

    /** A content edition (a locale's content guide). */
    public static class Edition {
        public final String locale;

        public Edition(String locale) {
            this.locale = locale;
        }
    }

    public final Context appContext;
    public final SharedPreferences sharedPreferences;
    public final String udid;
    public final String tuuid;
    public final int versionCode;
    private final AppInfo appInfo;
    /** The signed-in user; account is the same object. */
    public final User user;
    public final User account;
    /** The backend client; flap, flapClient and networkClient are the same object. */
    public final FlapClient flap;
    public final FlapClient flapClient;
    public final FlapClient networkClient;
    public final FlapService flapService;
    public final HttpRequests httpRequests;
    public final NetworkManager networkManager;
    public final FirebaseAnalytics analytics;
    public final FirebaseAnalytics firebaseAnalytics;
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
        instance = this;
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        udid = readOrCreateId("udid");
        tuuid = readOrCreateId("tuuid");
        PackageInfo packageInfo = null;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        versionCode = packageInfo != null ? packageInfo.versionCode : 0;
        appInfo = new AppInfo(packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "0");
        if (!sharedPreferences.contains("activated_version")) {
            sharedPreferences.edit().putString("activated_version", appInfo.getVersion()).apply();
        }
        user = new User(sharedPreferences.getString(PREF_KEY_UID, User.ANONYMOUS_UID));
        account = user;
        httpRequests = new HttpRequests();
        networkManager = new NetworkManager(appContext);
        flap = new FlapClient(appContext);
        flapClient = flap;
        networkClient = flap;
        flapService = new FlapService(appContext);
        analytics = FirebaseAnalytics.getInstance(appContext);
        firebaseAnalytics = analytics;
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return instance.sharedPreferences;
    }

    private String readOrCreateId(String key) {
        String id = sharedPreferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(key, id).apply();
        }
        return id;
    }

    public User getUser() {
        return user;
    }

    public User getCurrentAccount() {
        return user;
    }

    public FlapClient getApi() {
        return flap;
    }

    public HttpRequests getHttpRequests() {
        return httpRequests;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public Browser getBrowser() {
        return browser;
    }

    public NamedSchedulers getSchedulers() {
        return schedulers;
    }

    public String getClientId() {
        return "android";
    }

    /** The version the app had when it was first started on this device. */
    public String activatedVersion() {
        return sharedPreferences.getString("activated_version", appInfo.getVersion());
    }

    public boolean isTablet() {
        return (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's diagonal in inches. */
    public float getScreenSize() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }

    public boolean isMagazineMode() {
        return appMode == AppMode.MAGAZINE;
    }

    /** The former home screen (the sections grid) instead of the carousel. */
    public boolean isLegacyHomeEnabled() {
        return homeLayout == HomeLayout.TOC;
    }

    /** Whether the home screen has a page before the first section: the sections grid of the TOC layout. */
    public boolean hasExtraStartPage() {
        return homeLayout == HomeLayout.TOC;
    }

    public boolean isLoggedOut() {
        return user.isAnonymous();
    }

    /** Busy while the user's state is being read. */
    public boolean isBusy() {
        return user.isSyncing();
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public List<Section> getSections() {
        return user.getSections();
    }

    /** The user's sections and every section known to the app. */
    public List<Section> getAllSections() {
        return user.getSections();
    }

    public List<Section> getCachedSections() {
        return user.getSections();
    }

    public void refreshSections(List<Section> sections) {
        SectionsKt.refreshSections(sections, true, 3);
    }

    public void addSectionsObserver(SectionsObserver<FlipboardManager, SectionsEvent, Object> observer) {
        sectionsObservers.add(observer);
    }

    public void removeSectionsObserver(SectionsObserver<FlipboardManager, SectionsEvent, Object> observer) {
        sectionsObservers.remove(observer);
    }

    void notifySectionsObservers(SectionsEvent event, Object argument) {
        for (SectionsObserver<FlipboardManager, SectionsEvent, Object> observer : sectionsObservers) {
            observer.onEvent(this, event, argument);
        }
    }

    /** One outside service's login settings, from the server's service list (read once). */
    public ConfigService getServiceConfig(String serviceId) {
        synchronized (serviceConfigs) {
            if (serviceConfigs.isEmpty()) {
                try {
                    FlapNetwork.ServicesResult result = flap.getNetwork().getServices().toBlocking().first();
                    if (result.services != null) {
                        for (ConfigService service : result.services) {
                            serviceConfigs.put(service.id, service);
                        }
                    }
                } catch (RuntimeException e) {
                    return null;
                }
            }
            return serviceConfigs.get(serviceId);
        }
    }

    /**
     * After the user signed in to an outside service: reads the user's state again and hands the
     * service's section (null when the user has none) to the observer.
     */
    public void loginService(final String serviceId, UserInfo info, String navFrom, final SectionsObserver observer) {
        user.sync(new Runnable() {
            @Override
            public void run() {
                Section serviceSection = null;
                for (Section section : user.getSections()) {
                    if (serviceId.equals(section.getService())) {
                        serviceSection = section;
                        break;
                    }
                }
                observer.onLoginResult(FlipboardManager.this, serviceSection, null);
            }
        });
    }

    /** Signs the user out of an outside service and drops its sections. */
    public void signOut(String serviceId) {
        flapService.removeService(user, serviceId);
        user.removeSectionsOfService(serviceId);
        UserInfo info = user.getUserInfo();
        if (info != null && info.myServices != null) {
            for (java.util.Iterator<flipboard.model.TocSection> it = info.myServices.iterator(); it.hasNext(); ) {
                if (serviceId.equals(it.next().service)) {
                    it.remove();
                }
            }
        }
    }
}
