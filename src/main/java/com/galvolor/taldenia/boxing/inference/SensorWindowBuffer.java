/*
 * Keeps the latest windowFrames frames in a ring, and on each append reports whether a window
 * should be emitted at this step; channelMajorWindow copies the window out, oldest frame first.
 * Unless requireFullHistory is set, the first frame fills every slot, so a padded window exists
 * from the first append. Otherwise, emission waits for windowFrames real frames.
 */
package com.galvolor.taldenia.boxing.inference;

import java.util.Arrays;

/** 环形缓存保存最近一个完整窗口。 */
public final class SensorWindowBuffer {
  private final int channels;
  private final int windowFrames;
  private final int stepFrames;
  /**
   * Storage is frame-major: frame f, channel c sits at f * channels + c.
   */
  private final float[] storage;
  /**
   * The next slot to overwrite, which is the oldest frame once the ring is full.
   */
  private int writeFrame;
  private int frameCount;
  /**
   * Counts appended frames and sets the emission cadence; the padding frame counts once.
   */
  private int totalFrames;
  private final boolean requireFullHistory;

  public SensorWindowBuffer(int channels, int windowFrames, int stepFrames) {
    this(channels, windowFrames, stepFrames, false);
  }

  public SensorWindowBuffer(
          int channels, int windowFrames, int stepFrames, boolean requireFullHistory) {
    if (channels <= 0 || windowFrames <= 0 || stepFrames <= 0)
      throw new IllegalArgumentException("窗口参数必须为正数");
    this.channels = channels;
    this.windowFrames = windowFrames;
    this.stepFrames = stepFrames;
    this.storage = new float[channels * windowFrames];
    this.requireFullHistory = requireFullHistory;
  }

  public boolean append(float[] frame) {
    if (frame.length != channels) throw new IllegalArgumentException("传感器通道数量不匹配");
    if (frameCount == 0 && !requireFullHistory) {
      for (int index = 0; index < windowFrames; index += 1) {
        System.arraycopy(frame, 0, storage, index * channels, channels);
      }
      frameCount = windowFrames;
      totalFrames = 1;
      // Returns true on the first append only when stepFrames is 1. writeFrame stays 0, so the
      // next frame overwrites the oldest padding copy.
      return totalFrames % stepFrames == 0;
    }
    System.arraycopy(frame, 0, storage, writeFrame * channels, channels);
    writeFrame = (writeFrame + 1) % windowFrames;
    frameCount = Math.min(windowFrames, frameCount + 1);
    totalFrames += 1;
    // With windowFrames 50, stepFrames 10 and full history required, the first true comes at frame
    // 50; without that requirement, it comes at frames 10, 20 and so on.
    return frameCount == windowFrames && totalFrames % stepFrames == 0;
  }

  /** 按通道主序输出窗口：下标为 channel * windowFrames + frame，帧从最旧到最新。 */
  public float[] channelMajorWindow() {
    if (frameCount != windowFrames) return null;
    float[] window = new float[channels * windowFrames];
    for (int frame = 0; frame < windowFrames; frame += 1) {
      int source = (writeFrame + frame) % windowFrames;
      for (int channel = 0; channel < channels; channel += 1) {
        window[channel * windowFrames + frame] = storage[source * channels + channel];
      }
    }
    return window;
  }

  public void reset() {
    Arrays.fill(storage, 0f);
    writeFrame = 0;
    frameCount = 0;
    totalFrames = 0;
  }
}
