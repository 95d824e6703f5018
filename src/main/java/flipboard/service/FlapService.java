/*
 * Builds and sends the app's requests to its API server over OkHttp, and reports each result to a
 * caller-supplied callback. A public method on the service, or a caller working directly, fills in
 * a request object and calls schedule(). That runs execute() on an RxJava io-scheduler thread,
 * where the request builds a URL with buildApiUrl, makes a blocking call, parses the JSON body and
 * calls back. buildApiUrl joins the current baseUrl, the user id and the device and locale fields,
 * and appendParams then adds the caller's key/value pairs. baseUrl is read from shared preferences
 * at construction and is replaced whenever that preference changes, so requests built later use
 * the new host.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import rx.Observable;

import flipboard.experiments.Experiments;
import flipboard.io.HttpRequests;
import flipboard.json.JsonIterator;
import flipboard.json.JsonParser;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.toolbox.ActivityUtil;
import flipboard.toolbox.JsonUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.util.Log2;
import flipboard.util.UserSyncHelper;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import rx.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the shared per-app settings that every request needs: base URL, client id and device
 * identity through the manager singleton. Each request is an inner class, so its execute() can
 * reach buildApiUrl and the live baseUrl of the service that created it. Callbacks are invoked on
 * the io thread that ran the request, not on the caller's thread.
 */
public class FlapService {

    /**
     * Shared logger for every request type in this class. Several request types log their complete
     * URL at debug level, and a few pass it through stripQuery first.
     */
    public static final Log2 LOG = Log2.create("flap");

    /**
     * Read once from the manager singleton at construction. getApiToken takes its own clientId
     * parameter, which shadows this field inside that method.
     */
    public final String clientId;
    final Context context;
    final FlipboardManager flipboardManager;
    /**
     * Host prefix that buildApiUrl puts in front of every path. The preference listener can
     * rewrite it at any time, and each request reads it when its URL is built, not when the
     * request object is created.
     */
    String baseUrl;
    private SharedPreferences.OnSharedPreferenceChangeListener baseUrlListener; // preferences hold listeners weakly

    /**
     * Loads the base URL from the private "flipboard_settings" preferences and falls back to the
     * production host when the stored value does not parse as an HttpUrl. It then registers a
     * listener so that later edits to that preference take effect without a restart.
     */
    FlapService(final Context context) {
        this.flipboardManager = FlipboardManager.getInstance();
        this.context = context;
        this.clientId = FlipboardManager.getInstance().getClientId();
        SharedPreferences preferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        baseUrl = preferences.getString("server_baseurl", "https://fbprod.flipboard.com");
        // HttpUrl.parse returns null for anything it cannot read as an http or https URL. In that
        // case the user is told with a long toast, and the hard-coded default replaces the stored
        // value for this instance only, while the stored preference stays as it was.
        if (HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(FlipboardManager.getInstance().appContext, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
            baseUrl = "https://fbprod.flipboard.com";
        }
        // The listener is stored in baseUrlListener as well as registered. The field keeps it
        // reachable for as long as this service lives, so the registration stays in effect.
        preferences.registerOnSharedPreferenceChangeListener(baseUrlListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Every other preference key is ignored. When "server_baseurl" is removed,
                // getString returns the production default, so baseUrl goes back to that host.
                if (key.equals("server_baseurl")) {
                    baseUrl = sharedPreferences.getString("server_baseurl", "https://fbprod.flipboard.com");
                }
            }
        });
    }

    /**
     * Password login that runs in the background. rememberAccount is forced to true, and
     * LoginRequest.requestUrl uses that flag as the Boolean guard that adds
     * forgetCurrentAccount=true to the query. The callback is always reached through AuthCallback,
     * so transport errors arrive as onFailure.
     */
    public final void login(Account2 session, String username, String password, AuthCallback callback) {
        LoginRequest request = new LoginRequest(session);
        request.callback = callback;
        request.username = username;
        request.password = password;
        request.rememberAccount = true;
        request.schedule();
    }

    /**
     * Token login for the current account, not for a passed-in session. The endpoint path is fixed
     * here, and the scheduled request is returned so the caller can hold a reference to it.
     */
    public final LoginWithTokenRequest loginWithToken(String service, String accessToken, final ResponseCallback<UserInfo> callback) {
        Account2 currentAccount = flipboardManager.getCurrentAccount();
        return new LoginWithTokenRequest(currentAccount).start(service, accessToken, "/v1/flipboard/loginWithToken", callback);
    }

    /**
     * Sends removeService with a null callback. RemoveServiceRequest checks for that null before
     * every callback call, so the outcome of this call is only visible in the log.
     */
    public final void removeService(Account2 session, String service) {
        RemoveServiceRequest request = new RemoveServiceRequest(session);
        request.service = service;
        request.callback = null;
        request.schedule();
    }

    /** Searches in one of the {@link SearchMode} modes; seeMore names the category that MEDIUM_SEE_MORE gives in full. */
    public final void search(String query, int mode, String seeMore, SearchCallback callback) {
        // Runs the search as the manager's current account instead of taking a session. The
        // callback receives results on the io thread through SearchCallback.
        SearchRequest request = new SearchRequest(flipboardManager.getCurrentAccount());
        request.query = query;
        request.mode = mode;
        request.seeMore = seeMore;
        request.callback = callback;
        request.schedule();
    }

    /**
     * Commentary lookup for a list of object ids. Each id becomes its own repeated oid query
     * parameter, and pageKey is left null so no paging parameter is sent.
     */
    public final void getCommentary(Account2 session, List<String> oids, CommentaryCallback callback) {
        new CommentaryRequest(session).start(oids, "/v1/social/commentary", callback);
    }

    /**
     * A null postId makes the request a plain compose call. A non-null postId turns it into
     * shareWithComment on that post. The current account is used, not a passed-in session.
     */
    public final void composeMessage(String postId, String message, String service,
                                     List<String> accounts, String url, Section section, ShareCallback callback) {
        new ComposeRequest(FlipboardManager.getInstance().getCurrentAccount(), postId, section).start(message, service, accounts, url, callback);
    }

    public final void reserveUrl(Account2 session, ResponseCallback<Map<String, Object>> callback) {
        new ReserveUrlRequest(session).start(callback);
    }

    /**
     * The endpoint comes from the service config's subsectionMethodName, and ListsRequest puts a
     * "/" in front of it. pageKey is passed straight through for paging.
     */
    public final void getSectionLists(Account2 session, ConfigService configService, String pageKey, SectionListCallback callback) {
        new ListsRequest(session).start(configService.subsectionMethodName, pageKey, callback);
    }

    public final ShareListsRequest getShareLists(Account2 session, ConfigService configService, SectionListCallback callback) {
        return new ShareListsRequest(session).start(configService, callback);
    }

    /**
     * An empty collection sends nothing and never calls the callback, so callers must not wait for
     * a reply in that case.
     */
    public final void markRead(Account2 session, final String sectionId, final String service, final Collection<FeedItem> items, final ResponseCallback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new ReadStateRequest(session).markRead(sectionId, service, items, callback);
        }
    }

    /**
     * Same empty-collection rule as markRead. No service parameter is set here, so the unread URL
     * carries none.
     */
    public final void markUnread(Account2 session, final String sectionId, final Collection<FeedItem> items, final ResponseCallback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new ReadStateRequest(session).markUnread(sectionId, items, callback);
        }
    }

    public final void removeContributor(String magazineId, String contributorId, final ResponseCallback<Map<String, Object>> callback) {
        new RemoveContributorRequest(FlipboardManager.getInstance().getCurrentAccount()).start(magazineId, contributorId, callback);
    }

    /**
     * A null item is allowed and takes the branch in PromoteCoverRequest that sends coverItemId
     * with an empty value instead of an item id.
     */
    public final void promoteToCover(Account2 session, String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
        new PromoteCoverRequest(session).start(magazineId, item, callback);
    }

    public final void getApiToken(Account2 session, String clientId, ResponseCallback<Map<String, Object>> callback) {
        new ApiTokenRequest(session).start(clientId, callback);
    }

    /**
     * Appends a query string straight onto url, so the given url must not already carry a query.
     * Chinese locales are mapped through resolveLocale, and userid is added only for signed-in
     * sessions.
     */
    public final String buildLocalizedUrl(String url, Account2 session) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(url);
        Locale defaultLocale = Locale.getDefault();
        String language = defaultLocale.getLanguage();
        String localeName = defaultLocale.toString();
        String lang = resolveLocale(language, localeName);
        // The screen size is formatted with one decimal place, so a size of 5.0 gives
        // screensize=5.0. The device name, lang and locale are URL-encoded, while udid, tuuid and
        // version are inserted as they are.
        sb.append(StringUtil.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f", flipboardManager.udid, flipboardManager.tuuid, FlipboardManager.getInstance().getAppInfo().getVersion(), UrlUtil.encode(FlipboardManager.getInstance().getAppInfo().getDeviceName()), UrlUtil.encode(lang), UrlUtil.encode(localeName), FlipboardManager.getInstance().getScreenSize()));
        // Anonymous sessions send no userid at all, unlike buildApiUrl, which always sends one.
        if (!session.isAnonymous()) {
            sb.append("&userid=");
            sb.append(session.userId);
        }
        return sb.toString();
    }

    /**
     * Gives the lang value sent to the server. Taiwan and Hong Kong Chinese map to "zh-Hant", and
     * every other "zh" locale maps to "zh-Hans". For example, "zh_TW" gives "zh-Hant", "zh_CN"
     * gives "zh-Hans", and "en_US" with language "en" gives "en".
     */
    public static String resolveLocale(String language, String localeName) {
        String lang;
        // The test is on the full locale string, not on the language code, so a locale such as
        // "zh" with no country also takes the Simplified branch.
        if (localeName.startsWith("zh")) {
            if (localeName.equals("zh_TW") || localeName.equals("zh_HK")) {
                lang = "zh-Hant";
            } else {
                lang = "zh-Hans";
            }
        } else {
            lang = language;
        }
        return lang;
    }

    /**
     * Builds baseUrl + path + "/" + user id, then a fixed query of identity, version, device,
     * locale and job fields, then the caller's pairs through appendParams. A null session puts 0
     * in both the path segment and userid. tupleList must follow the pair layout that appendParams
     * reads.
     */
    public final String buildApiUrl(String path, Account2 session, Object... tupleList) {
        SharedPreferences preferences = FlipboardManager.getPreferences();
        Locale defaultLocale = Locale.getDefault();
        String language = defaultLocale.getLanguage();
        String localeName = defaultLocale.toString();
        // locale_cg is a separate content-guide locale that the user can set in preferences. Until
        // it is set, it matches the device locale string.
        String localeCg = preferences.getString("content_guide_locale", localeName);
        String jobId = FlipboardManager.getInstance().getHttpRequests().getJobId();
        String lang = resolveLocale(language, localeName);
        // Example: path "/v1/social/share" with userId 42 gives baseUrl +
        // "/v1/social/share/42?userid=42&udid=...&locale_cg=...&jobid=...". The path always comes
        // before the user id, so every endpoint here sees the id as its last path segment.
        StringBuilder sb = new StringBuilder(128)
                .append(baseUrl)
                .append(path)
                .append("/")
                .append(session == null ? 0 : session.userId)
                .append(StringUtil.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s", session == null ? 0 : session.userId, flipboardManager.udid, flipboardManager.tuuid, FlipboardManager.getInstance().getAppInfo().getVersion(), UrlUtil.encode(FlipboardManager.getInstance().getAppInfo().getDeviceName()), UrlUtil.encode(lang), UrlUtil.encode(localeName), FlipboardManager.getInstance().getScreenSize(), UrlUtil.encode(localeCg)))
                .append(String.format("&jobid=%s", jobId));
        // The fixed fields already start the query with "?", so every caller pair is joined with
        // "&".
        return appendParams(sb, tupleList);
    }

    // A Boolean placed before a key/value pair decides whether that pair is added at all.
    private static String appendParams(StringBuilder sb, Object... tupleList) {
        // Walks the varargs as (key, value) pairs, each optionally led by a Boolean. Each read
        // moves i forward, so a list that ends in the middle of a pair throws
        // ArrayIndexOutOfBoundsException. Keys are appended without encoding, and values go
        // through UrlUtil.encode on their toString().
        int i = 0;
        while (i < tupleList.length) {
            // Keys are used through toString(). Only a key slot holding a Boolean is treated as a
            // condition, so a Boolean in a value slot, such as showStaffPicks, is sent as "true"
            // or "false".
            Object key = tupleList[i++];
            if (key instanceof Boolean) {
                // Example: (false, "k", "v", "a", "1") skips k and v and then adds only &a=1. A
                // TRUE condition reads the key that follows it and goes on as if the Boolean were
                // not there.
                if (Boolean.FALSE.equals(key)) {
                    i++; // skip key
                    i++; // skip value
                    continue;
                }
                key = tupleList[i++]; // condition held, read the actual key
            }
            Object value = tupleList[i++];
            // A null value drops the whole pair. Optional fields rely on this: ("title", null)
            // adds nothing.
            if (value != null) {
                // Arrays and Lists become repeated keys. For example, ("target", ["x","y"]) gives
                // &target=x&target=y, and an empty list adds nothing. A null element inside the
                // array or list would throw on toString().
                if (value instanceof Object[]) {
                    for (Object v : (Object[]) value) {
                        sb.append("&").append(key).append('=').append(UrlUtil.encode(v.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object v : (List) value) {
                        sb.append("&").append(key).append('=').append(UrlUtil.encode(v.toString()));
                    }
                } else {
                    sb.append("&").append(key).append('=').append(UrlUtil.encode(value.toString()));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Shared GET-and-parse path for requests whose reply is a plain JSON map with a success flag.
     * Unlike most execute() bodies here, it does not clear the caller's callback. Exactly one of
     * onSuccess or onError is called on each path.
     */
    static void sendRequest(ResponseCallback<Map<String, Object>> callback, String url) {
        try {
            OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
            Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
            // Any status other than 200 is reported with the HTTP reason phrase. The body is not
            // read on that path.
            if (response.code() != 200) {
                callback.onError("Unexpected response from flap: " + response.message());
            } else {
                Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                if (map != null) {
                    // A missing success key counts as false, so a reply without it goes to onError
                    // with the server's errormessage, which may be null.
                    if (JsonUtil.getBoolean(map, "success", false)) {
                        callback.onSuccess(map);
                    } else {
                        callback.onError(JsonUtil.getString(map, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response for: " + url);
                }
            }
        } catch (IOException e) {
            // Network and body-read failures are logged and turned into onError, so callers never
            // see the IOException itself.
            LOG.error(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    // Drops the query part, which may carry credentials, from a URL that is about to be logged.
    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        return queryStart >= 0 ? url.substring(0, queryStart) : url;
    }

    /**
     * Membership test against the KnownServices.IDS collection.
     */
    public static boolean isKnownService(String service) {
        return KnownServices.IDS.contains(service);
    }

    /**
     * Base of every request type. The object is its own RxJava action, so schedule() makes it both
     * the emitted item and the subscriber that receives it.
     */
    public static abstract class BaseRequest implements rx.functions.Action1<Object> {
        final Account2 session;

        protected BaseRequest(Account2 session) {
            this.session = session;
        }

        @Override
        public void call(Object o) {
            execute();
        }

        public final void schedule() {
            // Observable.just(this) emits the request once. subscribeOn(io) moves that emission,
            // and so call() and execute(), onto an io-scheduler thread. schedule() therefore
            // returns at once, and any field set after it may or may not be seen by execute().
            Observable.just(this).subscribeOn(Schedulers.io()).subscribe(this);
        }

        protected abstract void execute();
    }

    /**
     * Login-style request whose reply is a UserInfo. Subclasses supply only the URL, and this
     * class handles the status switch, experiment setup and mapping to AuthCallback.
     */
    public abstract class AuthRequest extends BaseRequest {
        public AuthCallback callback;

        AuthRequest(Account2 session) {
            super(session);
        }

        protected abstract String requestUrl();

        @Override
        protected final void execute() {
            // Relies on the caller having set callback before schedule(). Any path below calls it
            // without a null check.
            assert (callback != null);
            String url = requestUrl();
            // Only the part before "?" is logged, because the query can hold the username and
            // password pairs.
            LOG.debug("flap: %s", stripQuery(url));
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // Status 200 is parsed as UserInfo, and status 418 goes to onMaintenance. Any
                // other status ends in onError, which AuthCallback turns into onFailure with code
                // 1100.
                switch (response.code()) {
                    case 200:
                        UserInfo ui = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), UserInfo.class);
                        if (ui != null) {
                            if (ui.success) {
                                Experiments.setExperiments(ui.experiments);
                                // The experiments from the reply are installed before the callback
                                // runs, so the callback sees them already active. If the reply
                                // wraps a nested userInfo, that object is passed on. Otherwise the
                                // top-level UserInfo is passed on.
                                callback.onSuccess(ui.userInfo != null ? ui.userInfo : ui);
                            } else {
                                // The sub-code comes from loginDetails.error when present, else
                                // -1. A null errormessage is replaced by an empty string so that
                                // onFailure always gets a non-null message.
                                int error = ui.loginDetails != null ? ui.loginDetails.error : -1;
                                String errorMessage = ui.errormessage != null ? ui.errormessage : "";
                                callback.onFailure(ui.errorcode, error, errorMessage);
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                        break;
                    case 418:
                        callback.onMaintenance();
                        break;
                    default:
                        callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // The callback is cleared on every path, including thrown IOExceptions, so the
                // request does not keep the caller's callback alive after it finishes.
                callback = null;
            }
        }
    }

    /**
     * Profile update that reports through the AuthRequest flow. Each of the four fields left null
     * is dropped from the query by appendParams, so only the fields that were set are sent.
     */
    public final class UpdateAccountProfileRequest extends AuthRequest {
        public String realName;
        public String image;
        public String description;
        public String username;

        public UpdateAccountProfileRequest(Account2 session) {
            super(session);
        }

        @Override
        protected String requestUrl() {
            return FlapService.this.buildApiUrl("/v1/flipboard/updateAccountProfile", session,
                    "realName", realName,
                    "image", image,
                    "description", description,
                    "username", username);
        }
    }

    private final class LoginRequest extends AuthRequest {
        String username;
        String password;
        boolean rememberAccount;

        LoginRequest(Account2 session) {
            super(session);
        }

        @Override
        protected String requestUrl() {
            // rememberAccount is the Boolean guard for the forgetCurrentAccount pair. When it is
            // true the URL ends &forgetCurrentAccount=true, and when it is false that pair is
            // skipped. login() always sets it to true.
            return FlapService.this.buildApiUrl("/v1/flipboard/login", session, "username", username, "password", password, rememberAccount,
                    "forgetCurrentAccount", true);
        }
    }

    /**
     * Username and password login against a service described by a ConfigService. The config can
     * rename the username parameter and can replace the endpoint.
     */
    public final class XAuthLoginRequest extends AuthRequest {
        ConfigService service;
        public String username;
        public String password;

        public XAuthLoginRequest(Account2 session, ConfigService service) {
            super(session);
            this.service = service;
        }

        @Override
        protected String requestUrl() {
            // The username key comes from the service config, encoded, when present. It falls back
            // to "username" otherwise.
            String usernameKey = service.authenticationUserNameKey != null ? UrlUtil.encode(service.authenticationUserNameKey) : "username";
            // With a config endpoint, the path is "/" followed by the encoded endpoint, and no
            // loginService pair is sent. Without one, the shared xauthLogin path is used with
            // loginService set to the config's id.
            if (service.authenticationEndPoint != null) {
                return FlapService.this.buildApiUrl("/" + UrlUtil.encode(service.authenticationEndPoint), session,
                        usernameKey, username,
                        "password", password);
            }
            return FlapService.this.buildApiUrl("/v1/users/xauthLogin", session,
                    usernameKey, username,
                    "password", password,
                    "loginService", service.id);
        }
    }

    /**
     * Unlinks a service from the account. It uses the same reply rules as sendRequest but guards
     * each callback call, because removeService() schedules it with a null callback.
     */
    private final class RemoveServiceRequest extends BaseRequest {
        String service;
        ResponseCallback<Map<String, Object>> callback;

        RemoveServiceRequest(Account2 session) {
            super(session);
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/flipboard/removeService", session, "service", service);
            // This debug line prints the full URL, not the stripQuery form.
            LOG.debug("Flap removeService: %s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // The body is read only when someone is listening. With a null callback the status
                // is neither checked nor reported.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                        if (map != null) {
                            if (JsonUtil.getBoolean(map, "success", false)) {
                                callback.onSuccess(map);
                            } else {
                                callback.onError(JsonUtil.getString(map, "errormessage"));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                // Runs even when callback was already null, so this request follows the
                // clear-after-run rule of the other request types.
                callback = null;
            }
        }
    }

    /**
     * Two-way result contract for most requests. Callers are invoked on the io thread that ran the
     * request, so UI work has to be handed to the main thread by the implementer.
     */
    public interface ResponseCallback<T> {
        void onSuccess(T t);

        void onError(String error);
    }

    public interface CommentaryCallback extends ResponseCallback<CommentaryResult> {
    }

    public interface SectionListCallback extends ResponseCallback<SectionListResult> {
    }

    /**
     * Callback for login-style requests. Transport errors and maintenance replies are folded into
     * onFailure, so implementers only handle success and onFailure.
     */
    public abstract static class AuthCallback implements ResponseCallback<UserInfo> {
        public abstract void onFailure(int errorCode, int errorSubCode, String responseData);

        @Override
        public final void onError(String error) {
            // Final, so every transport or parse error reaches onFailure with code 1100 and
            // sub-code -1, carrying the message text as responseData.
            onFailure(1100, -1, error);
        }

        /**
         * Can be overridden. By default it reports the same 1100 and -1 codes as a transport
         * error, with a fixed message.
         */
        public void onMaintenance() {
            onFailure(1100, -1, "Down for maintenance");
        }
    }

    /** A native (xauth) login's callback; its sign-in dialog tells the user the outcome. */
    public abstract static class XAuthLoginCallback extends AuthCallback {
        private final SignInDialog signInDialog;

        /**
         * The dialog is built on the application context, not the activity, so this callback does
         * not keep the activity itself alive.
         */
        public XAuthLoginCallback(android.app.Activity activity) {
            signInDialog = new SignInDialog(activity.getApplicationContext());
        }

        public SignInDialog getSignInDialog() {
            return signInDialog;
        }

        /**
         * Implementers handle a failure without codes or message. The three-argument onFailure
         * below drops all of them and calls this one.
         */
        public abstract void onFailure();

        @Override
        public void onFailure(int errorCode, int errorSubCode, String responseData) {
            onFailure();
        }
    }

    /**
     * Reports sign-in outcomes as short toasts on the stored context. Success and failure differ
     * only in the text passed in.
     */
    public static final class SignInDialog {
        private final Context context;

        SignInDialog(Context context) {
            this.context = context;
        }

        public void setSuccess(String text) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        public void setFailure(String text) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fire-and-forget request for a caller-built URL. It gets RetryingRequest's retry, form body
     * and user-agent handling, but it has no callback.
     */
    public final class RawRequest extends RetryingRequest {
        String url;

        RawRequest(Account2 session) {
            super(session);
        }

        @Override
        protected String requestUrl() {
            return url;
        }

        /**
         * Stores the URL and schedules the request in one step, so the URL must be complete when
         * this is called. A second call schedules another run.
         */
        public final RawRequest setUrl(String url) {
            this.url = url;
            schedule();
            return this;
        }
    }

    /**
     * Each constant carries the social endpoint path that FollowListRequest passes to buildApiUrl.
     */
    public enum FollowListType {
        FOLLOWERS("/v1/social/followers"),
        FOLLOWING("/v1/social/follows"),
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Request with no callback that retries on server errors. Each attempt rebuilds the request so
     * that the current experiment list and user agent are sent.
     */
    public abstract class RetryingRequest extends BaseRequest {
        /**
         * When false, which is the default, each attempt sends the form content type and, when
         * experiments are active, a POST body of ab_test fields. When true, neither is added and
         * the request stays a plain GET.
         */
        public boolean formPost = false;
        private final boolean parseResponse;

        RetryingRequest(Account2 session) {
            super(session);
            parseResponse = false;
        }

        protected abstract String requestUrl();

        @Override
        protected final void execute() {
            String url = requestUrl();
            try {
                // attempt counts requests made so far, plus one. The delay doubles after each
                // retry, starting at one second.
                int attempt = 1;
                int delayTimeMilliseconds = 1000;
                while (true) {
                    LOG.debug("URL %s", url);
                    Request.Builder requestBuilder = HttpRequests.newRequestBuilder().url(url);
                    if (!formPost) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        FormBody.Builder formBodyBuilder = new FormBody.Builder();
                        String abTests = Experiments.getActiveTests();
                        // With no active tests the request keeps its default GET method, and only
                        // the content-type header is added.
                        if (!JsonUtil.isEmpty(abTests)) {
                            // Active tests come as one comma-separated string. For example, "a,b"
                            // adds ab_test=a and ab_test=b to the POST body.
                            for (String abTest : abTests.split(",")) {
                                formBodyBuilder.add("ab_test", abTest);
                            }
                            FormBody body = formBodyBuilder.build();
                            requestBuilder.method("POST", body);
                        }
                    }
                    // The pair holds the default user-agent string and a flag. A true flag is
                    // logged as an unwanted performance event, and the request still goes ahead
                    // with that string.
                    Pair<String, Boolean> userAgentInfo = ActivityUtil.getDefaultUserAgent(context);
                    if (userAgentInfo.second) {
                        AppUsageManager.logPerformanceEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified");
                    }
                    String userAgentString = userAgentInfo.first;
                    // A null user agent is logged as an unwanted event instead of being sent. The
                    // HTTP client's own User-Agent then applies.
                    if (userAgentString != null) {
                        userAgentString = UserSyncHelper.sanitizeHeader(userAgentString);
                        requestBuilder.header("User-Agent", userAgentString);
                    } else {
                        AppUsageManager.logPerformanceEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_null");
                    }
                    HttpRequests requests = FlipboardManager.getInstance().getHttpRequests();
                    Response response = requests.client.newCall(requestBuilder.build()).execute();
                    // Worked order: the first 5xx reply makes attempt 2 and sleeps 1000 ms, and
                    // the second makes attempt 3 and sleeps 2000 ms. The third 5xx makes attempt
                    // 4, which fails the <= 3 test, so there are at most three requests in all.
                    attempt++;
                    try {
                        if (response.code() >= 500 && response.code() < 600 && attempt <= 3) {
                            try {
                                LOG.warning("RETRY attempt %s after %s ms: %s", attempt, delayTimeMilliseconds, url);
                                Thread.sleep(delayTimeMilliseconds);
                            } catch (Throwable t) {
                                Log2.ERROR.warning(t);
                                continue;
                            }
                            delayTimeMilliseconds *= 2;
                            continue;
                        } else if (response.code() != 200) {
                            new StringBuilder("Unexpected response: ").append(response.message());
                            return;
                        } else {
                            if (parseResponse) {
                                JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), FlintObject.class);
                            }
                            return;
                        }
                    } finally {
                        // Each attempt's response is closed in this finally block, including
                        // before a retry continues the loop.
                        response.close();
                    }
                }
            } catch (Exception e) {
                LOG.error(e);
                new StringBuilder("unexpected exception: ").append(e);
            }
        }
    }

    /**
     * Fetches a follower or following list for the endpoint chosen by type, which must be set
     * before schedule(). Emails are hashed on the device before they are sent, and the reply goes
     * through sendRequest.
     */
    public final class FollowListRequest extends BaseRequest {
        public List<String> emails;
        public String pageKey;
        public String userId;
        public String service = "flipboard";
        public boolean showStaffPicks;
        public ResponseCallback<Map<String, Object>> callback;
        public FollowListType type;

        public FollowListRequest(Account2 session) {
            super(session);
        }

        @Override
        protected final void execute() {
            // A null email list leaves hashedEmails null, so appendParams drops the email
            // parameter entirely. An empty list also adds nothing.
            List<String> hashedEmails = null;
            if (emails != null) {
                hashedEmails = new ArrayList();
                for (String email : emails) {
                    String hashedEmail = JsonUtil.hash(email.toLowerCase() + "friend");
                    hashedEmails.add(hashedEmail);
                }
            }
            // serviceUserid and pageKey are optional and are dropped when null. showStaffPicks is
            // always sent as true or false.
            String url = FlapService.this.buildApiUrl(type.endpoint, session,
                    "pageKey", pageKey,
                    "service", service,
                    "serviceUserid", userId,
                    "email", hashedEmails,
                    "showStaffPicks", showStaffPicks);
            LOG.debug("flap.followList: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Shares a feed item by its social id and service. On success it also reports the item's ad
     * share metric, when the item has one.
     */
    public final class ShareRequest extends BaseRequest {
        final FeedItem item;
        ResponseCallback<Map<String, Object>> callback;

        public ShareRequest(Account2 session, FeedItem item) {
            super(session);
            this.item = item;
        }

        /**
         * The callback is stored before scheduling, because execute() may run as soon as
         * schedule() returns.
         */
        public final ShareRequest start(ResponseCallback<Map<String, Object>> callback) {
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/social/share", session, "oid", item.getSocialId(), "service", item.getService());
            LOG.debug("flap.share: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            // The metric is sent before onSuccess, and only on a successful reply.
                            // Items without ad metric values skip it.
                            AdMetricValues adMetricValues = item.getAdMetricValues();
                            if (adMetricValues != null) {
                                NotificationCenter.sendMetric(adMetricValues.share, null, false);
                            }
                            callback.onSuccess(map);
                        } else {
                            callback.onError(JsonUtil.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Uploads raw image bytes as the request body. The fixed type=Avatar parameter is sent in the
     * URL query.
     */
    public final class UploadImageRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> callback;
        private byte[] imageData;
        private String mimeType;

        public UploadImageRequest(Account2 session) {
            super(session);
        }

        public final UploadImageRequest start(byte[] imageData, String mimeType, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("Upload image with mimetype %s ", mimeType);
            this.imageData = imageData;
            this.mimeType = mimeType;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/flipboard/uploadImage", session, "type", "Avatar");
            LOG.debug("upload image: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                // The body's media type comes from the caller's mimeType. This request sets no
                // form content-type header, so the body's type is the one sent.
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).method("POST", RequestBody.create(MediaType.parse(mimeType), imageData)).build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(JsonUtil.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches the account's share lists for one service. The parsed SectionListResult goes to the
     * callback without a success-flag check.
     */
    public final class ShareListsRequest extends BaseRequest {
        SectionListCallback callback;
        String pageKey;
        ConfigService configService;

        ShareListsRequest(Account2 session) {
            super(session);
        }

        public final ShareListsRequest start(ConfigService configService, SectionListCallback callback) {
            this.configService = configService;
            // start() always clears pageKey, so this request asks for the first page, and the null
            // pageKey is dropped from the URL.
            this.pageKey = null;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/social/getMyShareLists", session, "service", configService.id, "pageKey", pageKey);
            LOG.debug("flap.shareLists: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    SectionListResult slr = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), SectionListResult.class);
                    // A body that parses to null still reaches onSuccess as null. Callers must
                    // handle a null result.
                    callback.onSuccess(slr);
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Likes or unlikes a feed item by its activity id. Caller extras become extra query
     * parameters, and failures that need a fresh login go to onRelogin.
     */
    public final class LikeRequest extends BaseRequest {
        final FeedItem item;
        boolean like;
        ShareCallback callback;
        private Bundle extras;

        public LikeRequest(Account2 session, FeedItem item) {
            super(session);
            this.item = item;
        }

        public final LikeRequest start(boolean like, Bundle extras, ShareCallback callback) {
            this.like = like;
            this.callback = callback;
            this.extras = extras;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            // The action word is also the last part of the endpoint path, so like=true calls
            // /v1/social/like and like=false calls /v1/social/unlike.
            String action = like ? "like" : "unlike";
            String url = FlapService.this.buildApiUrl("/v1/social/" + action, session, "oid", item.getItemActivityId());
            // Extras are appended after buildApiUrl, with both keys and values encoded, so they
            // follow all of the standard parameters.
            if (extras != null) {
                for (String key : extras.keySet()) {
                    url += "&" + UrlUtil.encode(key) + "=" + UrlUtil.encode(extras.getString(key));
                }
            }
            LOG.debug("flap.%s: url=%s", action, url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    callback.onFailure("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            String responseAction = JsonUtil.getString(map, "action");
                            String errorMessage = JsonUtil.getString(map, "errormessage");
                            if (errorMessage != null) {
                                // When the server asks for a relogin, the named service and the
                                // message go to onRelogin instead of onFailure.
                                if ((responseAction != null) && responseAction.equals("relogin")) {
                                    String service = JsonUtil.getString(map, "service");
                                    callback.onRelogin(service, errorMessage);
                                } else {
                                    callback.onFailure(JsonUtil.getString(map, "errormessage"));
                                }
                            }
                        }
                    } else {
                        callback.onFailure("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onFailure("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Edits magazine fields by sending parallel lists of "key" and "value" parameters. The server
     * pairs them by position, so the Boolean guards must keep both lists in the same order.
     */
    final class EditMagazineRequest extends BaseRequest {
        private String magazineId;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean contributorsCanInvite;

        ResponseCallback<Map<String, Object>> callback;

        EditMagazineRequest(Account2 session) {
            super(session);
        }

        public final EditMagazineRequest start(String magazineId, MagazineVisibility visibility, String title, String description, String category,
                                               boolean contributorsCanInvite, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineId, title, description, visibility, category);
            this.magazineId = magazineId;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            // Trace with description null and category "c": the keys are magazineVisibility,
            // title, magazineCategory and magazineContributorsCanInviteOthers, and the values are
            // visibility, title, c and contributorsCanInvite. Each `x != null` guard drops its key
            // in one list and its value in the other, so the positions still match.
            String url = FlapService.this.buildApiUrl("/v1/curator/editMagazine", session,
                    "target", magazineId,
                    "key", "magazineVisibility",
                    "key", "title", description != null,
                    "key", "description", category != null,
                    "key", "magazineCategory",
                    "key", "magazineContributorsCanInviteOthers",
                    "value", visibility,
                    "value", title, description != null,
                    "value", description, category != null,
                    "value", category,
                    "value", contributorsCanInvite);
            LOG.debug("flap.editMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Sets or clears a magazine's cover through editMagazine, using the same positional key and
     * value lists.
     */
    private final class PromoteCoverRequest extends BaseRequest {
        private String magazineId;
        private FeedItem item;
        ResponseCallback<Map<String, Object>> callback;

        PromoteCoverRequest(Account2 session) {
            super(session);
        }

        public final PromoteCoverRequest start(String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
            if(item != null && item.getTitle() != null) {
                LOG.debug("promoting item %s to cover of magazine %s", item.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.item = item;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url;
            // With no item, coverItemId is sent with an empty value.
            if(item == null) {
                url = FlapService.this.buildApiUrl("/v1/curator/editMagazine", session,
                    "target", magazineId,
                    "key", "coverItemId",
                    "value", "");
            } else {
                String imageUrl = item.getImageUrl();
                // The imageURL key and its value share one guard. With an image the lists are
                // (coverItemId, imageURL) and (id, url), and without one they are (coverItemId)
                // and (id).
                url = FlapService.this.buildApiUrl("/v1/curator/editMagazine", session,
                        "target", magazineId,
                        "key", "coverItemId", imageUrl != null,
                        "key", "imageURL",
                        "value", item.getId(), imageUrl != null,
                        "value", imageUrl);
            }

            LOG.debug("flap.editMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Removes one contributor from a magazine. The magazine id goes in target, and the reply goes
     * through sendRequest.
     */
    private final class RemoveContributorRequest extends BaseRequest {
        private String magazineId;
        private String contributorId;
        ResponseCallback<Map<String, Object>> callback;

        RemoveContributorRequest(Account2 session) {
            super(session);
        }

        public final RemoveContributorRequest start(String magazineId, String contributorId, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/curator/removeContributor", session,
                    "target", magazineId,
                    "contributorid", contributorId);
            LOG.debug("flap.removeContributor: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Creates a magazine with a title, visibility and optional link, and the reply goes through
     * sendRequest.
     */
    public final class CreateMagazineRequest extends BaseRequest {
        private String title;
        private String description;
        private MagazineVisibility visibility;
        private String category;
        private String link;

        ResponseCallback<Map<String, Object>> callback;

        public CreateMagazineRequest(Account2 session) {
            super(session);
        }

        public final CreateMagazineRequest start(String title, MagazineVisibility visibility, String link, ResponseCallback<Map<String, Object>> callback) {
            // description and category are always null here, so the description and
            // magazineCategory parameters are dropped from the URL.
            String description = null;
            String category = null;
            LOG.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);
            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/curator/createMagazine", session,
                    "magazineVisibility", visibility,
                    "title", title,
                    "description", description,
                    "magazineCategory", category,
                    "link", link);
            LOG.debug("flap.createMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Deletes a magazine by id through the destroyMagazine endpoint, and the reply goes through
     * sendRequest.
     */
    public final class DeleteMagazineRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> callback;
        private String magazineId;

        public DeleteMagazineRequest(Account2 session) {
            super(session);
        }

        public final DeleteMagazineRequest start(String magazineId, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("deleting magazine %s", magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/curator/destroyMagazine", session, "target", magazineId);
            LOG.debug("flap.deleteMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Removes an item from a magazine, identified by both its id and its source URL.
     */
    public final class RemoveFromMagazineRequest extends BaseRequest {
        private String itemId;
        private String magazineId;
        private String itemUrl;
        ResponseCallback<Map<String, Object>> callback;

        public RemoveFromMagazineRequest(Account2 session) {
            super(session);
        }

        public final RemoveFromMagazineRequest start(String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            // The id and URL are copied from the item when start() is called, so a null item fails
            // on the caller's thread, before anything is scheduled.
            this.itemId = item.getId();
            this.itemUrl = item.getSourceURL();
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/social/destroy", session,
                    "url", itemUrl,
                    "oid", itemId,
                    "target", magazineId);
            LOG.debug("flap.removeItemFromMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Saves a feed item's URL, title and id to the given service.
     */
    public final class SaveRequest extends BaseRequest {
        FeedItem item;
        String service;
        ResponseCallback<Map<String, Object>> callback;

        public SaveRequest(Account2 session) {
            super(session);
        }

        public final SaveRequest start(String service, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
            this.service = service;
            this.item = item;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/social/save", session,
                    "url", item.getSourceURL(),
                    "service", service,
                    "title", item.getTitle(),
                    "oid", item.getId());
            LOG.debug("flap.save: service=%s url=%s", service, url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    LOG.error("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(JsonUtil.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Requests an API token for the given client id, and the reply goes through sendRequest.
     */
    private final class ApiTokenRequest extends BaseRequest {
        String clientId;
        ResponseCallback<Map<String, Object>> callback;

        ApiTokenRequest(Account2 session) {
            super(session);
        }

        public final ApiTokenRequest start(String clientId, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("requesting api token");
            this.clientId = clientId;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/users/getApiToken", session, "client_id", clientId);
            LOG.debug("flap.geAPIToken: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Asks the server to reserve a URL. The map reply goes to the callback under the success-flag
     * rule.
     */
    private final class ReserveUrlRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> callback;

        ReserveUrlRequest(Account2 session) {
            super(session);
        }

        public final ReserveUrlRequest start(ResponseCallback<Map<String, Object>> callback) {
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/social/reserveURL", session);
            LOG.debug("reserve url: flapurl=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                // Sent as an explicit GET with no body and no form content-type header, unlike the
                // form-header GETs used by most requests here.
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).method("GET", null).build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(JsonUtil.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Looks up the source magazine URL for a given link, as a GET with the link in the url
     * parameter.
     */
    public final class SourceMagazineRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> callback;
        private String url = null;

        public SourceMagazineRequest(Account2 session) {
            super(session);
        }

        public final SourceMagazineRequest start(String sourceUrl, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("Constructor request sourceMagazineURL for %s", sourceUrl);
            this.url = sourceUrl;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String requestUrl = FlapService.this.buildApiUrl("/v1/users/sourceMagazineURL", session, "url", url);
            LOG.debug("request sourceMagazinURL url: flapurl=%s", requestUrl);
            try {
                    OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                    Response response = client.newCall(HttpRequests.newRequestBuilder().url(requestUrl).method("GET", null).build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(JsonUtil.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }
    /**
     * Exchanges a token through convertToken, and the reply goes through sendRequest.
     */
    public final class ConvertTokenRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> callback;
        private String token;

        public ConvertTokenRequest(Account2 session) {
            super(session);
        }

        public final ConvertTokenRequest start(String token, ResponseCallback<Map<String, Object>> callback) {
            LOG.debug("converting oauth token");
            this.token = token;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/v1/users/convertToken", session,
                    "token", token);
            // The logged URL is cut at "?", so the token in the query is not written to the log.
            LOG.debug("flap.convertToken: url=%s", stripQuery(url));
            sendRequest(callback, url);
        }
    }

    /**
     * Logs in with a third-party service token. The whole UserInfo goes to a plain
     * ResponseCallback, without the AuthRequest status switch.
     */
    public final class LoginWithTokenRequest extends BaseRequest {
        private String token;
        private String service;
        private String apiServerUrl;
        private String endpointPath;
        ResponseCallback<UserInfo> callback;

        LoginWithTokenRequest(Account2 session) {
            super(session);
        }

        public final LoginWithTokenRequest start(String service, String token, String endpointPath, ResponseCallback<UserInfo> callback) {
            LOG.debug("Attempt login with service \"%s\"", service);
            this.service = service;
            this.token = token;
            this.callback = callback;
            // apiServerUrl is always cleared here, so the api_server_url parameter is dropped from
            // the URL.
            this.apiServerUrl = null;
            this.endpointPath = endpointPath;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl(endpointPath, session,
                    "service", this.service,
                    "access_token", this.token,
                    "api_server_url", this.apiServerUrl);
            LOG.debug("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", stripQuery(url));
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    // A non-200 status is reported as just its numeric code as text, for example
                    // "401", so callers can tell statuses apart.
                    callback.onError(Integer.toString(response.code()));
                } else {
                    UserInfo userInfo = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), UserInfo.class);
                    if (userInfo != null) {
                        // Any non-null UserInfo counts as success. The success flag is not
                        // checked, and the experiments in the reply are installed before
                        // onSuccess.
                        Experiments.setExperiments(userInfo.experiments);
                        callback.onSuccess(userInfo);
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }

                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Posts a message to one or more targets, either as a new post or as a comment on an existing
     * one. Per-target relogin hints are turned into onRelogin.
     */
    private final class ComposeRequest extends BaseRequest {
        String message;
        ShareCallback callback;
        private String url = null;
        private String service;
        private List<String> targets;
        private final String postId;
        private final Section section;

        ComposeRequest(Account2 session, String postId, Section section) {
            super(session);
            this.postId = postId;
            this.section = section;
        }

        public final ComposeRequest start(String message, String service, List<String> targets, String url, ShareCallback callback) {
            LOG.debug("Compose message: \"%s\" to be sent on %s", message, service);
            this.message = message;
            this.service = service;
            this.targets = targets;
            this.url = url;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String sectionId;
            // A section with an empty remote id is treated like no section, so sectionid is then
            // dropped from the URL.
            if (section == null || JsonUtil.isEmpty(section.meta.getRemoteid())) {
                sectionId = null;
            } else {
                sectionId = section.meta.getRemoteid();
            }
            String url;
            // A new post sends its text as "message". A share-with-comment sends it as "text" plus
            // the post's oid. Both send the targets list as repeated target parameters.
            if (postId == null) {
                url = FlapService.this.buildApiUrl("/v1/social/compose", session,
                        "message", message,
                        "service", service,
                        "url", this.url,
                        "sectionid", sectionId,
                        "target", targets);
            } else {
                url = FlapService.this.buildApiUrl("/v1/social/shareWithComment", session,
                        "text", message,
                        "service", service,
                        "oid", postId,
                        "url", this.url,
                        "sectionid", sectionId,
                        "target", targets);
            }
            LOG.debug("flap.shareWithComment: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    callback.onFailure("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            boolean wasCalled = false;
                            Map<String, Object> targetResponses = JsonUtil.getMap(map, "targetResponses");
                            String errorMessage = JsonUtil.getString(map, "errormessage");
                            if (targetResponses != null) {
                                // Only the first target reply marked relogin with a service
                                // triggers onRelogin, and it carries the top-level errormessage.
                                // Map iteration order decides which one is first.
                                for (String next : targetResponses.keySet()) {
                                    Map<String, Object> infoMap = JsonUtil.getMap(targetResponses, next);
                                    String responseAction = JsonUtil.getString(infoMap, "action");
                                    String service = JsonUtil.getString(infoMap, "service");
                                    if ((service != null) && (responseAction != null) && responseAction.equals("relogin")) {
                                        callback.onRelogin(service, errorMessage);
                                        wasCalled = true;
                                        break;
                                    }
                                }
                            }
                            // If no target asked for a relogin, onFailure gets the top-level
                            // message, which may be null.
                            if (!wasCalled) {
                                callback.onFailure(errorMessage);
                            }
                        }
                    } else {
                        callback.onFailure("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onFailure("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Fetches one page of a section list from a config-supplied endpoint. The parsed result goes
     * to the callback without a success-flag check.
     */
    private final class ListsRequest extends BaseRequest {
        SectionListCallback callback;
        String endpointPath;
        String pageKey;

        ListsRequest(Account2 session) {
            super(session);
        }

        /**
         * The second parameter is stored as pageKey, whatever its name says. getSectionLists
         * passes its pageKey here.
         */
        public final ListsRequest start(String endpointPath, String subsectionType, SectionListCallback callback) {
            this.endpointPath = endpointPath;
            this.pageKey = subsectionType;
            this.callback = callback;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            String url = FlapService.this.buildApiUrl("/" + endpointPath, session, "pageKey", pageKey);
            LOG.debug("flap.lists: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    SectionListResult slr = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), SectionListResult.class);
                    callback.onSuccess(slr);
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Marks feed items read or unread. The item ids go in a form-encoded POST body instead of the
     * query.
     */
    private final class ReadStateRequest extends BaseRequest {
        String sectionId;
        Collection<FeedItem> items;
        String state;
        ResponseCallback<Map<String, Object>> callback;
        String service;

        ReadStateRequest(Account2 session) {
            super(session);
        }

        public final void markRead(String sectionId, String service, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
            this.state = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            schedule();
        }

        public final void markUnread(String sectionId, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
            this.state = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            schedule();
        }

        @Override
        final protected void execute() {
            // state picks the endpoint: "read" or "unread" after /v1/social/. service is null for
            // unread, so that parameter is dropped.
            String url = FlapService.this.buildApiUrl("/v1/social/" + this.state, session, "sectionid", sectionId, "service", this.service);
            final StringBuilder sb = new StringBuilder();
            // Example: items with ids a and b give the body "oid=a&oid=b". A null collection gives
            // an empty body.
            if (items != null) {
                for (FeedItem item : items) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append("oid");
                    sb.append("=");
                    sb.append(UrlUtil.encode(item.getId()));
                }
            }
            String postData = sb.toString();
            LOG.debug("flap.%s: url=%s?%s", this.state, url, postData);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                // The body is the oid list built above, sent as a POST with the form media type.
                Response response =
                        client.newCall(
                                HttpRequests.newRequestBuilder().url(url).method("POST",
                                        RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), postData.getBytes())).build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> map = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), Map.class);
                    if (map != null) {
                        if (JsonUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(JsonUtil.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }

            } catch (IOException e) {
                // Unlike the other request types, an IOException here is not logged, and the
                // callback gets only its message, which may be null.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches commentary for several object ids in one call. The parsed CommentaryResult goes to
     * the callback, even when it is null.
     */
    private final class CommentaryRequest extends BaseRequest {
        String endpoint;
        CommentaryCallback callback;
        List<String> oids;
        private String pageKey;

        CommentaryRequest(Account2 session) {
            super(session);
            // Default endpoint; start() always replaces it with the caller's endpoint, so the
            // default only matters if execute() runs without start().
            this.endpoint = "/v1/social/commentary";

        }

        public final CommentaryRequest start(List<String> oids, String endpoint, CommentaryCallback callback) {
            this.oids = oids;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = null;
            schedule();
            return this;
        }

        @Override
        protected final void execute() {
            // The oid list becomes repeated oid parameters. A null pageKey is dropped from the
            // URL.
            String url = FlapService.this.buildApiUrl(this.endpoint, session, "oid", oids, "pageKey", this.pageKey);
            LOG.debug("flap.commentary: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    CommentaryResult result = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), CommentaryResult.class);
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                LOG.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Section search in one of four modes. Plain and medium replies stream item by item, while
     * stream modes return grouped categories in one object.
     */
    final class SearchRequest extends BaseRequest {
        String query;
        SearchCallback callback;
        int mode;
        long requestId;
        String seeMore;

        SearchRequest(Account2 session) {
            super(session);
        }

        @Override
        protected void execute() {
            String url;
            boolean isCategoryQuery = false;
            boolean isCategoryMore = false;
            // MEDIUM asks for category "medium" and still streams items. MEDIUM_STREAM and
            // MEDIUM_SEE_MORE ask for "medium2" with nostream=true, and see-more adds the category
            // named by seeMore.
            if (mode == SearchMode.MEDIUM) {
                url = FlapService.this.buildApiUrl("/v1/social/sectionSearch", session, "q", this.query, "categories", "medium");
            } else if (mode == SearchMode.MEDIUM_STREAM) {
                url = FlapService.this.buildApiUrl("/v1/social/sectionSearch", session, "q", this.query, "categories", "medium2", "nostream", "true");
                isCategoryQuery = true;
            } else if (mode == SearchMode.MEDIUM_SEE_MORE) {
                url = FlapService.this.buildApiUrl("/v1/social/sectionSearch", session, "q", this.query, "categories", "medium2", "nostream", "true", "see_more", this.seeMore);
                isCategoryQuery = true;
                isCategoryMore = true;
            } else {
                // PLAIN and any unlisted mode value send just the query, with no categories.
                url = FlapService.this.buildApiUrl("/v1/social/sectionSearch", session, "q", this.query);
            }
            LOG.debug("Flap search: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getHttpRequests().client;
                Response response = client.newCall(HttpRequests.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    this.callback.onSearchError(new IOException("Unexpected response from flap: " + response.message()), this.query, this.requestId);
                } else if (!isCategoryQuery) {
                    // Items are read one at a time from the body, so the callback gets early
                    // results before the whole reply has been parsed.
                    JsonIterator<SearchResultItem> jsonIterator = JsonParser.iterate(FlipboardManager.getInstance().getHttpRequests().readBody(response), SearchResultItem.class);
                    try {
                        while (jsonIterator.hasNext()) {
                            SearchResultItem item = jsonIterator.next();
                            // Items that are null or have no category are skipped without a
                            // callback.
                            if (!(item == null || item.category == null)) {
                                try {
                                    this.callback.onSearchItem(this.query, item);
                                } catch (Throwable t) {
                                    Log2.ERROR.error("error in flap notify: %3E", t);
                                }
                            }
                        }
                    } finally {
                        jsonIterator.close();
                    }
                    // Called only after the iterator is closed, so callers see every item before
                    // the end signal.
                    this.callback.onSearchEnd(this.query, this.requestId);
                } else {
                    // Category modes parse the whole body into one SearchResultStream. A null
                    // parse is reported as an error, and onSearchEnd is then not called.
                    SearchResultStream results = JsonParser.parse(FlipboardManager.getInstance().getHttpRequests().readBody(response), SearchResultStream.class);
                    if (results == null) {
                        this.callback.onSearchError(new IOException("Error parsing response"), this.query, this.requestId);
                        return;
                    }

                    List<SearchResultCategory> categories = results.stream;
                    // A plain stream reply goes to onCategoryResults. A see-more reply goes to
                    // onCategoryResultsMore, along with the category it expanded.
                    if (!isCategoryMore) {
                        LOG.debug("search category results size: " + categories.size());
                        this.callback.onCategoryResults(this.query, categories);
                    } else {
                        this.callback.onCategoryResultsMore(this.query, categories, this.seeMore);
                    }
                    this.callback.onSearchEnd(this.query, this.requestId);
                }
            } catch (IOException e) {
                this.callback.onSearchError(e, this.query, this.requestId);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Integer mode constants for search. The protected constructor keeps callers from making
     * instances, since only the constants are used.
     */
    public static final class SearchMode {
        public static final int PLAIN = 1;
        public static final int MEDIUM = 2;
        public static final int MEDIUM_STREAM = 3;
        public static final int MEDIUM_SEE_MORE = 4;
        private static final int[] modes = new int[]{PLAIN, MEDIUM, MEDIUM_STREAM, MEDIUM_SEE_MORE};

        protected SearchMode() {
        }
    }

    /**
     * IOException with a fixed message, marking the server as down.
     */
    public static final class FlapDownException extends IOException {
        FlapDownException() {
            super("flap service down");
        }
    }

    /**
     * Results for one search arrive in a fixed order: either onSearchItem calls and then
     * onSearchEnd, or one category call and then onSearchEnd, or onSearchError alone. All of them
     * are called on the io thread.
     */
    public interface SearchCallback {
        void onCategoryResults(String query, List<SearchResultCategory> categories);

        void onCategoryResultsMore(String query, List<SearchResultCategory> categories, final String seeMore);

        void onSearchEnd(final String query, final long requestId);

        void onSearchError(final Throwable error, final String query, final long requestId);

        void onSearchItem(final String query, final SearchResultItem searchResultItem);
    }
}
