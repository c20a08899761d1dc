/*
 * Plugin for a three-step forward page transition driven from JavaScript. beginForward draws the
 * WebView into a bitmap, inserts it as an ImageView behind the WebView and shifts the WebView off
 * to the right, so the old page stays on screen. commitForward animates the WebView back to 0
 * while the snapshot slides left and fades slightly, then cleans up. cancelForward and destroy
 * clean up at once. The fields carry the state between these calls, and all view work runs on the
 * UI thread.
 */
package com.taldenia.appkit.nativeplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// A native snapshot carries only the outgoing page while both layers move in a
// short handoff; removing that overlay reveals the WebView underneath.
@CapacitorPlugin(name = "NativeRouteTransition")
public final class NativeRouteTransitionPlugin extends Plugin {
    private static final long DURATION_MS = 280L;
    /**
     * At ARGB_8888's 4 bytes per pixel this caps a snapshot at about 16 MB. A 1080x2400 WebView
     * (2,592,000 pixels) passes.
     */
    private static final long MAX_SNAPSHOT_PIXELS = 4_000_000L;
    /**
     * Fraction of the WebView width the snapshot slides left during commit.
     */
    private static final float OUTGOING_OFFSET = 0.24f;
    private static final PathInterpolator EASE_OUT =
        new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private WebView transitioningWebView;
    private ImageView outgoingSnapshot;
    private Bitmap outgoingSnapshotBitmap;
    private MotionTicker forwardTicker;

    @PluginMethod
    public void beginForward(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Resetting first releases any earlier snapshot and bitmap and restores the WebView's
            // translation.
            resetTransition();
            WebView webView = findWebView(getActivity().findViewById(android.R.id.content));
            // Width 0 means the WebView has not been laid out. A FrameLayout parent is required
            // because the snapshot is positioned with FrameLayout margins.
            if (webView == null || webView.getWidth() == 0 || !(webView.getParent() instanceof FrameLayout)) {
                call.reject("Unable to prepare native forward transition", "route-transition-unavailable");
                return;
            }
            // Multiplying as long avoids int overflow on large dimensions.
            if ((long) webView.getWidth() * (long) webView.getHeight() > MAX_SNAPSHOT_PIXELS) {
                call.reject("Native forward transition exceeds the snapshot memory limit", "route-transition-capture-too-large");
                return;
            }

            Bitmap bitmap;
            try {
                // An OutOfMemoryError while allocating or drawing rejects the call and leaves no
                // state behind.
                bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                webView.draw(new Canvas(bitmap));
            } catch (OutOfMemoryError error) {
                call.reject("Unable to capture native forward transition", "route-transition-capture-failed");
                return;
            }

            FrameLayout parent = (FrameLayout) webView.getParent();
            ImageView snapshot = new ImageView(getContext());
            snapshot.setImageBitmap(bitmap);
            snapshot.setScaleType(ImageView.ScaleType.FIT_XY);
            snapshot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            snapshot.setClickable(false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webView.getWidth(), webView.getHeight());
            // Copying the WebView's left and top makes the snapshot cover it exactly.
            params.leftMargin = webView.getLeft();
            params.topMargin = webView.getTop();
            // Inserting at the WebView's index puts the snapshot behind the WebView in drawing
            // order.
            parent.addView(snapshot, Math.max(0, parent.indexOfChild(webView)), params);

            transitioningWebView = webView;
            outgoingSnapshot = snapshot;
            outgoingSnapshotBitmap = bitmap;
            // Moving the WebView a full width to the right uncovers the snapshot. The call
            // resolves right away so the new route can render before commit.
            webView.setTranslationX(webView.getWidth());
            call.resolve();
        });
    }

    @PluginMethod
    public void commitForward(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            WebView webView = transitioningWebView;
            ImageView snapshot = outgoingSnapshot;
            // With nothing prepared, the call resolves without animating.
            if (webView == null || snapshot == null) {
                call.resolve();
                return;
            }
            // Start values are read from the views so the animation continues from wherever they
            // currently are.
            final float incomingStart = webView.getTranslationX();
            final float snapshotStart = snapshot.getTranslationX();
            final float snapshotAlphaStart = snapshot.getAlpha();
            final float incomingEnd = 0f;
            // For a 1080 px wide WebView this is -259.2 px.
            final float snapshotEnd = -webView.getWidth() * OUTGOING_OFFSET;
            final float snapshotAlphaEnd = 0.92f;

            // Stopping an earlier ticker keeps two tickers from writing to the same views.
            if (forwardTicker != null) {
                forwardTicker.stop();
            }
            forwardTicker = new MotionTicker(
                DURATION_MS,
                EASE_OUT,
                progress -> {
                    // Each value moves linearly from its start at progress 0 to its end at
                    // progress 1.
                    webView.setTranslationX(incomingStart + (incomingEnd - incomingStart) * progress);
                    snapshot.setTranslationX(snapshotStart + (snapshotEnd - snapshotStart) * progress);
                    snapshot.setAlpha(snapshotAlphaStart + (snapshotAlphaEnd - snapshotAlphaStart) * progress);
                },
                () -> {
                    // Cleanup runs before resolving, so JavaScript hears back only after the
                    // snapshot is gone.
                    resetTransition();
                    call.resolve();
                }
            );
            forwardTicker.start();
        });
    }

    @PluginMethod
    public void cancelForward(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            resetTransition();
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the snapshot bitmap if the plugin goes away mid-transition.
        resetTransition();
    }

    /**
     * The ticker is stopped before the views are touched so no frame callback writes to a removed
     * snapshot. The drawable is detached before the bitmap is recycled so the ImageView never
     * draws a recycled bitmap.
     */
    private void resetTransition() {
        if (forwardTicker != null) {
            forwardTicker.stop();
            forwardTicker = null;
        }
        if (transitioningWebView != null) {
            transitioningWebView.setTranslationX(0f);
        }
        if (outgoingSnapshot != null) {
            ViewGroup parent = (ViewGroup) outgoingSnapshot.getParent();
            if (parent != null) parent.removeView(outgoingSnapshot);
            outgoingSnapshot.setImageDrawable(null);
        }
        if (outgoingSnapshotBitmap != null && !outgoingSnapshotBitmap.isRecycled()) {
            outgoingSnapshotBitmap.recycle();
        }
        transitioningWebView = null;
        outgoingSnapshot = null;
        outgoingSnapshotBitmap = null;
    }

    /**
     * Depth-first search that returns the first WebView in child order.
     */
    private WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index += 1) {
            WebView nested = findWebView(group.getChildAt(index));
            if (nested != null) return nested;
        }
        return null;
    }
}
