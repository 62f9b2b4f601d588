/*
 * Hosts one WebView showing the site at MobileAlerts.ORIGIN, with a full-screen error panel over
 * it that appears when a main-frame load fails. A WebViewClient keeps navigation on the single
 * HTTPS host from HOME and hands tel: and other HTTPS links to outside apps. It also watches the
 * page's notifications and logout API calls to start or clear native alerts. The session cookie
 * goes to MobileAlerts and PushEnrollment only while the shared MobileAlerts.foreground flag is
 * set, and onStart and onStop toggle that flag. Geolocation prompts and notification permission go
 * through system dialogs told apart by their request codes, with at most one location callback
 * pending.
 */
package com.evledor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    private static final String HOME = MobileAlerts.ORIGIN + "/";
    /**
     * Derived once from HOME; `trusted` compares hosts for exact equality, so a subdomain of this
     * host does not match.
     */
    private static final String TRUSTED_HOST = Uri.parse(HOME).getHost();
    private static final int LOCATION_REQUEST = 10;
    private static final int NOTIFICATION_REQUEST = 11;

    private WebView web;
    private LinearLayout problem;
    /**
     * True while the problem panel is showing; onBackPressed reads it to skip WebView history.
     */
    private boolean failed;
    private String pendingOrigin;
    /**
     * Set together with pendingOrigin while the system location dialog is open, and cleared
     * together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingLocation;
    /**
     * Captures the whole name=value pair only when the value is exactly 64 lowercase hex
     * characters, bounded by the start of the string or a semicolon on the left and a semicolon or
     * the end on the right; a 63-character or uppercase value does not match.
     */
    private static final Pattern SESSION_COOKIE =
            Pattern.compile("(?:^|;\\s*)(golink_session=[a-f0-9]{64})(?:;|$)");

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        MobileAlerts.createChannel(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(10, 55, 43));
        // On Android 11 and later the root is padded by the system bar, cutout and keyboard insets
        // so the WebView stays clear of them. Returning CONSUMED stops child views from applying
        // the same insets again. Older versions keep the default window fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets s = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(s.left, s.top, s.right, s.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(244, 247, 242));
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " AlaTalabAndroid/1.0.9");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(true);
        // Third-party cookies are refused for this WebView, so only first-party cookies such as
        // the session cookie are stored.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new GoLinkClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                requestMapLocation(origin, callback);
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The panel is added after the WebView so it draws on top of it, and it starts hidden.
        problem = buildProblemView();
        root.addView(problem, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        problem.setVisibility(View.GONE);
        setContentView(root);
        // A notice-opening intent takes precedence over saved state. Otherwise saved history is
        // restored, and HOME loads when there is no bundle or restoreState returns null.
        if (opensNotices(getIntent())) {
            openNotice(getIntent());
        } else if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(HOME);
        }
    }

    private LinearLayout buildProblemView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.rgb(244, 247, 242));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Converts 24dp to pixels; at density 2.0 this gives 48px of padding, and the body text
        // uses half of that, 24px, above and below.
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(p, p, p, p);
        TextView title = new TextView(this);
        title.setText("تعذّر الاتصال بـ عالطلب");
        title.setTextSize(21);
        title.setGravity(Gravity.CENTER);
        layout.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView body = new TextView(this);
        body.setText("تأكّد من اتصال الإنترنت وجرّب مرة ثانية.");
        body.setTextSize(16);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, p / 2, 0, p / 2);
        layout.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button retry = new Button(this);
        retry.setText("إعادة المحاولة");
        // Hides the panel before reloading so the WebView becomes visible again.
        retry.setOnClickListener(v -> { resetProblem(); web.loadUrl(HOME); });
        layout.addView(retry, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return layout;
    }

    /**
     * Accepts only https URIs on exactly TRUSTED_HOST, with no user-info and either no port or
     * port 443. For example, the host with port 8443 is rejected, while the host with port 443 and
     * any path is accepted.
     */
    private static boolean trusted(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && TRUSTED_HOST.equals(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private void resetProblem() {
        failed = false;
        problem.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
    }

    private void showProblem() {
        failed = true;
        // INVISIBLE rather than GONE keeps the WebView laid out behind the panel.
        web.setVisibility(View.INVISIBLE);
        problem.setVisibility(View.VISIBLE);
    }

    // Hands the signed-in session to the native alert services, asking once for notification permission.
    private void syncMobileAlerts() {
        // Returns early outside the onStart–onStop window or after destruction, and also when no
        // cookie matches SESSION_COOKIE.
        if (isDestroyed() || !MobileAlerts.foreground) return;
        String cookie = CookieManager.getInstance().getCookie(HOME);
        Matcher m = cookie == null ? null : SESSION_COOKIE.matcher(cookie);
        if (m == null || !m.find()) return;
        // On Android 13 and later, when the notification permission is missing and
        // MobileAlerts.firstPermissionRequest returns true, the dialog is shown and syncing waits;
        // a grant calls this method again from onRequestPermissionsResult. If
        // firstPermissionRequest returns false, syncing goes ahead without the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && MobileAlerts.firstPermissionRequest(this)) {
            requestPermissions(new String[]{
                    android.Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_REQUEST);
            return;
        }
        // Group 1 is the full "golink_session=..." pair, not only the hex value.
        String session = m.group(1);
        MobileAlerts.sync(getApplicationContext(), session);
        PushEnrollment.sync(getApplicationContext(), session);
    }

    /**
     * Either a boolean true under MobileAlerts.OPEN_NOTICES or the string "1" under "open_notices"
     * counts.
     */
    private static boolean opensNotices(Intent intent) {
        return intent.getBooleanExtra(MobileAlerts.OPEN_NOTICES, false)
                || "1".equals(intent.getStringExtra("open_notices"));
    }

    private void openNotice(Intent intent) {
        String id = intent.getStringExtra("notice_id");
        // The extras are stripped so a later check of this same Intent object no longer reports a
        // notice to open.
        intent.removeExtra(MobileAlerts.OPEN_NOTICES);
        intent.removeExtra("open_notices");
        intent.removeExtra("notice_id");
        // Only an id in lowercase UUID form is kept: "0123abcd-0000-1111-2222-333344445555" loads
        // HOME + "#notifications/0123abcd-0000-1111-2222-333344445555". A null, uppercase or
        // otherwise malformed id loads plain HOME + "#notifications".
        if (id == null || !id.matches(
                "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
            id = "";
        } else {
            id = "/" + id;
        }
        web.loadUrl(HOME + "#notifications" + id);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest launch intent.
        setIntent(intent);
        if (opensNotices(intent)) openNotice(intent);
    }

    private boolean canUseLocation() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMapLocation(
            String origin, GeolocationPermissions.Callback callback) {
        // Origins that fail `trusted` are denied. The prompt is granted at once if either location
        // permission is already held, and denied if another prompt is still pending. Otherwise the
        // callback is stored and the system dialog is requested. The false retain flag means the
        // WebView does not remember the answer, so later prompts come back here.
        if (!trusted(Uri.parse(origin))) {
            callback.invoke(origin, false, false);
            return;
        }
        if (canUseLocation()) {
            callback.invoke(origin, true, false);
            return;
        }
        if (pendingLocation != null) {
            callback.invoke(origin, false, false);
            return;
        }
        pendingOrigin = origin;
        pendingLocation = callback;
        requestPermissions(new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        }, LOCATION_REQUEST);
    }

    @Override public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == NOTIFICATION_REQUEST) {
            // Only the first result is read because this request asks for one permission; an empty
            // array, as from a cancelled dialog, leaves alerts unsynced.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                syncMobileAlerts();
            }
            return;
        }
        if (request != LOCATION_REQUEST || pendingLocation == null) return;
        // Grants when either location permission is now held, whatever order the results arrive
        // in.
        pendingLocation.invoke(pendingOrigin, canUseLocation(), false);
        pendingLocation = null;
        pendingOrigin = null;
    }

    @Override public void onSaveInstanceState(Bundle state) {
        // WebView history is saved into the same bundle that onCreate later passes to
        // restoreState.
        web.saveState(state);
        super.onSaveInstanceState(state);
    }

    private void openNotificationSettings() {
        // The app details screen is used below Android 8, or when no activity handles the
        // notification settings action.
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        startActivity(fallback);
    }

    @Override protected void onStop() {
        // Clearing the flag first makes any later syncMobileAlerts call return early. The flush
        // writes cookies set by the page, including the session, to storage.
        MobileAlerts.foreground = false;
        MobileAlerts.schedule(getApplicationContext(), true);
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override protected void onStart() {
        super.onStart();
        MobileAlerts.foreground = true;
    }

    @Override protected void onResume() {
        super.onResume();
        syncMobileAlerts();
    }

    @Override public void onBackPressed() {
        // While the panel shows, Back leaves the activity instead of stepping through hidden
        // history.
        if (!failed && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Any outstanding location prompt is answered with a denial before the WebView is
        // destroyed.
        if (pendingLocation != null) {
            pendingLocation.invoke(pendingOrigin, false, false);
        }
        ((FrameLayout) web.getParent()).removeView(web);
        web.destroy();
        super.onDestroy();
    }

    private final class GoLinkClient extends WebViewClient {
        // Watches the page's own API calls to keep native alerts in step with the session.
        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Only query-less requests on the host count, so "/api/notifications?page=2" matches
            // neither branch. WebView calls this method off the UI thread, which is why the sync
            // is posted with runOnUiThread, while the clear calls run on the calling thread.
            // Returning the super result means no request is actually replaced.
            if (trusted(uri) && uri.getQuery() == null) {
                if ("/api/notifications".equals(uri.getPath())
                        && "GET".equals(request.getMethod())) {
                    runOnUiThread(MainActivity.this::syncMobileAlerts);
                } else if ("/api/logout".equals(uri.getPath())
                        && "POST".equals(request.getMethod())) {
                    MobileAlerts.clear(getApplicationContext());
                    PushEnrollment.clear(getApplicationContext());
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // The settings path opens native settings only for a main-frame request with a user
            // gesture. Returning true keeps the WebView from loading that path.
            if (trusted(uri) && request.isForMainFrame() && request.hasGesture()
                    && "/android-notification-settings".equals(uri.getPath())) {
                openNotificationSettings();
                return true;
            }
            // Any other URI on the host loads in the WebView as usual.
            if (trusted(uri)) return false;
            if (request.isForMainFrame() && request.hasGesture()
                && "tel".equalsIgnoreCase(uri.getScheme())) {
                String number = uri.getSchemeSpecificPart();
                // Requires 7 to 15 digits with an optional leading +: "+12345678" opens the
                // dialer, while "123" or "12-34" is dropped without notice.
                if (number != null && number.matches("[+]?[0-9]{7,15}")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL,
                                Uri.fromParts("tel", number, null)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this,
                                "تعذّر فتح لوحة الاتصال", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (request.isForMainFrame()
                       && request.hasGesture() && "https".equalsIgnoreCase(uri.getScheme())
                       && uri.getHost() != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this,
                            "تعذّر فتح الرابط", Toast.LENGTH_SHORT).show();
                }
            }
            // Every URI that fails `trusted` is kept out of the WebView, whether it was handed to
            // another app or ignored, such as a non-gesture, non-https or subframe link.
            return true;
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only page starts on the host hide the panel, so an outside URL cannot clear a
            // failure.
            if (trusted(Uri.parse(url))) resetProblem();
        }

        @Override public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors on subresources such as images or scripts are ignored.
            if (request.isForMainFrame()) showProblem();
        }

        @Override public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
            // A main-document status of 400 or more, such as 404 or 503, shows the panel.
            if (request.isForMainFrame() && response.getStatusCode() >= 400) showProblem();
        }

        @Override public void onReceivedSslError(
                WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load, but the panel appears only when the
            // failing URL is on the host; failures on other hosts are not shown.
            handler.cancel();
            if (trusted(Uri.parse(error.getUrl()))) showProblem();
        }
    }
}
