/*
 * Exercises BoxingInferenceEngine with a FakeModel whose first prediction is a chosen peak and
 * whose later ones are quiet. Packets go in through submit 10 ms apart, and once the profile's
 * step is reached a window goes to the model. A scanned frame becomes an event only if it passes
 * the center, type and duration thresholds and the motion gate. It is then held for confirmation
 * and comes out of a later submit or of finish. The metadata profiles come from
 * BoxingModelMetadataTest.
 */
package com.galvolor.taldenia.boxing.inference;

import static com.galvolor.taldenia.boxing.inference.BoxingHand.LEFT;
import static com.galvolor.taldenia.boxing.inference.BoxingHand.RIGHT;
import static com.galvolor.taldenia.boxing.inference.BoxingInferenceEngine.*;
import static com.galvolor.taldenia.boxing.inference.BoxingModelMetadataTest.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class BoxingInferenceEngineTest {
  /**
   * Frames per model window, equal to the window of every Spec; at 10 ms per packet one window
   * spans 1.5 s.
   */
  static final int W = 150;
  /**
   * Acceleration channel az is 2 g, 1 g beyond gravity, and gyro channel 3 is 100, so both clear
   * the profiles' gate thresholds of 0.1 g and 50.
   */
  static final float[] MOVING = {0, 0, 2, 100, 0, 0};

  /** Answers the first call with peak, every later one with a flat, quiet output. */
  static final class FakeModel implements BoxingModel {
    final BoxingModelMetadata metadata;
    final BoxingModelOutput peak;
    int calls;

    FakeModel(Spec spec, BoxingModelOutput peak) {
      this.metadata = spec.build();
      this.peak = peak;
    }

    @Override public BoxingModelMetadata metadata() { return metadata; }

    /**
     * The window arrives channel-major with W values per metadata channel, so a wrong shape fails
     * here before any output is returned.
     */
    @Override public BoxingModelOutput predict(float[] window) {
      assertEquals(metadata.inputChannels.size() * W, window.length);
      // calls counts predictions, which lets tests tell exactly when a window was run.
      return calls++ == 0 ? peak : output(0, 0, 0);
    }
  }

  /** Center logits -5 except the frame/logit pairs; type logits favour kind by margin; one duration. */
  static BoxingModelOutput output(int kind, float margin, float duration, float... frameLogits) {
    float[] center = new float[W];
    Arrays.fill(center, -5);
    // frameLogits alternates frame index and logit, so (148, 1) sets center[148] to 1.
    for (int i = 0; i < frameLogits.length; i += 2) center[(int) frameLogits[i]] = frameLogits[i + 1];
    float[] types = new float[W * 6];
    // Type logits are channel-major too: the chosen kind's W entries get margin and the other five
    // kinds stay 0, so its softmax share is e^m / (e^m + 5), which is 0.60 for 2, 0.80 for 3 and
    // 0.988 for 6.
    Arrays.fill(types, kind * W, kind * W + W, margin);
    float[] durations = new float[W];
    Arrays.fill(durations, duration);
    return new BoxingModelOutput(center, types, durations);
  }

  static BoxingInferenceEngine started(FakeModel model) {
    BoxingInferenceEngine engine = new BoxingInferenceEngine(model);
    engine.start();
    return engine;
  }

  static List<PunchEvent> feed(BoxingInferenceEngine engine, float[] sample, double from, int count) throws Exception {
    List<PunchEvent> events = new ArrayList<>();
    // Every packet is LEFT; the events returned by each submit are collected in order.
    for (int i = 0; i < count; i++) events.addAll(engine.submit(sample, LEFT, from + i * 10));
    return events;
  }

  /** A balanced dense stream of 150 packets (one window, frame 148 scanned), then finish. */
  static List<PunchEvent> dense(BoxingModelOutput peak, float[] sample, Double override) throws Exception {
    BoxingInferenceEngine engine = started(new FakeModel(balanced(), peak));
    // The override sets the session's motion-gate multiplier before the first packet.
    if (override != null) engine.setInput(true, override);
    // W packets end at 1490 ms and yield exactly one balanced window; finish then releases
    // whatever is still held.
    List<PunchEvent> events = feed(engine, sample, 0, W);
    events.addAll(engine.finish(LEFT));
    return events;
  }

  static int dense(float logit, float margin, float duration) throws Exception {
    // The candidate is kind 0 (jab) at frame 148; only the number of events is returned.
    return dense(output(0, margin, duration, 148, logit), MOVING, null).size();
  }

  @Test
  public void peaksNeedAStrictRightFallAndMayNotPrecedeTheStream() throws Exception {
    // Step 5: frames 144-148 of the window at 40 ms. The 144 peak lies before the first packet.
    BoxingInferenceEngine engine = started(new FakeModel(plain(), output(2, 6, 0.3f, 144, 3, 146, 1, 147, 1)));
    // The peak waits for confirmation, so nothing comes out until finish.
    assertTrue(feed(engine, MOVING, 0, 5).isEmpty());
    List<PunchEvent> events = engine.finish(LEFT);
    assertEquals(1, events.size());
    PunchEvent event = events.get(0);
    // The window ends at 40 ms, so frame 147 is 20 ms. Frames 146 and 147 tie, but 148 falls
    // strictly below 147, so 147 is the peak despite its flat left side. The confidence is sigmoid
    // of its logit 1.
    assertEquals(20, event.timestamp, 0);
    // Index 2 of the kind order is hook.
    assertEquals(PunchKind.HOOK, event.kind);
    assertEquals(1 / (1 + Math.exp(-1)), event.confidence, 1e-6);
    // The id joins the Spec's run id, the hand and a counter that is 1 for the first event.
    assertEquals("run-left-event-1", event.id);
    // 46 frames of 1 g linear acceleration (frames 102-147), decayed integral times 2.2.
    double d = Math.exp(-1 / 52.0);
    // Each frame adds 9.80665 m/s² × 0.01 s = 0.0980665 m/s, weighted d^1 through d^46, whose sum
    // is d(1 - d^46)/(1 - d).
    assertEquals(2.2 * 0.0980665 * d * (1 - Math.pow(d, 46)) / (1 - d), event.speedMps, 1e-9);
    // A dense window scans frame 148 only; a top flat to 149 is left for the next window.
    assertEquals(0, dense(output(0, 6, 0.3f, 148, 1, 149, 1), MOVING, null).size());
  }

  @Test
  public void shortPunchesUseTheShortThresholds() throws Exception {
    // sigmoid(-0.2) = 0.45 and margin 3 gives 0.80: short thresholds only (0.4 / 0.78).
    assertEquals(1, dense(-0.2f, 3, 0.3f));
    // Duration 0.4 is past the dense policy's 0.35 s short limit, so the normal center threshold
    // 0.5 rejects 0.45.
    assertEquals(0, dense(-0.2f, 3, 0.4f));
    // Durations of 0 and below do not get the short thresholds either.
    assertEquals(0, dense(-0.2f, 3, 0));
    assertEquals(0, dense(-0.2f, 3, -0.3f));
    // sigmoid(-0.5) = 0.38, which is under the short center threshold 0.4.
    assertEquals(0, dense(-0.5f, 6, 0.3f));
    // Margin 2 gives a type share of 0.60, which is under the short 0.78.
    assertEquals(0, dense(-0.2f, 2, 0.3f));
    // Normal thresholds 0.5 / 0.95: sigmoid(0.5) = 0.62, margin 6 gives 0.988.
    assertEquals(0, dense(0.5f, 3, 0.4f));
    List<PunchEvent> events = dense(output(1, 6, 0.4f, 148, 0.5f), MOVING, null);
    assertEquals(1, events.size());
    // Frame 148 of the window ending at 1490 ms is 1480 ms.
    assertEquals(1480, events.get(0).timestamp, 0);
    assertEquals(PunchKind.CROSS, events.get(0).kind);
  }

  @Test
  public void modeMultiplierScalesTheMotionGateAndResetsSessions() throws Exception {
    // Acceleration 0.08 g off 1 g: below 0.1, above 0.1 x 0.5.
    float[] light = {0, 0, 1.08f, 60, 0, 0};
    BoxingModelOutput out = output(0, 6, 0.3f, 148, 1);
    // With no override the profile's multiplier 1 applies, so 0.08 g misses 0.1 even though gyro
    // 60 clears 50.
    assertEquals(0, dense(out, light, null).size());
    assertEquals(1, dense(out, light, motionGateMultiplierForMode("rhythm")).size());
    // Under mr-punch, the mode that setInput(true, 2.5) selects below, even MOVING fails the gate.
    assertEquals(0, dense(out, MOVING, motionGateMultiplierForMode("mr-punch")).size());

    FakeModel model = new FakeModel(balanced(), out);
    BoxingInferenceEngine engine = new BoxingInferenceEngine(model);
    // Before start, submit yields nothing and the packet does not count: the next W packets make
    // exactly one call, not two.
    assertTrue(engine.submit(MOVING, LEFT, 0).isEmpty());
    engine.start();
    feed(engine, MOVING, 0, W);
    assertEquals(1, model.calls);
    // A new mode resets the session, so the window must refill: one packet at 1500 makes no call
    // and 149 more make the second.
    engine.setInput(true, 2.5);
    assertEquals("mr-punch", engine.inputMode());
    feed(engine, MOVING, 1500, 1);
    assertEquals(1, model.calls);
    feed(engine, MOVING, 1510, W - 1);
    assertEquals(2, model.calls);
    // Repeating the same value keeps the session, so the next packet slides the full window and
    // runs the model.
    engine.setInput(true, 2.5);
    feed(engine, MOVING, 3000, 1);
    assertEquals(3, model.calls);
    engine.setInput(true, 3.0);
    assertEquals("default", engine.inputMode());
    // With false, the next W packets reach the model no more.
    engine.setInput(false, 3.0);
    feed(engine, MOVING, 3010, W);
    assertEquals(3, model.calls);
  }

  @Test
  public void motionGates() throws Exception {
    BoxingModelMetadata balanced = balanced().build();
    // Frame f of channel c is window[c * W + f]; acceleration channel 2 rests at 1 g.
    float[] window = new float[6 * W];
    Arrays.fill(window, 2 * W, 3 * W, 1f);
    // Frames 0-2 get 0.2 g over gravity and gyro 60.
    for (int f = 0; f < 3; f++) {
      window[2 * W + f] = 1.2f;
      window[3 * W + f] = 60;
    }
    // Frame 2 averages frames 0-2 only; frame 6 averages 2-6, where only frame 2 moves.
    assertTrue(passesMotionGate(window, balanced, 2, null));
    // Averaged over five frames, frame 6 sees only 0.04 g and gyro 12.
    assertFalse(passesMotionGate(window, balanced, 6, null));
    // Multiplier 2.5 raises the thresholds to 0.25 g and 125, above the 0.2 g and 60 that pass at
    // multiplier 1.
    assertFalse(passesMotionGate(window, balanced, 2, 2.5));
    for (int f = 8; f <= 10; f++) window[2 * W + f] = 1.2f;
    // Frames 6-10 average 0.12 g, which is enough, but no gyro; both gates must pass.
    assertFalse(passesMotionGate(window, balanced, 10, null));
    // Multiplier 0 zeroes both thresholds, so even a still gyro passes.
    assertTrue(passesMotionGate(window, balanced, 10, 0.0));

    // Sustained: window 91-100, baseline frames 71-90, threshold 0.1 x 2, four frames in a row.
    BoxingModelMetadata sustained = sustained().build();
    float[] still = new float[6 * W];
    Arrays.fill(still, 2 * W, 3 * W, 1f);
    float[] burst = still.clone();
    // Five frames stand 0.3 g above the baseline, but the longest run is three (95-97).
    for (int f : new int[] {95, 96, 97, 99, 100}) burst[2 * W + f] = 1.3f;
    assertFalse(passesMotionGate(burst, sustained, 100, null));
    // Frame 98 joins them into one run, 95-100, of six frames.
    burst[2 * W + 98] = 1.3f;
    assertTrue(passesMotionGate(burst, sustained, 100, null));
    // Frame 28's window holds no burst.
    assertFalse(passesMotionGate(burst, sustained, 28, null));
    float[] shifted = still.clone();
    // With every frame at 1.3 g the baseline moves too, so the difference is 0: the gate compares
    // against the reference frames, not against 1 g.
    Arrays.fill(shifted, 2 * W, 3 * W, 1.3f);
    assertFalse(passesMotionGate(shifted, sustained, 100, null));

    // The post-event gate kind blocks nothing at this point; even a still window passes.
    assertTrue(passesMotionGate(still, postGate().build(), 100, null));
  }

  @Test
  public void aGapInADenseStreamRestartsIt() throws Exception {
    FakeModel model = new FakeModel(balanced(), output(0, 6, 0.3f, 148, 1));
    BoxingInferenceEngine engine = started(model);
    feed(engine, MOVING, 0, W);
    assertEquals(1, model.calls);
    // 1510 skips a packet: the pending punch and the window are dropped.
    feed(engine, MOVING, 1510, W - 1);
    assertEquals(1, model.calls);
    // 3000 follows 2990 (1510 + 148 × 10) and completes 150 contiguous packets since 1510.
    feed(engine, MOVING, 3000, 1);
    assertEquals(2, model.calls);
    // A repeated 3000 restarts the stream as well, so it plus 148 more leave the window one packet
    // short.
    feed(engine, MOVING, 3000, 1);
    feed(engine, MOVING, 3010, W - 2);
    assertEquals(2, model.calls);
    // The first window's peak was dropped at the gap, and later outputs are quiet.
    assertTrue(engine.finish(LEFT).isEmpty());
    // A NaN timestamp is refused, whichever hand sends it.
    assertThrows(IllegalArgumentException.class, () -> engine.submit(MOVING, RIGHT, Double.NaN));

    // Without the dense policy a gap changes nothing: a window every 5 packets.
    model = new FakeModel(plain(), output(0, 0, 0));
    BoxingInferenceEngine sparse = started(model);
    feed(sparse, MOVING, 0, 5);
    // 500 comes 460 ms after 40, yet every five packets still run the model.
    feed(sparse, MOVING, 500, 5);
    assertEquals(2, model.calls);
  }

  @Test
  public void finishFlushesOnceAndClosesTheStreamUntilReset() throws Exception {
    BoxingInferenceEngine engine = started(new FakeModel(balanced(), output(0, 6, 0.3f, 148, 1)));
    // The peak at 1480 still awaits confirmation when the stream ends.
    assertTrue(feed(engine, MOVING, 0, W).isEmpty());
    // Streams are per hand, so finishing RIGHT releases nothing of LEFT's.
    assertTrue(engine.finish(RIGHT).isEmpty());
    assertEquals(1, engine.finish(LEFT).size());
    assertTrue(engine.finish(LEFT).isEmpty());
    // A finished hand refuses packets until it is reset, while the other hand keeps working.
    assertThrows(IllegalStateException.class, () -> engine.submit(MOVING, LEFT, 1500));
    engine.submit(MOVING, RIGHT, 1500);
    engine.reset(LEFT);
    engine.submit(MOVING, LEFT, 1500);
  }

  @Test
  public void adaptiveSessionsTakeTheKindFromTheNewestFrames() throws Exception {
    // Candidate uppercut at frame 148; newest frame 149 favours hook, then two low-center frames.
    BoxingModelOutput out = output(3, 6, 0.3f, 148, 1);
    // Frame 149 gets hook logit 6 and uppercut 0.
    out.typeLogits[3 * W + 149] = 0;
    out.typeLogits[2 * W + 149] = 6;
    BoxingInferenceEngine engine = started(new FakeModel(hook(), out));
    assertTrue(feed(engine, MOVING, 0, W).isEmpty());
    // The packet at 1500 brings a second, quiet window whose low center extends the valley, and
    // the hook is released then.
    List<PunchEvent> events = feed(engine, MOVING, 1500, 1);
    assertEquals(1, events.size());
    assertEquals(PunchKind.HOOK, events.get(0).kind);
    assertEquals(1480, events.get(0).timestamp, 0);
    assertTrue(engine.finish(LEFT).isEmpty());
  }

  @Test
  public void postGateReleasesOnlyPunchesWithRawMotion() throws Exception {
    // Event at 1480, 0.2 s: window 1380-1580, baseline the 20 frames before it.
    float[] still = {0, 0, 1, 0, 0, 0, 0, 0, 1};
    // One frame 0.5 g over gravity, above the profile's 0.3 threshold.
    float[] hit = {0, 0, 1.5f, 0, 0, 0, 0, 0, 1};
    for (boolean moving : new boolean[] {false, true}) {
      BoxingInferenceEngine engine = started(new FakeModel(postGate(), output(0, 6, 0.2f, 148, 1)));
      // 148 packets run to 1470, the hit comes at 1480, then nine more to 1570; the first window
      // ends at 1490, so its frame 148 is 1480.
      List<PunchEvent> events = feed(engine, still, 0, 148);
      events.addAll(feed(engine, moving ? hit : still, 1480, 1));
      events.addAll(feed(engine, still, 1490, 9));
      assertTrue(events.isEmpty());
      // Packet 1580 closes the post window, so only from here may the event be released.
      events.addAll(feed(engine, still, 1580, 2));
      events.addAll(engine.finish(LEFT));
      assertEquals(moving ? 1 : 0, events.size());
    }
  }

  @Test
  public void malformedModelOutputIsRejected() throws Exception {
    for (BoxingModelOutput bad : new BoxingModelOutput[] {
        new BoxingModelOutput(new float[W - 1], new float[W * 6], new float[W]), output(0, 0, Float.NaN)}) {
      BoxingInferenceEngine engine = started(new FakeModel(plain(), bad));
      // Four packets stay under the step of 5, so the model has not run; the fifth runs it, and
      // the bad output must be refused.
      feed(engine, MOVING, 0, 4);
      assertThrows(IllegalArgumentException.class, () -> engine.submit(MOVING, LEFT, 40));
    }
  }
}
