/*
 * Checks HealthProfileConversions: meters become centimeters and kilograms pass through, both
 * rounded to one decimal. authorization turns the granted and required permission sets into a
 * status string.
 */
package com.taldenia.appkit.nativeplugin;

import static org.junit.Assert.*;

import java.util.Set;
import org.junit.Test;

public class HealthProfileConversionsTest {
  private static final HealthProfileConversions C = HealthProfileConversions.INSTANCE;

  @Test
  public void measurementsRoundToOneDecimalAndRejectInvalidValues() {
    assertEquals(175.4, C.centimetersFromMeters(1.7543), 0);
    assertEquals(175.5, C.centimetersFromMeters(1.7546), 0);
    // 70.25 goes up to 70.3, so halves round up, not to even.
    assertEquals(70.3, C.kilograms(70.25), 0);
    assertEquals(70.2, C.kilograms(70.24), 0);
    // Missing, zero, negative, NaN and infinite inputs all give null.
    for (Double bad : new Double[] {null, 0.0, -1.0, Double.NaN, Double.POSITIVE_INFINITY}) {
      assertNull(C.centimetersFromMeters(bad));
      assertNull(C.kilograms(bad));
    }
  }

  @Test
  public void anyRequiredPermissionAuthorizes() {
    Set<String> required = Set.of("read-height", "read-weight");
    // One granted required permission is enough; with none of them, even from an empty set, the
    // answer is notDetermined.
    assertEquals("authorized", C.authorization(Set.of("other", "read-weight"), required));
    assertEquals("notDetermined", C.authorization(Set.of("other"), required));
    assertEquals("notDetermined", C.authorization(Set.of(), required));
  }
}
