/*
 * Drives MainActivity under Robolectric and plays the host's part by hand. Each test builds the
 * activity through start, then calls the WebView's client, download listener and JavaScript
 * interfaces directly, sends broadcasts and activity results, and moves the main looper's clock
 * with idle so that posted timeouts run. Results are read back through shadows: loaded URLs,
 * evaluated JavaScript, started intents, toasts, dialogs, requested permissions and the job names
 * that HostShadows.Printing records. The controller and activity fields are set only in start, so
 * they always refer to the latest activity built.
 */
package ir.taltavio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Runs what the app does through a MainActivity that Robolectric starts; the test plays only the host's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.ServiceWorkers.class, HostShadows.LoadedWebView.class, HostShadows.Printing.class})
public class MainActivityTest {
  // Base URL the activity loads when no usable link arrives; trusted invoice and link URLs in the
  // tests are built on it.
  private static final String SHOP = "https://www.webshop.example";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  // Runs before every test, so the package is in place before any activity or WebView is built.
  @Before
  public void installWebView() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
  }

  @Test
  public void startLoadsTheShopUnderTheLaunchOverlay() {
    start(null);
    assertEquals(SHOP, shadowOf(webView()).getLastLoadedUrl());
    assertNotNull(shadowOf(webView()).getJavascriptInterface("NgrAndroidOtp"));
    assertNotNull(shadowOf(webView()).getJavascriptInterface("NgrAndroidDocuments"));
    View launch = launchOverlay();
    assertEquals(View.VISIBLE, launch.getVisibility());

    // The committed URL carries a trailing slash that the launch address lacks, and the overlay
    // still leaves; idle(0) runs the hide that the activity posts.
    client().onPageCommitVisible(webView(), SHOP + "/");
    idle(0);
    assertEquals(View.GONE, launch.getVisibility());
    assertFalse(launch.isClickable());
  }

  @Test
  public void navigationLoaderShowsOnPageStartAfterLaunchAndHidesOnEachEnd() {
    start(null);
    // The first page start is the launch load, so only the launch overlay covers it and the
    // navigation overlay stays hidden.
    client().onPageStarted(webView(), SHOP, null);
    idle(0);
    assertEquals("not over the launch overlay", View.GONE, navigationOverlay().getVisibility());
    // Passes a null request and response, which the activity has to take without failing.
    client().onReceivedHttpError(webView(), null, null);
    idle(0);

    client().onPageStarted(webView(), SHOP + "/cart", null);
    idle(0);
    assertEquals(View.VISIBLE, navigationOverlay().getVisibility());
    client().onPageCommitVisible(webView(), SHOP + "/cart");
    idle(0);
    assertEquals(View.GONE, navigationOverlay().getVisibility());

    client().onPageStarted(webView(), SHOP + "/a", null);
    idle(0);
    // With HostShadows.LoadedWebView reporting progress 100, onPageFinished ends the load just as
    // onPageCommitVisible does above.
    client().onPageFinished(webView(), SHOP + "/a");
    idle(0);
    assertEquals(View.GONE, navigationOverlay().getVisibility());
  }

  @Test
  public void loadersLeaveAfter15And20SecondsWithoutPageEvents() {
    // Taken before start because setup itself advances the clock; the next idle subtracts that
    // elapsed time so the check lands at 14,900 ms after creation.
    long created = SystemClock.uptimeMillis();
    start(null);
    // Robolectric runs the launch overlay's looping dots a limited time while it sets the activity up.
    idle(created + 14_900 - SystemClock.uptimeMillis());
    assertEquals(View.VISIBLE, launchOverlay().getVisibility());
    // 14,900 + 300 = 15,200 ms, past the 15 s limit, so the launch overlay is gone.
    idle(300);
    assertEquals(View.GONE, launchOverlay().getVisibility());

    client().onPageStarted(webView(), SHOP + "/b", null);
    // 19,900 ms after the page start the loader still shows; 100 more reaches exactly 20,000 ms,
    // and idleFor runs tasks due at that instant, so it hides.
    idle(19_900);
    assertEquals(View.VISIBLE, navigationOverlay().getVisibility());
    idle(100);
    assertEquals(View.GONE, navigationOverlay().getVisibility());
  }

  @Test
  public void otpFromConsentedSmsReachesThePage() throws Exception {
    start(null);
    // The page starts OTP listening through the NgrAndroidOtp interface, just as the page's script
    // would.
    callPage("NgrAndroidOtp", "startListening");
    Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
    // A SUCCESS broadcast carries the consent intent, which the activity has to launch for a
    // result unchanged, hence assertSame.
    sendSmsRetrieved(CommonStatusCodes.SUCCESS, consent);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertSame(consent, started.intent);

    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK,
        new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 123456, valid 2 min"));
    idle(0);
    String script = shadowOf(webView()).getLastEvaluatedJavascript();
    // From "Code 123456, valid 2 min" only the six digits are passed, quoted, in a script that
    // names the ngr:otp-received event.
    assertTrue(script, script.contains("\"123456\"") && script.contains("ngr:otp-received"));
  }

  @Test
  public void otpErrorPathsPutNothingInThePage() {
    start(null);
    // A TIMEOUT status launches no consent screen.
    sendSmsRetrieved(CommonStatusCodes.TIMEOUT, new Intent("consent"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    Intent consent = new Intent("consent");
    sendSmsRetrieved(CommonStatusCodes.SUCCESS, consent);
    // A cancelled consent gives no code, even though the message holds six digits.
    shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED,
        new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 123456"));
    sendSmsRetrieved(CommonStatusCodes.SUCCESS, consent);
    // An eleven-digit run is not taken as a code, so no script naming the event follows either
    // attempt.
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK,
        new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 12345678901"));
    idle(0);
    String script = shadowOf(webView()).getLastEvaluatedJavascript();
    assertFalse(script, script.contains("ngr:otp-received"));
  }

  @Test
  public void trustedInvoicePrintsOnceWithTheMainUserAgent() throws Exception {
    start(null);
    String invoice = SHOP + "/orders/7/invoice";
    callPage("NgrAndroidDocuments", "printDocument", invoice);
    idle(0);
    WebView printView = printWebView();
    // The invoice loads in a separate WebView that the activity adds to the content view, with the
    // same user agent as the shop's WebView.
    assertEquals(invoice, shadowOf(printView).getLastLoadedUrl());
    assertEquals(webView().getSettings().getUserAgentString(), printView.getSettings().getUserAgentString());

    WebViewClient printClient = shadowOf(printView).getWebViewClient();
    // onPageFinished comes twice for the same URL, and the single job in the list shows that only
    // one print starts.
    printClient.onPageFinished(printView, invoice);
    printClient.onPageFinished(printView, invoice);
    // 200 ms lets any delayed print call run before the jobs are read.
    idle(200);
    // Shadow.extract returns the HostShadows.Printing instance behind the print service, whose
    // jobNames list the print calls.
    HostShadows.Printing printing = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
    assertEquals(Arrays.asList("فاکتور سفارش"), printing.jobNames);
  }

  @Test
  public void untrustedInvoiceOnlyShowsAMessage() throws Exception {
    start(null);
    // Each is rejected: another host, a file URL whose path only looks like the shop host, and
    // null, which callPage passes as a one-element array.
    for (String url : new String[] {"https://other.example/invoice", "file:///www.webshop.example/x", null}) {
      // Clears earlier toasts so that each URL's own message is the one checked.
      ShadowToast.reset();
      callPage("NgrAndroidDocuments", "printDocument", url);
      idle(0);
      assertEquals("لینک فاکتور معتبر نیست.", ShadowToast.getTextOfLatestToast());
    }
    // None of the rejected URLs added a print WebView.
    assertNull(printWebView());
  }

  @Test
  public void appLinksLoadShopUrlsAtLaunchAndLater() {
    String product = SHOP + "/product/12?ref=sms";
    // The ngrshop scheme carries the target in its encoded url parameter; the decoded shop URL
    // loads with its query intact.
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("ngrshop://open?url=" + Uri.encode(product))));
    assertEquals(product, shadowOf(webView()).getLastLoadedUrl());

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://webshop.example/cart")));
    idle(0);
    assertEquals("http://webshop.example/cart", shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void appLinksToOtherHostsLoadNothing() {
    // A direct link to another host leaves the default SHOP load in place.
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
    assertEquals(SHOP, shadowOf(webView()).getLastLoadedUrl());
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("ngrshop://open?url=" + Uri.encode("https://other.example/"))));
    idle(0);
    assertEquals(SHOP, shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void associationPromptOpensSettingsOnceAndNeverAgain() {
    start(null);
    AlertDialog dialog = associationPrompt();
    // The positive button opens the open-by-default settings for this app's package.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:ir.taltavio.shop"), settings.getData());

    // A fresh activity after 1.5 s shows no new prompt: the latest dialog is still the first one,
    // so the choice outlives the activity instance.
    start(null);
    idle(1_500);
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void associationPromptLaterOnlyClosesAndNeverReturns() {
    start(null);
    AlertDialog dialog = associationPrompt();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertFalse(dialog.isShowing());
    assertNull(shadowOf(activity).getNextStartedActivity());

    start(null);
    idle(1_500);
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void downloadsOpenInAnotherAppOrExplainWhyNot() {
    start(null);
    shadowOf(webView()).getDownloadListener()
        .onDownloadStart(SHOP + "/invoice.pdf", "ua", "attachment", "application/pdf", 10);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(SHOP + "/invoice.pdf"), view.getData());

    // A blob URL starts no activity, only a toast.
    shadowOf(webView()).getDownloadListener().onDownloadStart("blob:" + SHOP + "/1", "ua", "", "", 1);
    assertEquals("این نوع دانلود باید داخل مرورگر انجام شود.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());

    // From here startActivity fails when no app resolves the intent, which sends the zip download
    // down the no-handler path.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    shadowOf(webView()).getDownloadListener().onDownloadStart("https://cdn.example/a.zip", "ua", "", "", 1);
    assertEquals("برنامه‌ای برای دانلود این فایل پیدا نشد.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backGoesBackInTheWebViewThenLeaves() {
    start(null);
    // While the page can go back, back goes back in the WebView and the activity stays.
    shadowOf(webView()).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView()).setCanGoBack(false);
    // With no page history, back finishes the activity and goveBack is not called again.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    assertTrue(activity.isFinishing());

    // Where back only moved the task to the back, the page's history counts again on return.
    shadowOf(webView()).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(2, shadowOf(webView()).getGoBackInvocations());
  }

  @Test
  public void systemBarsStayWhiteWithDarkIcons() {
    start(null);
    assertWhiteBars();
    // Darkens the status bar and switches its icons to light, as outside code could.
    activity.getWindow().setStatusBarColor(Color.BLACK);
    WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
        .setAppearanceLightStatusBars(false);
    // Pausing and resuming is enough for the activity to restore white bars with dark icons.
    controller.pause().resume();
    assertWhiteBars();
  }

  @Test
  public void missingPermissionsAreRequestedAtStart() {
    start(null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // One request with code 1001 asks for the three permissions in this order.
    assertEquals(1001, request.requestCode);
    assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), Arrays.asList(request.requestedPermissions));

    // Once all three are granted, a new activity asks for nothing.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    start(null);
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  // setup runs the activity to resumed and visible, idle(0) runs work posted meanwhile, and
  // clearing the started intents leaves only those the test itself causes.
  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle(0);
    shadowOf(activity).clearNextStartedActivities();
  }

  private WebView webView() {
    return activity.getBridge().getWebView();
  }

  private WebViewClient client() {
    return shadowOf(webView()).getWebViewClient();
  }

  // idleFor moves the main looper's clock ahead by millis and runs each task due by then; zero
  // runs only what is already due.
  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  // Looks up a public method by name with one String parameter per argument, so printDocument with
  // one URL resolves printDocument(String); reflection errors fail the test.
  private void callPage(String bridgeName, String method, String... args) throws Exception {
    Object bridge = shadowOf(webView()).getJavascriptInterface(bridgeName);
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
  }

  private void sendSmsRetrieved(int statusCode, Intent consent) {
    // In this run the app both sends and receives the broadcast, so granting the permission lets
    // the permission check on either side pass.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
    activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
        .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION);
    idle(0);
  }

  private AlertDialog associationPrompt() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private void assertWhiteBars() {
    // Waits 600 ms first so that any delayed re-colouring by the activity has run before the bars
    // are read.
    idle(600);
    assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
    assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
    WindowInsetsControllerCompat bars =
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
  }

  private ViewGroup content() {
    return activity.findViewById(android.R.id.content);
  }

  private View launchOverlay() {
    // The launch overlay is the content child with a plain ColorDrawable background of 0xFFEF4056;
    // the test fails if none matches.
    for (int i = 0; i < content().getChildCount(); i++) {
      View child = content().getChildAt(i);
      if (child.getBackground() instanceof ColorDrawable
          && ((ColorDrawable) child.getBackground()).getColor() == 0xFFEF4056) {
        return child;
      }
    }
    throw new AssertionError("no launch overlay");
  }

  private View navigationOverlay() {
    for (int i = 0; i < content().getChildCount(); i++) {
      // The navigation overlay is found by its content description.
      if ("در حال بارگذاری".equals(content().getChildAt(i).getContentDescription())) {
        return content().getChildAt(i);
      }
    }
    throw new AssertionError("no navigation overlay");
  }

  private WebView printWebView() {
    // Returns the first WebView directly under the content view, or null when none was added.
    for (int i = 0; i < content().getChildCount(); i++) {
      if (content().getChildAt(i) instanceof WebView) {
        return (WebView) content().getChildAt(i);
      }
    }
    return null;
  }
}
