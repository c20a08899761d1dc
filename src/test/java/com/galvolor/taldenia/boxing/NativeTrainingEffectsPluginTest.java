/*
 * Checks two static helpers of NativeTrainingEffectsPlugin: choosing an impact sound index that
 * differs from the previous one, and a 70 ms cool-down between impacts.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

public class NativeTrainingEffectsPluginTest {
  @Test
  public void impactChoiceNeverRepeatsThePreviousOne() {
    Set<Integer> seen = new TreeSet<>();
    // With previous index 2 of 4, every random value from -20 to 20, including the negative ones,
    // lands on 0, 1 or 3. With two sounds the other one is chosen, and a count of 1 or 0 gives 0.
    for (int r = -20; r <= 20; r++) seen.add(NativeTrainingEffectsPlugin.chooseImpactIndex(2, 4, r));
    assertEquals(Set.of(0, 1, 3), seen);
    assertEquals(3, NativeTrainingEffectsPlugin.chooseImpactIndex(2, 4, -7));
    assertEquals(1, NativeTrainingEffectsPlugin.chooseImpactIndex(0, 2, 12345));
    assertEquals(0, NativeTrainingEffectsPlugin.chooseImpactIndex(1, 2, 12345));
    assertEquals(0, NativeTrainingEffectsPlugin.chooseImpactIndex(0, 1, 7));
    assertEquals(0, NativeTrainingEffectsPlugin.chooseImpactIndex(-1, 0, 7));
  }

  @Test
  public void impactsCoolDownFor70Ms() {
    // NEVER_PLAYED allows play at any time. A gap of 69 blocks and 70 allows, and a time earlier
    // than the last play blocks.
    assertTrue(NativeTrainingEffectsPlugin.canPlayImpact(NativeTrainingEffectsPlugin.NEVER_PLAYED, 0));
    assertFalse(NativeTrainingEffectsPlugin.canPlayImpact(1000, 1069));
    assertTrue(NativeTrainingEffectsPlugin.canPlayImpact(1000, 1070));
    assertFalse(NativeTrainingEffectsPlugin.canPlayImpact(1000, 900));
  }
}
