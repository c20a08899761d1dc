/*
 * Exercises SensorWindowBuffer, built from a frame width, a window length, a step and an optional
 * full-history flag. append takes one frame and returns true when a window is due, which is every
 * step-th append. channelMajorWindow gives the latest window with each channel's values
 * contiguous, or null before one exists. reset starts the count and the history over.
 */
package com.galvolor.taldenia.boxing.inference;

import static org.junit.Assert.*;

import org.junit.Test;

public class SensorWindowBufferTest {
  private static float[] frame(float value) {
    return new float[] {value, value + 0.5f};
  }

  @Test
  public void firstFramePadsTheWindowAndWindowsComeEveryStep() {
    SensorWindowBuffer buffer = new SensorWindowBuffer(2, 4, 2);
    assertNull(buffer.channelMajorWindow());
    assertFalse(buffer.append(frame(1)));
    // The first frame fills all four slots, so a window exists at once, laid out as channel 0
    // followed by channel 1.
    assertArrayEquals(new float[] {1, 1, 1, 1, 1.5f, 1.5f, 1.5f, 1.5f}, buffer.channelMajorWindow(), 0);
    assertTrue(buffer.append(frame(2)));
    assertFalse(buffer.append(frame(3)));
    assertTrue(buffer.append(frame(4)));
    assertArrayEquals(new float[] {1, 2, 3, 4, 1.5f, 2.5f, 3.5f, 4.5f}, buffer.channelMajorWindow(), 0);
    assertFalse(buffer.append(frame(5)));
    assertTrue(buffer.append(frame(6)));
    // Frames 5 and 6 push out 1 and 2, leaving the last four.
    assertArrayEquals(new float[] {3, 4, 5, 6, 3.5f, 4.5f, 5.5f, 6.5f}, buffer.channelMajorWindow(), 0);

    buffer.reset();
    assertFalse(buffer.append(frame(9)));
    assertArrayEquals(new float[] {9, 9, 9, 9, 9.5f, 9.5f, 9.5f, 9.5f}, buffer.channelMajorWindow(), 0);
    // A step of 1 makes every append due, the first included.
    assertTrue(new SensorWindowBuffer(2, 4, 1).append(frame(1)));
  }

  @Test
  public void fullHistoryWaitsForAWholeWindowOnAStepBoundary() {
    // Full history means no padding: the window stays null until four real frames arrive, and an
    // append is due only when the window is full and the count is a multiple of 3. Append 3 is on
    // the step but lacks frames, so append 6 is the only due one up to 8.
    SensorWindowBuffer buffer = new SensorWindowBuffer(2, 4, 3, true);
    boolean[] due = new boolean[9];
    for (int i = 1; i <= 8; i++) {
      due[i] = buffer.append(frame(i));
      if (i < 4) assertNull(buffer.channelMajorWindow());
    }
    assertArrayEquals(new boolean[] {false, false, false, false, false, false, true, false, false}, due);
    assertArrayEquals(new float[] {5, 6, 7, 8, 5.5f, 6.5f, 7.5f, 8.5f}, buffer.channelMajorWindow(), 0);
    buffer.reset();
    buffer.append(frame(1));
    assertNull(buffer.channelMajorWindow());
  }

  @Test
  public void rejectsBadShapes() {
    assertThrows(IllegalArgumentException.class, () -> new SensorWindowBuffer(0, 4, 1));
    assertThrows(IllegalArgumentException.class, () -> new SensorWindowBuffer(2, 0, 1));
    assertThrows(IllegalArgumentException.class, () -> new SensorWindowBuffer(2, 4, 0));
    // A frame must hold exactly the given width, here 2.
    assertThrows(IllegalArgumentException.class, () -> new SensorWindowBuffer(2, 4, 1).append(new float[3]));
  }
}
