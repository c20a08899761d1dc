package com.galvolor.taldenia.boxing.inference;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** 逐手的推理样本队列：在该手的推理线程上按顺序交付样本，积压时跳到最新窗口。 */
public final class InferenceSamplePump {
    public interface SampleConsumer {
        void accept(float[] samples, double timestamp);
    }

    public interface BacklogListener {
        void onBacklog(int dropped, int retained);
    }

    private final Executor executor;
    private final int windowFrames;
    private final int maxBacklog;
    private final SampleConsumer consumer;
    private final Runnable resetAction;
    private final BacklogListener backlogListener;
    // Everything below is guarded by this.
    private final ArrayDeque<Sample> queue = new ArrayDeque<>();
    private boolean accepting;
    private boolean resetPending;
    // True while a drain task is queued or running on the executor, so at most one exists.
    private boolean draining;

    public InferenceSamplePump(Executor executor, int windowFrames, int maxBacklog,
                               SampleConsumer consumer, Runnable resetAction,
                               BacklogListener backlogListener) {
        this.executor = executor;
        this.windowFrames = windowFrames;
        this.maxBacklog = maxBacklog;
        this.consumer = consumer;
        this.resetAction = resetAction;
        this.backlogListener = backlogListener;
    }

    public synchronized void startAccepting() {
        accepting = true;
    }

    /**
     * Closes the gate and drops the queue at once. A sample already handed to the consumer still
     * finishes, and the reset action does not run.
     */
    public synchronized void stopAcceptingAndReset() {
        accepting = false;
        queue.clear();
    }

    /**
     * Drops the queue. The reset action runs on the executor after the sample being consumed, if
     * any, and before every sample enqueued after this call.
     */
    public synchronized void reset() {
        queue.clear();
        resetPending = true;
        schedule();
    }

    public void enqueue(float[] samples, double timestamp) {
        int dropped = 0;
        int retained = 0;
        synchronized (this) {
            if (!accepting) return;
            queue.add(new Sample(samples, timestamp));
            // Past the cap only the newest window is kept. The gap this leaves in the timestamps
            // restarts a dense model's stream.
            if (queue.size() > maxBacklog) {
                dropped = queue.size() - windowFrames;
                for (int index = 0; index < dropped; index++) queue.poll();
                retained = queue.size();
            }
            schedule();
        }
        if (dropped > 0) backlogListener.onBacklog(dropped, retained);
    }

    private void schedule() {
        if (draining) return;
        draining = true;
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            boolean runReset;
            Sample sample;
            synchronized (this) {
                runReset = resetPending;
                resetPending = false;
                sample = runReset ? null : queue.poll();
                if (!runReset && sample == null) {
                    draining = false;
                    return;
                }
            }
            // Both run outside the lock, so enqueue never waits for inference.
            if (runReset) resetAction.run();
            else consumer.accept(sample.samples, sample.timestamp);
        }
    }

    private static final class Sample {
        final float[] samples;
        final double timestamp;

        Sample(float[] samples, double timestamp) {
            this.samples = samples;
            this.timestamp = timestamp;
        }
    }
}
