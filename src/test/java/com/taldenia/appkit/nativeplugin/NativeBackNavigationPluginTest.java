/*
 * Checks the static helpers of NativeBackNavigationPlugin that decide back gestures: when a drag
 * commits, how fast its progress moves, and whether a touch counts as an edge swipe.
 */
package com.taldenia.appkit.nativeplugin;

import static com.taldenia.appkit.nativeplugin.NativeBackNavigationPlugin.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class NativeBackNavigationPluginTest {
  @Test
  public void gesturesCommitPastAQuarterOrOnAFastForwardFlick() {
    // A gesture commits at progress 0.25 or more, or at a speed of 2 or more; progress 7 commits
    // despite a speed of -5.
    assertTrue(shouldCommitGesture(0.25f, 0));
    assertFalse(shouldCommitGesture(0.24f, 1.99f));
    assertTrue(shouldCommitGesture(0.1f, 2));
    assertFalse(shouldCommitGesture(-3, -5));
    assertTrue(shouldCommitGesture(7, -5));
  }

  @Test
  public void progressSpeedUsesClampedProgressAndIgnoresBadClocks() {
    // Progress moves 0.2 over 100,000,000 ns, which is 0.1 s, giving 2 per second.
    assertEquals(2, gestureProgressPerSecond(0.1f, 0, 0.3f, 100_000_000L), 1e-5);
    assertEquals(-4, gestureProgressPerSecond(0.5f, 0, 0.1f, 100_000_000L), 1e-5);
    // -0.5 and 1.5 clamp to 0 and 1 before dividing by 1 s.
    assertEquals(1, gestureProgressPerSecond(-0.5f, 0, 1.5f, 1_000_000_000L), 1e-6);
    // An end time equal to or before the start gives 0.
    assertEquals(0, gestureProgressPerSecond(0, 5, 1, 5), 0);
    assertEquals(0, gestureProgressPerSecond(0, 5, 1, 4), 0);
  }

  @Test
  public void edgeSwipesStartInTheStripGoRightAndStayMostlyHorizontal() {
    // Arguments in order: start x, horizontal travel, vertical travel, strip width and minimum
    // travel. Vertical travel may reach 2.5 times the horizontal: 25 over 10 and 20 over 8 pass,
    // while 25.5 over 10 fails.
    assertTrue(isEligibleEdgeSwipe(44, 10, 25, 44, 8));
    assertTrue(isEligibleEdgeSwipe(0, 8, -20, 44, 8));
    assertFalse(isEligibleEdgeSwipe(44.5f, 10, 0, 44, 8));
    assertFalse(isEligibleEdgeSwipe(0, 10, -25.5f, 44, 8));
    // Travel must reach the minimum and be positive: 7.9 fails against 8, and 0 fails even with a
    // minimum of 0.
    assertFalse(isEligibleEdgeSwipe(0, 7.9f, 0, 44, 8));
    assertFalse(isEligibleEdgeSwipe(0, 0, 0, 44, 0));
    assertFalse(isEligibleEdgeSwipe(0, -20, 0, 44, 8));
  }
}
