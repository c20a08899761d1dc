/*
 * Holds one published punch: its ID, hand, kind, speed, confidence, duration and model run, plus a
 * window centred on the timestamp. toMap flattens it into an insertion-ordered map with a fixed
 * schema version and source tag. The constructor leaves reportedAt and confirmationDelayMs null,
 * and toMap emits each of them only once it has been assigned.
 */
package com.galvolor.taldenia.boxing.inference;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PunchEvent {
  public final String id;
  public final double timestamp;
  public final BoxingHand hand;
  public final PunchKind kind;
  public final double speedMps;
  public final double confidence;
  public final double duration;

  /** 候选窗口开始时间。 */
  public double startTimestamp() {
    // Each side extends half of duration times 1000 from the timestamp: timestamp 5000 with
    // duration 0.2 gives 4900 here and 5100 at the end.
    return timestamp - duration * 500.0;
  }

  /** 候选窗口结束时间。 */
  public double endTimestamp() {
    return timestamp + duration * 500.0;
  }
  public final String modelRunId;
  public Double reportedAt;
  public Double confirmationDelayMs;

  public PunchEvent(String id, double timestamp, BoxingHand hand, PunchKind kind, double speedMps, double confidence, double duration, String modelRunId) {
    this.id = id;
    this.timestamp = timestamp;
    this.hand = hand;
    this.kind = kind;
    this.speedMps = speedMps;
    this.confidence = confidence;
    this.duration = duration;
    this.modelRunId = modelRunId;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> values = new LinkedHashMap<>();
    values.put("schemaVersion", "2.0.0");
    values.put("id", id);
    values.put("timestamp", timestamp);
    values.put("hand", hand.value());
    values.put("kind", kind.value());
    values.put("speedMps", speedMps);
    values.put("confidence", confidence);
    values.put("duration", duration);
    // Uses the same formula as startTimestamp and endTimestamp, written inline, so the two must
    // change together.
    values.put("startTimestamp", timestamp - duration * 500.0);
    values.put("endTimestamp", timestamp + duration * 500.0);
    values.put("modelRunId", modelRunId);
    values.put("source", "live");
    if (reportedAt != null) values.put("reportedAt", reportedAt);
    if (confirmationDelayMs != null) values.put("confirmationDelayMs", confirmationDelayMs);
    return values;
  }
}
