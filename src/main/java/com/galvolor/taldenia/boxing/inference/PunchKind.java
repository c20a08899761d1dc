/*
 * Six punch kinds, each paired with the lowercase string used in serialized events. fromValue maps
 * a string back by case-sensitive match and throws for anything else, null included.
 */
package com.galvolor.taldenia.boxing.inference;

public enum PunchKind {
  JAB("jab"),
  CROSS("cross"),
  HOOK("hook"),
  UPPERCUT("uppercut"),
  SWING("swing"),
  OVERHAND("overhand");

  private final String value;

  PunchKind(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  public static PunchKind fromValue(String value) {
    for (PunchKind kind : PunchKind.values()) {
      if (kind.value.equals(value)) return kind;
    }
    throw new IllegalArgumentException("未知拳型：" + value);
  }
}
