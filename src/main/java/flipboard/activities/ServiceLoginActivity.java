package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import rx.Observable;

import flipboard.gui.DialogUtil;
import flipboard.gui.FLWebViewNoScale;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.json.JsonSerializer;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.app.R;
import flipboard.service.Account2;
import flipboard.service.FeatureFlags;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionFetcher;
import flipboard.service.ServiceUtil;
import flipboard.service.login.LoginCallback;
import flipboard.service.login.SocialLoginHelper;
import flipboard.toolbox.ActivityUtil;
import flipboard.toolbox.SectionsObserver;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.observer.ObserverCallback;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Log2;
import flipboard.util.SectionNavigator;
import flipboard.util.UserSyncHelper;
import flipboard.util.login.LoginErrorInfo;

import okhttp3.HttpUrl;

public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher {
    /**
     * Key for the config lookup, the login requests, the section filter in onLoginSuccess and
     * usage events; onCreate finishes at once when the extra is absent.
     */
    String serviceName;
    boolean subscribe;
    /**
     * Defaults to true; when false, onSignInFinished only finishes and never opens the section
     * returned by the login.
     */
    boolean viewSectionAfterSuccess;
    /**
     * Set only by the loginService callback in onLoginSuccess and read right after by
     * onSignInFinished.
     */
    Section sectionToOpen;
    /**
     * Non-null only on the Google path, so onActivityResult forwards results only in that flow.
     */
    SocialLoginHelper socialLoginHelper;
    public static Log2 log = Log2.create("servicelogin");
    private FLWebViewNoScale webView;
    private Button loginButton;
    private EditText usernameField, passwordField;
    private String usageOpenedFrom;
    private ConfigService serviceConfig;
    /**
     * Uptime in milliseconds of the last back press that was acted on; starts at 0, so the first
     * press is normally counted.
     */
    private long lastBackPressTime;
    /**
     * Optional token that onCreate appends to the web login URL as a "token" query parameter.
     */
    private String loginToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class has already ended the activity, none of the setup below runs.
        if (isFinishing()) {
            return;
        }
        Intent intent = getIntent();
        this.serviceName = intent.getStringExtra("service");
        this.subscribe = intent.getBooleanExtra("subscribe", false);
        this.viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        this.usageOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        this.loginToken = intent.getStringExtra("extra_query_parameter_token");

        if (serviceName == null) {
            Log2.logger.error("missing service for LoginActivity");
            finish();
            return;
        }

        // An unknown service has no config, and every path below needs it, so the activity ends
        // here.
        serviceConfig = FlipboardManager.getInstance().getServiceConfig(serviceName);
        if (serviceConfig == null) {
            Log2.logger.error("No service config in LoginActivity for service=%s", serviceName);
            finish();
            return;
        }

        // The fragment path is taken only when the Facebook app package is installed; without it
        // this service falls through to the native or web checks below.
        if ("facebook".equals(serviceName)) {
            android.support.v4.app.Fragment fragmentToAdd = null;
            if (serviceName.equals("facebook") && ActivityUtil.isPackageInstalled(this, "com.facebook.katana")) {
                fragmentToAdd = new FacebookLoginFragment();
                Bundle args = new Bundle();
                args.putSerializable("fragmentAction", FacebookLoginFragment.Action.ADD_TO_EXISTING_ACCOUNT);
                args.putBoolean("openNewSessionOnCreate", true);
                args.putBoolean("startSectionAfterSuccess", viewSectionAfterSuccess);
                fragmentToAdd.setArguments(args);
            }
            if (fragmentToAdd != null) {
                getSupportFragmentManager().
                        beginTransaction().
                        add(android.R.id.content, fragmentToAdd).
                        commit();
                return;
            }
        }

        // When Play services report anything other than SUCCESS, these two services fall through
        // to the native or web login below.
        if (("googleplus".equals(serviceName) || "youtube".equals(serviceName))
                && com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            SocialLoginHelper.LoginType loginType = serviceName.equals("googleplus")
                    ? SocialLoginHelper.LoginType.GooglePlus
                    : SocialLoginHelper.LoginType.YouTube;
            socialLoginHelper = new SocialLoginHelper(this, loginType, 3242, new LoginCallback() {
                @Override
                public void onTokenReceived(String displayName, final String token, final String secret, String extra) {
                    // Trades the token and secret for a UserInfo on the io scheduler and delivers
                    // the result on the main thread, where dialogs and onLoginSuccess can touch
                    // views.
                    final Observable<UserInfo> observable = FlipboardManager.getInstance().getApi().getService().loginServiceWithToken(serviceName, token, secret).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                    observable.subscribe(new ObserverCallback<UserInfo>() {
                        @Override
                        public void onNext(UserInfo userInfo) {
                            if (userInfo.success) {
                                onLoginSuccess(userInfo);
                            } else {
                                throw new RuntimeException(userInfo.errormessage);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // isActive keeps the error dialog from being shown after the activity
                            // has stopped being active.
                            if (isActive) {
                                ServiceUtil.showErrorDialog(ServiceLoginActivity.this, getString(R.string.generic_login_err_title), getString(R.string.generic_login_err_msg), true);
                            }
                        }
                    });
                }

                @Override
                public void onLoginFailed(String errorMessageTitle, String errorMessage, String errorMessageAction) {
                    if (isActive) {
                        ServiceUtil.showErrorDialog(ServiceLoginActivity.this, getString(R.string.generic_login_err_title), errorMessage, true);
                    }
                }

                @Override
                public void onLoginAborted(LoginErrorInfo errorInfo) {
                    // An aborted sign-in shows a message and closes the screen rather than falling
                    // back to another login path.
                    DialogUtil.showMessage(ServiceLoginActivity.this, ServiceLoginActivity.this.getResources().getString(R.string.google_sign_in_error_aborted));
                    ServiceLoginActivity.this.finish();
                }
            });
            // The sign-in result comes back through onActivityResult, which hands it to this
            // helper and from there to the callback above.
            socialLoginHelper.start(this);
            return;
        }

        // The null check keeps a config with no authenticationMode on the web path instead of
        // throwing.
        boolean isNativeLogin = this.serviceConfig.authenticationMode != null && this.serviceConfig.authenticationMode.equals("native");
        if (isNativeLogin) {
            // native login screen
            setContentView(R.layout.service_login_native);
            FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(serviceConfig.getName());
            setupToolbar(toolbar);

            usernameField = (EditText) findViewById(R.id.username);
            // Both fields share this activity as watcher, so afterTextChanged re-checks the button
            // after any edit to either one.
            usernameField.addTextChangedListener(this);
            passwordField = (EditText) findViewById(R.id.password);
            passwordField.addTextChangedListener(this);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            loginButton = (Button) findViewById(R.id.login_button);
            // The config rides on the button's tag; onNativeSubmitClicked reads it back from the
            // clicked view to build the login request.
            loginButton.setTag(serviceConfig);
            return;
        }

        // Phones get a full-screen web page; tablets get a dialog-style window whose size
        // applyTabletLoginSize takes from the service config.
        if (!FlipboardManager.getInstance().isTablet()) {
            setContentView(R.layout.service_login_web);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else {
            setContentView(R.layout.service_login_web_dialog);
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            applyTabletLoginSize();
        }

        webLoginActive = false;

        // web login screen
        final Account2 account = FlipboardManager.getInstance().getCurrentAccount();
        String loginUrl;
        // The two URLs differ only in the extra "subscribe"=true parameter passed to buildApiUrl.
        if (subscribe) {
            loginUrl = FlipboardManager.getInstance().flapService.buildApiUrl("/v1/users/services", account, "loginService", serviceName, "subscribe", true);
        } else {
            loginUrl = FlipboardManager.getInstance().flapService.buildApiUrl("/v1/users/services", account, "loginService", serviceName);
        }
        if (loginToken != null) {
            String format = "%s?token=%s";
            if (loginUrl.contains("?")) format = "%s&token=%s";
            loginUrl = StringUtil.format(format, loginUrl, loginToken);
        }

        log.debug("login: %s -> %s", serviceName, loginUrl);

        webView = (FLWebViewNoScale) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // Passwords, form data and cache are all turned off, so nothing typed into the login page
        // is kept by the WebView.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);

        // Present a mobile user agent to the login page when the flag is on
        if (FeatureFlags.get().ModifyUserAgentForTabletServiceLogin) {
            String userAgentString = settings.getUserAgentString();
            if (userAgentString != null) {
                settings.setUserAgentString(userAgentString.replaceAll("(?<!Mobile )Safari", "Mobile Safari"));
            }
        }

        // Clearing every cookie before loading means the login page never sees a session left over
        // from an earlier visit.
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
        cm.setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!isActive) {
                    // ignore load requests once the activity is no longer active
                    return true;
                }

                log.debug("loading: %s", url);
                // The spinner is shown for each URL that reaches this point, and onPageFinished
                // hides it once a page load completes.
                ServiceUtil.showLoading(ServiceLoginActivity.this);

                if (url.startsWith("flipboard://yoyo?json=")) {
                    String encodedJson = url.substring(22);
                    String json = UrlUtil.decode(encodedJson);
                    UserInfo userInfo = JsonSerializer.fromJson(json, UserInfo.class);
                    if (userInfo.success) {
                        onLoginSuccess(userInfo.get());
                    } else {
                        // Error code 1103 is treated as a cancel and just closes the screen; any
                        // other failure shows the server's displaymessage, or the generic message
                        // when that is null.
                        if (userInfo.errorcode == 1103) { // canceled
                            log.debug("%s: login was canceled: %s", serviceName, userInfo);
                            finish();
                        } else {
                            String displayMessage;
                            if (userInfo.displaymessage != null) {
                                displayMessage = userInfo.displaymessage;
                            } else {
                                displayMessage = getResources().getString(R.string.generic_login_err_msg);
                            }
                            String errorTitle = getString(R.string.generic_login_err_title);
                            ServiceUtil.showErrorDialog(ServiceLoginActivity.this, errorTitle, displayMessage, true);
                        }
                    }
                    return true;
                } else if (url.startsWith("flipboard://openUrl?url=")) {
                    // getQueryParameter returns the decoded "url" value; a missing value, or a URL
                    // no app can handle, does nothing, but the request is still consumed.
                    Uri uri = Uri.parse(url);
                    String urlToOpen = uri.getQueryParameter("url");
                    if (urlToOpen == null) {
                        return true;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    if (ActivityUtil.canHandleIntent(ServiceLoginActivity.this, i)) {
                        startActivity(i);
                    }
                    return true;
                } else if ("nytimes".equals(serviceName) && handleNytimesCallback(url, account)) {
                    return true;
                }
                else if (url.startsWith("market:")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    if (ActivityUtil.canHandleIntent(ServiceLoginActivity.this, i)) {
                        startActivity(i);
                    }
                    return true;
                }
                else if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setType("text/html");
                    i.setData(Uri.parse(url));
                    if (ActivityUtil.canHandleIntent(ServiceLoginActivity.this, i)) {
                        finish();
                        startActivity(i);
                        return true;
                    }
                }

                // Returning false lets the WebView load any URL not handled above.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("page start: %s", url);
                if (isActive) {
                    FlipboardManager.getInstance().getBrowser().setCurrentUrl(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("page end: %s", url);
                if (isActive) {
                    // Matches the showLoading call made before the first loadUrl and for each URL
                    // that passes through shouldOverrideUrlLoading.
                    ServiceUtil.hideProgress(ServiceLoginActivity.this, "loading");
                }
            }
        });

        ServiceUtil.showLoading(this);
        log.debug("load url %s", loginUrl);
        webView.loadUrl(loginUrl);

    }

    @Override
    public final String getPageName() {
        return "service_login";
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leave the login screen when the screen turns off
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen that turns off during login ends the activity instead of leaving the login page
        // open.
        if (!powerManager.isScreenOn()) {
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enable the login button only when both fields are filled in
        Editable username = usernameField.getText();
        Editable password = passwordField.getText();

        // With username "a" and an empty password the button stays disabled; it turns on only once
        // both fields are non-empty.
        boolean loginEnabled =
                username != null
                        && username.length() > 0
                        && password != null
                        && password.length() > 0;
        loginButton.setEnabled(loginEnabled);
    }

    public void onNativeSubmitClicked(View view) {
        // Hide the keyboard if showing
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // The progress dialog is posted through FlipboardManager and is skipped when an
        // "authenticating" one is already showing, so repeated taps do not stack dialogs.
        if (this != null && !ServiceUtil.isProgressShowing(this, "authenticating")) {
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    ServiceUtil.showProgress(ServiceLoginActivity.this, "authenticating");
                }
            });
        }
        // The tag was set on the login button in onCreate, so this expects the clicked view to be
        // that button.
        ConfigService config = (ConfigService) view.getTag();
        FlapService.XAuthLoginRequest request = FlipboardManager.getInstance().flapService.new XAuthLoginRequest(FlipboardManager.getInstance().getCurrentAccount(), config);
        // Both callbacks switch to the UI thread, and both do nothing at all, not even hiding the
        // progress, when getSignInDialog() returns null.
        request.callback = new FlapService.XAuthLoginCallback(this) {
            @Override
            public void onSuccess(final UserInfo info) {
                if (getSignInDialog() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ServiceUtil.hideProgress(ServiceLoginActivity.this, "authenticating");

                            getSignInDialog().setSuccess(getString(R.string.native_sign_in_progress_login_succeeded));
                            onLoginSuccess(info.get());
                            log.debug("native login, service: %s", serviceName);
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                if (getSignInDialog() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ServiceUtil.hideProgress(ServiceLoginActivity.this, "authenticating");
                            getSignInDialog().setFailure(getString(R.string.native_sign_in_progress_login_failed));
                        }
                    });
                }
            }
        };
        request.username = username;
        request.password = password;
        // Username and password are set on the request before schedule sends it; the result
        // arrives through the callback above.
        request.schedule();
    }

    public void onHelpClicked(View view) {
        HelpshiftHelper.showHelp(this);
    }

    private void applyTabletLoginSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Only the portrait values decide whether sizing applies: if both are 0, nothing is
        // resized, even in landscape.
        if (serviceConfig.loginPageTabletPortraitWidth > 0 || serviceConfig.loginPageTabletPortraitHeight > 0) {
            int width, height;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = serviceConfig.loginPageTabletPortraitWidth;
                height = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                width = serviceConfig.loginPageTabletLandscapeWidth;
                height = serviceConfig.loginPageTabletLandscapeHeight;
            }
            ViewGroup root = (ViewGroup) getContentView();
            if (root != null) {
                View view = root.getChildAt(0);
                if (view != null) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    // A dimension of 0 means wrap the content; any other value is in dp, so 600 at
                    // density 2.0 becomes 1200 px.
                    if (width == 0)
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else
                        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
                    if (height == 0)
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else
                        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation can switch between the portrait and landscape sizes, so they are applied again
        // for the new orientation.
        applyTabletLoginSize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google path creates the helper; on the other paths results just go to the base
        // class.
        if (socialLoginHelper != null) {
            socialLoginHelper.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    // return true if you do not want further handling of this request
    protected final boolean handleNytimesCallback(String url, Account2 account) {
        // Handles only a page whose path ends in "success.html" and whose query contains "NYT-S";
        // it sends the whole URL to the server's callback endpoint and loads the response in the
        // same WebView.
        boolean handled = false;
        if (url != null) {
            // HttpUrl.parse returns null for anything that is not an http or https URL, so other
            // schemes are left unhandled.
            HttpUrl uri = HttpUrl.parse(url);
            if (uri != null) {
                String path = uri.encodedPath();
                if (path.endsWith("success.html")) {
                    String query = uri.query();
                    if (query != null && query.contains("NYT-S")) {
                        String callbackUrl = FlipboardManager.getInstance().flapService.buildApiUrl("/v1/users/nytimesCallback", account, "url", uri.toString());
                        webView.loadUrl(callbackUrl);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    protected final void onLoginSuccess(UserInfo info) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceName)
                .set(UsageEvent.CommonEventData.nav_from, usageOpenedFrom)
                .submit();
        // The result is set before the asynchronous login completes, so the caller sees RESULT_OK
        // once this screen finishes.
        setResult(Activity.RESULT_OK);
        UserSyncHelper.syncAccount(FlipboardManager.getInstance().getCurrentAccount().userId, FlipboardManager.getInstance().syncToken, serviceName, false);
        // Every section that belongs to this service is refetched so that it picks up the new
        // login.
        for (Section section : FlipboardManager.getInstance().getSections()) {
            if (section.getServiceName().equals(serviceName)) {
                SectionFetcher.fetch(section, false);
            }
        }
        // The callback receives the section to open as its result; it is posted back through
        // FlipboardManager before sectionToOpen is stored and the screen is closed.
        FlipboardManager.getInstance().loginService(serviceName, info, "social_login", new SectionsObserver() {
            @Override
            public void onLoginResult(Object manager, Object result, Object extra) {
                FlipboardManager fm = (FlipboardManager) manager;
                final Section section = (Section) result;
                fm.post(new Runnable() {
                    @Override
                    public void run() {
                        sectionToOpen = section;
                        onSignInFinished();
                    }
                });
            }
        });
    }

    /**
     * Finishes in every case; the section opens first only when viewSectionAfterSuccess is set,
     * which defaults to true, and the login handed a section on.
     */
    void onSignInFinished() {
        if (viewSectionAfterSuccess && sectionToOpen != null) {
            SectionNavigator.openSection(this, sectionToOpen, "serviceSignIn");
        }
        finish();
    }

    // Step back through the web view history, ignoring presses while busy or repeated within 400 ms
    @Override
    public void onBackPressed() {
        // webView is set only on the web path, so the fragment, Google and native paths go
        // straight to the default back handling.
        if (webView != null) {
            long currentBackPressTime = SystemClock.uptimeMillis();
            long backInterval = currentBackPressTime - lastBackPressTime;
            // A press while the app is busy, or within 400 ms of the last counted press, is
            // ignored. Only counted presses move lastBackPressTime: with presses at 1000 and
            // 1300 ms the second one does nothing, while with presses at 1000 and 1500 ms both
            // step back.
            if (FlipboardManager.getInstance().isBusy() || backInterval < 400) {
                // do nothing if App is busy
                return;
            }
            else {
                lastBackPressTime = currentBackPressTime;
                // A counted press steps back through the WebView history first; only when there is
                // no history does it fall through and close the screen.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }
}
