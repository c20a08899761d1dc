/*
 * Capacitor host activity that registers the native plugins, draws edge-to-edge, tunes the WebView
 * and covers startup with an image overlay. Removing the overlay needs two events: the system
 * splash exiting (systemSplashExited) and the first visible page or a load error
 * (webContentVisible). Whichever arrives second leads dismissLaunchSplash to wait out
 * MIN_SPLASH_DURATION_MS and then fade the overlay.
 */
package com.galvolor.taldenia.boxing;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    /**
     * Set to null when the fade starts, which makes later fade calls no-ops.
     */
    private ImageView launchSplash;
    /**
     * Measured from the system splash exit, not from when the overlay was attached.
     */
    private long launchSplashShownAt;
    private boolean systemSplashExited;
    private boolean webContentVisible;
    /**
     * Ensures the fade is scheduled at most once.
     */
    private boolean splashDismissScheduled;
    private static final long MIN_SPLASH_DURATION_MS = 450;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The system splash hands off to a branded overlay that fades out once
        // the web content is visible.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The system splash is removed at once and the branded overlay takes over. If the page is
        // already visible, dismissal starts now; otherwise a WebView callback starts it later.
        splashScreen.setOnExitAnimationListener(splashScreenProvider -> {
            splashScreenProvider.remove();
            systemSplashExited = true;
            launchSplashShownAt = SystemClock.elapsedRealtime();
            if (webContentVisible) {
                dismissLaunchSplash();
            }
        });

        // The listener and the plugins are added to bridgeBuilder before super.onCreate, which
        // builds the bridge from it.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                dismissLaunchSplash();
            }

            @Override
            public void onReceivedError(WebView view) {
                // A failed load must not leave the overlay in front of the page.
                dismissLaunchSplash();
            }
        });
        registerPlugin(BoxingSensorPlugin.class);
        // Native player for training music
        registerPlugin(NativeTrainingMusicPlugin.class);
        // Native training effects
        registerPlugin(NativeTrainingEffectsPlugin.class);
        applyEdgeToEdgeWindow();
        super.onCreate(savedInstanceState);
        // getBridge is only usable after super.onCreate has created the bridge.
        WebView webView = getBridge().getWebView();
        configureWebViewInteraction(webView);
        showLaunchSplash();
    }

    private void applyEdgeToEdgeWindow() {
        Window window = getWindow();
        // The WebView draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Transparent bar colors are set only on releases before VANILLA_ICE_CREAM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    private void configureWebViewInteraction(WebView webView) {
        // Disable zoom, and consume long presses everywhere except editable text.
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        // Lets media start without a user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Returning true consumes the long press. Returning false for editable text keeps its
        // normal long-press behavior.
        webView.setOnLongClickListener(view -> {
            WebView clickedWebView = (WebView) view;
            return clickedWebView.getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE;
        });
    }

    /**
     * With no content root, no overlay is created and launchSplash stays null, so a later dismiss
     * does nothing.
     */
    private void showLaunchSplash() {
        if (webContentVisible) return;
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) return;

        launchSplash = new ImageView(this);
        launchSplash.setBackgroundColor(Color.BLACK);
        launchSplash.setImageResource(R.drawable.splash);
        launchSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        launchSplash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(
            launchSplash,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        // The web content may already be visible once the overlay is attached.
        if (systemSplashExited && webContentVisible) {
            dismissLaunchSplash();
        }
    }

    /**
     * The flag is set before the UI-thread check so a later system-splash exit still sees it. For
     * example, if the exit happens at t and the page shows at t+100 ms, the fade is posted after
     * 350 ms. If the page showed first, the exit listener calls this with elapsed near 0, so the
     * delay is 450 ms.
     */
    private void dismissLaunchSplash() {
        webContentVisible = true;
        runOnUiThread(() -> {
            if (!systemSplashExited || launchSplash == null || splashDismissScheduled) return;

            // Keep the overlay up for at least MIN_SPLASH_DURATION_MS after the
            // system splash exits.
            splashDismissScheduled = true;
            long elapsed = SystemClock.elapsedRealtime() - launchSplashShownAt;
            launchSplash.postDelayed(
                this::fadeOutLaunchSplash,
                Math.max(0L, MIN_SPLASH_DURATION_MS - elapsed)
            );
        });
    }

    /**
     * Clearing the field before animating makes repeat calls return early. After the 160 ms fade,
     * the overlay is detached from its parent.
     */
    private void fadeOutLaunchSplash() {
        ImageView currentLaunchSplash = launchSplash;
        if (currentLaunchSplash == null) return;
        launchSplash = null;

        currentLaunchSplash.animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction(() -> {
                ViewGroup root = (ViewGroup) currentLaunchSplash.getParent();
                if (root != null) root.removeView(currentLaunchSplash);
            })
            .start();
    }
}
