/*
 * Builds the nine-value gravity input frame: six finite world IMU readings followed by a unit
 * gravity direction computed from pitch and roll. channels validates the sample array, calls
 * gravityVector for the last three values and returns a new array in CHANNELS order. The two
 * channel lists define the orders that BoxingModelMetadata checks models against.
 */
package com.galvolor.taldenia.boxing.inference;

import java.util.Arrays;
import java.util.List;

/** 由姿态角还原重力向量并生成 9 通道帧。 */
public final class GravityFrame {
    public static final List<String> CHANNELS = Arrays.asList(
            "ax", "ay", "az", "gx", "gy", "gz", "gravityX", "gravityY", "gravityZ");

    /**
     * Extends CHANNELS with two impulse values. channels() here fills only the first nine.
     */
    public static final List<String> IMPULSE_CHANNELS = Arrays.asList(
            "ax", "ay", "az", "gx", "gy", "gz", "gravityX", "gravityY",
            "gravityZ", "impulseVerticalShareShort", "impulseVerticalShareLong");

    private GravityFrame() {
    }

    /**
     * Returns a unit gravity direction from pitch and roll. Heading must be finite but does not
     * change the result. For example, pitch 0 and roll 0 give (0, 0, 1), pitch 90 gives about
     * (-1, 0, 0), and roll 90 gives about (0, 1, 0).
     */
    public static float[] gravityVector(double headingDegrees, double pitchDegrees,
                                        double rollDegrees) {
        double[] angles = {headingDegrees, pitchDegrees, rollDegrees};
        for (double angle : angles) {
            if (!Double.isFinite(angle)) {
                throw new IllegalArgumentException("gravity9 输入包含非有限姿态数据");
            }
        }
        double roll = Math.toRadians(rollDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double x = -Math.sin(pitch);
        double y = Math.cos(pitch) * Math.sin(roll);
        double z = Math.cos(pitch) * Math.cos(roll);
        double norm = Math.sqrt(x * x + y * y + z * z);
        // With finite angles the norm is 1 up to rounding, since sin² + cos² = 1 at each level.
        // Dividing by it mainly removes float error, and this check guards against a degenerate
        // result.
        if (!Double.isFinite(norm) || norm < 1.0e-8) {
            throw new IllegalArgumentException("gravity9 重力方向无效");
        }
        return new float[] {(float) (x / norm), (float) (y / norm), (float) (z / norm)};
    }

    public static float[] channels(float[] worldImuSamples, double headingDegrees,
                                   double pitchDegrees, double rollDegrees) {
        // Requires exactly six finite values, which become the first six output channels
        // unchanged. A null array, a wrong length, or any NaN or infinity throws before gravity is
        // computed.
        if (worldImuSamples == null || worldImuSamples.length != 6) {
            throw new IllegalArgumentException("gravity9 输入必须包含六个轴数据");
        }
        for (float sample : worldImuSamples) {
            if (!Float.isFinite(sample)) {
                throw new IllegalArgumentException("gravity9 输入包含非有限传感器数据");
            }
        }
        float[] gravity = gravityVector(headingDegrees, pitchDegrees, rollDegrees);
        return new float[] {
                worldImuSamples[0], worldImuSamples[1], worldImuSamples[2],
                worldImuSamples[3], worldImuSamples[4], worldImuSamples[5],
                gravity[0], gravity[1], gravity[2]};
    }
}
