/*
 * Turns raw health readings into one-decimal centimeters and kilograms, returning null for
 * non-finite or non-positive input, and maps granted permissions to a status string.
 */
package com.taldenia.appkit.nativeplugin

internal object HealthProfileConversions {
  /** Lookback window, in days. */
  const val LOOKBACK_DAYS: Long = 30

  fun centimetersFromMeters(meters: Double?): Double? =
    meters?.takeIf { it.isFinite() && it > 0.0 }?.let { Math.round(it * 1000.0) / 10.0 }

  fun kilograms(value: Double?): Double? =
    value?.takeIf { it.isFinite() && it > 0.0 }?.let { Math.round(it * 10.0) / 10.0 }

  fun authorization(granted: Set<String>, required: Set<String>): String =
    if (granted.any { it in required }) "authorized" else "notDetermined"
}
