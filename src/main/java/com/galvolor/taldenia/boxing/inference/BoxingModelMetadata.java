/*
 * Loads the boxing model's deployment JSON from the Android assets and turns it into an immutable
 * set of model settings. load reads the asset and passes the top-level fields to the constructor,
 * together with the whole JSON object as provenance, then calls validate. Both steps throw
 * IllegalArgumentException on a mismatch. The constructor derives the policy fields from
 * provenance and rejects unknown or altered values: dense local duration, motion gate kind,
 * impulse windows and the hook/uppercut policy. validate then checks the fixed schema, shape,
 * channel order, punch order and the sealed threshold set for each profile.
 */
package com.galvolor.taldenia.boxing.inference;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxingModelMetadata {
    public static final String ASSET_DIRECTORY = "boxing-model";
    public static final String METADATA_FILE = "deployment-metadata.json";

    /**
     * Raw six-axis channel order. validate accepts inputChannels only when it equals this list or
     * one of the three lists below, element by element and in order.
     */
    public static final List<String> CHANNELS =
            Arrays.asList("ax", "ay", "az", "gx", "gy", "gz");
    /**
     * These alias the lists in WorldFrame and GravityFrame, so the metadata checks and the frame
     * builders share one channel order.
     */
    public static final List<String> WORLD_CHANNELS = WorldFrame.CHANNELS;
    public static final List<String> GRAVITY_CHANNELS = GravityFrame.CHANNELS;
    public static final List<String> IMPULSE_CHANNELS = GravityFrame.IMPULSE_CHANNELS;
    /**
     * validate requires punchKinds to equal this list in this exact order.
     */
    public static final List<String> PUNCH_KINDS = Arrays.asList(
            "jab", "cross", "hook", "uppercut", "swing", "overhand");

    public final String schemaVersion;
    public final String runId;
    public final String datasetBuildId;
    public final String modelKind;
    public final List<String> punchKinds;
    public final int sampleRate;
    public final int windowFrames;
    public final List<String> inputChannels;
    public final int stepFrames;
    public final String handStrategy;
    public final double centerThreshold;
    public final double nmsMs;
    public final double eventConfirmationMs;
    public final double typeConfidenceThreshold;
    public final double motionAccelerationRmsG;
    public final double motionGyroRmsDps;
    public final int motionWindowFrames;
    public final boolean smoke;
    public final String onnxFile;
    public final String onnxSha256;
    public final String profileId;
    public final String sourceModelSha256;
    /**
     * True only when provenance names an inference policy. It switches the short thresholds and
     * NMS fields below from constructor values to provenance values.
     */
    public final boolean denseLocalDuration;
    public final double shortCenterThreshold;
    public final double shortTypeConfidenceThreshold;
    public final double shortDurationSeconds;
    public final double sameKindNmsMs;
    public final double durationAdaptiveNmsScale;
    public final double prominenceWeight;
    /**
     * Defaults to 0.5 when the dense policy is off.
     */
    public final double motionGateMultiplier;
    public final String motionGateKind;
    public final boolean sustainedAccelerationGate;
    public final int motionReferenceFrames;
    public final int motionSustainFrames;
    public final int impulseWindowShortFrames;
    public final int impulseWindowLongFrames;
    public final boolean adaptiveHookUppercut;

    /**
     * Builds metadata with no provenance, so profileId and sourceModelSha256 become empty, the
     * dense policy and both gates are off, and the short thresholds copy the main ones. The
     * impulse windows still default to 20 and 40 if inputChannels is the impulse list.
     */
    public BoxingModelMetadata(String schemaVersion, String runId, String datasetBuildId,
                        String modelKind, List<String> punchKinds, int sampleRate,
                        int windowFrames, List<String> inputChannels, int stepFrames,
                        String handStrategy, double centerThreshold, double nmsMs,
                        double eventConfirmationMs, double typeConfidenceThreshold,
                        double motionAccelerationRmsG,
                        double motionGyroRmsDps, int motionWindowFrames,
                        boolean smoke, String onnxFile, String onnxSha256) {
        this(schemaVersion, runId, datasetBuildId, modelKind, punchKinds, sampleRate,
                windowFrames, inputChannels, stepFrames, handStrategy, centerThreshold,
                nmsMs, eventConfirmationMs, typeConfidenceThreshold,
                motionAccelerationRmsG, motionGyroRmsDps, motionWindowFrames,
                smoke, onnxFile, onnxSha256, null);
    }

    /**
     * Assigns the plain fields first, then derives the policy fields from provenance, which load
     * sets to the whole metadata JSON. provenance may be null. This constructor can throw
     * IllegalArgumentException before validate is ever called.
     */
    public BoxingModelMetadata(String schemaVersion, String runId, String datasetBuildId,
                        String modelKind, List<String> punchKinds, int sampleRate,
                        int windowFrames, List<String> inputChannels, int stepFrames,
                        String handStrategy, double centerThreshold, double nmsMs,
                        double eventConfirmationMs, double typeConfidenceThreshold,
                        double motionAccelerationRmsG,
                        double motionGyroRmsDps, int motionWindowFrames,
                        boolean smoke, String onnxFile, String onnxSha256,
                        JSONObject provenance) {
        this.schemaVersion = schemaVersion;
        this.runId = runId;
        this.datasetBuildId = datasetBuildId;
        this.modelKind = modelKind;
        this.punchKinds = punchKinds;
        this.sampleRate = sampleRate;
        this.windowFrames = windowFrames;
        this.inputChannels = inputChannels;
        this.stepFrames = stepFrames;
        this.handStrategy = handStrategy;
        this.centerThreshold = centerThreshold;
        this.nmsMs = nmsMs;
        this.eventConfirmationMs = eventConfirmationMs;
        this.typeConfidenceThreshold = typeConfidenceThreshold;
        this.motionAccelerationRmsG = motionAccelerationRmsG;
        this.motionGyroRmsDps = motionGyroRmsDps;
        this.motionWindowFrames = motionWindowFrames;
        this.smoke = smoke;
        this.onnxFile = onnxFile;
        this.onnxSha256 = onnxSha256;
        this.profileId = provenance == null ? "" : provenance.optString("profileId", "");
        this.sourceModelSha256 = provenance == null
                ? "" : provenance.optString("sourceModelSha256", "");
        String inferencePolicy = provenance == null
                ? "" : provenance.optString("inferencePolicy", "");
        // Only the one named policy is accepted. An absent or empty key leaves the dense mode off
        // rather than failing.
        if (!inferencePolicy.isEmpty()
                && !"dense-local-duration-v1".equals(inferencePolicy)) {
            throw new IllegalArgumentException("不支持的推理策略：" + inferencePolicy);
        }
        // denseLocalDuration can be true only when provenance is non-null, so the provenance reads
        // in the ternaries below never dereference null.
        this.denseLocalDuration = !inferencePolicy.isEmpty();
        // With the dense policy, a missing key becomes NaN. NaN is unequal to every number, so
        // validate's sealed-value checks then reject the metadata. For example, a missing
        // shortCenterThreshold gives NaN, NaN != 0.4 is true, and validate throws.
        this.shortCenterThreshold = denseLocalDuration
                ? provenance.optDouble("shortCenterThreshold", Double.NaN)
                : centerThreshold;
        this.shortTypeConfidenceThreshold = denseLocalDuration
                ? provenance.optDouble("shortTypeConfidenceThreshold", Double.NaN)
                : typeConfidenceThreshold;
        this.shortDurationSeconds = denseLocalDuration
                ? provenance.optDouble("shortDurationSeconds", Double.NaN) : 0;
        this.sameKindNmsMs = denseLocalDuration
                ? provenance.optDouble("sameKindNmsMs", Double.NaN) : nmsMs;
        this.durationAdaptiveNmsScale = denseLocalDuration
                ? provenance.optDouble("durationAdaptiveNmsScale", Double.NaN) : 0;
        this.prominenceWeight = denseLocalDuration
                ? provenance.optDouble("prominenceWeight", Double.NaN) : 0;
        this.motionGateMultiplier = denseLocalDuration
                ? provenance.optDouble("motionGateMultiplier", Double.NaN) : 0.5;
        String gateKind = provenance == null ? "" : provenance.optString("motionGateKind", "");
        // Accepts an empty kind or one of the two named gates. Any other value throws.
        if (!gateKind.isEmpty()
                && !"acceleration-sustained-v1".equals(gateKind)
                && !PunchPostEventGate.VERSION.equals(gateKind)) {
            throw new IllegalArgumentException("不支持的运动门禁策略");
        }
        this.motionGateKind = gateKind;
        this.sustainedAccelerationGate = "acceleration-sustained-v1".equals(motionGateKind);
        boolean postGate = PunchPostEventGate.VERSION.equals(motionGateKind);
        // Both gates read motionReferenceFrames. A gate is on only when gateKind is non-empty,
        // which implies provenance is non-null. A missing key yields -1 here, and the frozenNumber
        // checks below then throw.
        this.motionReferenceFrames = sustainedAccelerationGate || postGate
                ? provenance.optInt("motionReferenceFrames", -1) : 0;
        this.motionSustainFrames = sustainedAccelerationGate
                ? provenance.optInt("motionSustainFrames", -1) : 0;
        // isImpulse() reads inputChannels, so that field must be assigned before this line. The
        // short and long impulse windows default to 20 and 40 frames, also without provenance.
        this.impulseWindowShortFrames = isImpulse()
                ? (provenance == null ? 20 : provenance.optInt("impulseWindowShortFrames", 20)) : 0;
        this.impulseWindowLongFrames = isImpulse()
                ? (provenance == null ? 40 : provenance.optInt("impulseWindowLongFrames", 40)) : 0;
        // The sustained gate needs JSON numbers equal to the sealed values: motionReferenceFrames
        // 20 and motionSustainFrames 4. A string such as "20" fails because it is not a Number.
        if (sustainedAccelerationGate
                && (!frozenNumber(provenance, "motionReferenceFrames", 20)
                || !frozenNumber(provenance, "motionSustainFrames", 4))) {
            throw new IllegalArgumentException("封存加速度门禁参数不匹配");
        }
        if (postGate && !frozenNumber(provenance, "motionReferenceFrames", 20)) {
            throw new IllegalArgumentException("封存后置门禁参数不匹配");
        }
        // optJSONObject returns null both when the key is absent and when it holds a non-object
        // value, so the has() check below tells those two cases apart.
        JSONObject eventPolicy = provenance == null
                ? null : provenance.optJSONObject("eventPolicy");
        this.adaptiveHookUppercut = eventPolicy != null;
        if (provenance != null && provenance.has("eventPolicy") && eventPolicy == null) {
            throw new IllegalArgumentException("eventPolicy 必须为对象");
        }
        // The policy object must have exactly eight keys: kind plus the seven sealed numbers
        // checked here, so any extra or missing key fails. For example, confirmationMs 200 passes
        // and 250 throws.
        if (eventPolicy != null && (eventPolicy.length() != 8
                || !"hook-uppercut-adaptive-v3".equals(eventPolicy.optString("kind"))
                || !frozenNumber(eventPolicy, "confirmationMs", 200.0)
                || !frozenNumber(eventPolicy, "evidenceMs", 20.0)
                || !frozenNumber(eventPolicy, "probabilityMargin", 0.3)
                || !frozenNumber(eventPolicy, "valleyRatio", 0.25)
                || !frozenNumber(eventPolicy, "valleyFrames", 2.0)
                || !frozenNumber(eventPolicy, "lookaheadMs", 100.0)
                || !frozenNumber(eventPolicy, "continuationMs", 300.0))) {
            throw new IllegalArgumentException("封存勾拳确认策略不匹配");
        }
    }

    /**
     * Reads the asset and requires the core keys through get*, so a missing one throws
     * JSONException. Optional thresholds get defaults; for example, no eventConfirmationMs gives
     * 100.0. The same JSON is passed as provenance, so the policy keys are read from the top
     * level.
     */
    public static BoxingModelMetadata load(Context context)
            throws IOException, JSONException {
        JSONObject json = new JSONObject(readAsset(context, ASSET_DIRECTORY + '/' + METADATA_FILE));
        BoxingModelMetadata metadata = new BoxingModelMetadata(
                json.getString("schemaVersion"),
                json.getString("runId"),
                json.getString("datasetBuildId"),
                json.getString("modelKind"),
                strings(json.getJSONArray("punchKinds")),
                json.getInt("sampleRate"),
                json.getInt("windowFrames"),
                strings(json.getJSONArray("inputChannels")),
                json.getInt("stepFrames"),
                json.getString("handStrategy"),
                json.getDouble("centerThreshold"),
                json.getDouble("nmsMs"),
                json.optDouble("eventConfirmationMs", 100.0),
                json.optDouble("typeConfidenceThreshold", 0.0),
                json.optDouble("motionAccelerationRmsG", 0.0),
                json.optDouble("motionGyroRmsDps", 0.0),
                json.optInt("motionWindowFrames", 5),
                json.getBoolean("smoke"),
                json.getString("onnxFile"),
                json.getString("onnxSha256"),
                json);
        // Runs after the constructor's own policy checks. Without it, metadata with the wrong
        // schema, shape or thresholds would be returned.
        metadata.validate();
        return metadata;
    }

    /**
     * Also usable on metadata built directly with a constructor. It throws
     * IllegalArgumentException at the first failed check and returns normally otherwise.
     */
    public void validate() {
        if (!"2.0.0".equals(schemaVersion)) {
            throw new IllegalArgumentException("模型 schemaVersion 必须为 2.0.0");
        }
        // The step must be 1 frame with the dense policy and 5 frames otherwise.
        if (!"tcn-temporal-event-detector".equals(modelKind)
                || sampleRate != 100
                || windowFrames != 150
                || stepFrames != (denseLocalDuration ? 1 : 5)) {
            throw new IllegalArgumentException("模型类型、采样率、窗口或步长不匹配");
        }
        if (!CHANNELS.equals(inputChannels) && !WORLD_CHANNELS.equals(inputChannels)
                && !GRAVITY_CHANNELS.equals(inputChannels)
                && !IMPULSE_CHANNELS.equals(inputChannels)) {
            throw new IllegalArgumentException("模型输入通道顺序不匹配");
        }
        if (!PUNCH_KINDS.equals(punchKinds)) {
            throw new IllegalArgumentException("模型拳型顺序不匹配");
        }
        if (!"BoxingTCN.onnx".equals(onnxFile)) {
            throw new IllegalArgumentException("ONNX 模型文件不匹配");
        }
        // Expects exactly 64 lowercase hex characters, so uppercase digits fail.
        if (!onnxSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("ONNX 模型 SHA-256 无效");
        }
        // These two checks form a chain: the sustained gate needs the hook/uppercut policy, which
        // in turn needs the dense policy.
        if (sustainedAccelerationGate && !adaptiveHookUppercut) {
            throw new IllegalArgumentException("持续加速度门禁需要勾拳确认策略");
        }
        if (adaptiveHookUppercut && !denseLocalDuration) {
            throw new IllegalArgumentException("勾拳确认需要连续采样策略");
        }
        boolean postGate = PunchPostEventGate.VERSION.equals(motionGateKind);
        // The profile expected in profileId follows gate precedence: sustained acceleration first,
        // then post gate, then the hook/uppercut policy alone, else balanced peaks. For example,
        // no gate but an eventPolicy object gives boxing-hook-uppercut-adaptive-v3.
        String profile = sustainedAccelerationGate
                ? "boxing-hook-uppercut-accel-sustained-v1"
                : postGate ? "boxing-gravity9-postgate-v1"
                : adaptiveHookUppercut
                ? "boxing-hook-uppercut-adaptive-v3" : "boxing-balanced-peaks-v1";
        // Thresholds are pinned to exact values only with the dense policy. A post-gate model must
        // use the gravity or impulse channels, and any other dense model must not use the world
        // channels. For example, the sustained gate requires multiplier 2.0, acceleration RMS 0.1,
        // gyro 0 and window 10. A post gate without eventPolicy requires 1.0, 0.3, 0 and 10.
        if (denseLocalDuration && (!profile.equals(profileId)
                || !sourceModelSha256.matches("[0-9a-f]{64}")
                || (postGate ? !isGravity9() && !isImpulse() : isWorld6())
                || centerThreshold != 0.5
                || shortCenterThreshold != 0.4
                || typeConfidenceThreshold != 0.95
                || shortTypeConfidenceThreshold != 0.78
                || shortDurationSeconds != 0.35
                || nmsMs != 100.0
                || eventConfirmationMs != 100.0
                || sameKindNmsMs != 150.0
                || durationAdaptiveNmsScale != 0.6
                || prominenceWeight != 0.2
                || motionGateMultiplier != (adaptiveHookUppercut ? 2.0 : 1.0)
                || motionAccelerationRmsG != (postGate ? 0.3 : 0.1)
                || motionGyroRmsDps != (sustainedAccelerationGate || postGate ? 0 : 50)
                || motionWindowFrames != (sustainedAccelerationGate || postGate ? 10 : 5))) {
            throw new IllegalArgumentException("封存推理策略参数不匹配");
        }
        // General range checks apply to every model, including those without the dense policy.
        // centerThreshold must lie strictly between 0 and 1, the type threshold in [0, 1), and
        // nmsMs above 0. Confirmation and RMS values must be non-negative, with at least one
        // motion frame.
        if (centerThreshold <= 0 || centerThreshold >= 1
                || nmsMs <= 0 || eventConfirmationMs < 0
                || typeConfidenceThreshold < 0
                || typeConfidenceThreshold >= 1 || motionAccelerationRmsG < 0
                || motionGyroRmsDps < 0
                || motionWindowFrames < 1) {
            throw new IllegalArgumentException("模型阈值无效");
        }
    }

    /**
     * True only for a JSON number whose double value equals expected exactly, so integer 20 and
     * 20.0 both pass, while absent keys, strings and null fail. provenance must be non-null. Each
     * caller reaches this only when a gate or eventPolicy already implies that.
     */
    private static boolean frozenNumber(JSONObject provenance, String key, double expected) {
        Object value = provenance.opt(key);
        return value instanceof Number && ((Number) value).doubleValue() == expected;
    }

    /**
     * Copies the whole asset into memory in 8 KB chunks and decodes it as UTF-8.
     * Try-with-resources closes both streams even when reading throws.
     */
    private static String readAsset(Context context, String path) throws IOException {
        try (InputStream input = context.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Returns a fixed-size list backed by the array, keeping the JSON element order that the
     * order-sensitive equals checks in validate depend on.
     */
    private static List<String> strings(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int index = 0; index < array.length(); index++) {
            values[index] = array.getString(index);
        }
        return Arrays.asList(values);
    }

    /**
     * Each of these three checks compares the whole channel list in order, so a reordered list
     * matches none of them.
     */
    public boolean isWorld6() {
        return WORLD_CHANNELS.equals(inputChannels);
    }

    public boolean isGravity9() {
        return GRAVITY_CHANNELS.equals(inputChannels);
    }

    public boolean isImpulse() {
        return IMPULSE_CHANNELS.equals(inputChannels);
    }
}
