/*
 * Rotates a six-value sample (three acceleration axes, then three angular-rate axes) by roll,
 * pitch and yaw given in degrees. transform validates the input, computes the sines and cosines
 * once, rotates both triples the same way with rotate, and returns them as a new float array.
 */
package com.galvolor.taldenia.boxing.inference;

import java.util.Arrays;
import java.util.List;

/** 设备 body 坐标系到近似世界系(竖直/水平分轴)的转换。 */
public final class WorldFrame {
    /**
     * The order matches transform's output: indices 0–2 are acceleration and 3–5 are angular rate.
     */
    public static final List<String> CHANNELS = Arrays.asList(
            "worldAx", "worldAy", "worldAz", "worldGx", "worldGy", "worldGz");

    private WorldFrame() {}

    /**
     * 用姿态角把 body 轴的 6 维 float 数组(加速度 3 轴 + 角速度 3 轴)转到近似世界系。
     * 角度单位度, 依次绕 X(roll)、Y(pitch)、Z(yaw) 轴旋转。
     */
    public static float[] transform(float[] samples, double rollDegrees, double pitchDegrees, double yawDegrees) {
        if (samples == null || samples.length != 6) {
            throw new IllegalArgumentException("world6 输入必须包含六个轴数据");
        }
        // A NaN or infinite value would otherwise flow silently through every product into the
        // output.
        for (float value : samples) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("world6 输入包含非有限传感器数据");
            }
        }
        for (double value : new double[]{rollDegrees, pitchDegrees, yawDegrees}) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("world6 输入包含非有限姿态数据");
            }
        }

        double roll = Math.toRadians(rollDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double yaw = Math.toRadians(yawDegrees);
        // These are computed once and shared by both rotate calls, so both triples get the
        // identical rotation.
        double cr = Math.cos(roll);
        double sr = Math.sin(roll);
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);

        double[] accel = rotate(samples[0], samples[1], samples[2], cr, sr, cp, sp, cy, sy);
        double[] gyro = rotate(samples[3], samples[4], samples[5], cr, sr, cp, sp, cy, sy);
        return new float[]{(float) accel[0], (float) accel[1], (float) accel[2],
                (float) gyro[0], (float) gyro[1], (float) gyro[2]};
    }

    /**
     * Gives Rz·Ry·Rx·v. For example, with roll 90° and pitch and yaw 0, the vector (0,1,0) becomes
     * (0,0,1).
     */
    private static double[] rotate(
            double x, double y, double z,
            double cr, double sr, double cp, double sp, double cy, double sy) {
        // Rx(roll)
        double x1 = x;
        double y1 = cr * y - sr * z;
        double z1 = sr * y + cr * z;
        // Ry(pitch)
        double x2 = cp * x1 + sp * z1;
        double y2 = y1;
        double z2 = -sp * x1 + cp * z1;
        // Rz(yaw)
        return new double[]{cy * x2 - sy * y2, sy * x2 + cy * y2, z2};
    }
}
