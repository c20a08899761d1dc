/*
 * Holds one model result as three float arrays (center logits, type logits and duration), stored
 * as given without copying.
 */
package com.galvolor.taldenia.boxing.inference;

public final class BoxingModelOutput {
    public final float[] centerLogits;
    public final float[] typeLogits;
    public final float[] duration;

    public BoxingModelOutput(float[] centerLogits, float[] typeLogits, float[] duration) {
        this.centerLogits = centerLogits;
        this.typeLogits = typeLogits;
        this.duration = duration;
    }
}
