/*
 * Drives the BoxingSensor and AppPlatform bridge calls end to end on the Robolectric host. The
 * tests cover status events, loading the model and checking its hash, inference input with
 * injected samples, reset, raw recordings, device context, scanning, connecting and configuring a
 * GloveStandIn, and connection recovery. AssetManager shadows rewrite the model's deployment
 * metadata to produce a hash mismatch and a gravity-channel model. Tests advance the host with
 * passTime or settle so that posted work and events run before each assertion.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.net.Uri;

import com.galvolor.taldenia.boxing.inference.GravityFrame;
import com.galvolor.taldenia.boxing.stubs.GloveStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SensorJobsTest extends JobTest {
    /**
     * The address of the left glove, reused by connectedLeftGlove, restoreKnownDevices and the
     * recovery bindings.
     */
    private static final String LEFT = "C4:7F:51:00:07:01";
    /**
     * Nine values each. inject sends only the first six, while glove.stream takes all nine. PUNCH
     * differs from REST by 3 on channel 0 and 200 on channel 5.
     */
    private static final double[] REST = { 0, 0, 1, 0, 0, 0, 10, -5, 30 };
    private static final double[] PUNCH = { 3, 0, 1, 0, 0, 200, 10, -5, 30 };

    /** 1.6 s at rest, 150 ms of a 3 g punch with some rotation, 0.4 s at rest. */
    private static double[][] punchMotion() {
        // At 10 ms per frame, 215 frames give 160 rest frames (1.6 s), punch frames at indexes 160
        // to 174 (150 ms), and 40 rest frames (0.4 s).
        double[][] frames = new double[215][];
        for (int index = 0; index < frames.length; index++) frames[index] = index >= 160 && index < 175 ? PUNCH : REST;
        return frames;
    }

    private void inject(String hand, double[] motion, double timestamp) throws Exception {
        JSONArray channels = new JSONArray();
        // Only six channels are sent, with no roll, pitch or yaw, so a gravity model would reject
        // these samples.
        for (int index = 0; index < 6; index++) channels.put(motion[index]);
        // Sent with post instead of ok, so the reply is neither awaited nor checked.
        host.post("BoxingSensor", "injectSample", new JSONObject().put("hand", hand).put("channels", channels).put("timestamp", timestamp));
    }

    private List<JSONObject> await(String listenerId, int count) throws Exception {
        // Waits for up to 1000 rounds of 10 ms of host time. It returns every payload so far,
        // which can be fewer than count, so callers still assert the size or index.
        for (int round = 0; round < 1000 && host.messagesFor(listenerId).size() < count; round++) host.passTime(10);
        return events(listenerId);
    }

    private GloveStandIn connectedLeftGlove() throws Exception {
        // The name ends in L to match the left hand passed to connect. wrongHandGloveIsRefused
        // shows that a mismatch is refused.
        GloveStandIn glove = scanAndAdvertise("TALDENIA-07L", LEFT);
        ok("BoxingSensor.connect", "{\"id\": \"" + LEFT + "\", \"hand\": \"left\"}");
        // Lets the connection finish on host time before the caller goes on.
        host.passTime(100);
        return glove;
    }

    @Test
    public void statusReportsHandsAndIsSentAgainOnChange() throws Exception {
        // listen returns a listener id, and the messages sent to it are read later through await
        // and events.
        String status = host.listen("BoxingSensor", "deviceStatus");
        JSONObject current = ok("BoxingSensor.getStatus", null);
        // Before any scan has asked for permissions, the Bluetooth state reports that permission
        // is required.
        assertEquals("permissionRequired", current.getString("bluetoothState"));
        assertEquals("disconnected", current.getJSONObject("left").getString("status"));
        assertFalse(current.getBoolean("rawRecording"));
        // Starting a recording changes the status, so a deviceStatus event with rawRecording true
        // follows.
        ok("BoxingSensor.startRawRecording", "{\"sessionId\": \"s\"}");
        assertTrue(await(status, 1).get(0).getBoolean("rawRecording"));
    }

    @Test
    public void modelLoadsAtStartAndReportsItsRun() throws Exception {
        JSONObject status = ok("BoxingSensor.getStatus", null);
        assertTrue(status.getBoolean("modelReady"));
        assertEquals("boxing-tcn-placeholder-v1", status.getString("modelRunId"));
    }

    /** The model's metadata with another model's SHA-256. */
    @Implements(AssetManager.class)
    public static class WrongModelHashAssets extends ShadowArscAssetManager14 {
        /**
         * The real AssetManager behind this shadow, needed to call the unshadowed open.
         */
        @RealObject private AssetManager realAssets;

        @Implementation
        protected InputStream open(String fileName) throws IOException {
            // directlyOn runs the real open, so this shadow does not call itself.
            InputStream real = Shadow.directlyOn(realAssets, AssetManager.class, "open", ClassParameter.from(String.class, fileName));
            // Only the metadata file is edited, and the model and other assets pass through
            // unchanged.
            if (!fileName.endsWith("deployment-metadata.json")) return real;
            return new ByteArrayInputStream(edit(new String(real.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }

        String edit(String metadata) {
            // Puts a 64-digit value in place of the recorded onnxSha256, and the test expects the
            // check at load time to fail with it.
            return metadata.replaceAll("\"onnxSha256\": \"\\w+\"", "\"onnxSha256\": \"" + "0".repeat(64) + "\"");
        }
    }

    /** The model's metadata with the gravity9 input channels. */
    @Implements(AssetManager.class)
    public static class GravityModelAssets extends WrongModelHashAssets {
        /**
         * The override replaces only inputChannels with GravityFrame.CHANNELS and leaves the hash
         * untouched. The pattern stops at the first closing bracket.
         */
        @Override String edit(String metadata) {
            return metadata.replaceFirst("\"inputChannels\": \\[[^\\]]*\\]", "\"inputChannels\": " + new JSONArray(GravityFrame.CHANNELS));
        }
    }

    @Test
    @Config(shadows = WrongModelHashAssets.class)
    public void aModelThatFailsItsHashIsReportedAndRefusesWork() throws Exception {
        JSONObject status = ok("BoxingSensor.getStatus", null);
        assertFalse(status.getBoolean("modelReady"));
        assertTrue(status.getString("modelError"), status.getString("modelError").contains("SHA-256"));
        // Both enabling input and injecting a sample are refused with model-unavailable while the
        // model is not ready.
        assertEquals("model-unavailable", error("BoxingSensor.setInferenceInput", "{\"enabled\": true}").getString("code"));
        assertEquals("model-unavailable", error("BoxingSensor.injectSample", "{\"hand\": \"left\", \"channels\": [0, 0, 1, 0, 0, 0]}").getString("code"));
    }

    @Test
    @Config(shadows = GravityModelAssets.class)
    public void aGravityModelTakesInjectedSamplesWithGravityFromTheirAttitude() throws Exception {
        String errors = host.listen("BoxingSensor", "inferenceError");
        ok("BoxingSensor.setInferenceInput", "{\"enabled\": true}");
        // For this model a sample without roll, pitch and yaw is invalid. The same channels with
        // an attitude are accepted.
        assertEquals("invalid-sample", error("BoxingSensor.injectSample", "{\"hand\": \"left\", \"channels\": [0, 0, 1, 0, 0, 0]}").getString("code"));
        ok("BoxingSensor.injectSample", "{\"hand\": \"left\", \"channels\": [0, 0, 1, 0, 0, 0], \"roll\": 0, \"pitch\": 0, \"yaw\": 0}");
        host.settle();
        // Checks every inferenceError event raised after the accepted sample against that text.
        for (JSONObject error : events(errors)) assertFalse(error.toString(), error.getString("message").contains("通道数量"));
    }

    @Test
    public void inferenceControlOpensAndClosesTheInput() throws Exception {
        // Without a connected glove, startInference fails both for left alone and for both hands.
        assertEquals("device-not-ready", error("BoxingSensor.startInference", "{\"hands\": [\"left\"]}").getString("code"));
        assertEquals("device-not-ready", error("BoxingSensor.startInference", "{\"hands\": [\"both\"]}").getString("code"));
        // setInferenceInput needs no device, and the chosen mode appears in the status.
        assertTrue(ok("BoxingSensor.setInferenceInput", "{\"enabled\": true, \"mode\": \"rhythm\"}").getBoolean("inputEnabled"));
        JSONObject status = ok("BoxingSensor.getStatus", null);
        assertTrue(status.getBoolean("inferenceInputEnabled"));
        assertEquals("rhythm", status.getString("inferenceMode"));
        // stopInference also closes the input that setInferenceInput opened.
        assertFalse(ok("BoxingSensor.stopInference", null).getBoolean("running"));
        assertFalse(ok("BoxingSensor.getStatus", null).getBoolean("inferenceInputEnabled"));
    }

    @Test
    public void injectedPunchBecomesOnePunchEventAndRestNone() throws Exception {
        String punches = host.listen("BoxingSensor", "punchEvent");
        ok("BoxingSensor.setInferenceInput", "{\"enabled\": true}");
        double[][] motion = punchMotion();
        for (int index = 0; index < motion.length; index++) {
            // Both hands get samples with the same timestamps, 1000 plus 10 per frame. Right stays
            // at rest and must raise no punch.
            inject("left", motion[index], 1000 + 10 * index);
            inject("right", REST, 1000 + 10 * index);
        }
        List<JSONObject> events = await(punches, 1);
        // A further 500 of host time shows that the single punch is not followed by a second
        // event.
        host.passTime(500);
        assertEquals(1, host.messagesFor(punches).size());
        JSONObject punch = events.get(0);
        assertEquals("left", punch.getString("hand"));
        assertEquals("jab", punch.getString("kind"));
        assertTrue(punch.getDouble("speedMps") > 1);
        assertEquals(0.3, punch.getDouble("duration"), 1e-6);
        // A sample with only three channels is refused as invalid-sample, even with the input
        // open.
        assertEquals("invalid-sample", error("BoxingSensor.injectSample", "{\"hand\": \"left\", \"channels\": [0, 0, 1]}").getString("code"));
    }

    @Test
    public void resetTakesAllHandsOneHandAndRejectsAnUnknownOne() throws Exception {
        // Without a hand the reset covers all hands, and an unknown hand is refused with
        // invalid-hand.
        assertTrue(ok("BoxingSensor.reset", null).getBoolean("reset"));
        assertTrue(ok("BoxingSensor.reset", "{\"hand\": \"right\"}").getBoolean("reset"));
        assertEquals("invalid-hand", error("BoxingSensor.reset", "{\"hand\": \"middle\"}").getString("code"));
    }

    @Test
    public void rawRecordingWritesAZlibFileThatCanBeDeleted() throws Exception {
        // The bridge refuses an empty sessionId, although SensorRawRecorder itself accepts one.
        assertEquals("invalid-session-id", error("BoxingSensor.startRawRecording", "{\"sessionId\": \"\"}").getString("code"));
        ok("BoxingSensor.startRawRecording", "{\"sessionId\": \"round-1\"}");
        inject("left", REST, 1000);
        // Both samples are recorded even though inference input was never enabled, giving a
        // sampleCount of 2.
        inject("right", PUNCH, 1010);
        host.settle();
        JSONObject result = ok("BoxingSensor.stopRawRecording", null);
        assertEquals(2, result.getInt("sampleCount"));
        File file = new File(Uri.parse(result.getString("fileUri")).getPath());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The reported hash is the lowercase hex SHA-256 of the compressed file bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), result.getString("sha256"));
        try (InputStream in = new InflaterInputStream(Files.newInputStream(file.toPath()))) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("round-1") && text.contains("injected"));
        }
        // A file URI outside the recordings folder is refused with raw-recording-delete-failed.
        assertEquals("raw-recording-delete-failed",
            error("BoxingSensor.deleteRawRecording", "{\"fileUri\": \"file:///etc/hosts\"}").getString("code"));
        // The URI is put into a JSONObject so that it is escaped correctly in the options string.
        ok("BoxingSensor.deleteRawRecording", new JSONObject().put("fileUri", result.getString("fileUri")).toString());
        assertFalse(file.exists());
    }

    @Test
    public void deviceContextIsTheSameFromBothPlugins() throws Exception {
        // Both plugins must return identical JSON for the device context.
        JSONObject context = ok("BoxingSensor.getDeviceContext", null);
        assertEquals(context.toString(), ok("AppPlatform.getDeviceContext", null).toString());
        assertEquals("android", context.getString("platform"));
        assertEquals(35, context.getInt("sdkVersion"));
        assertEquals("1.0", context.getString("appVersion"));
    }

    @Test
    public void scanAsksForBluetoothAndReportsSupportedGloves() throws Exception {
        String found = host.listen("BoxingSensor", "scanResult");
        // The first scan is answered with no permissions granted, so its own reply carries
        // bluetooth-permission-denied.
        String denied = host.post("BoxingSensor", "startScan", new JSONObject());
        host.settle();
        host.answerPermissions(List.of());
        host.settle();
        assertEquals("bluetooth-permission-denied", host.messagesFor(denied).get(0).getJSONObject("error").getString("code"));
        scanAndAdvertise("TALDENIA-07L", LEFT);
        // This device has a stronger signal but an unsupported name, so it adds no scanResult.
        new GloveStandIn("Kitchen speaker", "C4:7F:51:00:09:09").advertise(-40);
        host.settle();
        List<JSONObject> results = events(found);
        assertEquals(1, results.size());
        assertEquals("TALDENIA-07L", results.get(0).getString("name"));
        // Only the advertised LEFT is returned. The unseen address and the empty id are dropped.
        JSONArray known = ok("BoxingSensor.restoreKnownDevices", "{\"ids\": [\"" + LEFT + "\", \"C4:7F:51:00:07:99\", \"\"]}").getJSONArray("devices");
        assertEquals(1, known.length());
        assertTrue(ok("BoxingSensor.stopScan", null).getBoolean("stopped"));
        assertFalse(ok("BoxingSensor.getStatus", null).getBoolean("scanning"));
    }

    @Test
    public void connectionChecksTheHandConfiguresTheGloveAndDisconnects() throws Exception {
        String lifecycle = host.listen("BoxingSensor", "deviceLifecycle");
        GloveStandIn glove = connectedLeftGlove();
        assertTrue(phases(events(lifecycle)).contains("connect_succeeded"));
        assertEquals("connected", ok("BoxingSensor.getStatus", null).getJSONObject("left").getString("status"));
        assertTrue(ok("BoxingSensor.configureForInference", "{\"hand\": \"left\"}").getBoolean("accepted"));
        host.passTime(500);
        List<String> configuration = new ArrayList<>(glove.commands());
        // Commands with this prefix are left out, so only the configuration sequence is counted.
        configuration.removeIf(command -> command.startsWith("FF AA 27"));
        // Once on connecting, once more when asked.
        assertEquals(8, configuration.size());
        assertTrue(configuration.containsAll(List.of("FF AA 69 88 B5", "FF AA 03 09 00", "FF AA 24 00 00", "FF AA 00 00 00")));
        ok("BoxingSensor.disconnect", "{\"hand\": \"left\"}");
        host.passTime(100);
        assertEquals("disconnected", ok("BoxingSensor.getStatus", null).getJSONObject("left").getString("status"));
        // resetConnections reports reset even after the hand has already been disconnected.
        assertTrue(ok("BoxingSensor.resetConnections", null).getBoolean("reset"));
    }

    @Test
    public void wrongHandGloveIsRefused() throws Exception {
        scanAndAdvertise("TALDENIA-07R", "C4:7F:51:00:07:02");
        // The name ends in R, but left is requested.
        JSONObject refused = error("BoxingSensor.connect", "{\"id\": \"C4:7F:51:00:07:02\", \"hand\": \"left\"}");
        assertEquals("bluetooth-connect-failed", refused.getString("code"));
        assertEquals("设备名称与所选左右手不符，请重新选择", refused.getString("message"));
    }

    @Test
    public void gloveStreamBecomesPunchesAndAStableBattery() throws Exception {
        String punches = host.listen("BoxingSensor", "punchEvent");
        GloveStandIn glove = connectedLeftGlove();
        ok("BoxingSensor.startInference", "{\"hands\": [\"left\"]}");
        glove.stream(punchMotion());
        assertEquals("jab", await(punches, 1).get(0).getString("kind"));
        // The new raw reading of 400 maps to 85, but the status shows it only after 22000 of host
        // time.
        glove.setBatteryRaw(400);
        host.passTime(22000);
        JSONObject left = ok("BoxingSensor.getStatus", null).getJSONObject("left");
        assertEquals(85, left.getInt("batteryPercent"));
    }

    @Test
    public void recoveryConnectsABoundGloveSeenInAScanAndAfterALoss() throws Exception {
        String lifecycle = host.listen("BoxingSensor", "deviceLifecycle");
        // Without enabled and bindings, the recovery configuration is rejected.
        error("BoxingSensor.configureConnectionRecovery", "{\"scope\": \"training\"}");
        ok("BoxingSensor.configureConnectionRecovery", "{\"scope\": \"training\", \"enabled\": true, \"bindings\": {\"left\": \"" + LEFT + "\"}}");
        GloveStandIn glove = scanAndAdvertise("TALDENIA-07L", LEFT);
        host.passTime(500);
        // Entries 2 and 3 must be the automatic connect triggered by the bound address appearing
        // in the scan.
        assertEquals(List.of("connect_requested", "connect_succeeded"), phases(events(lifecycle)).subList(2, 4));
        // After the drop, 3000 of host time allows a disconnect, a reconnect attempt and a new
        // connection.
        assertTrue(glove.drop());
        host.passTime(3000);
        List<String> phases = phases(events(lifecycle));
        assertTrue(phases.toString(), phases.subList(4, phases.size()).containsAll(List.of("disconnected", "reconnect_attempt", "connect_succeeded")));
    }
}
