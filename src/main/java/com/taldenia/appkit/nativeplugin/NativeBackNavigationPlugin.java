/*
 * Bridges Android back navigation to JavaScript listeners in one of three modes chosen from JS. On
 * load, an OnBackPressedCallback is registered with the activity's dispatcher, and a touch
 * listener is attached to the first WebView found under the content view. Both system
 * predictive-back events and left-edge swipes on the WebView write the shared gestureProgress
 * field. They emit backGestureStarted, then backGestureProgressed, then backGestureCommitted or
 * backGestureCancelled. A back press with no interactive gesture under way emits backRequested.
 * setPresentation switches the mode, clears both kinds of gesture state and enables the callback
 * unless the mode is disabled.
 */
package com.taldenia.appkit.nativeplugin;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeBackNavigation")
public final class NativeBackNavigationPlugin extends Plugin {
    /**
     * A release at or beyond a quarter of the full gesture commits: 0.3 commits, while 0.2 cancels
     * unless the speed rule applies.
     */
    private static final float BACK_GESTURE_COMMIT_THRESHOLD = 0.25f;
    /**
     * Speed is measured in normalized progress per second, so 2.0 means a pace that would cross
     * the whole range in half a second.
     */
    private static final float FAST_BACK_GESTURE_PROGRESS_PER_SECOND = 2.0f;
    /**
     * Converted to pixels through dp(), so with density 2 a touch must start within 88 px of the
     * left edge.
     */
    private static final float EDGE_ACTIVATION_WIDTH_DP = 44f;
    private static final float EDGE_TOUCH_SLOP_DP = 8f;
    /**
     * Vertical travel may be up to 2.5 times the rightward travel; with deltaX 20, |deltaY| up to
     * 50 is still accepted.
     */
    private static final float MAX_VERTICAL_TO_HORIZONTAL_RATIO = 2.5f;

    private OnBackPressedCallback callback;
    private Mode mode = Mode.DISABLED;
    /**
     * Gesture state is shared by the system back callback and the edge swipe, but velocity and the
     * timestamp are only updated on the system path.
     */
    private boolean gestureActive;
    private float gestureProgress;
    private float gestureProgressVelocity;
    private long lastGestureProgressAtNanos;
    private WebView webView;
    /**
     * Tracking means the touch went down inside the edge zone and has not been rejected; active
     * means the swipe has been claimed from the WebView.
     */
    private boolean edgeSwipeTracking;
    private boolean edgeSwipeActive;
    private float edgeSwipeStartX;
    private float edgeSwipeStartY;
    private long edgeSwipeStartedAtMillis;

    @Override
    public void load() {
        // Created disabled, so back presses reach other handlers until setPresentation picks a
        // non-disabled mode.
        callback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (mode == Mode.DISABLED) {
                    // Hands the press to the next handler instead of consuming it; the early
                    // return skips resetGesture.
                    dispatchPlatformBack();
                    return;
                } else if (mode == Mode.INTERACTIVE && gestureActive) {
                    // Uses the last progress and velocity recorded by handleOnBackProgressed to
                    // decide the outcome.
                    notifyListeners(
                        shouldCommitGesture(gestureProgress, gestureProgressVelocity)
                            ? "backGestureCommitted"
                            : "backGestureCancelled",
                        null
                    );
                } else {
                    // Reached in guarded mode, and in interactive mode when no gesture was
                    // started, for example a back key press.
                    notifyListeners("backRequested", null);
                }

                resetGesture();
            }

            @Override
            public void handleOnBackStarted(BackEventCompat backEvent) {
                // State is recorded in every mode, but only interactive mode announces it, so a
                // guarded release still emits backRequested.
                beginGesture(backEvent.getProgress(), System.nanoTime());
                if (mode == Mode.INTERACTIVE) {
                    notifyListeners("backGestureStarted", null);
                }
            }

            @Override
            public void handleOnBackProgressed(BackEventCompat backEvent) {
                if (mode == Mode.INTERACTIVE) {
                    // Outside interactive mode, progress stays at its starting value.
                    updateGestureProgress(backEvent.getProgress(), System.nanoTime());
                    JSObject event = new JSObject();
                    event.put("progress", gestureProgress);
                    notifyListeners("backGestureProgressed", event);
                }
            }

            @Override
            public void handleOnBackCancelled() {
                // A cancel is only sent when a matching start could have been sent.
                if (mode == Mode.INTERACTIVE && gestureActive) {
                    notifyListeners("backGestureCancelled", null);
                }
                resetGesture();
            }
        };

        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), callback);
        // View lookup and the touch listener must run on the UI thread.
        getActivity().runOnUiThread(this::installWebEdgeGesture);
    }

    @PluginMethod
    public void setPresentation(PluginCall call) {
        // Mode, gesture state and the callback change on the UI thread; the call resolves only
        // after they are applied.
        getActivity().runOnUiThread(() -> {
            mode = parseMode(call.getString("mode", "disabled"));
            resetGesture();
            resetEdgeSwipe();
            // Retries the WebView lookup in case it was absent at load; once a WebView is
            // attached, this returns at once.
            installWebEdgeGesture();
            callback.setEnabled(mode != Mode.DISABLED);
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (callback != null) callback.remove();
        if (webView != null) webView.setOnTouchListener(null);
    }

    /**
     * A missing or unrecognized mode string falls back to DISABLED.
     */
    private static Mode parseMode(String value) {
        if ("interactive".equals(value)) return Mode.INTERACTIVE;
        if ("guarded".equals(value)) return Mode.GUARDED;
        return Mode.DISABLED;
    }

    /**
     * Either condition is enough. Negative velocity is clamped, so moving backward never commits
     * by speed; progress 0.1 with velocity 2.5 commits.
     */
    static boolean shouldCommitGesture(float progress, float progressPerSecondVelocity) {
        return normalizeGestureProgress(progress) >= BACK_GESTURE_COMMIT_THRESHOLD
            || Math.max(0f, progressPerSecondVelocity) >= FAST_BACK_GESTURE_PROGRESS_PER_SECOND;
    }

    static float gestureProgressPerSecond(
        float previousProgress,
        long previousAtNanos,
        float currentProgress,
        long currentAtNanos
    ) {
        long elapsedNanos = currentAtNanos - previousAtNanos;
        // A zero or negative time step yields 0 instead of dividing by zero.
        if (elapsedNanos <= 0) return 0f;
        // Inputs are clamped first; 0.2 to 0.5 over 100,000,000 ns gives 0.3 / 0.1 = 3.0 per
        // second.
        return (normalizeGestureProgress(currentProgress) - normalizeGestureProgress(previousProgress))
            / (elapsedNanos / 1_000_000_000f);
    }

    static boolean isEligibleEdgeSwipe(
        float startX,
        float deltaX,
        float deltaY,
        float edgeWidthPx,
        float touchSlopPx
    ) {
        // The swipe must start inside the edge zone and move rightward by at least the slop.
        if (startX > edgeWidthPx || deltaX <= 0 || deltaX < touchSlopPx) return false;
        return Math.abs(deltaY) <= deltaX * MAX_VERTICAL_TO_HORIZONTAL_RATIO;
    }

    private static float normalizeGestureProgress(float progress) {
        // Clamps to the range 0 to 1.
        return Math.max(0f, Math.min(1f, progress));
    }

    private void beginGesture(float progress, long startedAtNanos) {
        gestureActive = true;
        gestureProgress = normalizeGestureProgress(progress);
        gestureProgressVelocity = 0f;
        lastGestureProgressAtNanos = startedAtNanos;
    }

    private void updateGestureProgress(float progress, long observedAtNanos) {
        float normalizedProgress = normalizeGestureProgress(progress);
        // Measures only the latest step from the stored progress and time, then advances both, so
        // the next call starts from here.
        gestureProgressVelocity = gestureProgressPerSecond(
            gestureProgress,
            lastGestureProgressAtNanos,
            normalizedProgress,
            observedAtNanos
        );
        gestureProgress = normalizedProgress;
        lastGestureProgressAtNanos = observedAtNanos;
    }

    private void resetGesture() {
        gestureActive = false;
        gestureProgress = 0f;
        gestureProgressVelocity = 0f;
        lastGestureProgressAtNanos = 0;
    }

    private void installWebEdgeGesture() {
        // Attaches once; later calls return early.
        if (webView != null) return;
        View content = getActivity().findViewById(android.R.id.content);
        WebView discoveredWebView = findWebView(content);
        if (discoveredWebView == null) return;

        webView = discoveredWebView;
        // setOnTouchListener replaces any listener already set on the WebView.
        webView.setOnTouchListener(this::handleWebTouch);
    }

    private boolean handleWebTouch(View view, MotionEvent event) {
        // Returning false leaves the touch entirely to the WebView.
        if (mode != Mode.INTERACTIVE) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                edgeSwipeStartX = event.getX();
                edgeSwipeStartY = event.getY();
                edgeSwipeStartedAtMillis = event.getEventTime();
                // The down event is never consumed, so taps and scrolls still start normally; it
                // only records where and when the touch began.
                edgeSwipeTracking = edgeSwipeStartX <= dp(EDGE_ACTIVATION_WIDTH_DP);
                edgeSwipeActive = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (!edgeSwipeTracking) return false;
                float deltaX = event.getX() - edgeSwipeStartX;
                float deltaY = event.getY() - edgeSwipeStartY;

                if (!edgeSwipeActive) {
                    // While both axes are within the slop, the direction is still undecided.
                    if (Math.abs(deltaX) < dp(EDGE_TOUCH_SLOP_DP) && Math.abs(deltaY) < dp(EDGE_TOUCH_SLOP_DP)) {
                        return false;
                    }
                    if (!isEligibleEdgeSwipe(
                        edgeSwipeStartX,
                        deltaX,
                        deltaY,
                        dp(EDGE_ACTIVATION_WIDTH_DP),
                        dp(EDGE_TOUCH_SLOP_DP)
                    )) {
                        // Once rejected, the rest of the stroke is ignored until the next down.
                        edgeSwipeTracking = false;
                        return false;
                    }

                    edgeSwipeActive = true;
                    // A synthetic cancel makes the WebView drop any scroll it began from earlier
                    // moves.
                    cancelWebScroll(view, event);
                    notifyListeners("backGestureStarted", null);
                }

                publishEdgeSwipeProgress(view, deltaX);
                // Consuming every move after claiming keeps the WebView from scrolling.
                return true;

            case MotionEvent.ACTION_UP:
                if (!edgeSwipeActive) {
                    resetEdgeSwipe();
                    return false;
                }

                deltaX = event.getX() - edgeSwipeStartX;
                publishEdgeSwipeProgress(view, deltaX);
                // The duration has a floor of 1 ms. Pixel speed divided by width gives progress
                // per second: 150 px in 50 ms on a 1000 px view is progress 0.15 but speed 3.0, so
                // it commits.
                float durationSeconds = Math.max(1L, event.getEventTime() - edgeSwipeStartedAtMillis) / 1000f;
                float rightwardVelocity = deltaX / durationSeconds;
                boolean committed = shouldCommitGesture(
                    gestureProgress,
                    rightwardVelocity / Math.max(1f, view.getWidth())
                );
                notifyListeners(committed ? "backGestureCommitted" : "backGestureCancelled", null);
                resetEdgeSwipe();
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancel is consumed only if this swipe had claimed the stroke.
                boolean handledCancel = edgeSwipeActive;
                if (edgeSwipeActive) {
                    notifyListeners("backGestureCancelled", null);
                }
                resetEdgeSwipe();
                return handledCancel;

            default:
                // Other actions, such as extra pointers, are consumed only while a swipe is
                // active.
                return edgeSwipeActive;
        }
    }

    private void publishEdgeSwipeProgress(View view, float deltaX) {
        // Progress is the fraction of the view width travelled; the width floor of 1 avoids
        // dividing by zero.
        gestureProgress = normalizeGestureProgress(deltaX / Math.max(1f, view.getWidth()));
        JSObject event = new JSObject();
        event.put("progress", gestureProgress);
        notifyListeners("backGestureProgressed", event);
    }

    private void cancelWebScroll(View view, MotionEvent event) {
        // obtain gives a separate event to alter, and it is recycled after use.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        view.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void resetEdgeSwipe() {
        edgeSwipeTracking = false;
        edgeSwipeActive = false;
        edgeSwipeStartX = 0;
        edgeSwipeStartY = 0;
        edgeSwipeStartedAtMillis = 0;
    }

    private float dp(float value) {
        return value * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Depth-first search that returns the first WebView in child order.
     */
    private WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;

        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index += 1) {
            WebView found = findWebView(group.getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    private void dispatchPlatformBack() {
        // Disabled around the dispatch so the dispatcher skips this callback and reaches the next
        // handler or the default action.
        callback.setEnabled(false);
        getActivity().getOnBackPressedDispatcher().onBackPressed();
        callback.setEnabled(true);
    }

    private enum Mode { DISABLED, GUARDED, INTERACTIVE }
}
