/*
 * Hosts the shop's Capacitor WebView and adds native services to it: cookie persistence, white
 * system bars, external downloads, app-link routing, a one-time prompt for link association, SMS
 * one-time-code capture and invoice printing. onCreate wires these up after the bridge exists. For
 * codes, the page calls NgrAndroidOtp.startListening, which starts SMS user consent. The consent
 * broadcast reaches the receiver, which launches the consent screen. onActivityResult then passes
 * the message to deliverOtpCode, which injects the code into the page. For printing,
 * NgrAndroidDocuments.printDocument loads a trusted URL into a hidden WebView held in
 * ngrDocumentPrintWebView. That WebView is printed once its page finishes, and it is destroyed in
 * onDestroy.
 */
package ir.taltavio.shop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Request code that ties the consent screen launched by the receiver to the check in
     * onActivityResult; results with any other code are ignored there.
     */
    private static final int NGR_SMS_CONSENT_REQUEST = 4102;
    /**
     * Takes the first run of 4 to 10 digits that has no digit on either side. For "code 48213
     * valid" it yields 48213. "123" is too short. A 12-digit run yields nothing, because the
     * lookbehind blocks starting inside it and every 4-10 digit prefix is followed by another
     * digit.
     */
    private static final Pattern NGR_OTP_CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,10})(?!\\d)");

    /**
     * Keeps registration to a single time and lets onDestroy unregister only a receiver that was
     * actually registered.
     */
    private boolean ngrSmsReceiverRegistered = false;
    /**
     * The single hidden WebView used for printing; each print request replaces it, and onDestroy
     * destroys it.
     */
    private WebView ngrDocumentPrintWebView;

    /**
     * Receives the SMS_RETRIEVED broadcast after startOtpUserConsent runs; every failed check
     * returns silently, so the page simply gets no code.
     */
    private final BroadcastReceiver ngrSmsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                return;
            }

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                return;
            }

            // This intent opens the system consent screen; launching it with the request code
            // brings the message text back to onActivityResult.
            Intent smsRetrieverIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (smsRetrieverIntent == null) {
                return;
            }

            // If no activity can show the consent screen, the failure is swallowed and no code is
            // delivered.
            try {
                startActivityForResult(smsRetrieverIntent, NGR_SMS_CONSENT_REQUEST);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Accept cookies before the Capacitor WebView is created.
        CookieManager.getInstance().setAcceptCookie(true);
        // super.onCreate creates the Capacitor bridge, so every step below that reads bridge must
        // come after it.
        super.onCreate(savedInstanceState);

        configureSystemBars();
        registerOtpConsentReceiver();
        requestRequiredPermissions();
        attachOtpBridge();
        handleIncomingAppLink(getIntent());
        promptForAppLinkAssociationIfNeeded();

        // Without a bridge WebView, cookie and download setup are skipped, but the back handler
        // below is still installed.
        if (bridge != null && bridge.getWebView() != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Enables third-party cookies for the main WebView, and flush writes the cookie store
            // to persistent storage.
            cookieManager.setAcceptThirdPartyCookies(bridge.getWebView(), true);
            cookieManager.flush();
            new NativeLoadingFeedback(this, bridge);
            // Only http and https downloads go to an external app through ACTION_VIEW; other
            // schemes such as blob: or data:, or a null URL, only show a long toast.
            bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                    Toast.makeText(this, "این نوع دانلود باید داخل مرورگر انجام شود.", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                    // No installed app can open the URL, so the user gets a toast instead of a
                    // crash.
                    Toast.makeText(this, "برنامه‌ای برای دانلود این فایل پیدا نشد.", Toast.LENGTH_LONG).show();
                }
            });
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge != null ? bridge.getWebView() : null;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                // The callback must disable itself before re-dispatching, or onBackPressed would
                // call it again in a loop. It is enabled again afterwards: on Android 12+ back only
                // moves a root activity's task to the back, and later back presses must still check
                // the WebView history.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    @Override
    public void onPause() {
        // Cookies are flushed on both pause and stop so a login set by the page survives if the
        // process is killed in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        configureSystemBars();
        // The bar styling is applied at once and again 500 ms later from the decor view's queue.
        getWindow().getDecorView().postDelayed(this::configureSystemBars, 500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }

        // Reapply the system-bar appearance when the activity regains focus.
        configureSystemBars();
        // The same double application on focus, with a 250 ms second pass.
        getWindow().getDecorView().postDelayed(this::configureSystemBars, 250);
    }

    /**
     * Builds a list of only the permissions not yet granted. On Android 13+ it checks
     * notifications and media images, plus partial visual-media selection on 14+; older versions
     * check external storage. Nothing is requested if the list is empty, and request code 1001 is
     * not checked anywhere in this class.
     */
    private void requestRequiredPermissions() {
        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissions.isEmpty()) {
            return;
        }

        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1001);
    }

    private void configureSystemBars() {
        // With decor fitting system windows, the WebView is laid out between the bars rather than
        // under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turning contrast enforcement off on Android 10+ keeps the navigation bar plain
            // white.
            getWindow().setNavigationBarContrastEnforced(false);
        }

        // Light appearance on both bars gives dark icons, which keep them visible on the white
        // background.
        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }
    }

    /**
     * Runs on Android 12+ only and asks at most until the user taps either dialog button, because
     * only those buttons set the stored flag. A dialog dismissed any other way shows again on a
     * later launch.
     */
    private void promptForAppLinkAssociationIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences("ngr_app_links", MODE_PRIVATE);
        if (preferences.getBoolean("association_prompted", false)) {
            return;
        }

        // Any exception while reading the verification state ends the method silently, leaving the
        // flag unset.
        try {
            DomainVerificationManager verificationManager = getSystemService(DomainVerificationManager.class);
            DomainVerificationUserState userState = verificationManager == null
                ? null
                : verificationManager.getDomainVerificationUserState(getPackageName());
            Map<String, Integer> hostStates = userState == null ? null : userState.getHostToStateMap();

            if (hostStates != null) {
                // If any host is verified or selected by the user, links already open in the app,
                // so no prompt is shown; a null map falls through to the prompt.
                for (Integer state : hostStates.values()) {
                    if (state == null) {
                        continue;
                    }
                    if (state == DomainVerificationUserState.DOMAIN_STATE_VERIFIED
                        || state == DomainVerificationUserState.DOMAIN_STATE_SELECTED) {
                        return;
                    }
                }
            }

            // The dialog is posted 1200 ms after onCreate on the decor view's queue.
            getWindow().getDecorView().postDelayed(() -> {
                new AlertDialog.Builder(this)
                    .setTitle("باز کردن لینک‌ها در اپ")
                    .setMessage("برای باز شدن لینک‌های سایت در این اپ، گزینه «باز کردن لینک‌های پشتیبانی‌شده» را در صفحه بعد فعال کنید.")
                    .setPositiveButton("باز کردن تنظیمات", (dialog, which) -> {
                        preferences.edit().putBoolean("association_prompted", true).apply();
                        Intent intent = new Intent(
                            Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                            Uri.parse("package:" + getPackageName())
                        );
                        // Opens this package's "open by default" settings page, where the user can
                        // enable supported links.
                        startActivity(intent);
                    })
                    .setNegativeButton("بعداً", (dialog, which) -> {
                        preferences.edit().putBoolean("association_prompted", true).apply();
                    })
                    .show();
            }, 1200);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registering with SmsRetriever.SEND_PERMISSION limits delivery to senders holding that
     * permission. The receiver is exported because the broadcast comes from another process.
     */
    private void registerOtpConsentReceiver() {
        if (ngrSmsReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        ContextCompat.registerReceiver(
            this,
            ngrSmsVerificationReceiver,
            filter,
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        );
        ngrSmsReceiverRegistered = true;
    }

    private void attachOtpBridge() {
        if (bridge == null || bridge.getWebView() == null) return;

        // Exposed to page scripts as window.NgrAndroidOtp and window.NgrAndroidDocuments.
        // JavascriptInterface methods run on a WebView background thread, so each call is moved to
        // the UI thread before it touches views or activities.
        bridge.getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void startListening() {
                runOnUiThread(MainActivity.this::startOtpUserConsent);
            }
        }, "NgrAndroidOtp");

        bridge.getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void printDocument(String url) {
                runOnUiThread(() -> printDocumentNatively(url));
            }
        }, "NgrAndroidDocuments");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest link rather than
        // the launch intent.
        setIntent(intent);
        handleIncomingAppLink(intent);
    }

    private void handleIncomingAppLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        Uri original = intent.getData();
        Uri target = null;

        if (original != null && "ngrshop".equalsIgnoreCase(original.getScheme())
            && "open".equalsIgnoreCase(original.getHost())) {
            String encodedUrl = original.getQueryParameter("url");
            target = encodedUrl == null ? null : Uri.parse(encodedUrl);
        } else if (isTrustedNgrUrl(original)) {
            target = original;
        }

        if (!isTrustedNgrUrl(target) || bridge == null || bridge.getWebView() == null) {
            return;
        }

        String url = target.toString();
        // The load is posted to the WebView's queue rather than run inside intent handling.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
    }

    /**
     * The scheme must be http or https and the host must exactly equal one of the two listed
     * hosts, both ignoring case. Other subdomains, a null host or a null URI return false.
     */
    private boolean isTrustedNgrUrl(Uri uri) {
        if (uri == null || (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))) {
            return false;
        }
        String host = uri.getHost();
        return "www.webshop.example".equalsIgnoreCase(host)
            || "webshop.example".equalsIgnoreCase(host);
    }

    /**
     * Validates the URL and then prints it without showing it. An earlier print WebView is torn
     * down, and a new one loads the page; its client prints once the page has finished.
     */
    private void printDocumentNatively(String documentUrl) {
        Uri documentUri = documentUrl == null ? null : Uri.parse(documentUrl);
        if (!isTrustedNgrUrl(documentUri)) {
            Toast.makeText(this, "لینک فاکتور معتبر نیست.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Toast.makeText(this, "در حال آماده‌سازی فاکتور برای چاپ…", Toast.LENGTH_SHORT).show();
            // Removing the old view from its parent before destroying it keeps only one print
            // WebView in the layout.
            if (ngrDocumentPrintWebView != null) {
                ViewGroup previousParent = (ViewGroup) ngrDocumentPrintWebView.getParent();
                if (previousParent != null) {
                    previousParent.removeView(ngrDocumentPrintWebView);
                }
                ngrDocumentPrintWebView.destroy();
            }

            ngrDocumentPrintWebView = new WebView(this);
            // Alpha 0.01 at 1x1 pixels keeps the view practically invisible while still attached,
            // so the page lays out and renders.
            ngrDocumentPrintWebView.setAlpha(0.01f);
            ngrDocumentPrintWebView.getSettings().setDomStorageEnabled(true);
            ngrDocumentPrintWebView.getSettings().setJavaScriptEnabled(true);
            ngrDocumentPrintWebView.getSettings().setLoadWithOverviewMode(true);
            if (bridge != null && bridge.getWebView() != null) {
                // Copying the main WebView's user agent makes the server see the same client for
                // the invoice request.
                ngrDocumentPrintWebView.getSettings().setUserAgentString(bridge.getWebView().getSettings().getUserAgentString());
            }
            addContentView(ngrDocumentPrintWebView, new ViewGroup.LayoutParams(1, 1));
            // CookieManager is shared by all WebViews in the process, so the print view sends the
            // same session cookies as the main view.
            CookieManager.getInstance().flush();

            ngrDocumentPrintWebView.setWebViewClient(new WebViewClient() {
                // onPageFinished can fire more than once, for example across redirects; this flag
                // starts printing for only the first call.
                private boolean printStarted = false;

                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    super.onPageFinished(view, loadedUrl);
                    if (printStarted) return;
                    printStarted = true;

                    // Short delay so the page can finish rendering before printing.
                    view.postDelayed(() -> {
                        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                        if (printManager == null) {
                            Toast.makeText(MainActivity.this, "امکان آماده‌سازی فاکتور برای چاپ وجود ندارد.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        String jobName = "فاکتور سفارش";
                        PrintAttributes attributes = new PrintAttributes.Builder()
                            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                            .build();
                        // The print adapter comes from the loaded WebView, and the job asks for
                        // color output; the system print dialog takes over from here.
                        printManager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes);
                        Toast.makeText(MainActivity.this, "پنجره چاپ باز شد.", Toast.LENGTH_SHORT).show();
                    }, 150);
                }
            });
            ngrDocumentPrintWebView.loadUrl(documentUri.toString());
        } catch (Exception ignored) {
            // Any failure while building or loading the print view ends with a single long toast.
            Toast.makeText(this, "آماده‌سازی فاکتور برای چاپ انجام نشد.", Toast.LENGTH_LONG).show();
        }
    }

    private void startOtpUserConsent() {
        // With a null sender number, a one-time-code message from any sender can trigger the
        // consent broadcast.
        SmsRetriever.getClient(this).startSmsUserConsent(null);
    }

    private void deliverOtpCode(String message) {
        if (message == null) return;
        // For "Your code is 5521", group 1 is 5521. If nothing matches or the bridge WebView is
        // gone, nothing is sent.
        Matcher matcher = NGR_OTP_CODE_PATTERN.matcher(message);
        if (!matcher.find() || bridge == null || bridge.getWebView() == null) return;

        String code = matcher.group(1);
        // The script first fires an ngr:otp-received event carrying the code. It then fills the
        // active auth step's OTP input, or else any one-time-code input, and fires a bubbling
        // input event so page listeners see the change. JSONObject.quote turns the digits into a
        // JavaScript string literal.
        String script =
            "(function () {" +
            " var code = " + JSONObject.quote(code) + ";" +
            " window.dispatchEvent(new CustomEvent('ngr:otp-received', { detail: { code: code } }));" +
            " var input = document.querySelector('.ngr-auth-step.is-active .ngr-otp-input') || document.querySelector('input[autocomplete=\"one-time-code\"]');" +
            " if (input) { input.value = code; input.dispatchEvent(new Event('input', { bubbles: true })); }" +
            " })();";

        // evaluateJavascript is called from a task posted to the WebView's queue, and its result
        // callback is null because nothing is read back.
        bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(script, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted consent for this request code with result data continues; a declined
        // consent leaves the page waiting.
        if (requestCode != NGR_SMS_CONSENT_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }

        String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message != null) {
            deliverOtpCode(message);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the print WebView and unregisters the SMS receiver before the base class tears
        // down the bridge.
        if (ngrDocumentPrintWebView != null) {
            ngrDocumentPrintWebView.destroy();
            ngrDocumentPrintWebView = null;
        }
        if (ngrSmsReceiverRegistered) {
            unregisterReceiver(ngrSmsVerificationReceiver);
            ngrSmsReceiverRegistered = false;
        }
        super.onDestroy();
    }
}
