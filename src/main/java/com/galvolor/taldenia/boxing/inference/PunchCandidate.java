package com.galvolor.taldenia.boxing.inference;

/** 模型单帧给出的出拳候选，确认后才成为 PunchEvent。 */
public final class PunchCandidate {
  /** Milliseconds, like PunchEvent.timestamp. */
  public final double timestamp;
  public final BoxingHand hand;
  public final PunchKind kind;
  public final double speedMps;
  public final double confidence;
  /** Seconds. */
  public final double duration;
  /** Timestamp of the oldest frame of the window the candidate came from, in milliseconds. */
  public final double windowStartTimestamp;
  public final int frameIndex;
  public final double prominence;

  public PunchCandidate(double timestamp, BoxingHand hand, PunchKind kind, double speedMps, double confidence, double duration, double windowStartTimestamp, int frameIndex, double prominence) {
    this.timestamp = timestamp;
    this.hand = hand;
    this.kind = kind;
    this.speedMps = speedMps;
    this.confidence = confidence;
    this.duration = duration;
    this.windowStartTimestamp = windowStartTimestamp;
    this.frameIndex = frameIndex;
    this.prominence = prominence;
  }
}
