/*
 * Exercises PunchPostEventGate, which checks each event against six-value samples appended every
 * 10 ms: an acceleration rise above a baseline, a gyro magnitude peak, or both, with a threshold
 * of 0 turning a check off. confirm returns the events it can decide now, and events whose window
 * is not yet covered wait for advance. Events that pass still go through the PunchEventManager
 * given to the constructor, which can suppress them. reset clears the samples and that
 * suppression.
 */
package com.galvolor.taldenia.boxing.inference;

import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class PunchPostEventGateTest {
  /**
   * Values 0 to 2 act as acceleration and 3 to 5 as gyro; a still sample reads 1 on the third
   * value and nothing else.
   */
  static final float[] STILL = {0, 0, 1, 0, 0, 0};

  static PunchPostEventGate gate(double accelerationG, double gyroDps) {
    return new PunchPostEventGate(accelerationG, gyroDps, new PunchEventManager("run", 100, 0, 100));
  }

  /** Appends STILL every 10 ms from..to, with hit at the given times. */
  static void stream(PunchPostEventGate gate, double from, double to, float[] hit, double... hitTimes) {
    for (double t = from; t <= to; t += 10) {
      float[] sample = STILL;
      // A hit replaces the still sample only at exactly matching times, which line up because
      // every stream stays on a 10 ms grid from 0.
      for (double h : hitTimes) if (h == t) sample = hit;
      gate.append(t, sample);
    }
  }

  static PunchEvent event(String id, double t, double durationSeconds) {
    return new PunchEvent(id, t, BoxingHand.LEFT, PunchKind.JAB, 3, 0.9, durationSeconds, "run");
  }

  @Test
  public void accelerationPeakIsTakenFromTheBaselineAndMustExceedTheThreshold() {
    float[] hit = {0, 0, 1.5f, 0, 0, 0};
    // Window 450-550, baseline the 20 samples 250-440 (1 g), peak 0.5.
    for (double threshold : new double[] {0.3, 0.5}) {
      PunchPostEventGate gate = gate(threshold, 0);
      stream(gate, 0, 990, hit, 500);
      assertEquals(threshold < 0.5 ? 1 : 0, gate.confirm(singletonList(event("a", 500, 0.2)), 990).size());
    }
    PunchPostEventGate shifted = gate(0.3, 0);
    // With every sample at 1.5, the baseline is 1.5 and the rise is 0.
    for (double t = 0; t <= 990; t += 10) shifted.append(t, hit);
    assertTrue(shifted.confirm(singletonList(event("a", 500, 0.2)), 990).isEmpty());

    // The gyro magnitude of spin is sqrt(30² + 40²) = 50, equal to the threshold, so event a
    // fails. faster gives about 50.4, so b passes.
    float[] spin = {0, 0, 1, 30, 40, 0};
    float[] faster = {0, 0, 1, 30, 40.5f, 0};
    PunchPostEventGate gyro = gate(0, 50);
    stream(gyro, 0, 990, spin, 500);
    stream(gyro, 1000, 1990, faster, 1500);
    List<PunchEvent> passed = gyro.confirm(Arrays.asList(event("a", 500, 0.2), event("b", 1500, 0.2)), 1990);
    assertEquals(1, passed.size());
    assertEquals("b", passed.get(0).id);
  }

  @Test
  public void waitsForTheWindowEndUnlessFlushed() {
    PunchPostEventGate gate = gate(0.3, 0);
    float[] hit = {0, 0, 2, 0, 0, 0};
    stream(gate, 0, 500, hit, 500);
    PunchEvent event = event("a", 500, 0.1);
    // The window ends at 550, so at 500 the event waits rather than failing.
    assertTrue(gate.confirm(singletonList(event), 500).isEmpty());
    stream(gate, 510, 540, hit);
    assertTrue(gate.advance(540, false).isEmpty());
    stream(gate, 550, 550, hit);
    // Once the 550 sample is in, advance releases the very same instance.
    assertSame(event, gate.advance(550, false).get(0));
    // Confirming an event that was already published yields nothing.
    assertTrue(gate.confirm(singletonList(event), 560).isEmpty());

    PunchPostEventGate flushed = gate(0.3, 0);
    stream(flushed, 0, 500, hit, 500);
    assertTrue(flushed.confirm(singletonList(event), 500).isEmpty());
    // A flush decides at once: lacking the second half of its window, the event is dropped and
    // does not pass later when the samples arrive.
    assertTrue(flushed.advance(500, true).isEmpty());
    stream(flushed, 510, 600, hit);
    assertTrue(flushed.confirm(singletonList(event), 600).isEmpty());
  }

  @Test
  public void missingHistoryAndBadIntervalsFail() {
    float[] hit = {0, 0, 2, 60, 0, 0};
    // Window 50-150 starts before 20 baseline samples exist: acceleration cannot be judged.
    PunchPostEventGate early = gate(0.3, 0);
    stream(early, 0, 300, hit, 100);
    // Fails because the baseline needs 20 samples before 50, and none exist before 0.
    assertTrue(early.confirm(singletonList(event("a", 100, 0.1)), 300).isEmpty());
    PunchPostEventGate gyroOnly = gate(0, 50);
    stream(gyroOnly, 0, 300, hit, 100);
    // With acceleration off, the gyro hit of 60 passes on its own.
    assertEquals(1, gyroOnly.confirm(singletonList(event("a", 100, 0.1)), 300).size());

    // A step other than 10 ms drops the history, so the earlier window is lost for good.
    PunchPostEventGate gap = gate(0.3, 0);
    stream(gap, 0, 600, hit, 500);
    stream(gap, 1000, 1500, hit);
    // The jump from 600 to 1000 breaks the 10 ms step, and the event's window went with the
    // dropped history, so neither confirm nor the later advance passes it.
    assertTrue(gap.confirm(singletonList(event("a", 500, 0.1)), 1500).isEmpty());
    stream(gap, 1510, 2000, hit);
    assertTrue(gap.advance(2000, false).isEmpty());

    // Disabled passes without samples, but not an invalid interval.
    PunchPostEventGate disabled = gate(0, 0);
    // With both checks off, a passes at time 0 without any sample, yet durations of -0.2 and 10.01
    // are still rejected.
    List<PunchEvent> passed = disabled.confirm(
        Arrays.asList(event("a", 500, 0.2), event("b", 900, -0.2), event("c", 20000, 10.01)), 0);
    assertEquals(1, passed.size());
    assertEquals("a", passed.get(0).id);
  }

  @Test
  public void passedEventsStillGoThroughNmsUntilReset() {
    float[] hit = {0, 0, 2, 0, 0, 0};
    PunchPostEventGate gate = gate(0.3, 0);
    stream(gate, 0, 990, hit, 500, 550);
    PunchEvent second = event("b", 550, 0.1);
    List<PunchEvent> passed = gate.confirm(Arrays.asList(event("a", 500, 0.1), second,
        new PunchEvent("c", 550, BoxingHand.RIGHT, PunchKind.JAB, 3, 0.9, 0.1, "run")), 990);
    // b is suppressed by a, 50 ms earlier on the same hand, while c on the right hand passes.
    assertEquals(Arrays.asList("a", "c"), Arrays.asList(passed.get(0).id, passed.get(1).id));

    gate.reset();
    // After reset the gate holds no samples, so d cannot pass.
    assertTrue(gate.confirm(singletonList(event("d", 550, 0.1)), 990).isEmpty());
    stream(gate, 0, 990, hit, 550);
    // With samples streamed again, b now passes, since reset also cleared the suppression from a.
    assertSame(second, gate.confirm(singletonList(second), 990).get(0));
  }
}
