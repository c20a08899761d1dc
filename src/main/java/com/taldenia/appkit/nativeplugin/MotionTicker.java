package com.taldenia.appkit.nativeplugin;

import android.view.Choreographer;
import android.view.animation.Interpolator;

// Drives a short property motion from the display's frame callbacks, so each
// step lands on a frame the UI thread actually draws.
final class MotionTicker implements Choreographer.FrameCallback {

    interface ProgressListener {
        void onProgress(float progress);
    }

    private final long durationMs;
    private final Interpolator interpolator;
    private final ProgressListener listener;
    private final Runnable endAction;
    /**
     * Choreographer is per thread, so the ticker has to be built on the UI thread, as every
     * caller does.
     */
    private final Choreographer choreographer = Choreographer.getInstance();
    private long startFrameTimeNanos;
    private boolean running;

    /**
     * endAction may be null. It runs once, after the listener has seen progress 1, and never
     * after stop.
     */
    MotionTicker(long durationMs, Interpolator interpolator, ProgressListener listener, Runnable endAction) {
        this.durationMs = durationMs;
        this.interpolator = interpolator;
        this.listener = listener;
        this.endAction = endAction;
    }

    void start() {
        running = true;
        // -1 marks that the first frame has not arrived yet; that frame becomes progress 0.
        startFrameTimeNanos = -1L;
        choreographer.postFrameCallback(this);
    }

    /**
     * Leaves the views wherever the last frame put them and skips the end action.
     */
    void stop() {
        running = false;
        choreographer.removeFrameCallback(this);
    }

    boolean isRunning() {
        return running;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (startFrameTimeNanos < 0L) startFrameTimeNanos = frameTimeNanos;
        // For example, 140 ms into a 280 ms motion gives a fraction of 0.5 before interpolation.
        float fraction = Math.min(1f, (frameTimeNanos - startFrameTimeNanos) / (durationMs * 1_000_000f));
        if (fraction < 1f) {
            // The next frame is requested before the listener runs, so a stop from inside the
            // listener also removes it.
            choreographer.postFrameCallback(this);
            listener.onProgress(interpolator.getInterpolation(fraction));
            return;
        }
        // The last frame always reports exactly 1, whatever the interpolator returns there.
        running = false;
        listener.onProgress(1f);
        if (endAction != null) endAction.run();
    }
}
