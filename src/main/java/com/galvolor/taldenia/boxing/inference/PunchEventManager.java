/*
 * Buffers model candidates per hand, keeps the best one from each cluster, and publishes it once
 * the cluster's confirmation deadline passes. submit drops candidates below the threshold and
 * groups the rest into pending clusters; with a finite now it then calls advance. advance pulls
 * the due clusters and hands each best candidate to commit. commit either drops repeated
 * timestamps (deferPublication) or applies per-hand temporal NMS against recently committed
 * candidates. Survivors get sequential IDs from a counter shared by all hands. Calling submit
 * without a time never publishes, so advance must follow.
 */
package com.galvolor.taldenia.boxing.inference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

/** 将模型候选转换为正式事件，同时执行单手时间 NMS 和稳定 ID 生成。 */
public class PunchEventManager {
  private final String modelRunId;
  private final double nmsMs;
  /**
   * Candidates with confidence strictly below this are dropped before grouping; an equal value
   * passes.
   */
  private final double threshold;
  /**
   * Used twice: as the grouping radius around a cluster's first timestamp, and as the wait from
   * arrival to deadline.
   */
  private final double confirmationMs;
  private final String eventIdPrefix;
  private final double sameKindNmsMs;
  /**
   * Zero turns off the duration-based same-kind radius in hasNearby.
   */
  private final double durationAdaptiveNmsScale;
  /**
   * Zero ranks clusters by confidence alone in isBetter.
   */
  private final double prominenceWeight;
  /**
   * Recently committed candidates per hand, used as the NMS reference set and pruned by age in
   * commit.
   */
  private final EnumMap<BoxingHand, List<PunchCandidate>> committed = new EnumMap<>(BoxingHand.class);
  private final EnumMap<BoxingHand, List<PendingCandidate>> pending =
          new EnumMap<>(BoxingHand.class);
  /**
   * Timestamps published on the deferPublication path, kept per hand for 12000 back.
   */
  private final EnumMap<BoxingHand, List<Double>> confirmedActions =
          new EnumMap<>(BoxingHand.class);
  /**
   * One counter serves all hands; only a full reset returns it to 1.
   */
  private int nextId = 1;

  public boolean deferPublication = false;

  public PunchEventManager(String modelRunId, double nmsMs, double threshold, double confirmationMs) {
    this(modelRunId, nmsMs, threshold, confirmationMs, modelRunId);
  }

  public PunchEventManager(String modelRunId, double nmsMs, double threshold, double confirmationMs, String eventIdPrefix) {
    // The same-kind radius defaults to nmsMs, and the adaptive radius and prominence weighting are
    // off.
    this(modelRunId, nmsMs, threshold, confirmationMs, eventIdPrefix, nmsMs, 0, 0);
  }

  public PunchEventManager(
          String modelRunId,
          double nmsMs,
          double threshold,
          double confirmationMs,
          String eventIdPrefix,
          double sameKindNmsMs,
          double durationAdaptiveNmsScale,
          double prominenceWeight) {
    this.modelRunId = modelRunId;
    this.nmsMs = nmsMs;
    this.threshold = threshold;
    this.confirmationMs = confirmationMs;
    this.eventIdPrefix = eventIdPrefix;
    this.sameKindNmsMs = sameKindNmsMs;
    this.durationAdaptiveNmsScale = durationAdaptiveNmsScale;
    this.prominenceWeight = prominenceWeight;
    for (BoxingHand hand : BoxingHand.values()) {
      committed.put(hand, new ArrayList<PunchCandidate>());
      pending.put(hand, new ArrayList<PendingCandidate>());
      confirmedActions.put(hand, new ArrayList<Double>());
    }
  }

  /**
   * A null hand clears every hand and restarts IDs; a single hand keeps nextId, so later IDs do
   * not repeat earlier ones.
   */
  public void reset(BoxingHand hand) {
    if (hand == null) {
      for (BoxingHand item : BoxingHand.values()) {
        committed.get(item).clear();
        confirmedActions.get(item).clear();
      }
      for (List<PendingCandidate> items : pending.values()) items.clear();
      nextId = 1;
      return;
    }
    committed.get(hand).clear();
    confirmedActions.get(hand).clear();
    pending.get(hand).clear();
  }

  public List<PunchEvent> submit(List<PunchCandidate> candidates) {
    // NaN means nothing is published here. Deadlines are measured from each candidate's own
    // timestamp, and a later advance call releases them.
    return submit(candidates, Double.NaN);
  }

  public List<PunchEvent> advance(double now) {
    List<PunchEvent> events = new ArrayList<>();
    for (BoxingHand hand : BoxingHand.values()) {
      List<PendingCandidate> waiting = pending.get(hand);
      List<PendingCandidate> due = new ArrayList<>();
      waiting.removeIf(
              entry -> {
                // The test is inclusive: a cluster whose deadline equals now is released.
                if (entry.deadline <= now) {
                  due.add(entry);
                  return true;
                }
                return false;
              });
      // Committing in time order matters because commit prunes and suppresses relative to the
      // candidate being committed, so the earlier of two close punches wins.
      due.sort(Comparator.comparingDouble(entry -> entry.best.timestamp));
      for (PendingCandidate entry : due) events.addAll(commit(entry.best));
    }
    events.sort(Comparator.comparingDouble(event -> event.timestamp));
    return events;
  }

  public List<PunchEvent> submit(List<PunchCandidate> candidates, double now) {
    List<PunchCandidate> input = new ArrayList<>(candidates);
    input.sort(Comparator.comparingDouble(candidate -> candidate.timestamp));
    List<PunchEvent> events = new ArrayList<>();
    for (PunchCandidate candidate : input) {
      if (candidate.confidence < threshold) continue;
      List<PendingCandidate> waiting = pending.get(candidate.hand);
      PendingCandidate pendingGroup = null;
      // A candidate is matched against the cluster's first timestamp, not its best one: with
      // confirmationMs 100, candidates at 1000, 1080 and 1150 form clusters {1000, 1080} and
      // {1150}.
      for (PendingCandidate entry : waiting) {
        if (Math.abs(candidate.timestamp - entry.firstTimestamp) <= confirmationMs) {
          pendingGroup = entry;
          break;
        }
      }
      if (pendingGroup == null) {
        // The deadline counts from wall-clock arrival when now is given, otherwise from the
        // candidate's timestamp.
        double arrivalTime = Double.isFinite(now) ? now : candidate.timestamp;
        waiting.add(
                new PendingCandidate(candidate.timestamp, arrivalTime + confirmationMs, candidate));
      } else if (isBetter(candidate, pendingGroup.best)) {
        pendingGroup.best = candidate;
      }
    }
    if (Double.isFinite(now)) events.addAll(advance(now));
    events.sort(Comparator.comparingDouble(e -> e.timestamp));
    return events;
  }

  protected List<PunchEvent> commit(PunchCandidate candidate) {
    if (deferPublication) {
      List<Double> seen = confirmedActions.get(candidate.hand);
      // Forgets timestamps more than 12000 before this candidate; a candidate within 1e-4 of a
      // remembered timestamp is dropped.
      seen.removeIf(timestamp -> timestamp < candidate.timestamp - 12000);
      for (double timestamp : seen) {
        if (Math.abs(timestamp - candidate.timestamp) < 1e-4) return Collections.emptyList();
      }
      seen.add(candidate.timestamp);
      return Collections.singletonList(makeEvent(candidate));
    }
    // The history window is max(1000, 4 * nmsMs): nmsMs 150 keeps 1000 back, and nmsMs 400 keeps
    // 1600.
    prune(candidate.hand, candidate.timestamp - Math.max(1000, nmsMs * 4));
    // A suppressed candidate consumes no ID and is not stored.
    if (hasNearby(candidate, committed.get(candidate.hand))) return Collections.emptyList();
    committed.get(candidate.hand).add(candidate);
    return Collections.singletonList(makeEvent(candidate));
  }

  private PunchEvent makeEvent(PunchCandidate candidate) {
    return new PunchEvent(eventIdPrefix + "-event-" + nextId++, candidate.timestamp, candidate.hand, candidate.kind, candidate.speedMps, candidate.confidence, candidate.duration, modelRunId);
  }

  private boolean hasNearby(PunchCandidate candidate, List<PunchCandidate> existing) {
    for (PunchCandidate event : existing) {
      double radius = candidate.kind == event.kind ? sameKindNmsMs : nmsMs;
      // For same-kind pairs with positive, finite durations, the radius becomes the shorter
      // duration times 1000 times the scale, capped at 250 and floored at nmsMs. For example,
      // nmsMs 120, scale 0.5 and durations 0.4 and 0.3 give 150, which replaces sameKindNmsMs.
      if (candidate.kind == event.kind && durationAdaptiveNmsScale > 0 && Double.isFinite(candidate.duration) && Double.isFinite(event.duration) && candidate.duration > 0 && event.duration > 0)
        radius = Math.max(nmsMs, Math.min(250, Math.min(candidate.duration, event.duration) * 1000 * durationAdaptiveNmsScale));
      if (event.hand == candidate.hand && Math.abs(event.timestamp - candidate.timestamp) <= radius) return true;
    }
    return false;
  }

  private boolean isBetter(PunchCandidate candidate, PunchCandidate best) {
    // The score is confidence plus weighted prominence. Ties go to higher prominence, then to the
    // later timestamp, so a fully equal later candidate replaces the current best.
    double score = candidate.confidence + prominenceWeight * candidate.prominence;
    double existing = best.confidence + prominenceWeight * best.prominence;
    return score > existing || score == existing && (candidate.prominence > best.prominence || candidate.prominence == best.prominence && candidate.timestamp > best.timestamp);
  }

  private void prune(BoxingHand hand, double minTimestamp) {
    committed.get(hand).removeIf(event -> event.timestamp < minTimestamp);
  }

  /**
   * firstTimestamp and deadline are fixed at creation; only best changes as better candidates
   * join.
   */
  private static final class PendingCandidate {
    final double firstTimestamp;
    final double deadline;
    PunchCandidate best;
    PendingCandidate(double first, double deadline, PunchCandidate best) {
      this.firstTimestamp = first; this.deadline = deadline; this.best = best;
    }
  }
}
