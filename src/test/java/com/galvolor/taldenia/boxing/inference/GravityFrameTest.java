/*
 * Checks that GravityFrame.gravityVector turns three angles into a gravity vector and that
 * channels appends that vector to a six-value sample, giving nine channels. NaN or malformed input
 * throws IllegalArgumentException.
 */
package com.galvolor.taldenia.boxing.inference;

import static org.junit.Assert.*;

import org.junit.Test;

public class GravityFrameTest {
  @Test
  public void gravityFollowsPitchAndRollButNotHeading() {
    assertArrayEquals(new float[] {0, 0, 1}, GravityFrame.gravityVector(0, 0, 0), 1e-6f);
    // Ninety degrees in the second angle tips gravity to -x, and in the third to +y; the first
    // angle changes nothing, as the check with 70 shows.
    assertArrayEquals(new float[] {-1, 0, 0}, GravityFrame.gravityVector(0, 90, 0), 1e-6f);
    assertArrayEquals(new float[] {0, 1, 0}, GravityFrame.gravityVector(0, 0, 90), 1e-6f);
    assertArrayEquals(GravityFrame.gravityVector(0, 20, 30), GravityFrame.gravityVector(70, 20, 30), 0);
    assertThrows(IllegalArgumentException.class, () -> GravityFrame.gravityVector(0, 0, Double.NaN));
  }

  @Test
  public void channelsAppendGravityToTheSixSamples() {
    assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6, -1, 0, 0},
        GravityFrame.channels(new float[] {1, 2, 3, 4, 5, 6}, 0, 90, 0), 1e-6f);
    assertThrows(IllegalArgumentException.class, () -> GravityFrame.channels(new float[7], 0, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> GravityFrame.channels(null, 0, 0, 0));
    assertThrows(IllegalArgumentException.class,
        () -> GravityFrame.channels(new float[] {0, 0, 0, 0, 0, Float.NaN}, 0, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> GravityFrame.channels(new float[6], Double.NaN, 0, 0));
  }
}
