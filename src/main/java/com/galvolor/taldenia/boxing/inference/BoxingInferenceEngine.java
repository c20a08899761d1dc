/*
 * Turns per-hand streams of raw sensor packets into punch events using one model shared by both
 * hands. The engine keeps one HandInferenceSession per hand and hands each packet to it, but only
 * after start and while input is enabled. A session appends the packet to its window buffer; when
 * a full window is ready it runs the model under a lock shared by both sessions. It then scans the
 * newest frames for peaks in the center logits, filters them by thresholds and a motion gate, and
 * passes the resulting candidates to its event manager. When post-event gating is configured, a
 * further gate confirms the published events. finish flushes a hand's pending events, and reset or
 * a timestamp gap clears its state.
 */
package com.galvolor.taldenia.boxing.inference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

/**
 * Coordinates per-hand inference sessions on top of a shared model.
 */
public final class BoxingInferenceEngine implements AutoCloseable {
    /**
     * Shared by both sessions; each session synchronizes only on itself, so calls to predict are
     * serialized through modelPredictionLock instead.
     */
    private final BoxingModel model;
    private final Object modelPredictionLock = new Object();
    /**
     * Filled for every hand in the constructor, so sessions.get never returns null for a non-null
     * hand.
     */
    private final EnumMap<BoxingHand, HandInferenceSession> sessions = new EnumMap<>(BoxingHand.class);
    private volatile boolean running;
    private volatile boolean inputEnabled;
    /**
     * Null means each gate uses metadata.motionGateMultiplier.
     */
    private volatile Double motionGateMultiplierOverride;

    public BoxingInferenceEngine(BoxingModel model) {
        this.model = model;
        BoxingModelMetadata metadata = model.metadata();
        // Validated before any session is built, because the session constructors size their
        // buffers and managers from this metadata.
        metadata.validate();
        for (BoxingHand hand : BoxingHand.values()) {
            sessions.put(hand, new HandInferenceSession(hand, metadata));
        }
    }

    public BoxingModelMetadata metadata() {
        return model.metadata();
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        inputEnabled = true;
    }

    /**
     * Resets both sessions when input is disabled or when the override changes; Objects.equals
     * treats null to null as unchanged, while null to 0.5 counts as a change and clears all
     * buffered state.
     */
    public void setInput(boolean enabled, Double motionGateMultiplierOverride) {
        boolean thresholdChanged = !Objects.equals(this.motionGateMultiplierOverride, motionGateMultiplierOverride);
        this.inputEnabled = enabled;
        this.motionGateMultiplierOverride = motionGateMultiplierOverride;
        if (!enabled || thresholdChanged) {
            reset(null);
        }
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    /**
     * Unknown or null modes return null, which makes the gate fall back to the metadata
     * multiplier.
     */
    public static Double motionGateMultiplierForMode(String inputMode) {
        if ("rhythm".equals(inputMode)) {
            return 0.5;
        }
        if ("mr-punch".equals(inputMode)) {
            return 2.5;
        }
        return null;
    }

    /**
     * Inverse of motionGateMultiplierForMode; a null override or any value other than 0.5 or 2.5
     * reports "default".
     */
    public String inputMode() {
        Double motionMultiplier = motionGateMultiplierOverride;
        if (Double.valueOf(0.5).equals(motionMultiplier)) {
            return "rhythm";
        }
        if (Double.valueOf(2.5).equals(motionMultiplier)) {
            return "mr-punch";
        }
        return "default";
    }

    /**
     * Only disables input and leaves running set, so a later setInput(true, ...) resumes without
     * calling start.
     */
    public void stop(boolean clearState) {
        inputEnabled = false;
        if (clearState) {
            reset(null);
        }
    }

    /**
     * A null hand resets every session.
     */
    public void reset(BoxingHand hand) {
        if (hand == null) {
            for (HandInferenceSession session : sessions.values()) {
                session.reset();
            }
            return;
        }
        sessions.get(hand).reset();
    }

    /**
     * Appends one raw sensor packet and returns any events published by it.
     */
    public List<PunchEvent> submit(float[] rawSamples, BoxingHand hand, double timestampMs) throws Exception {
        // While stopped or disabled, packets are dropped without being buffered, and an immutable
        // empty list is returned.
        if (!running || !inputEnabled) return Collections.emptyList();
        return sessions.get(hand).submit(
                model,
                modelPredictionLock,
                rawSamples,
                timestampMs,
                motionGateMultiplierOverride
        );
    }

    /**
     * Flushes the events still pending at the end of the stream.
     */
    public List<PunchEvent> finish(BoxingHand hand) {
        // Not gated by running or inputEnabled, so pending events can still be flushed after stop.
        return sessions.get(hand).finish();
    }

    @Override
    public void close() throws Exception {
        model.close();
    }

    /**
     * typeLogits is class-major, one row of windowFrames per kind; for example, 100 frames and 5
     * kinds require 500 type logits.
     */
    private static void validateOutput(BoxingModelOutput output, BoxingModelMetadata metadata) {
        int window = metadata.windowFrames;
        if (output.centerLogits.length != window ||
                output.typeLogits.length != window * metadata.punchKinds.size() ||
                output.duration.length != window) {
            throw new IllegalArgumentException("模型输出 shape 不匹配");
        }
        // Any NaN or infinite value in any of the three arrays rejects the whole output.
        for (float[] values : new float[][]{output.centerLogits, output.typeLogits, output.duration}) {
            for (float value : values) {
                if (!Float.isFinite(value)) throw new IllegalArgumentException("模型输出包含非有限值");
            }
        }
    }

    /**
     * Subtracts the higher of the two lowest sigmoid values found within 12 frames on either side
     * from the peak's sigmoid; for example, peak 0.9, left minimum 0.2 and right minimum 0.4 give
     * 0.5. Both minima start at 1, so a side with no frames would make the result at most 0; the
     * scan in eventsForWindow only passes frames that have both neighbours.
     */
    private static double peakProminence(float[] logits, int frame) {
        float leftMinimum = 1f;
        for (int index = Math.max(0, frame - 12); index < frame; index++) {
            leftMinimum = Math.min(leftMinimum, sigmoid(logits[index]));
        }
        float rightMinimum = 1f;
        for (int index = frame + 1; index < Math.min(logits.length, frame + 13); index++) {
            rightMinimum = Math.min(rightMinimum, sigmoid(logits[index]));
        }
        return (double) sigmoid(logits[frame]) - Math.max(leftMinimum, rightMinimum);
    }

    private static float sigmoid(float value) {
        // Each branch only exponentiates a non-positive number, so exp never exceeds 1 and cannot
        // overflow.
        if (value >= 0) return (float) (1.0 / (1.0 + Math.exp(-value)));
        double exp = Math.exp(value);
        return (float) (exp / (1 + exp));
    }

    /**
     * Computes the softmax probability of one kind as 1 divided by the sum of exp(l_c minus
     * l_kind); the selected class adds 1 to that sum. For example, logits 2 and 0 with kind 0 give
     * 1/(1 + e^-2) ≈ 0.881.
     */
    private static double typeConfidence(float[] typeLogits, int window, int classes, int frame, int kind) {
        double selected = typeLogits[kind * window + frame];
        double denominator = 0;
        for (int clazz = 0; clazz < classes; clazz++) {
            denominator += Math.exp(typeLogits[clazz * window + frame] - selected);
        }
        return 1.0 / denominator;
    }

    private static double[] typeProbabilities(float[] typeLogits, int window, int classes, int frame) {
        // Subtracting the maximum logit keeps every exp at or below 1 before normalizing.
        double maximum = Double.NEGATIVE_INFINITY;
        for (int clazz = 0; clazz < classes; clazz++) {
            maximum = Math.max(maximum, typeLogits[clazz * window + frame]);
        }
        double denominator = 0;
        double[] probabilities = new double[classes];
        for (int clazz = 0; clazz < classes; clazz++) {
            probabilities[clazz] = Math.exp(typeLogits[clazz * window + frame] - maximum);
            denominator += probabilities[clazz];
        }
        for (int clazz = 0; clazz < classes; clazz++) {
            probabilities[clazz] /= denominator;
        }
        return probabilities;
    }

    static boolean passesMotionGate(float[] window, BoxingModelMetadata metadata, int frame, Double multiplierOverride) {
        // In post-event gate mode this per-frame gate always passes, and motion is checked later
        // by PunchPostEventGate.
        if (PunchPostEventGate.VERSION.equals(metadata.motionGateKind)) return true;
        double multiplier = multiplierOverride == null ? metadata.motionGateMultiplier : multiplierOverride;
        double accelerationThreshold = metadata.motionAccelerationRmsG * multiplier;
        // The sustained mode averages the first three channels over the motionReferenceFrames
        // frames just before the motion window. It then counts consecutive frames whose distance
        // from that average reaches the threshold. For example, with a 10-frame window and 20
        // reference frames, frame 25 gives windowStart 16 and referenceStart -4, so the gate
        // fails.
        if (metadata.sustainedAccelerationGate) {
            int windowStart = frame - metadata.motionWindowFrames + 1;
            int referenceStart = windowStart - metadata.motionReferenceFrames;
            if (referenceStart < 0) return false;
            double[] reference = new double[3];
            for (int index = referenceStart; index < windowStart; index++) {
                for (int axis = 0; axis < 3; axis++) {
                    reference[axis] += window[axis * metadata.windowFrames + index] /
                            metadata.motionReferenceFrames;
                }
            }
            int sustained = 0;
            for (int index = windowStart; index <= frame; index++) {
                double deltaSquare = 0;
                for (int axis = 0; axis < 3; axis++) {
                    double delta = window[axis * metadata.windowFrames + index] - reference[axis];
                    deltaSquare += delta * delta;
                }
                // Any frame below the threshold restarts the run at zero, so only an unbroken run
                // of motionSustainFrames frames passes.
                sustained = Math.sqrt(deltaSquare) >= accelerationThreshold ? sustained + 1 : 0;
                if (sustained >= metadata.motionSustainFrames) return true;
            }
            return false;
        }
        double gyroscopeThreshold = metadata.motionGyroRmsDps * multiplier;
        // With both thresholds non-positive the RMS gate is disabled.
        if (accelerationThreshold <= 0 && gyroscopeThreshold <= 0) return true;
        int frames = metadata.windowFrames;
        // Near the start of the window the range is clipped at frame 0, and count below uses the
        // frames actually summed.
        int start = Math.max(0, frame - metadata.motionWindowFrames + 1);
        double accelerationSquare = 0;
        double gyroscopeSquare = 0;
        for (int index = start; index <= frame; index++) {
            double ax = window[index];
            double ay = window[frames + index];
            double az = window[2 * frames + index];
            double gx = window[3 * frames + index];
            double gy = window[4 * frames + index];
            double gz = window[5 * frames + index];
            // Channels are laid out channel-major, with 0 to 2 read as acceleration and 3 to 5 as
            // rotation; a reading whose magnitude is exactly 1.0 adds no acceleration error.
            double accelerationError = Math.abs(Math.sqrt(ax * ax + ay * ay + az * az) - 1.0);
            accelerationSquare += accelerationError * accelerationError;
            gyroscopeSquare += gx * gx + gy * gy + gz * gz;
        }
        int count = frame - start + 1;
        double accelerationRms = Math.sqrt(accelerationSquare / count);
        double gyroscopeRms = Math.sqrt(gyroscopeSquare / count);
        // Both checks must hold, but a non-positive threshold skips its own check.
        return (accelerationThreshold <= 0 || accelerationRms >= accelerationThreshold) &&
                (gyroscopeThreshold <= 0 || gyroscopeRms >= gyroscopeThreshold);
    }

    private static double estimatePeakSpeed(float[] window, int frames, int peakFrame) {
        // Integrates over at most 46 frames, from peakFrame - 45 through peakFrame.
        int start = Math.max(0, peakFrame - 45);
        double speed = 0;
        double peak = 0;
        for (int frame = start; frame <= peakFrame; frame++) {
            double ax = window[frame];
            double ay = window[frames + frame];
            double az = window[2 * frames + frame];
            // Magnitude above 1.0 is kept and anything at or below 1.0 contributes zero; the
            // result is scaled by standard gravity.
            double linearMagnitude = Math.max(0, Math.sqrt(ax * ax + ay * ay + az * az) - 1.0) * 9.80665;
            // Integrate over a 10 ms step with exponential decay.
            speed = (speed + linearMagnitude * 0.01) * Math.exp(-0.019230769230769232);
            peak = Math.max(peak, speed);
        }
        // Clamped to the range [0.1, 30]; for example, a window with no acceleration above 1.0
        // yields peak 0 and returns 0.1.
        return Math.min(30.0, Math.max(0.1, peak * 2.2));
    }

    /**
     * Per-hand stream state; reset, submit and finish synchronize on the session, so each hand's
     * buffer, timestamps and managers change under one lock.
     */
    private static final class HandInferenceSession {
        private final BoxingHand hand;
        private final BoxingModelMetadata metadata;
        private final SensorWindowBuffer buffer;
        private final PunchEventManager eventManager;
        private final PunchPostEventGate postGate;
        private final ImpulseDirectionState impulseDirectionState;
        /**
         * firstTimestamp drops peaks dated before the stream (re)started; lastTimestamp drives gap
         * detection and the finish flush.
         */
        private Double firstTimestamp;
        private Double lastTimestamp;
        /**
         * Set by finish; after that, submit throws until reset clears it.
         */
        private boolean finished;

        HandInferenceSession(BoxingHand hand, BoxingModelMetadata metadata) {
            this.hand = hand;
            this.metadata = metadata;
            this.buffer = new SensorWindowBuffer(
                    metadata.inputChannels.size(),
                    metadata.windowFrames,
                    metadata.stepFrames,
                    metadata.denseLocalDuration
            );
            // Dense models give the standard manager a center threshold of 0, so the per-frame
            // thresholds in eventsForWindow are the ones that apply.
            this.eventManager = metadata.adaptiveHookUppercut
                    ? new HookUppercutAdaptiveManager(
                    metadata.runId,
                    metadata.runId + "-" + hand.value()
            )
                    : new PunchEventManager(
                    metadata.runId,
                    metadata.nmsMs,
                    metadata.denseLocalDuration ? 0 : metadata.centerThreshold,
                    metadata.eventConfirmationMs,
                    metadata.runId + "-" + hand.value(),
                    metadata.sameKindNmsMs,
                    metadata.durationAdaptiveNmsScale,
                    metadata.prominenceWeight
            );
            PunchPostEventGate gate = null;
            // In post-event gate mode, a second manager with zero center threshold and zero
            // prominence weight feeds the gate, and the main manager is switched to deferred
            // publication. The gate's thresholds use the metadata multiplier fixed here, so
            // setInput overrides do not reach them.
            if (PunchPostEventGate.VERSION.equals(metadata.motionGateKind)) {
                PunchEventManager mechanicalEventManager = new PunchEventManager(
                        metadata.runId,
                        metadata.nmsMs,
                        0,
                        metadata.eventConfirmationMs,
                        metadata.runId + "-" + hand.value(),
                        metadata.sameKindNmsMs,
                        metadata.durationAdaptiveNmsScale,
                        0
                );
                this.eventManager.deferPublication = true;
                gate = new PunchPostEventGate(
                        metadata.motionAccelerationRmsG * metadata.motionGateMultiplier,
                        metadata.motionGyroRmsDps * metadata.motionGateMultiplier,
                        mechanicalEventManager
                );
            }
            this.postGate = gate;
            // Samples are re-encoded for the model only for impulse models.
            this.impulseDirectionState = metadata.isImpulse()
                    ? new ImpulseDirectionState(
                    metadata.impulseWindowShortFrames,
                    metadata.impulseWindowLongFrames)
                    : null;
        }

        /**
         * Unlike the gap reset in submit, this also clears finished, so it is the only way to
         * reuse a finished stream.
         */
        synchronized void reset() {
            buffer.reset();
            firstTimestamp = null;
            lastTimestamp = null;
            finished = false;
            eventManager.reset(hand);
            if (postGate != null) postGate.reset();
            if (impulseDirectionState != null) impulseDirectionState.reset();
        }

        synchronized List<PunchEvent> submit(
                BoxingModel model,
                Object modelPredictionLock,
                float[] rawSamples,
                double timestampMs,
                Double motionGateMultiplierOverride
        ) throws Exception {
            // A finished stream is rejected before any state changes.
            if (finished) throw new IllegalStateException("数据流已结束；请先 reset");
            if (!Double.isFinite(timestampMs)) throw new IllegalArgumentException("时间戳必须有限");
            // Dense models expect contiguous 10 ms packets; a gap restarts the stream.
            if (metadata.denseLocalDuration && lastTimestamp != null &&
                    Math.abs(timestampMs - lastTimestamp - 10.0) > 0.0001) {
                buffer.reset();
                firstTimestamp = null;
                lastTimestamp = null;
                eventManager.reset(hand);
                if (postGate != null) postGate.reset();
                if (impulseDirectionState != null) impulseDirectionState.reset();
            }
            // The first packet after construction, reset or a gap becomes the stream start.
            if (firstTimestamp == null) firstTimestamp = timestampMs;
            lastTimestamp = timestampMs;
            // The post gate receives the raw samples before any impulse encoding.
            if (postGate != null) postGate.append(timestampMs, rawSamples);
            float[] modelSamples = impulseDirectionState == null
                    ? rawSamples
                    : impulseDirectionState.encode(rawSamples);

            // Even when no new window is ready, the manager is advanced to this timestamp so it
            // can publish events that are now due.
            if (!buffer.append(modelSamples)) {
                return confirmPostGate(eventManager.advance(timestampMs), timestampMs);
            }
            float[] channelMajorWindow = buffer.channelMajorWindow();
            // A null window returns nothing and skips the manager advance.
            if (channelMajorWindow == null) return Collections.emptyList();
            BoxingModelOutput output;
            synchronized (modelPredictionLock) {
                output = model.predict(channelMajorWindow);
            }
            return confirmPostGate(eventsForWindow(
                    output,
                    channelMajorWindow,
                    timestampMs,
                    motionGateMultiplierOverride
            ), timestampMs);
        }

        /**
         * Without a post gate, events pass through unchanged.
         */
        private List<PunchEvent> confirmPostGate(List<PunchEvent> events, double timestampMs) {
            if (postGate == null) return events;
            return postGate.confirm(events, timestampMs);
        }

        synchronized List<PunchEvent> finish() {
            // Returns empty when already finished or when no packet has been submitted since the
            // last reset.
            if (finished || lastTimestamp == null) return Collections.emptyList();
            finished = true;
            if (metadata.adaptiveHookUppercut) {
                return ((HookUppercutAdaptiveManager) eventManager).finish(lastTimestamp);
            }
            // Advancing past the last packet by the confirmation delay lets every pending event
            // reach its confirmation time.
            List<PunchEvent> published = eventManager.advance(
                    lastTimestamp + metadata.eventConfirmationMs
            );
            if (postGate == null) return published;
            // Confirmed events and the gate's force-flushed events are merged and then sorted by
            // timestamp.
            List<PunchEvent> events = new ArrayList<>(postGate.confirm(published, lastTimestamp));
            events.addAll(postGate.advance(lastTimestamp, true));
            events.sort(Comparator.comparingDouble(event -> event.timestamp));
            return events;
        }

        private List<PunchEvent> eventsForWindow(
                BoxingModelOutput output,
                float[] window,
                double timestampMs,
                Double motionGateMultiplierOverride
        ) {
            validateOutput(output, metadata);
            // The adaptive manager also observes the newest frame's center and type probabilities
            // on every window, alongside the candidates submitted below.
            if (metadata.adaptiveHookUppercut) {
                int latest = metadata.windowFrames - 1;
                ((HookUppercutAdaptiveManager) eventManager).observe(
                        hand,
                        timestampMs,
                        sigmoid(output.centerLogits[latest]),
                        typeProbabilities(
                                output.typeLogits,
                                metadata.windowFrames,
                                metadata.punchKinds.size(),
                                latest
                        )
                );
            }
            int newestFrame = metadata.windowFrames - 1;
            // Scans from newestFrame - stepFrames up to newestFrame - 1; for example, 100 frames
            // and step 10 scan frames 89 through 98. The lower bound of 1 and the exclusive upper
            // bound guarantee that both neighbours exist.
            int firstNewFrame = Math.max(1, newestFrame - metadata.stepFrames);
            List<PunchCandidate> candidates = new ArrayList<>();
            for (int frame = firstNewFrame; frame < newestFrame; frame++) {
                float centerProbability = sigmoid(output.centerLogits[frame]);
                double predictedDuration = Math.max(0, output.duration[frame]);
                // A positive predicted duration at or below shortDurationSeconds switches a dense
                // model to the short-punch thresholds.
                boolean shortPunchThreshold = metadata.denseLocalDuration &&
                        predictedDuration > 0 &&
                        predictedDuration <= metadata.shortDurationSeconds;
                double centerThreshold = shortPunchThreshold
                        ? metadata.shortCenterThreshold
                        : metadata.centerThreshold;
                double typeThreshold = shortPunchThreshold
                        ? metadata.shortTypeConfidenceThreshold
                        : metadata.typeConfidenceThreshold;
                if (centerProbability < centerThreshold) continue;
                // The local-maximum test accepts a tie with the left neighbour but not with the
                // right one, so a flat plateau yields only its last frame.
                if (centerProbability < sigmoid(output.centerLogits[frame - 1])) continue;
                if (centerProbability <= sigmoid(output.centerLogits[frame + 1])) continue;
                if (!passesMotionGate(
                        window,
                        metadata,
                        frame,
                        motionGateMultiplierOverride
                )) continue;

                // Frames are 10 ms apart and the newest frame sits at timestampMs; for example,
                // newestFrame 99, frame 95 and timestamp 5000 give 4960.
                double absoluteTimestamp = timestampMs - (newestFrame - frame) * 10.0;
                if (firstTimestamp != null && absoluteTimestamp < firstTimestamp) continue;
                // Argmax over the kinds; on a tie the lower index wins.
                int bestKind = 0;
                for (int kind = 1; kind < metadata.punchKinds.size(); kind++) {
                    if (output.typeLogits[kind * metadata.windowFrames + frame] >
                            output.typeLogits[bestKind * metadata.windowFrames + frame]) {
                        bestKind = kind;
                    }
                }
                double typeConfidence = typeConfidence(
                        output.typeLogits,
                        metadata.windowFrames,
                        metadata.punchKinds.size(),
                        frame,
                        bestKind
                );
                if (typeConfidence < typeThreshold) continue;
                double estimatedPeak = estimatePeakSpeed(window, metadata.windowFrames, frame);
                // Absolute time of frame 0 in this window.
                double windowStartMs = timestampMs - (metadata.windowFrames - 1) * 10.0;
                // Prominence is only computed for dense models; all others pass 0.
                double centerProminence = metadata.denseLocalDuration
                        ? peakProminence(output.centerLogits, frame)
                        : 0;
                candidates.add(new PunchCandidate(
                        absoluteTimestamp,
                        hand,
                        PunchKind.fromValue(metadata.punchKinds.get(bestKind)),
                        estimatedPeak,
                        centerProbability,
                        predictedDuration,
                        windowStartMs,
                        frame,
                        centerProminence
                ));
            }
            // All candidates from this window are submitted together with the current packet time.
            return eventManager.submit(candidates, timestampMs);
        }
    }

}
