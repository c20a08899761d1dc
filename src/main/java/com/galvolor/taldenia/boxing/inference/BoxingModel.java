/*
 * Supplies the metadata and per-window predictions the engine consumes; close does nothing unless
 * overridden.
 */
package com.galvolor.taldenia.boxing.inference;

public interface BoxingModel extends AutoCloseable {
    BoxingModelMetadata metadata();

    BoxingModelOutput predict(float[] channelMajorWindow) throws Exception;

    @Override
    default void close() throws Exception {}
}
