/*
 * Holds model-confirmed events until the recorded sensor stream covers each event's window, then
 * passes or rejects each one by its peak acceleration change and peak angular-rate magnitude
 * inside that window. append feeds a contiguous 10 ms history. confirm queues unseen events and
 * runs advance, which decides each queued event, sends passed ones back through the event
 * manager's NMS, and returns the events that survive it. An event whose window has not fully
 * arrived stays queued, or fails when flush is true.
 */
package com.galvolor.taldenia.boxing.inference;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 模型事件确认后，按加速度和角速度峰值阈值判断是否放行。 */
public final class PunchPostEventGate {
  public static final String VERSION = "post-event-peak-v1";
  /**
   * Event windows wider than this are rejected as invalid.
   */
  private static final double MAX_INTERVAL_MS = 10000;
  private static final double HISTORY_MS = 12000;
  /**
   * The number of samples before the window that are averaged as the acceleration baseline: 200 ms
   * at 10 ms spacing.
   */
  private static final int REFERENCE_FRAMES = 20;

  public static final class Decision {
    public final double startTimestamp;
    public final double endTimestamp;
    public final Double accelerationPeakG;
    public final double gyroPeakDps;
    public final boolean passed;
    public final String reason;

    Decision(
            double startTimestamp,
            double endTimestamp,
            Double accelerationPeakG,
            double gyroPeakDps,
            boolean passed,
            String reason) {
      this.startTimestamp = startTimestamp;
      this.endTimestamp = endTimestamp;
      this.accelerationPeakG = accelerationPeakG;
      this.gyroPeakDps = gyroPeakDps;
      this.passed = passed;
      this.reason = reason;
    }
  }

  private static final class Pending {
    final PunchEvent event;
    final double confirmedAt;
    double gateReadyAt;
    Decision decision;

    Pending(PunchEvent event, double confirmedAt) {
      this.event = event;
      this.confirmedAt = confirmedAt;
    }
  }

  private final double accelerationThresholdG;
  private final double gyroThresholdDps;
  private final PunchEventManager eventManager;
  /**
   * Six values per sample: indices 0-2 feed the acceleration peak and 3-5 the gyro peak.
   * timestamps runs in parallel.
   */
  private final List<double[]> samples = new ArrayList<>();
  private final List<Double> timestamps = new ArrayList<>();
  /**
   * HISTORY_MS / 10 + 1 = 1201 samples at a 10 ms spacing cover 12 s with both ends included.
   */
  private final int maxSamples = (int) (HISTORY_MS / 10) + 1;
  private final List<Pending> pending = new ArrayList<>();
  /**
   * IDs already decided, passed or failed, so repeated confirm calls ignore them; only reset
   * clears this set.
   */
  private final Set<String> resolved = new HashSet<>();

  public PunchPostEventGate(
          double accelerationThresholdG,
          double gyroThresholdDps,
          PunchEventManager eventManager) {
    this.accelerationThresholdG = accelerationThresholdG;
    this.gyroThresholdDps = gyroThresholdDps;
    this.eventManager = eventManager;
    // Forces commit onto its NMS path rather than the timestamp-dedup path.
    eventManager.deferPublication = false;
  }

  public boolean isDisabled() {
    // With both thresholds at zero, every well-formed event passes with reason "disabled" and no
    // samples are read.
    return accelerationThresholdG == 0 && gyroThresholdDps == 0;
  }

  public void reset() {
    samples.clear();
    timestamps.clear();
    pending.clear();
    resolved.clear();
    eventManager.reset(null);
  }

  public void append(double timestamp, float[] values) {
    // Invalid frames are skipped and leave the buffer untouched.
    if (values == null || values.length < 6 || !Double.isFinite(timestamp)) return;
    for (int index = 0; index < 6; index += 1) {
      if (!Float.isFinite(values[index])) return;
    }
    // 采样间隔不是 10ms 时清空旧缓冲，避免用不连续的数据做峰值计算。
    if (!timestamps.isEmpty()
            && Math.abs(timestamp - timestamps.get(timestamps.size() - 1) - 10) > 1e-4) {
      // With the last sample at 1000, a sample at 1010 extends the history, while one at 1020 or
      // 1005 restarts it from the new sample.
      samples.clear();
      timestamps.clear();
    }
    samples.add(
            new double[] {values[0], values[1], values[2], values[3], values[4], values[5]});
    timestamps.add(timestamp);
    while (samples.size() > maxSamples) {
      samples.remove(0);
      timestamps.remove(0);
    }
  }

  public List<PunchEvent> confirm(List<PunchEvent> events, double now) {
    for (PunchEvent event : events) {
      // Skipping decided and already-queued IDs means resubmitting the same events queues each one
      // only once.
      if (resolved.contains(event.id) || containsPending(event.id)) continue;
      pending.add(new Pending(event, now));
    }
    return advance(now, false);
  }

  public List<PunchEvent> advance(double now, boolean flush) {
    List<PunchEvent> accepted = new ArrayList<>();
    List<Pending> remaining = new ArrayList<>();
    // Sorting by event time lets earlier events reach the manager's NMS first and win over later
    // close ones.
    pending.sort(Comparator.comparingDouble(item -> item.event.timestamp));
    for (Pending item : pending) {
      if (item.decision == null) {
        Decision decision = check(item.event, now, flush);
        // Null means the window is not yet covered, so the item is kept for a later call.
        if (decision == null) {
          remaining.add(item);
          continue;
        }
        item.gateReadyAt = now;
        if (decision.passed) {
          // The candidate is rebuilt from the event with the last two arguments set to zero. The
          // manager's new event is only checked for emptiness, yet it still advances the manager's
          // ID counter, and the original event is what gets returned.
          PunchCandidate candidate =
                  new PunchCandidate(
                          item.event.timestamp,
                          item.event.hand,
                          item.event.kind,
                          item.event.speedMps,
                          item.event.confidence,
                          item.event.duration,
                          item.event.startTimestamp(),
                          0,
                          0);
          List<PunchEvent> published = eventManager.commit(candidate);
          // An empty result means the manager suppressed the event as too close to an earlier
          // accepted event on the same hand.
          if (published.isEmpty()) {
            item.decision =
                    new Decision(
                            decision.startTimestamp,
                            decision.endTimestamp,
                            decision.accelerationPeakG,
                            decision.gyroPeakDps,
                            false,
                            "accepted-event-nms");
          } else {
            item.decision = decision;
          }
        } else {
          item.decision = decision;
        }
      }
      if (item.decision == null) {
        remaining.add(item);
        continue;
      }
      if (item.decision.passed) accepted.add(item.event);
      // The ID is recorded whether the event passed or failed, so no event is decided twice.
      resolved.add(item.event.id);
    }
    pending.clear();
    pending.addAll(remaining);
    accepted.sort(Comparator.comparingDouble(item -> item.timestamp));
    return accepted;
  }

  private boolean containsPending(String id) {
    for (Pending item : pending) if (item.event.id.equals(id)) return true;
    return false;
  }

  /**
   * The checks run in a fixed order: malformed window, disabled gate, window starting before the
   * buffered history (failed as incomplete), then window ending after the newest sample (wait, or
   * fail when flushing). For example, timestamp 5000 with duration 0.2 gives a window of 4900 to
   * 5100; with the newest sample at 5080, this returns null until 5100 is appended.
   */
  private Decision check(PunchEvent event, double now, boolean flush) {
    double start = event.startTimestamp();
    double end = event.endTimestamp();
    double timestamp = event.timestamp;
    if (!Double.isFinite(start)
            || !Double.isFinite(end)
            || !Double.isFinite(timestamp)
            || start > timestamp
            || timestamp > end
            || end - start > MAX_INTERVAL_MS)
      return new Decision(start, end, null, 0, false, "invalid-interval");
    Decision fallback = new Decision(start, end, null, 0, false, "incomplete-interval");
    if (isDisabled()) return new Decision(start, end, null, 0, true, "disabled");
    if (timestamps.isEmpty() || start < timestamps.get(0) - 1e-4) return fallback;
    if (end > timestamps.get(timestamps.size() - 1)) {
      if (flush) return fallback;
      return null;
    }
    // The 1e-4 tolerance makes both ends inclusive: with samples every 10 ms, the window 4900 to
    // 5100 selects 21 rows.
    int intervalStart = lowerBound(start - 1e-4);
    int intervalEnd = upperBound(end + 1e-4);
    if (intervalStart >= timestamps.size() || intervalEnd <= intervalStart)
      return new Decision(start, end, null, 0, false, "empty-interval");
    Double accelerationPeak = null;
    // The acceleration peak is the largest distance of any window sample from the mean of the 20
    // samples just before the window. With fewer than 20 samples before it, the event fails unless
    // the acceleration threshold is zero, in which case the peak stays null.
    if (intervalStart >= REFERENCE_FRAMES) {
      double[] reference = new double[3];
      for (int row = intervalStart - REFERENCE_FRAMES; row < intervalStart; row += 1)
        for (int axis = 0; axis < 3; axis += 1) reference[axis] += samples.get(row)[axis];
      for (int axis = 0; axis < 3; axis += 1) reference[axis] /= REFERENCE_FRAMES;
      double maxAcceleration = 0;
      for (int row = intervalStart; row < intervalEnd; row += 1) {
        double sum = 0;
        for (int axis = 0; axis < 3; axis += 1) {
          double delta = samples.get(row)[axis] - reference[axis];
          sum += delta * delta;
        }
        maxAcceleration = Math.max(maxAcceleration, Math.sqrt(sum));
      }
      accelerationPeak = maxAcceleration;
    } else if (accelerationThresholdG > 0) {
      return new Decision(start, end, null, 0, false, "missing-acceleration-reference");
    }
    double gyroPeak = 0;
    // The gyro peak is the largest magnitude of axes 3-5 over the window, with no baseline
    // subtracted.
    for (int row = intervalStart; row < intervalEnd; row += 1) {
      double x = samples.get(row)[3];
      double y = samples.get(row)[4];
      double z = samples.get(row)[5];
      gyroPeak = Math.max(gyroPeak, Math.sqrt(x * x + y * y + z * z));
    }
    // Each test requires strictly more than its threshold, and a zero threshold skips that test.
    boolean accelerationPassed =
            accelerationThresholdG == 0
                    || accelerationPeak != null && accelerationPeak > accelerationThresholdG;
    boolean gyroPassed = gyroThresholdDps == 0 || gyroPeak > gyroThresholdDps;
    // When both tests fail, the reason names acceleration.
    String reason =
            accelerationPassed && gyroPassed
                    ? "passed"
                    : !accelerationPassed ? "acceleration-below-threshold" : "gyro-below-threshold";
    return new Decision(start, end, accelerationPeak, gyroPeak, accelerationPassed && gyroPassed, reason);
  }

  /**
   * Returns the index of the first timestamp at or after target, or the list size when there is
   * none.
   */
  private int lowerBound(double target) {
    int low = 0, high = timestamps.size();
    while (low < high) {
      int middle = (low + high) >>> 1;
      if (timestamps.get(middle) < target) low = middle + 1;
      else high = middle;
    }
    return low;
  }

  /**
   * Returns the index of the first timestamp strictly after target, so the slice that ends there
   * includes target.
   */
  private int upperBound(double target) {
    int low = 0, high = timestamps.size();
    while (low < high) {
      int middle = (low + high) >>> 1;
      if (timestamps.get(middle) <= target) low = middle + 1;
      else high = middle;
    }
    return low;
  }
}
