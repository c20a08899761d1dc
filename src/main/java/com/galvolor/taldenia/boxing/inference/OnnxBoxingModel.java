/*
 * Loads the boxing metadata, reads the model file it names from the app's assets, and builds an
 * ONNX Runtime session only if the file's SHA-256 matches the digest in that metadata. predict
 * then wraps one flat channel-major window in a tensor shaped [1, channels, frames], runs the
 * session and copies its three named outputs into a BoxingModelOutput. The session lives until
 * close, and predict needs it open.
 */
package com.galvolor.taldenia.boxing.inference;

import android.content.Context;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;

/** 从 assets 加载 BoxingTCN.onnx，校验 SHA-256 后用 ONNX Runtime 推理。 */
public final class OnnxBoxingModel implements BoxingModel {
    /**
     * The names of the graph's input and outputs; floats fetches each output by name, so a name
     * the graph lacks makes its Optional get throw.
     */
    private static final String INPUT = "input";
    private static final String CENTER_LOGITS = "center_logits";
    private static final String TYPE_LOGITS = "type_logits";
    private static final String DURATION = "duration";

    private final BoxingModelMetadata metadata;
    private final OrtEnvironment environment;
    private final OrtSession session;

    public OnnxBoxingModel(Context context) throws IOException, JSONException, OrtException {
        this.metadata = BoxingModelMetadata.load(context);
        byte[] model = readAsset(context,
                BoxingModelMetadata.ASSET_DIRECTORY + '/' + metadata.onnxFile);
        // The session is only created from bytes whose digest matches the metadata.
        if (!sha256(model).equals(metadata.onnxSha256)) {
            throw new IOException("ONNX 模型 SHA-256 不匹配");
        }
        this.environment = OrtEnvironment.getEnvironment();
        this.session = environment.createSession(model);
    }

    @Override
    public BoxingModelMetadata metadata() {
        return metadata;
    }

    @Override
    public BoxingModelOutput predict(float[] channelMajorWindow) throws OrtException {
        // The flat window must hold inputChannels.size() × windowFrames floats, one channel after
        // another, and this shape tells the runtime how to read it.
        long[] shape = {1, metadata.inputChannels.size(), metadata.windowFrames};
        // Try-with-resources closes the tensor and the result once the outputs are read, which is
        // why floats copies each output into its own array first.
        try (OnnxTensor input = OnnxTensor.createTensor(
                environment, FloatBuffer.wrap(channelMajorWindow), shape);
             OrtSession.Result result = session.run(Collections.singletonMap(INPUT, input))) {
            // Row-major [1, classes, frames] flattens to the class-major layout the engine reads.
            return new BoxingModelOutput(
                    floats(result, CENTER_LOGITS),
                    floats(result, TYPE_LOGITS),
                    floats(result, DURATION));
        }
    }

    @Override
    public void close() throws OrtException {
        // The environment is shared by the process, so only the session is closed.
        session.close();
    }

    private static float[] floats(OrtSession.Result result, String name) {
        FloatBuffer buffer = ((OnnxTensor) result.get(name).get()).getFloatBuffer();
        // The array is sized from the buffer's remaining count, so it holds the whole output and
        // stays valid after the result is closed.
        float[] values = new float[buffer.remaining()];
        buffer.get(values);
        return values;
    }

    private static byte[] readAsset(Context context, String path) throws IOException {
        try (InputStream input = context.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The asset's size is not known ahead, so it is read in 8 KiB chunks into a growing
            // stream until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * 64 lowercase hex characters, the form validate() requires of onnxSha256.
     */
    private static String sha256(byte[] bytes) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 不可用", error);
        }
        StringBuilder builder = new StringBuilder(64);
        // Formatter prints a byte with %02x as its unsigned value in two digits, so -1 becomes
        // "ff" and 10 becomes "0a"; Locale.US keeps the digits ASCII.
        for (byte value : digest.digest(bytes)) builder.append(String.format(Locale.US, "%02x", value));
        return builder.toString();
    }
}
