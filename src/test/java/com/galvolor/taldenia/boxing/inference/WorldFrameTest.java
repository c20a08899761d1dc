/*
 * Exercises WorldFrame.transform, which rotates the first three and the last three of six sample
 * values by the same roll, pitch and yaw in degrees, applied in that order, and rejects malformed
 * input.
 */
package com.galvolor.taldenia.boxing.inference;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldFrameTest {
  @Test
  public void rotatesAccelerationAndGyroByRollThenPitchThenYaw() {
    // Roll 90 takes y to z, then pitch 90 takes z to x; the other order would give z.
    assertArrayEquals(new float[] {1, 0, 0, 2, 0, 0},
        WorldFrame.transform(new float[] {0, 1, 0, 0, 2, 0}, 90, 90, 0), 1e-6f);
    // Yaw 90 turns x to y and leaves the gyro value on z as it is.
    assertArrayEquals(new float[] {0, 1, 0, 0, 0, 3},
        WorldFrame.transform(new float[] {1, 0, 0, 0, 0, 3}, 0, 0, 90), 1e-6f);
    assertArrayEquals(new float[] {0, 0, 1, 0, 0, 0},
        WorldFrame.transform(new float[] {0, 1, 0, 0, 0, 0}, 90, 0, 0), 1e-6f);
  }

  @Test
  public void rejectsMalformedInput() {
    float[] ok = new float[6];
    // Null, a length other than 6, and non-finite values each throw.
    for (float[] samples : new float[][] {null, new float[5], {0, 0, Float.NaN, 0, 0, 0}, {0, 0, 0, Float.POSITIVE_INFINITY, 0, 0}}) {
      assertThrows(IllegalArgumentException.class, () -> WorldFrame.transform(samples, 0, 0, 0));
    }
    // Non-finite angles throw as well.
    assertThrows(IllegalArgumentException.class, () -> WorldFrame.transform(ok, Double.NaN, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> WorldFrame.transform(ok, 0, Double.POSITIVE_INFINITY, 0));
    assertThrows(IllegalArgumentException.class, () -> WorldFrame.transform(ok, 0, 0, Double.NaN));
  }
}
