/*
 * Exercises GloveRecoveryPolicy, which keeps a binding per hand, a blocked set and a dismissed
 * set, and decides from them and a clock value whether a hand may be reconnected. The tests cover
 * reading the hand from a device name, blocking duplicate bindings until one hand is chosen,
 * committing a selection only when the current target succeeds, and the retry back-off together
 * with resume, dismiss and forget.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class GloveRecoveryPolicyTest {
  @Test
  public void handComesFromTheNameSuffix() {
    // A name matches when it has TALDENIA in any case, at most one hyphen, digits, and then L or R
    // as the last character. Text before the name and surrounding whitespace are allowed. A space
    // instead of the hyphen, a double hyphen, missing digits or a trailing extra letter all give
    // null.
    assertEquals("right", GloveRecoveryPolicy.nameHand("TALDENIA-07R"));
    assertEquals("left", GloveRecoveryPolicy.nameHand("my TALDENIA12l"));
    assertEquals("left", GloveRecoveryPolicy.nameHand(" taldenia-3L \n"));
    for (String name : new String[] {null, "TALDENIA-R", "TALDENIA-07RX", "TALDENIA--07R", "TALDENIA 07R", "GLOVE-07R", "TALDENIA-07"}) {
      assertNull(name, GloveRecoveryPolicy.nameHand(name));
    }
  }

  @Test
  public void aDuplicatedBindingBlocksBothHandsUntilOneIsChosen() {
    // When both hands are bound to A, both are blocked and neither is ready. Choosing A for left
    // then clears right's target and forbids A for right.
    GloveRecoveryPolicy policy = new GloveRecoveryPolicy(Map.of("left", "A", "right", "A"));
    assertFalse(policy.ready("left", 0));
    assertFalse(policy.ready("right", 0));
    assertTrue(policy.canSelect("left", "A"));
    policy.select("left", "A");
    assertTrue(policy.ready("left", 0));
    assertNull(policy.target("right"));
    assertFalse(policy.canSelect("right", "A"));

    GloveRecoveryPolicy other = new GloveRecoveryPolicy(Map.of("left", "A", "right", "A"));
    // Choosing B for left leaves right's saved binding at A.
    other.select("left", "B");
    assertEquals("A", other.bindings.get("right"));
    GloveRecoveryPolicy single = new GloveRecoveryPolicy(Map.of("left", "A"));
    // A single binding blocks nothing, and an unbound hand is never ready.
    assertTrue(single.blocked.isEmpty());
    assertFalse(single.ready("right", 0));
  }

  @Test
  public void selectionsCommitOnlyOnSuccessForTheCurrentTarget() {
    GloveRecoveryPolicy policy = new GloveRecoveryPolicy(Map.of("left", "A"));
    // canSelect refuses a device that the other hand is bound to or targeting. A is bound to left,
    // and B is right's pending target.
    assertFalse(policy.canSelect("right", "A"));
    policy.select("right", "B");
    assertFalse(policy.canSelect("left", "B"));
    // X is not right's target, so neither call commits anything. Right stays ready at time 0.
    policy.succeed("right", "X");
    policy.fail("right", "X", 0);
    assertEquals("", policy.bindings.get("right"));
    assertTrue(policy.ready("right", 0));
    policy.succeed("right", "B");
    assertEquals("B", policy.bindings.get("right"));

    // A failed selection falls back to the saved binding.
    policy.select("left", "C");
    // The target shows the pending selection C until it fails, and then it reverts to the saved A.
    assertEquals("C", policy.target("left"));
    policy.fail("left", "C", 0);
    assertEquals("A", policy.target("left"));
    assertEquals("A", policy.bindings.get("left"));
  }

  @Test
  public void failuresBackOffAndDismissOrForgetStopRecovery() {
    GloveRecoveryPolicy policy = new GloveRecoveryPolicy(Map.of("left", "A"));
    long now = 0;
    // Each failure waits 1000, then 3000, then 10000, then 30000, and the delay stays capped at
    // 30000. ready is false one unit before the delay ends and true exactly at its end.
    for (long delay : new long[] {1000, 3000, 10000, 30000, 30000}) {
      policy.fail("left", "A", now);
      assertFalse(policy.ready("left", now + delay - 1));
      assertTrue(policy.ready("left", now + delay));
      now += delay;
    }
    policy.fail("left", "A", now);
    // resume clears the wait at once but keeps the failure count, so the next failure still waits
    // 30000.
    policy.resume();
    assertTrue(policy.ready("left", now));
    policy.fail("left", "A", now);
    assertFalse(policy.ready("left", now + 29999));
    // A success resets the count, so the next failure waits 1000 again.
    policy.succeed("left", "A");
    policy.fail("left", "A", now);
    assertTrue(policy.ready("left", now + 1000));

    // Dismissing a hand blocks it regardless of time, until an explicit select.
    policy.dismiss("left");
    assertFalse(policy.ready("left", now + 60000));
    policy.select("left", "A");
    assertTrue(policy.ready("left", now));
    // Seeding the dismissed set with right leaves left ready. forget then removes left from the
    // dismissed set, drops its target and makes it not ready.
    policy.seedDismissed(Set.of("right"));
    assertTrue(policy.ready("left", now));
    policy.seedDismissed(Set.of("left"));
    policy.forget("left");
    assertFalse(policy.dismissed.contains("left"));
    assertNull(policy.target("left"));
    assertFalse(policy.ready("left", now));
  }
}
