/*
 * Checks that ImpulseDirectionState.encode copies a nine-channel frame and appends two shares,
 * over the newest 2 and the newest 4 frames. Each share is the summed absolute vertical linear
 * acceleration divided by the summed linear length, where linear means acceleration minus the
 * gravity channels; it is 0 when nothing moves.
 */
package com.galvolor.taldenia.boxing.inference;

import static org.junit.Assert.*;

import org.junit.Test;

public class ImpulseDirectionStateTest {
  /** Gravity along z; acceleration (ax, 0, az). */
  static float[] frame(float ax, float az, float gravityZ) {
    return new float[] {ax, 0, az, 7, 8, 9, 0, 0, gravityZ};
  }

  static final float[] VERTICAL = frame(0, 2, 1), HORIZONTAL = frame(1, 1, 1), STILL = frame(0, 1, 1);

  static float[] shares(ImpulseDirectionState state, float[] frame) {
    float[] encoded = state.encode(frame);
    assertEquals(11, encoded.length);
    for (int i = 0; i < 9; i++) assertEquals(frame[i], encoded[i], 0);
    return new float[] {encoded[9], encoded[10]};
  }

  @Test
  public void sharesCoverTheNewestShortAndLongFrames() {
    ImpulseDirectionState state = new ImpulseDirectionState(2, 4);
    assertArrayEquals(new float[] {0, 0}, shares(state, STILL), 0);
    assertArrayEquals(new float[] {1, 1}, shares(state, VERTICAL), 0);
    // Short window [VERTICAL, HORIZONTAL] gives 1 / 2 and long window [STILL, VERTICAL,
    // HORIZONTAL] gives 1 / (0 + 1 + 1); the next two frames turn the long share into 1 / 3 and 1
    // / 4.
    assertArrayEquals(new float[] {0.5f, 0.5f}, shares(state, HORIZONTAL), 1e-6f);
    assertArrayEquals(new float[] {0, 1 / 3f}, shares(state, HORIZONTAL), 1e-6f);
    assertArrayEquals(new float[] {0, 0.25f}, shares(state, HORIZONTAL), 1e-6f);
    // The vertical frame leaves the four-frame ring.
    assertArrayEquals(new float[] {0, 0}, shares(state, HORIZONTAL), 0);
    // Falling counts as vertical too.
    assertArrayEquals(new float[] {0.5f, 0.25f}, shares(state, frame(0, 0, 1)), 1e-6f);
  }

  @Test
  public void sharesAreCappedAtOneAndResetForgetsHistory() {
    ImpulseDirectionState state = new ImpulseDirectionState(2, 4);
    // Gravity of length 1.1: the vertical part (1.1) exceeds the linear length (1).
    assertArrayEquals(new float[] {1, 1}, shares(state, frame(0, 2.1f, 1.1f)), 0);
    state.reset();
    assertArrayEquals(new float[] {0, 0}, shares(state, HORIZONTAL), 0);
  }
}
