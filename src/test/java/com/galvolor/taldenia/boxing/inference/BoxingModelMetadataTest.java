/*
 * Builds BoxingModelMetadata from a mutable Spec and checks both construction and validate. The
 * defaults form the balanced dense profile. balanced, hook, sustained and postGate add JSON
 * policies in prov whose values must match exactly, while plain has no JSON and step 5. rejects
 * applies one edit and compares the IllegalArgumentException message verbatim, so rewording a
 * message in BoxingModelMetadata breaks these tests. BoxingInferenceEngineTest imports these
 * profiles.
 */
package com.galvolor.taldenia.boxing.inference;

import static com.galvolor.taldenia.boxing.inference.BoxingModelMetadata.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class BoxingModelMetadataTest {
  /**
   * Sixty-four lowercase hex digits; the same digits in upper case are rejected both as the ONNX
   * hash and as sourceModelSha256.
   */
  static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

  /** Settings for one metadata object; the defaults are those of the balanced dense profile. */
  static final class Spec {
    /**
     * These defaults must equal the balanced profile's sealed values, which is why single-field
     * edits below fail with the message held in sealed.
     */
    String schema = "2.0.0", kind = "tcn-temporal-event-detector", onnx = "BoxingTCN.onnx", sha = SHA;
    List<String> kinds = PUNCH_KINDS, channels = CHANNELS;
    int window = 150, step = 1, motionWindow = 5;
    double center = 0.5, confirm = 100, type = 0.95, acc = 0.1, gyro = 50;
    JSONObject prov;

    Spec(JSONObject prov) { this.prov = prov; }

    /**
     * Each call builds a new object but reads prov by reference, so later edits to that JSON show
     * up in the next build.
     */
    BoxingModelMetadata build() {
      return new BoxingModelMetadata(schema, "run", "ds", kind, kinds, 100, window, channels, step,
          "per-hand", center, 100, confirm, type, acc, gyro, motionWindow, false, onnx, sha, prov);
    }
  }

  interface Edit { void apply(Spec s) throws Exception; }

  /**
   * profile picks one of the profile ids and multiplier the motion-gate multiplier; every other
   * value is fixed for the dense policy.
   */
  static JSONObject dense(String profile, double multiplier) throws Exception {
    return new JSONObject().put("inferencePolicy", "dense-local-duration-v1")
        .put("profileId", "boxing-" + profile).put("sourceModelSha256", SHA)
        .put("shortCenterThreshold", 0.4).put("shortTypeConfidenceThreshold", 0.78)
        .put("shortDurationSeconds", 0.35).put("sameKindNmsMs", 150)
        .put("durationAdaptiveNmsScale", 0.6).put("prominenceWeight", 0.2)
        .put("motionGateMultiplier", multiplier);
  }

  static JSONObject eventPolicy() throws Exception {
    return new JSONObject().put("kind", "hook-uppercut-adaptive-v3").put("confirmationMs", 200)
        .put("evidenceMs", 20.0).put("probabilityMargin", 0.3).put("valleyRatio", 0.25)
        .put("valleyFrames", 2).put("lookaheadMs", 100).put("continuationMs", 300);
  }

  static Spec balanced() throws Exception { return new Spec(dense("balanced-peaks-v1", 1)); }

  /**
   * The hook profile needs multiplier 2 and is rejected with 1.0.
   */
  static Spec hook() throws Exception {
    return new Spec(dense("hook-uppercut-adaptive-v3", 2).put("eventPolicy", eventPolicy()));
  }

  static Spec sustained() throws Exception {
    // Sustained adds 20 reference frames and 4.0 sustain frames, a whole number stored as a
    // double; 4.5 and the string "4" are refused.
    Spec s = new Spec(dense("hook-uppercut-accel-sustained-v1", 2).put("eventPolicy", eventPolicy())
        .put("motionGateKind", "acceleration-sustained-v1")
        .put("motionReferenceFrames", 20).put("motionSustainFrames", 4.0));
    // Gyro 0 and a ten-frame motion window belong to the sealed values, and gyro 50 is rejected.
    s.gyro = 0;
    s.motionWindow = 10;
    return s;
  }

  static Spec postGate() throws Exception {
    Spec s = new Spec(dense("gravity9-postgate-v1", 1)
        .put("motionGateKind", "post-event-peak-v1").put("motionReferenceFrames", 20));
    // postGate needs the nine gravity channels and an acceleration threshold of 0.3.
    s.channels = GRAVITY_CHANNELS;
    s.acc = 0.3;
    s.gyro = 0;
    s.motionWindow = 10;
    return s;
  }

  /**
   * Without prov no dense policy applies, and this profile requires step 5 where the dense ones
   * require step 1.
   */
  static Spec plain() {
    Spec s = new Spec(null);
    s.step = 5;
    return s;
  }

  /** Applies the edit and expects construction or validation to fail with the message. */
  private static void rejects(String message, Spec spec, Edit edit) throws Exception {
    // The edit runs first; both build and validate sit inside assertThrows, so a failure from
    // either one counts.
    edit.apply(spec);
    assertEquals(message, assertThrows(IllegalArgumentException.class, () -> spec.build().validate()).getMessage());
  }

  @Test
  public void sealedProfilesValidateAndSetTheirPolicies() throws Exception {
    BoxingModelMetadata m = balanced().build();
    m.validate();
    assertFalse(m.adaptiveHookUppercut);
    m = hook().build();
    m.validate();
    assertTrue(m.adaptiveHookUppercut);
    // adaptiveHookUppercut follows eventPolicy and sustainedAccelerationGate follows
    // motionGateKind.
    assertFalse(m.sustainedAccelerationGate);
    m = sustained().build();
    m.validate();
    assertTrue(m.sustainedAccelerationGate);
    assertEquals(4, m.motionSustainFrames);
    postGate().build().validate();
    Spec impulse = postGate();
    impulse.channels = IMPULSE_CHANNELS;
    m = impulse.build();
    m.validate();
    // Impulse channels bring impulse windows that default to 20 and 40 frames.
    assertEquals(20, m.impulseWindowShortFrames);
    assertEquals(40, m.impulseWindowLongFrames);
    // prov is shared with the previous build, so this put changes only the next build's long
    // window, to 30.
    impulse.prov.put("impulseWindowLongFrames", 30);
    assertEquals(30, impulse.build().impulseWindowLongFrames);

    // Without the dense policy the short values and same-kind NMS fall back to the normal ones.
    m = plain().build();
    m.validate();
    assertEquals(m.centerThreshold, m.shortCenterThreshold, 0);
    assertEquals(m.typeConfidenceThreshold, m.shortTypeConfidenceThreshold, 0);
    assertEquals(m.nmsMs, m.sameKindNmsMs, 0);
    // With no dense policy to set it, plain reports multiplier 0.5.
    assertEquals(0.5, m.motionGateMultiplier, 0);
  }

  @Test
  public void sealedProfileValuesAreExact() throws Exception {
    String sealed = "封存推理策略参数不匹配";
    rejects(sealed, sustained(), s -> s.prov.put("profileId", "boxing-hook-uppercut-adaptive-v3"));
    rejects(sealed, postGate(), s -> s.prov.put("profileId", "boxing-balanced-peaks-v1"));
    rejects(sealed, hook(), s -> s.prov.put("profileId", "boxing-balanced-peaks-v1"));
    rejects(sealed, balanced(), s -> s.prov.put("sourceModelSha256", SHA.toUpperCase()));
    rejects(sealed, balanced(), s -> s.prov.remove("shortCenterThreshold"));
    // balanced accepts only its own channel set, and postGate only the gravity one.
    rejects(sealed, balanced(), s -> s.channels = WORLD_CHANNELS);
    rejects(sealed, postGate(), s -> s.channels = CHANNELS);
    rejects(sealed, hook(), s -> s.prov.put("motionGateMultiplier", 1.0));
    rejects(sealed, balanced(), s -> s.type = 0.9);
    rejects(sealed, sustained(), s -> s.gyro = 50);
    rejects(sealed, postGate(), s -> s.acc = 0.1);
    rejects(sealed, balanced(), s -> s.motionWindow = 10);
    String shape = "模型类型、采样率、窗口或步长不匹配";
    // Dense policies need step 1 and plain needs step 5; both cases fail with the shape message.
    rejects(shape, balanced(), s -> s.step = 5);
    rejects(shape, plain(), s -> s.step = 1);
  }

  @Test
  public void policiesDependOnEachOther() throws Exception {
    // The sustained gate cannot stand without eventPolicy, and eventPolicy cannot stand without
    // the dense policy.
    rejects("持续加速度门禁需要勾拳确认策略", sustained(), s -> s.prov.remove("eventPolicy"));
    rejects("勾拳确认需要连续采样策略", plain(), s -> s.prov = new JSONObject().put("eventPolicy", eventPolicy()));
  }

  @Test
  public void validateChecksIdentityShapeAndRanges() throws Exception {
    // With empty JSON, all four channel sets are accepted.
    for (List<String> channels : Arrays.asList(CHANNELS, WORLD_CHANNELS, GRAVITY_CHANNELS, IMPULSE_CHANNELS)) {
      Spec s = plain();
      s.prov = new JSONObject();
      s.channels = channels;
      s.build().validate();
    }
    rejects("模型 schemaVersion 必须为 2.0.0", plain(), s -> s.schema = "2.0.1");
    rejects("模型类型、采样率、窗口或步长不匹配", plain(), s -> s.window = 100);
    // Order matters: swapping ax and ay fails even though the names are the same.
    rejects("模型输入通道顺序不匹配", plain(), s -> s.channels = Arrays.asList("ay", "ax", "az", "gx", "gy", "gz"));
    rejects("模型拳型顺序不匹配", plain(),
        s -> s.kinds = Arrays.asList("cross", "jab", "hook", "uppercut", "swing", "overhand"));
    rejects("ONNX 模型文件不匹配", plain(), s -> s.onnx = "other.onnx");
    rejects("ONNX 模型 SHA-256 无效", plain(), s -> s.sha = SHA.toUpperCase());
    String range = "模型阈值无效";
    // The center threshold must lie strictly between 0 and 1; the type threshold may be 0 but not
    // 1, and confirmation may be 0 but not negative.
    rejects(range, plain(), s -> s.center = 1);
    rejects(range, plain(), s -> s.center = 0);
    rejects(range, plain(), s -> s.type = 1);
    rejects(range, plain(), s -> s.confirm = -1);
    rejects(range, plain(), s -> s.acc = -0.1);
    // A motion window of 0 fails.
    rejects(range, plain(), s -> s.motionWindow = 0);
    Spec lowest = plain();
    lowest.confirm = 0;
    lowest.type = 0;
    lowest.build().validate();
  }

  @Test
  public void constructorRefusesUnknownOrUnsealedPolicies() throws Exception {
    // An unknown inferencePolicy is named in the message.
    rejects("不支持的推理策略：dense-v2", plain(), s -> s.prov = new JSONObject().put("inferencePolicy", "dense-v2"));
    rejects("不支持的运动门禁策略", plain(), s -> s.prov = new JSONObject().put("motionGateKind", "gyro-v1"));
    String accel = "封存加速度门禁参数不匹配";
    // Sustain frames must be the number 4: a string or a fraction fails, as do 19 reference
    // frames.
    rejects(accel, sustained(), s -> s.prov.put("motionSustainFrames", "4"));
    rejects(accel, sustained(), s -> s.prov.put("motionSustainFrames", 4.5));
    rejects(accel, sustained(), s -> s.prov.put("motionReferenceFrames", 19));
    // postGate needs exactly 20 reference frames, as a whole number.
    rejects("封存后置门禁参数不匹配", postGate(), s -> s.prov.put("motionReferenceFrames", 20.5));
    rejects("封存后置门禁参数不匹配", postGate(), s -> s.prov.remove("motionReferenceFrames"));
    rejects("eventPolicy 必须为对象", hook(), s -> s.prov.put("eventPolicy", "hook-uppercut-adaptive-v3"));
    String policy = "封存勾拳确认策略不匹配";
    // eventPolicy must hold exactly the sealed keys and values; an extra key, another kind, margin
    // 0.31, a number given as a string or a renamed key each fail.
    rejects(policy, hook(), s -> s.prov.getJSONObject("eventPolicy").put("extra", 1));
    rejects(policy, hook(), s -> s.prov.getJSONObject("eventPolicy").put("kind", "hook-uppercut-adaptive-v2"));
    rejects(policy, hook(), s -> s.prov.getJSONObject("eventPolicy").put("probabilityMargin", 0.31));
    rejects(policy, hook(), s -> s.prov.getJSONObject("eventPolicy").put("lookaheadMs", "100"));
    // put returns the same JSONObject, so remove chains onto it.
    rejects(policy, hook(), s -> s.prov.getJSONObject("eventPolicy").put("continuation", 300).remove("continuationMs"));
  }
}
