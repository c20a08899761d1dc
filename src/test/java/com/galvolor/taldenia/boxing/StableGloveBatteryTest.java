package com.galvolor.taldenia.boxing;

import static org.junit.Assert.*;

import java.util.function.LongToIntFunction;
import org.junit.Test;

public class StableGloveBatteryTest {
  private final StableGloveBattery battery = new StableGloveBattery();

  /** Asks every 500 ms over from..to and answers at once; returns the first confirmation time or -1. */
  private long poll(long from, long to, LongToIntFunction value) {
    for (long t = from; t <= to; t += 500) {
      if (battery.shouldRequest(t) && battery.receive(value.applyAsInt(t), t)) return t;
    }
    return -1;
  }

  @Test
  public void firstValueNeedsTwoStableBurstsLaterOnesOne() {
    int[] pattern = {300, 302, 301, 303, 300};
    // Stable from 2000; the first burst ends at 10000 and rests 5 s; 15000-17000 repeats the median.
    assertEquals(17000, poll(0, 20000, t -> pattern[(int) (t / 500 % 5)]));
    assertEquals(Integer.valueOf(301), battery.raw);
    // The next burst starts 30 s later and needs one stable window only.
    assertEquals(-1, poll(17500, 46500, t -> 350));
    assertEquals(49000, poll(47000, 60000, t -> 350));
    assertEquals(Integer.valueOf(350), battery.raw);
    battery.expire(138999);
    assertEquals(Integer.valueOf(350), battery.raw);
    battery.expire(139000);
    assertNull(battery.raw);
  }

  @Test
  public void unstableOrOutOfRangeReadingsDelayConfirmation() {
    assertEquals(-1, poll(0, 60000, t -> 300 + (int) (t / 500 % 5)));
    battery.reset();
    // An out-of-range reading at 15000 drops the candidate: a new one at 17500 needs 5 s more.
    assertEquals(22500, poll(0, 30000, t -> t == 15000 ? 501 : 300));
    battery.reset();
    // A different median in the second burst replaces the candidate.
    assertEquals(22000, poll(0, 30000, t -> t < 15000 ? 300 : 310));
    assertEquals(Integer.valueOf(310), battery.raw);
  }

  @Test
  public void requestsArePacedWithinBurstsAndLostAfterOneSecond() {
    StringBuilder asked = new StringBuilder();
    for (long t = 0; t <= 15000; t += 500) {
      if (battery.shouldRequest(t)) {
        asked.append(t / 500).append(' ');
        battery.receive(0, t);
      }
    }
    assertEquals("0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 30 ", asked.toString());

    battery.reset();
    assertFalse(battery.receive(300, 0));
    assertTrue(battery.shouldRequest(0));
    assertFalse(battery.shouldRequest(600));
    assertFalse(battery.receive(300, 1000));
    assertTrue(battery.shouldRequest(1000));
  }
}
