package com.galvolor.taldenia.boxing.inference;

/** 按重力方向统计线性加速度的竖直占比，补齐 impulse 模型的两个通道。 */
public final class ImpulseDirectionState {
    private final int shortFrames;
    private final int longFrames;
    /**
     * Ring of the last longFrames frames: the vertical part and the length of each frame's linear
     * acceleration.
     */
    private final double[] vertical;
    private final double[] total;
    private int writeFrame;
    private int frameCount;

    public ImpulseDirectionState(int shortFrames, int longFrames) {
        this.shortFrames = shortFrames;
        this.longFrames = longFrames;
        this.vertical = new double[longFrames];
        this.total = new double[longFrames];
    }

    /**
     * Takes one nine-channel frame in GravityFrame.CHANNELS order and returns it followed by the
     * short and long vertical shares, in IMPULSE_CHANNELS order.
     */
    public float[] encode(float[] gravityFrame) {
        // The gravity channels are a unit vector, and a still sensor reads 1 g along it, so the
        // linear acceleration is the acceleration less that vector.
        double linearX = gravityFrame[0] - gravityFrame[6];
        double linearY = gravityFrame[1] - gravityFrame[7];
        double linearZ = gravityFrame[2] - gravityFrame[8];
        double along = linearX * gravityFrame[6] + linearY * gravityFrame[7] + linearZ * gravityFrame[8];
        vertical[writeFrame] = Math.abs(along);
        total[writeFrame] = Math.sqrt(linearX * linearX + linearY * linearY + linearZ * linearZ);
        writeFrame = (writeFrame + 1) % longFrames;
        frameCount = Math.min(longFrames, frameCount + 1);

        float[] encoded = new float[11];
        System.arraycopy(gravityFrame, 0, encoded, 0, 9);
        encoded[9] = share(shortFrames);
        encoded[10] = share(longFrames);
        return encoded;
    }

    public void reset() {
        writeFrame = 0;
        frameCount = 0;
    }

    /**
     * Sums over the newest frames, fewer while the history is still short. No motion at all gives
     * 0; the cap at 1 only absorbs rounding in the gravity vector's length.
     */
    private float share(int frames) {
        double verticalSum = 0;
        double totalSum = 0;
        for (int index = 1; index <= Math.min(frames, frameCount); index++) {
            int frame = (writeFrame - index + longFrames) % longFrames;
            verticalSum += vertical[frame];
            totalSum += total[frame];
        }
        return totalSum > 0 ? (float) Math.min(1.0, verticalSum / totalSum) : 0f;
    }
}
