/*
 * Runs InferenceSamplePump on a task queue driven by hand. enqueue schedules at most one drain
 * task, which passes samples to the consumer in order; the log records samples, resets and backlog
 * trims. Samples sent before startAccepting or after stopAcceptingAndReset are ignored.
 */
package com.galvolor.taldenia.boxing.inference;

import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class InferenceSamplePumpTest {
  private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
  private final List<String> log = new ArrayList<>();
  private InferenceSamplePump pump = pump(null);

  /** Window 3, backlog cap 5; onSample may run extra steps inside the consumer. */
  private InferenceSamplePump pump(Runnable onSample) {
    // tasks::add turns the executor into a queue that runTasks empties, so each test decides when
    // drains run.
    return new InferenceSamplePump(tasks::add, 3, 5, (samples, timestamp) -> {
      log.add(String.valueOf((int) timestamp));
      if (onSample != null && timestamp == 1) onSample.run();
    }, () -> log.add("reset"), (dropped, retained) -> log.add("backlog " + dropped + "/" + retained));
  }

  private void enqueue(int... timestamps) {
    for (int t : timestamps) pump.enqueue(new float[] {t}, t);
  }

  private void runTasks() {
    while (!tasks.isEmpty()) tasks.poll().run();
  }

  @Test
  public void deliversInOrderWithOneDrainTaskAtATime() {
    enqueue(0);
    assertTrue(tasks.isEmpty());
    pump.startAccepting();
    enqueue(1, 2, 3);
    assertEquals(1, tasks.size());
    runTasks();
    enqueue(4);
    assertEquals(1, tasks.size());
    runTasks();
    assertEquals(List.of("1", "2", "3", "4"), log);
  }

  @Test
  public void aBacklogPastTheCapKeepsOnlyTheNewestWindow() {
    pump.startAccepting();
    // Five pending samples sit at the cap of 5; the sixth exceeds it, so 3 are dropped and the
    // newest 3, one window's worth, are kept.
    enqueue(1, 2, 3, 4, 5);
    assertTrue(log.isEmpty());
    enqueue(6);
    runTasks();
    assertEquals(List.of("backlog 3/3", "4", "5", "6"), log);
  }

  @Test
  public void stoppingDropsTheQueueWithoutTheResetAction() {
    pump.startAccepting();
    enqueue(1, 2);
    // Samples 1 and 2 are discarded and no reset is logged.
    pump.stopAcceptingAndReset();
    enqueue(3);
    runTasks();
    assertTrue(log.isEmpty());
    pump.startAccepting();
    enqueue(4);
    runTasks();
    assertEquals(List.of("4"), log);
  }

  @Test
  public void resetRunsOnTheExecutorBeforeLaterSamples() {
    pump.startAccepting();
    enqueue(1, 2);
    pump.reset();
    assertTrue(log.isEmpty());
    enqueue(3);
    runTasks();
    assertEquals(List.of("reset", "3"), log);

    // A reset during consumption runs after that sample and drops the ones queued behind it.
    log.clear();
    // The lambda reads the pump field when it runs, so it resets and enqueues on this new pump.
    pump = pump(() -> {
      pump.reset();
      enqueue(9);
    });
    pump.startAccepting();
    enqueue(1, 2);
    runTasks();
    // Sample 2 was queued behind 1 and is dropped; 9, enqueued after the reset, survives.
    assertEquals(List.of("1", "reset", "9"), log);
  }
}
