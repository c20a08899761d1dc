/*
 * Feeds HookUppercutAdaptiveManager candidates through submit, per-frame center and kind
 * probabilities through observe, and time through advance and finish. The released events are read
 * back as kind@time. Hook and uppercut candidates are held for 200 ms while evidence may switch
 * their kind; other kinds leave after 100 ms.
 */
package com.galvolor.taldenia.boxing.inference;

import static com.galvolor.taldenia.boxing.inference.BoxingHand.LEFT;
import static com.galvolor.taldenia.boxing.inference.PunchKind.*;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class HookUppercutAdaptiveManagerTest {
  private final HookUppercutAdaptiveManager manager = new HookUppercutAdaptiveManager("run", "p");

  static PunchCandidate c(double t, PunchKind kind, double confidence) {
    return new PunchCandidate(t, LEFT, kind, 2, confidence, 0.3, t - 100, 0, 0);
  }

  /** One observation every 10 ms over from..to with the given center and hook, uppercut shares. */
  void observe(double from, double to, double center, double hook, double uppercut) {
    // The array follows the kind order, so index 2 is hook and index 3 is uppercut.
    for (double t = from; t <= to; t += 10) manager.observe(LEFT, t, center, new double[] {0, 0, hook, uppercut, 0, 0});
  }

  static String kinds(List<PunchEvent> events) {
    List<String> out = new ArrayList<>();
    for (PunchEvent e : events) out.add(e.kind.value() + "@" + (int) e.timestamp);
    return String.join(",", out);
  }

  @Test
  public void partedEvidenceForTwentyMsDecidesTheKind() {
    assertEquals("", kinds(manager.submit(singletonList(c(1000, HOOK, 0.9)), 1000)));
    observe(990, 990, 0.9, 0, 0.9);
    // Uppercut leads hook by 0.4, over the 0.3 margin. Frame 990 predates the candidate, so the
    // evidence runs from 1000 and reaches 20 ms only at 1020.
    observe(1000, 1010, 0.9, 0.1, 0.5);
    assertEquals("", kinds(manager.advance(1010)));
    observe(1020, 1020, 0.9, 0.1, 0.5);
    assertEquals("uppercut@1000", kinds(manager.advance(1020)));
    assertEquals("", kinds(manager.finish(1020)));
  }

  @Test
  public void aCenterValleyDecidesBySummedEvidence() {
    manager.submit(singletonList(c(1000, UPPERCUT, 0.8)), 1000);
    // The valley is under 0.25 x 0.8 for two frames; summed hook minus uppercut is positive.
    observe(1000, 1000, 0.8, 0.5, 0.4);
    // 0.19 is under 0.25 × 0.8 = 0.2. Frame 1020 breaks the run, so the two valley frames are 1030
    // and 1040, and the hook margin of 0.1 is too small for the evidence rule.
    observe(1010, 1010, 0.19, 0.5, 0.4);
    observe(1020, 1020, 0.5, 0.5, 0.4);
    observe(1030, 1030, 0.19, 0.5, 0.4);
    assertEquals("", kinds(manager.advance(1030)));
    observe(1040, 1040, 0.19, 0.5, 0.4);
    assertEquals("hook@1000", kinds(manager.advance(1040)));
  }

  @Test
  public void withoutEvidenceTheDeadlineKeepsTheOwnKindAndIgnoresLateFrames() {
    manager.submit(singletonList(c(1000, UPPERCUT, 0.8)), 1000);
    // The deadline is 1000 + 200 ms. The lookahead is 100 ms, so frames from 1110 on are ignored
    // even though they strongly favour hook.
    observe(1000, 1100, 0.8, 0.4, 0.4);
    observe(1110, 1190, 0.8, 0.9, 0.1);
    assertEquals("", kinds(manager.advance(1199)));
    assertEquals("uppercut@1000", kinds(manager.advance(1200)));
  }

  @Test
  public void continuationRaisesTheHeldPeakAndIsDroppedOncePublished() {
    manager.submit(singletonList(c(1000, HOOK, 0.7)), 1000);
    manager.submit(singletonList(c(1100, HOOK, 0.9)), 1100);
    // At 0.9, 1100 outranks 1000 and becomes the held peak; 1150 at 0.8 does not replace it.
    manager.submit(singletonList(c(1150, HOOK, 0.8)), 1150);
    // The deadline stays 1200, from the first candidate.
    assertEquals("hook@1100", kinds(manager.advance(1200)));
    // 1400 is within 300 ms of the published 1100, so it is taken as that punch's continuation and
    // dropped.
    assertEquals("", kinds(manager.submit(singletonList(c(1400, HOOK, 0.95)), 1400)));
    assertEquals("", kinds(manager.finish(1400)));
    // After 300 ms a new punch starts; a different kind forces the held one out at once.
    manager.submit(singletonList(c(1401, HOOK, 0.9)), 1401);
    assertEquals("hook@1401", kinds(manager.submit(singletonList(c(1550, UPPERCUT, 0.9)), 1550)));
    assertEquals("uppercut@1550", kinds(manager.finish(1550)));
  }

  @Test
  public void otherKindsUseTheBaseConfirmationAndResetDropsHeldPunches() {
    manager.submit(List.of(c(1000, JAB, 0.9), c(1000, HOOK, 0.9)), 1000);
    assertEquals("", kinds(manager.advance(1099)));
    // Jab leaves at 1000 + 100 while the hook stays held.
    assertEquals("jab@1000", kinds(manager.advance(1100)));
    manager.reset(LEFT);
    assertEquals("", kinds(manager.finish(1100)));
    manager.submit(singletonList(c(2000, HOOK, 0.9)), 2000);
    // reset(null) drops the held hook as well.
    manager.reset(null);
    assertEquals("", kinds(manager.finish(2000)));
  }
}
