/*
 * Exercises PunchEventManager, which groups punch candidates by time, holds each group until a
 * deadline, and then releases one winner per group through submit or advance as a numbered event,
 * subject to suppression of nearby events. The managers here use the id prefix when one is given
 * and otherwise the run name. The times() helper sends each candidate with its own time as the
 * clock.
 */
package com.galvolor.taldenia.boxing.inference;

import static com.galvolor.taldenia.boxing.inference.BoxingHand.LEFT;
import static com.galvolor.taldenia.boxing.inference.BoxingHand.RIGHT;
import static com.galvolor.taldenia.boxing.inference.PunchKind.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class PunchEventManagerTest {
  static PunchCandidate c(double t, BoxingHand hand, PunchKind kind, double confidence, double duration, double prominence) {
    return new PunchCandidate(t, hand, kind, 1, confidence, duration, t - 100, 0, prominence);
  }

  /**
   * Left-hand shorthand at confidence 0.9 and zero prominence, so candidates differ only in time,
   * kind and duration.
   */
  static PunchCandidate c(double t, PunchKind kind, double duration) {
    return c(t, LEFT, kind, 0.9, duration, 0);
  }

  /** Submits each candidate at its own time; with confirmation 0 each is decided at once. */
  static List<Double> times(PunchEventManager manager, PunchCandidate... candidates) {
    List<Double> times = new ArrayList<>();
    for (PunchCandidate candidate : candidates) {
      for (PunchEvent event : manager.submit(Arrays.asList(candidate), candidate.timestamp)) times.add(event.timestamp);
    }
    return times;
  }

  @Test
  public void groupsJoinTheirFirstCandidateAndKeepTheirDeadline() {
    PunchEventManager manager = new PunchEventManager("run", 50, 0.5, 150, "p");
    // 1120 joins the group opened at 1000; 1200 is within 150 of 1120 but not of 1000.
    assertTrue(manager.submit(Arrays.asList(c(1200, JAB, 0), c(1000, JAB, 0), c(1120, CROSS, 0)), 1000).isEmpty());
    // 1140 joins the group opened at 1000 and keeps that group's deadline of 1150, even though it
    // came at clock 1100. It then wins the group on confidence 0.95 against 0.9. 1300 at 0.49 is
    // never published, not even by advance(2000).
    manager.submit(Arrays.asList(c(1140, LEFT, JAB, 0.95, 0, 0), c(1300, LEFT, JAB, 0.49, 0, 0)), 1100);
    assertTrue(manager.advance(1149).isEmpty());
    // Both groups close at 1150, because the group opened by 1200 also counts its deadline from
    // the submit clock 1000, not from 1200.
    List<PunchEvent> events = manager.advance(1150);
    assertEquals(2, events.size());
    assertEquals(1140, events.get(0).timestamp, 0);
    assertEquals("p-event-1", events.get(0).id);
    assertEquals(1200, events.get(1).timestamp, 0);
    // Closed groups are gone, so a later advance returns nothing.
    assertTrue(manager.advance(2000).isEmpty());

    // Without a clock the deadline counts from the candidate itself.
    PunchEventManager noClock = new PunchEventManager("run", 50, 0, 100);
    assertTrue(noClock.submit(Arrays.asList(c(500, JAB, 0))).isEmpty());
    assertTrue(noClock.advance(599).isEmpty());
    // With no prefix given, ids are named after the run.
    assertEquals("run-event-1", noClock.advance(600).get(0).id);
  }

  @Test
  public void bestOfAGroupWeighsProminenceThenPrefersLaterTies() {
    // Each row puts two left jabs 10 ms apart in one group, and the last constructor argument
    // weighs prominence. A score of half confidence plus half prominence fits every row: row 1
    // gives A 0.375 and B 0.5, row 3 gives A 0.5 and B 0.375, and row 4 ties at 0.375, where the
    // later candidate wins.
    double[][] cases = {
      // confidence A, prominence A, confidence B, prominence B, expected winner time
      {0.75, 0, 0.6, 0.4, 1010},
      {0.75, 0, 0.5, 0.5, 1010},
      {0.5, 0.5, 0.75, 0, 1000},
      {0.75, 0, 0.75, 0, 1010},
    };
    for (double[] x : cases) {
      // A fresh manager for each row, so no earlier winner suppresses or renumbers the next.
      PunchEventManager manager = new PunchEventManager("run", 50, 0, 100, "p", 50, 0, 0.5);
      manager.submit(Arrays.asList(c(1000, LEFT, JAB, x[0], 0, x[1]), c(1010, LEFT, JAB, x[2], 0, x[3])), 1000);
      assertEquals(x[4], manager.advance(1100).get(0).timestamp, 0);
    }
  }

  @Test
  public void nmsRadiiDependOnKindHandAndDuration() {
    // Trace: 1090 is within 100 of the kept 1000 and is dropped, while 1110 stays. 1260 is 150
    // after 1110, same kind, and is dropped, while 1270 stays. 1370 is exactly 100 after 1270 and
    // is dropped, so radii are inclusive. 1270 is measured against 1110, not the dropped 1260, so
    // suppressed candidates suppress nothing.
    PunchEventManager manager = new PunchEventManager("run", 100, 0, 0, "p", 150, 0.6, 0);
    // Other kind: nmsMs 100. Same kind: sameKindNmsMs 150.
    assertEquals(Arrays.asList(1000.0, 1110.0, 1270.0, 1380.0),
        times(manager, c(1000, JAB, 0), c(1090, CROSS, 0), c(1110, CROSS, 0), c(1260, CROSS, 0),
            c(1270, CROSS, 0), c(1370, HOOK, 0), c(1380, HOOK, 0)));
    // A right hook at 1000 is kept beside the earlier left punches, because suppression stays
    // within one hand.
    assertEquals(Arrays.asList(1000.0), times(manager, c(1000, RIGHT, HOOK, 0.9, 0, 0)));
    // Same kind, both durations positive: shorter duration x 1000 x 0.6, within [100, 250].
    manager = new PunchEventManager("run", 100, 0, 0, "p", 150, 0.6, 0);
    // Trace: 5170 against 5000 gets 0.3 x 1000 x 0.6 = 180, so it is dropped and 5200 stays. 6120
    // against 6000 gets 60, raised to the floor of 100, so it stays at 120. 7240 against 7000 gets
    // 300, cut to the ceiling of 250, so it is dropped and 7260 stays.
    assertEquals(Arrays.asList(5000.0, 5200.0, 6000.0, 6120.0, 7000.0, 7260.0),
        times(manager, c(5000, JAB, 0.3), c(5170, JAB, 0.5), c(5200, JAB, 0.5),
            c(6000, JAB, 0.1), c(6120, JAB, 0.1),
            c(7000, JAB, 0.5), c(7240, JAB, 0.6), c(7260, JAB, 0.6)));
  }

  @Test
  public void deferredPublicationOnlyDropsRepeatedTimestamps() {
    PunchEventManager manager = new PunchEventManager("run", 100, 0, 0, "p");
    // Deferred publication skips radius suppression: 1000 and 1010 are left jabs within the 100
    // radius, yet both come out.
    manager.deferPublication = true;
    assertEquals(Arrays.asList(1000.0, 1010.0), times(manager, c(1000, JAB, 0), c(1010, JAB, 0)));
    // A second left event at an already published time is dropped whatever its kind.
    assertTrue(times(manager, c(1000, CROSS, 0)).isEmpty());
    // The same time on the right hand still passes, so repeated times are tracked per hand.
    assertEquals(1, times(manager, c(1000, RIGHT, JAB, 0.9, 0, 0)).size());
    manager.reset(LEFT);
    // Resetting one hand forgets its published times, so 1000 is accepted again, but numbering
    // goes on after the three events so far.
    assertEquals("p-event-4", manager.submit(Arrays.asList(c(1000, JAB, 0)), 1000).get(0).id);
    manager.reset(null);
    // Resetting with null restarts the numbering as well.
    assertEquals("p-event-1", manager.submit(Arrays.asList(c(1000, JAB, 0)), 1000).get(0).id);
  }

  @Test
  public void resettingAHandDropsOnlyItsPendingGroups() {
    // A deadline of 100 holds both groups until 1100, so the left group is still pending when its
    // hand is reset.
    PunchEventManager manager = new PunchEventManager("run", 100, 0, 100, "p");
    manager.submit(Arrays.asList(c(1000, JAB, 0), c(1000, RIGHT, JAB, 0.9, 0, 0)), 1000);
    manager.reset(LEFT);
    List<PunchEvent> events = manager.advance(1100);
    assertEquals(1, events.size());
    assertEquals(RIGHT, events.get(0).hand);
    // Committed punches of the reset hand no longer suppress.
    times(manager, c(2000, JAB, 0));
    // With a deadline of 100, times() leaves 2000 pending, and this reset drops it. 2050 then
    // yields exactly one event, whether it comes out at submit or at advance(2150).
    manager.reset(LEFT);
    assertEquals(1, manager.submit(Arrays.asList(c(2050, JAB, 0)), 2050).size() + manager.advance(2150).size());
  }
}
