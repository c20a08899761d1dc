/*
 * Names the two hands and maps each to its lowercase string value; fromValue does the reverse and
 * throws IllegalArgumentException for any other string, including null.
 */
package com.galvolor.taldenia.boxing.inference;

public enum BoxingHand {
    LEFT("left"),
    RIGHT("right");

    private final String value;

    BoxingHand(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static BoxingHand fromValue(String value) {
        for (BoxingHand hand : values()) {
            if (hand.value.equals(value)) return hand;
        }
        throw new IllegalArgumentException("hand 必须是 left 或 right");
    }
}
