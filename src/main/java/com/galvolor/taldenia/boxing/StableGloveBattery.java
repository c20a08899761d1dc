/*
 * Paces battery-read requests for a glove and confirms a value only after a run of consistent
 * replies. Callers check shouldRequest before each read and pass each reply to receive. Reads go
 * every 500 ms in bursts of up to 10 s, with a 5 s pause after a burst that confirms nothing. A
 * reply counts only if it arrives within 1000 ms of its request, and each confirmed value pauses
 * reading for 30 s.
 */
package com.galvolor.taldenia.boxing;

import java.util.ArrayList;
import java.util.Collections;

final class StableGloveBattery {
    private final ArrayList<Long> times = new ArrayList<>();
    private final ArrayList<Integer> samples = new ArrayList<>();

    Integer raw;
    private Long burstAt;
    private Long pendingAt;
    private Long confirmedAt;
    private long nextReadAt;
    private Long firstStableAt;
    private Long firstReadAt;
    private Integer firstStableRaw;
    private boolean hasConfirmed;

    void reset() {
        raw = null;
        burstAt = null;
        pendingAt = null;
        confirmedAt = null;
        nextReadAt = 0L;
        firstStableAt = null;
        firstReadAt = null;
        firstStableRaw = null;
        hasConfirmed = false;
        clear();
    }

    private void clear() {
        times.clear();
        samples.clear();
    }

    void expire(long now) {
        // A confirmed value is dropped 90 s after confirmation unless a newer confirmation has
        // replaced it.
        if (confirmedAt != null && now - confirmedAt >= 90000L) raw = null;
    }

    boolean shouldRequest(long now) {
        expire(now);
        if (pendingAt != null && now - pendingAt < 1000L) return false;
        pendingAt = null;
        if (now < nextReadAt) return false;

        if (burstAt == null) {
            burstAt = now;
            clear();
        }
        if (now - burstAt >= 10000L) {
            burstAt = null;
            clear();
            nextReadAt = now + 5000L;
            return false;
        }
        if (firstReadAt == null) firstReadAt = now;
        pendingAt = now;
        nextReadAt = now + 500L;
        return true;
    }

    boolean receive(int value, long now) {
        if (pendingAt == null || now - pendingAt >= 1000L) return false;
        pendingAt = null;
        // An out-of-range value clears the window and the first-stable baseline.
        if (value < 250 || value > 500) {
            clear();
            firstStableRaw = null;
            firstStableAt = null;
            return false;
        }
        // A reply arriving less than 500 ms after the last kept sample is consumed but not stored.
        if (!times.isEmpty() && now - times.get(times.size() - 1) < 500L) return false;
        times.add(now);
        samples.add(value);
        if (samples.size() > 5) {
            samples.remove(0);
            times.remove(0);
        }
        // Needs five kept values spanning at least 2 s, such as values at 0, 500, 1000, 1500 and
        // 2000 ms.
        if (samples.size() != 5 || now - times.get(0) < 2000L) return false;

        ArrayList<Integer> ordered = new ArrayList<>(samples);
        Collections.sort(ordered);
        // The spread must be at most 3, so 380, 380, 381, 382, 383 passes with a median of 381.
        if (ordered.get(4) - ordered.get(0) > 3) return false;
        // Before the first confirmation, the median must match an earlier stable median within 3,
        // at least 10 s after the first request and 5 s after that earlier median.
        if (!hasConfirmed) {
            if (firstStableRaw == null || Math.abs(firstStableRaw - ordered.get(2)) > 3) {
                firstStableRaw = ordered.get(2);
                firstStableAt = now;
                return false;
            }
            if (now - firstReadAt < 10000L || now - firstStableAt < 5000L) return false;
        }

        hasConfirmed = true;
        raw = ordered.get(2);
        confirmedAt = now;
        burstAt = null;
        clear();
        nextReadAt = now + 30000L;
        return true;
    }
}
