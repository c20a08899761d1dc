package com.galvolor.taldenia.boxing.inference;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

/** 勾拳/上勾拳候选先挂起，按后续帧的类型概率确认拳型后再发布；其他拳型照常处理。 */
public final class HookUppercutAdaptiveManager extends PunchEventManager {
  // The seven numbers of hook-uppercut-adaptive-v3, fixed by BoxingModelMetadata.
  private static final double CONFIRMATION_MS = 200;
  private static final double EVIDENCE_MS = 20;
  private static final double PROBABILITY_MARGIN = 0.3;
  private static final double VALLEY_RATIO = 0.25;
  private static final int VALLEY_FRAMES = 2;
  private static final double LOOKAHEAD_MS = 100;
  private static final double CONTINUATION_MS = 300;

  private static final int HOOK_INDEX = BoxingModelMetadata.PUNCH_KINDS.indexOf(PunchKind.HOOK.value());
  private static final int UPPERCUT_INDEX = BoxingModelMetadata.PUNCH_KINDS.indexOf(PunchKind.UPPERCUT.value());
  /** The hand's latest hook or uppercut punch, held or already published. */
  private final EnumMap<BoxingHand, HeldPunch> punches = new EnumMap<>(BoxingHand.class);
  private final EnumMap<BoxingHand, ArrayDeque<Observation>> observations = new EnumMap<>(BoxingHand.class);

  public HookUppercutAdaptiveManager(String modelRunId, String eventIdPrefix) {
    // The policy requires the dense profile, whose sealed values these are. Dense models apply the
    // center threshold per frame, so the threshold here is 0.
    super(modelRunId, 100, 0, 100, eventIdPrefix, 150, 0.6, 0.2);
    for (BoxingHand hand : BoxingHand.values()) observations.put(hand, new ArrayDeque<Observation>());
  }

  @Override
  public void reset(BoxingHand hand) {
    super.reset(hand);
    if (hand == null) {
      punches.clear();
      for (ArrayDeque<Observation> history : observations.values()) history.clear();
      return;
    }
    punches.remove(hand);
    observations.get(hand).clear();
  }

  /** Records the newest frame of a dense window; the type probabilities are in PUNCH_KINDS order. */
  public void observe(BoxingHand hand, double timestamp, double centerProbability, double[] typeProbabilities) {
    ArrayDeque<Observation> history = observations.get(hand);
    history.add(new Observation(timestamp, centerProbability, typeProbabilities[HOOK_INDEX], typeProbabilities[UPPERCUT_INDEX]));
    // A held peak is never older than the confirmation time plus the lookahead.
    while (history.peekFirst().timestamp < timestamp - CONFIRMATION_MS - LOOKAHEAD_MS) history.pollFirst();
  }

  @Override
  public List<PunchEvent> submit(List<PunchCandidate> candidates, double now) {
    List<PunchCandidate> input = new ArrayList<>(candidates);
    input.sort(Comparator.comparingDouble(candidate -> candidate.timestamp));
    List<PunchCandidate> others = new ArrayList<>();
    List<PunchEvent> events = new ArrayList<>();
    for (PunchCandidate candidate : input) {
      if (candidate.kind != PunchKind.HOOK && candidate.kind != PunchKind.UPPERCUT) {
        others.add(candidate);
        continue;
      }
      HeldPunch punch = punches.get(candidate.hand);
      // A same-kind candidate soon after the punch's peak is that punch continuing: while held it
      // may only raise the peak, once published it is dropped.
      if (punch != null
              && candidate.timestamp - punch.best.timestamp <= CONTINUATION_MS
              && (candidate.kind == punch.best.kind || candidate.kind == punch.published)) {
        if (punch.published == null && candidate.confidence > punch.best.confidence) punch.best = candidate;
        continue;
      }
      // A new punch starts, so one still held is decided on the evidence it has.
      if (punch != null && punch.published == null)
        events.addAll(publish(punch, decide(punch, Double.POSITIVE_INFINITY)));
      double arrivalTime = Double.isFinite(now) ? now : candidate.timestamp;
      punches.put(candidate.hand, new HeldPunch(candidate, arrivalTime + CONFIRMATION_MS));
    }
    // The base submit calls advance(now), which also releases the held punches that are due.
    events.addAll(super.submit(others, now));
    events.sort(Comparator.comparingDouble(event -> event.timestamp));
    return events;
  }

  @Override
  public List<PunchEvent> advance(double now) {
    List<PunchEvent> events = new ArrayList<>(super.advance(now));
    for (HeldPunch punch : punches.values()) {
      if (punch.published != null) continue;
      PunchKind kind = decide(punch, now);
      if (kind != null) events.addAll(publish(punch, kind));
    }
    events.sort(Comparator.comparingDouble(event -> event.timestamp));
    return events;
  }

  /** Publishes everything still pending or held at the end of a stream. */
  public List<PunchEvent> finish(double lastTimestamp) {
    // Every hold was created at or before lastTimestamp, so its deadline has passed by then.
    return advance(lastTimestamp + CONFIRMATION_MS);
  }

  /**
   * Walks the observations from the peak to at most LOOKAHEAD_MS past it and returns the kind as
   * soon as hook and uppercut part by the margin for EVIDENCE_MS, or the center probability stays
   * under VALLEY_RATIO of the peak for VALLEY_FRAMES frames. Otherwise the punch stays held (null)
   * until its deadline. Without parted evidence the kind is the one favoured by the summed
   * probability difference, and the candidate's own kind on a tie.
   */
  private PunchKind decide(HeldPunch punch, double now) {
    double peak = punch.best.timestamp;
    double evidence = 0;
    int valley = 0;
    PunchKind runKind = null;
    double runStart = 0;
    for (Observation observation : observations.get(punch.best.hand)) {
      if (observation.timestamp < peak || observation.timestamp > peak + LOOKAHEAD_MS) continue;
      double difference = observation.hook - observation.uppercut;
      evidence += difference;
      PunchKind kind = difference >= PROBABILITY_MARGIN ? PunchKind.HOOK
              : -difference >= PROBABILITY_MARGIN ? PunchKind.UPPERCUT : null;
      if (kind != runKind) {
        runKind = kind;
        runStart = observation.timestamp;
      }
      if (kind != null && observation.timestamp - runStart >= EVIDENCE_MS) return kind;
      valley = observation.center < VALLEY_RATIO * punch.best.confidence ? valley + 1 : 0;
      if (valley >= VALLEY_FRAMES) return favoured(evidence, punch.best.kind);
    }
    return now >= punch.deadline ? favoured(evidence, punch.best.kind) : null;
  }

  private static PunchKind favoured(double evidence, PunchKind fallback) {
    return evidence > 0 ? PunchKind.HOOK : evidence < 0 ? PunchKind.UPPERCUT : fallback;
  }

  private List<PunchEvent> publish(HeldPunch punch, PunchKind kind) {
    punch.published = kind;
    PunchCandidate best = punch.best;
    return commit(new PunchCandidate(best.timestamp, best.hand, kind, best.speedMps, best.confidence, best.duration, best.windowStartTimestamp, best.frameIndex, best.prominence));
  }

  private static final class HeldPunch {
    final double deadline;
    PunchCandidate best;
    /** Null while held. */
    PunchKind published;
    HeldPunch(PunchCandidate best, double deadline) {
      this.best = best; this.deadline = deadline;
    }
  }

  private static final class Observation {
    final double timestamp;
    final double center;
    final double hook;
    final double uppercut;
    Observation(double timestamp, double center, double hook, double uppercut) {
      this.timestamp = timestamp; this.center = center; this.hook = hook; this.uppercut = uppercut;
    }
  }
}
