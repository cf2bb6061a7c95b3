/*
 * Covers the Capacitor web view with native loading feedback: a full-screen branded overlay at
 * launch, and a small pill of pulsing dots during later page loads. The constructor builds both
 * overlays, stacks them on the activity's content view and subscribes to bridge web-view events. A
 * page start shows the pill only once the launch overlay is gone, while any commit, load or error
 * event goes through hideLoaders. View changes and the launchVisible flag are handled on the UI
 * thread, and two delayed main-thread callbacks cap how long each overlay can stay up.
 */
package ir.taltavio.shop;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

final class NativeLoadingFeedback {
  private final Activity activity;
  private final FrameLayout root;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final FrameLayout launchOverlay;
  private final FrameLayout navigationOverlay;
  /**
   * Kept as one Runnable instance so that removeCallbacks cancels exactly the pending 20-second
   * timeout posted by showNavigation.
   */
  private final Runnable navigationTimeout = this::hideNavigation;
  /**
   * Starts true because the launch overlay is visible from construction; once cleared it is never
   * set back, so the launch fade runs at most once.
   */
  private boolean launchVisible = true;

  NativeLoadingFeedback(Activity activity, Bridge bridge) {
    this.activity = activity;
    root = activity.findViewById(android.R.id.content);
    launchOverlay = createLaunchOverlay();
    navigationOverlay = createNavigationOverlay();
    root.addView(launchOverlay);
    // Added after the launch overlay, so the navigation overlay sits above it in the content
    // view's child order.
    root.addView(navigationOverlay);

    bridge.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageStarted(WebView webView) {
        activity.runOnUiThread(() -> {
          // While the launch overlay is showing, a page start shows no pill; only navigations
          // after the launch fade get it.
          if (!launchVisible) {
            showNavigation();
          }
        });
      }

      @Override
      public void onPageCommitVisible(WebView webView, String url) {
        // Commit, load and both error callbacks all end loading, so whichever arrives first hides
        // the overlays and the rest are harmless repeats.
        hideLoaders();
      }

      @Override
      public void onPageLoaded(WebView webView) {
        hideLoaders();
      }

      @Override
      public void onReceivedError(WebView webView) {
        hideLoaders();
      }

      @Override
      public void onReceivedHttpError(WebView webView) {
        hideLoaders();
      }
    });

    // Fallback: hide the loaders even if no web-load event arrives.
    mainHandler.postDelayed(this::hideLoaders, 15000);
  }

  private FrameLayout createLaunchOverlay() {
    FrameLayout overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(Color.parseColor("#EF4056"));
    // Clickable so that taps are consumed by the overlay instead of reaching the web view beneath
    // it while it is shown.
    overlay.setClickable(true);
    overlay.setLayoutParams(new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));

    LinearLayout branding = new LinearLayout(activity);
    branding.setGravity(Gravity.CENTER);
    branding.setOrientation(LinearLayout.VERTICAL);

    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.mipmap.ic_launcher);
    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    icon.setPadding(dp(18), dp(18), dp(18), dp(18));
    branding.addView(icon, new LinearLayout.LayoutParams(dp(176), dp(176)));

    LinearLayout dots = new LinearLayout(activity);
    dots.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      dp(18)
    );
    dotsParams.topMargin = dp(6);
    branding.addView(dots, dotsParams);

    for (int index = 0; index < 3; index++) {
      View dot = new View(activity);
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(Color.WHITE);
      dot.setBackground(shape);
      dot.setAlpha(0.25f);

      LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
      dotParams.setMargins(dp(5), 0, dp(5), 0);
      dots.addView(dot, dotParams);

      ObjectAnimator flash = ObjectAnimator.ofFloat(dot, View.ALPHA, 0.25f, 1f, 0.25f);
      flash.setDuration(900);
      // Delays of 0, 180 and 360 ms offset the three 900 ms pulses so the dots light in sequence;
      // the start delay applies only before the first cycle, so the offset persists across
      // repeats.
      flash.setStartDelay(index * 180L);
      flash.setRepeatCount(ValueAnimator.INFINITE);
      flash.setInterpolator(new AccelerateDecelerateInterpolator());
      flash.start();
    }

    overlay.addView(branding, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER
    ));
    return overlay;
  }

  private FrameLayout createNavigationOverlay() {
    FrameLayout overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(Color.TRANSPARENT);
    overlay.setClickable(true);
    overlay.setFocusable(true);
    overlay.setContentDescription("در حال بارگذاری");
    overlay.setVisibility(View.GONE);
    overlay.setElevation(dp(8));
    overlay.setLayoutParams(new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));

    FrameLayout pill = new FrameLayout(activity);
    GradientDrawable pillBackground = new GradientDrawable();
    pillBackground.setColor(Color.argb(238, 255, 255, 255));
    pillBackground.setCornerRadius(dp(16));
    // The stroke uses the same colour as the dots (239, 64, 86 is #EF4056), but at alpha 35 of 255
    // it is only a faint outline.
    pillBackground.setStroke(dp(1), Color.argb(35, 239, 64, 86));
    pill.setBackground(pillBackground);
    pill.setElevation(dp(10));

    LinearLayout dots = createAnimatedDots(Color.parseColor("#EF4056"));
    pill.addView(dots, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER
    ));
    overlay.addView(pill, new FrameLayout.LayoutParams(dp(78), dp(58), Gravity.CENTER));
    return overlay;
  }

  private LinearLayout createAnimatedDots(int color) {
    LinearLayout dots = new LinearLayout(activity);
    dots.setGravity(Gravity.CENTER);
    dots.setOrientation(LinearLayout.HORIZONTAL);

    for (int index = 0; index < 3; index++) {
      View dot = new View(activity);
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(color);
      dot.setBackground(shape);
      dot.setAlpha(0.25f);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(9), dp(9));
      params.setMargins(dp(5), 0, dp(5), 0);
      dots.addView(dot, params);

      ObjectAnimator flash = ObjectAnimator.ofFloat(dot, View.ALPHA, 0.25f, 1f, 0.25f);
      flash.setDuration(900);
      flash.setStartDelay(index * 180L);
      flash.setRepeatCount(ValueAnimator.INFINITE);
      flash.setInterpolator(new AccelerateDecelerateInterpolator());
      flash.start();
    }
    return dots;
  }

  private void showNavigation() {
    // Clearing any pending timeout first means repeated page starts restart the 20-second limit
    // instead of letting an older timer hide a newer load.
    mainHandler.removeCallbacks(navigationTimeout);
    navigationOverlay.setAlpha(1f);
    navigationOverlay.setVisibility(View.VISIBLE);
    mainHandler.postDelayed(navigationTimeout, 20000);
  }

  private void hideNavigation() {
    mainHandler.removeCallbacks(navigationTimeout);
    navigationOverlay.setVisibility(View.GONE);
  }

  private void hideLoaders() {
    activity.runOnUiThread(() -> {
      // Runs before the launchVisible check so that later page loads still hide the navigation
      // pill after the launch overlay is already gone.
      hideNavigation();
      if (!launchVisible) {
        return;
      }

      // The flag is cleared before the 180 ms fade starts, so a second event during the fade
      // returns early instead of restarting the animation.
      launchVisible = false;
      launchOverlay.animate()
        .alpha(0f)
        .setDuration(180)
        .withEndAction(() -> {
          launchOverlay.setVisibility(View.GONE);
          // Once faded out, the overlay leaves the layout and stops consuming touches.
          launchOverlay.setClickable(false);
        })
        .start();
    });
  }

  private int dp(int value) {
    float density = activity.getResources().getDisplayMetrics().density;
    // Example: with density 2.75, dp(18) gives 49.5, which rounds to 50 pixels.
    return Math.round(value * density);
  }
}
