/*
 * Tracks, for the left and right hand, which device address to reconnect to and when a retry is
 * allowed. The constructor loads saved bindings. select records a user choice, succeed commits it
 * to bindings, and fail drops it and schedules a back-off. ready combines the target, the blocked
 * and dismissed sets, and the back-off time. All state lives in maps and sets keyed by "left" or
 * "right", several of them package-visible.
 */
package com.galvolor.taldenia.boxing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Each hand has two slots: the saved binding and the target chosen by the user.
// A target is committed to the bindings only after a successful connect.
final class GloveRecoveryPolicy {
    /**
     * Iteration order for the constructor, canSelect and select.
     */
    static final String[] HANDS = { "left", "right" };
    /**
     * Matches TALDENIA, an optional hyphen, digits, then L or R at the end, in any case; the start is
     * not anchored, so "my TALDENIA12l" gives left.
     */
    private static final Pattern NAME =
        Pattern.compile("TALDENIA-?[0-9]+([LR])$", Pattern.CASE_INSENSITIVE);
    /**
     * After construction it holds both hands, with "" meaning no binding.
     */
    final Map<String, String> bindings = new HashMap<>();
    private final Map<String, String> selections = new HashMap<>();
    final Set<String> blocked = new HashSet<>();
    final Map<String, Integer> attempts = new HashMap<>();
    private final Map<String, Long> nextAt = new HashMap<>();
    final Set<String> dismissed = new HashSet<>();

    /**
     * A hand missing from savedBindings gets "". If both hands share the same non-empty address,
     * both are blocked, so neither is ready until select or forget runs for it.
     */
    GloveRecoveryPolicy(Map<String, String> savedBindings) {
        for (String hand : HANDS) {
            bindings.put(hand, savedBindings.getOrDefault(hand, ""));
        }
        if (!bindings.get("left").isEmpty() && bindings.get("left").equals(bindings.get("right"))) {
            blocked.add("left");
            blocked.add("right");
        }
    }

    /**
     * Returns "left" or "right", or null for a null name or no match. Trimming first keeps
     * trailing spaces from defeating the end anchor, so " TALDENIA-7R " gives right.
     */
    static String nameHand(String name) {
        if (name == null) {
            return null;
        }
        Matcher match = NAME.matcher(name.trim());
        if (!match.find()) {
            return null;
        }
        return "L".equals(match.group(1).toUpperCase(Locale.ROOT)) ? "left" : "right";
    }

    /**
     * A pending selection wins over the saved binding. An empty result is reported as null.
     */
    String target(String hand) {
        String value = selections.getOrDefault(hand, bindings.getOrDefault(hand, ""));
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns false when another, unblocked hand already targets the address. Blocked hands are
     * skipped because select may clear them. For example, with left bound to A and not blocked,
     * canSelect("right", A) is false.
     */
    boolean canSelect(String hand, String address) {
        for (String otherHand : HANDS) {
            if (otherHand.equals(hand) || blocked.contains(otherHand)) {
                continue;
            }
            if (address.equals(target(otherHand))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the other hand's binding only when that hand is blocked and bound to the same
     * address. Then it resets this hand's retry state and un-dismisses it. For example, with both
     * hands blocked on A, select("left", A) empties right's binding and unblocks left.
     */
    void select(String hand, String address) {
        for (String otherHand : HANDS) {
            if (otherHand.equals(hand) || !blocked.contains(otherHand)
                || !address.equals(bindings.get(otherHand))) {
                continue;
            }
            // Conflict resolution: a hand that was blocked may be replaced.
            bindings.put(otherHand, "");
        }
        blocked.remove(hand);
        selections.put(hand, address);
        attempts.put(hand, 0);
        nextAt.put(hand, 0L);
        dismissed.remove(hand);
    }

    /**
     * Reports for an address other than the current target are ignored as stale.
     */
    void succeed(String hand, String address) {
        if (!address.equals(target(hand))) {
            return;
        }
        bindings.put(hand, address);
        selections.remove(hand);
        blocked.remove(hand);
        attempts.put(hand, 0);
        nextAt.put(hand, 0L);
    }

    /**
     * Dropping the selection makes target fall back to the saved binding. The delay grows with
     * attempts and is capped at the last entry: attempt 0 waits 1 s, and attempt 5 uses index
     * min(5, 3) = 3, so 30 s.
     */
    void fail(String hand, String address, long now) {
        if (!address.equals(target(hand))) {
            return;
        }
        selections.remove(hand);
        int attempt = attempts.getOrDefault(hand, 0);
        long[] delaysMs = { 1_000L, 3_000L, 10_000L, 30_000L };
        nextAt.put(hand, now + delaysMs[Math.min(attempt, delaysMs.length - 1)]);
        attempts.put(hand, attempt + 1);
    }

    /**
     * now must be on the same clock as the now passed to fail.
     */
    boolean ready(String hand, long now) {
        return target(hand) != null && !blocked.contains(hand) && !dismissed.contains(hand)
            && now >= nextAt.getOrDefault(hand, 0L);
    }

    /**
     * Keeps the binding, but the hand stays not ready until select, forget or seedDismissed clears
     * it from dismissed.
     */
    void dismiss(String hand) {
        selections.remove(hand);
        attempts.put(hand, 0);
        nextAt.put(hand, 0L);
        dismissed.add(hand);
    }

    /**
     * Replaces the dismissed set as a whole rather than merging into it.
     */
    void seedDismissed(Set<String> hands) {
        dismissed.clear();
        dismissed.addAll(hands);
    }

    void forget(String hand) {
        bindings.put(hand, "");
        selections.remove(hand);
        blocked.remove(hand);
        attempts.put(hand, 0);
        nextAt.put(hand, 0L);
        dismissed.remove(hand);
    }

    /**
     * attempts are kept, so the next fail continues at the escalated delay.
     */
    void resume() {
        // Clear the back-off so every ready hand may retry immediately.
        nextAt.clear();
    }
}
