/*
 * Bridges a JavaScript app to a pair of glove motion sensors: it scans for and connects gloves
 * over Bluetooth, runs their samples through an ONNX punch model, and records raw samples to
 * files. Each Bluetooth sample goes to the raw recorder first. It is then converted to the model's
 * input frame and queued on that hand's pump. The pump runs the model on a single-thread executor
 * for that hand and posts punch events to JavaScript. Model loading, input-gate changes and
 * whole-session resets run in order on one control executor, and Bluetooth commands run on the UI
 * thread. Samples reach the model only after the background load publishes the engine, and only
 * while both the pump and the engine input gate are open.
 */
package com.galvolor.taldenia.boxing;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import com.taldenia.appkit.nativeplugin.AppPlatformPlugin;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.galvolor.taldenia.boxing.inference.BoxingHand;
import com.galvolor.taldenia.boxing.inference.BoxingInferenceEngine;
import com.galvolor.taldenia.boxing.inference.GravityFrame;
import com.galvolor.taldenia.boxing.inference.InferenceSamplePump;
import com.galvolor.taldenia.boxing.inference.OnnxBoxingModel;
import com.galvolor.taldenia.boxing.inference.PunchEvent;
import com.galvolor.taldenia.boxing.inference.WorldFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bluetooth alias holds the scan and connect permissions used from Android 12 on, and the
 * location alias holds the permission used for scanning on earlier releases; scanPermissionAlias
 * picks one of the two at run time.
 */
@CapacitorPlugin(
    name = "BoxingSensor",
    permissions = {
        @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}),
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION})
    }
)
public final class BoxingSensorPlugin extends Plugin {
    // Stays null until the background load succeeds. It is written once on the control executor
    // and read from UI, Bluetooth and inference threads, and volatile lets each reader see the
    // published engine without a lock.
    private volatile BoxingInferenceEngine inference;
    // Used as the rejection text by every model-dependent method once loading has failed; while it
    // is still null those methods report that the model is loading.
    private volatile String modelError;
    // A single thread keeps model loading, input-gate changes and full resets in submission order,
    // so a stop queued after a start is applied after it.
    private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor();
    // One single-thread executor per hand keeps that hand's processing and per-hand resets in
    // arrival order, while the two hands run independently of each other.
    private final EnumMap<BoxingHand, ExecutorService> inferenceExecutors = new EnumMap<>(BoxingHand.class);
    // Written only on the control executor during loading and empty until then, so every lookup
    // here allows for a missing pump.
    private final EnumMap<BoxingHand, InferenceSamplePump> inferencePumps = new EnumMap<>(BoxingHand.class);
    // Per-hand sample counters used for recorded and injected samples; every read and write is
    // synchronized on this map.
    private final EnumMap<BoxingHand, Integer> sequences = new EnumMap<BoxingHand, Integer>(BoxingHand.class);
    private BoxingBluetoothCentral bluetooth;
    private SensorRawRecorder rawRecorder;

    @Override
    public void load() {
        super.load();
        rawRecorder = new SensorRawRecorder(getContext());
        // Counters and executors exist for every hand before the Bluetooth central is built, so
        // executorFor has an executor ready for any callback.
        for (BoxingHand hand : BoxingHand.values()) {
            sequences.put(hand, 0);
            inferenceExecutors.put(hand, Executors.newSingleThreadExecutor());
        }
        // Each Bluetooth callback is turned into a plugin event or into work for the inference
        // pipeline; notifications are posted to the UI thread through notifyOnMain.
        bluetooth = new BoxingBluetoothCentral(getContext(), new BoxingBluetoothCentral.Listener() {
            @Override public void onDiscovery(BoxingBluetoothCentral.DiscoveredDevice device) {
                JSObject payload = new JSObject();
                payload.put("id", device.id);
                payload.put("name", device.name);
                payload.put("rssi", device.rssi);
                notifyOnMain("scanResult", payload);
            }
            @Override public void onStatusChanged() { notifyStatus(); }
            @Override public void onSample(BoxingHand hand, BoxingBluetoothCentral.SensorSample sample) {
                processBluetoothSample(hand, sample);
            }
            @Override public void onHandReset(BoxingHand hand) {
                // Before the pumps exist, the engine reset is queued on the hand's executor so it
                // stays in order with that hand's processing; the null check covers a reset that
                // arrives before the model has loaded.
                InferenceSamplePump pump = inferencePumps.get(hand);
                if (pump != null) pump.reset();
                else executorFor(hand).execute(() -> { if (inference != null) inference.reset(hand); });
            }
            @Override public void onError(String message, BoxingHand hand) {
                JSObject payload = new JSObject();
                payload.put("code", "bluetooth-error");
                payload.put("message", message);
                // Errors not tied to a glove arrive with a null hand, and their payload then
                // carries only code and message.
                if (hand != null) payload.put("hand", hand.value());
                notifyOnMain("inferenceError", payload);
            }
            @Override public void onLifecycle(Map<String, Object> payload) {
                notifyOnMain("deviceLifecycle", payload);
                // 模型管线只在“连接已成功”之后才配置为可推理。
                if ("connect_succeeded".equals(payload.get("phase")) && payload.get("hand") != null) {
                    try {
                        // Any exception from this automatic configuration is dropped, so a
                        // connect-success event never fails here; the JS-facing
                        // configureForInference and startInference configure again and report
                        // failures.
                        bluetooth.configureForInference(BoxingHand.fromValue(String.valueOf(payload.get("hand"))));
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        // Loading runs off the UI thread, and notifyStatus runs after both success and failure so
        // JavaScript learns either modelReady or modelError.
        controlExecutor.execute(() -> {
            try {
                BoxingInferenceEngine loadedInference =
                    new BoxingInferenceEngine(new OnnxBoxingModel(getContext()));
                loadedInference.start();
                // 模型首次可用后仍然需要等待 JS 侧发出 start/stop。
                // 默认必须封闭输入门禁，不能因为 ONNX 会话创建成功就把手套采样送入推理。
                loadedInference.setInput(false, null);
                // 根据模型窗口长度为每只手设置推理专用队列。
                // 允许队列暂时保留最多两个模型窗口的采样数据；
                // 积压时跳到最新窗口。
                int windowFrames = loadedInference.metadata().windowFrames;
                // Example: a model whose metadata reports 50 window frames gets pumps that each
                // hold up to 100 samples before the backlog callback logs dropped and retained
                // counts.
                int maxPumpBacklog = windowFrames * 2;
                for (BoxingHand hand : BoxingHand.values()) {
                    // Each pump runs process on its hand's executor, resets the engine for only
                    // its own hand, and logs one line whenever a backlog makes it jump to the
                    // latest window.
                    inferencePumps.put(hand, new InferenceSamplePump(
                        executorFor(hand),
                        windowFrames,
                        maxPumpBacklog,
                        (samples, timestamp) -> process(samples, hand, timestamp),
                        () -> { if (inference != null) inference.reset(hand); },
                        (dropped, retained) -> Log.i(
                            "BoxingInference",
                            "backlog hand=" + hand.value() +
                                " dropped=" + dropped +
                                " retained=" + retained +
                                " action=jump_to_latest_window"
                        )
                    ));
                }
                // Assigned only after every pump is in the map, so a thread that reads a non-null
                // value through this volatile field also sees those pumps; samples that arrive
                // earlier are dropped by the null checks.
                inference = loadedInference;
            } catch (Exception error) {
                // inference stays null, so every model-dependent method keeps rejecting as
                // model-unavailable with this message.
                modelError = error.getMessage();
            }
            notifyStatus();
        });
    }

    @Override protected void handleOnResume() { super.handleOnResume(); if (bluetooth != null) bluetooth.setForeground(true); }
    // Foreground is cleared before the superclass pause runs and set only after the superclass
    // resume has run.
    @Override protected void handleOnPause() { if (bluetooth != null) bluetooth.setForeground(false); super.handleOnPause(); }
    // Bluetooth is torn down first; shutdown then stops the control and per-hand executors from
    // taking new tasks, while tasks already queued may still run.
    @Override protected void handleOnDestroy() { if (bluetooth != null) bluetooth.destroy(); controlExecutor.shutdown(); for (ExecutorService executor : inferenceExecutors.values()) executor.shutdown(); super.handleOnDestroy(); }

    @PluginMethod public void configureConnectionRecovery(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Both scope and bindings are required; a missing left or right binding becomes an
            // empty string, and enabled defaults to false.
            String scope = call.getString("scope"); JSObject raw = call.getObject("bindings"); if (scope == null || raw == null) { call.reject("scope and bindings are required"); return; }
            Map<String, String> bindings = new HashMap<String, String>(); bindings.put("left", raw.optString("left", "")); bindings.put("right", raw.optString("right", ""));
            bluetooth.configureConnectionRecovery(scope, Boolean.TRUE.equals(call.getBoolean("enabled", false)), bindings);
            call.resolve();
        });
    }

    // Status is built on the UI thread, the same thread that builds the snapshots sent by
    // notifyStatus.
    @PluginMethod public void getStatus(PluginCall call) { getActivity().runOnUiThread(() -> call.resolve(status())); }

    @PluginMethod public void getDeviceContext(PluginCall call) {
        // Hands this same call to the AppPlatform plugin, which then resolves or rejects it; the
        // call is rejected here when that plugin is missing or of another type.
        PluginHandle handle = getBridge().getPlugin("AppPlatform");
        if (handle != null && handle.getInstance() instanceof AppPlatformPlugin) {
            ((AppPlatformPlugin) handle.getInstance()).getDeviceContext(call);
        } else {
            call.reject("AppPlatform is unavailable");
        }
    }

    @PluginMethod public void startInference(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The volatile field is read once, so the whole start works on one engine instance
            // even if the field changes meanwhile.
            BoxingInferenceEngine loadedInference = inference; if (loadedInference == null) { call.reject(modelError == null ? "ONNX 模型正在加载" : modelError, "model-unavailable"); return; }
            JSArray rawHands = call.getArray("hands"); EnumMap<BoxingHand, Boolean> requested = new EnumMap<>(BoxingHand.class);
            // Any entry for which fromValue throws is skipped, and a hand listed twice collapses
            // to one EnumMap key; for example ["left","left"] starts only the left hand.
            if (rawHands != null) for (int i = 0; i < rawHands.length(); i++) try { requested.put(BoxingHand.fromValue(rawHands.getString(i)), true); } catch (Exception ignored) {}
            if (requested.isEmpty()) { call.reject("至少需要连接一只手套才能启动推理", "device-not-ready"); return; }
            try {
                // Hands are configured in EnumMap order. If one throws IllegalStateException the
                // call rejects, the hands configured before it stay configured, and no pump is
                // opened.
                for (BoxingHand hand : requested.keySet()) bluetooth.configureForInference(hand);
            } catch (IllegalStateException error) {
                call.reject(error.getMessage(), "device-not-ready");
                return;
            }
            // Only the requested hands' pumps are opened and reset; a hand not named keeps its
            // pump gate as it was.
            for (BoxingHand hand : requested.keySet()) {
                InferenceSamplePump pump = inferencePumps.get(hand);
                // 先打开逐只手的 pump gate 再进入控制线程。
                if (pump != null) {
                    pump.startAccepting();
                    pump.reset();
                }
            }
            // The engine gate opens on the control executor, so it is ordered after loading and
            // after any earlier stop. The call resolves only then, listing the started hands; mode
            // may be null when not given.
            controlExecutor.execute(() -> {
                loadedInference.setInput(
                    true,
                    BoxingInferenceEngine.motionGateMultiplierForMode(call.getString("mode"))
                );
                Log.i("BoxingInference", "started hands=" + requested.keySet() + " model=" + loadedInference.metadata().runId);
                notifyStatus();
                JSObject result = new JSObject();
                result.put("running", true);
                result.put("modelRunId", loadedInference.metadata().runId);
                JSArray startedHands = new JSArray();
                for (BoxingHand hand : requested.keySet()) startedHands.put(hand.value());
                result.put("hands", startedHands);
                call.resolve(result);
            });
        });
    }

    @PluginMethod public void stopInference(PluginCall call) {
        // Pumps close on the calling thread at once, so no new samples are queued while the engine
        // gate closes later on the control executor. Before the model loads the map is empty and
        // the engine check is skipped, yet the call still resolves with running false.
        for (InferenceSamplePump pump : inferencePumps.values()) pump.stopAcceptingAndReset();
        controlExecutor.execute(() -> {
            if (inference != null) inference.setInput(false, null);
            Log.i("BoxingInference", "stopped"); notifyStatus();
            JSObject result = new JSObject(); result.put("running", false); call.resolve(result);
        });
    }

    @PluginMethod public void reset(PluginCall call) {
        // A missing hand means both hands, while an unrecognised name rejects as invalid-hand
        // before anything is reset.
        final BoxingHand hand; try { String raw = call.getString("hand"); hand = raw == null ? null : BoxingHand.fromValue(raw); }
        catch (IllegalArgumentException error) { call.reject(error.getMessage(), "invalid-hand"); return; }
        if (hand == null) {
            for (InferenceSamplePump pump : inferencePumps.values()) pump.reset();
            // A full reset runs on the control executor, after any queued start or stop.
            controlExecutor.execute(() -> resetInference(call, null));
        } else {
            InferenceSamplePump pump = inferencePumps.get(hand);
            if (pump != null) pump.reset();
            // A one-hand reset runs on that hand's executor, so it takes effect after that hand's
            // already queued samples are processed.
            executorFor(hand).execute(() -> resetInference(call, hand));
        }
    }

    @PluginMethod public void setInferenceInput(PluginCall call) {
        BoxingInferenceEngine loadedInference = inference;
        if (loadedInference == null) {
            call.reject(modelError == null ? "ONNX 模型正在加载" : modelError, "model-unavailable");
            return;
        }
        // Unlike startInference, this toggles every hand's pump and configures no device; with no
        // arguments, enabled is false and mode is "default", so a bare call closes input.
        boolean enabled = call.getBoolean("enabled", false);
        String mode = call.getString("mode", "default");
        for (InferenceSamplePump pump : inferencePumps.values()) {
            if (enabled) pump.startAccepting();
            else pump.stopAcceptingAndReset();
        }
        controlExecutor.execute(() -> {
            loadedInference.setInput(
                enabled,
                BoxingInferenceEngine.motionGateMultiplierForMode(mode)
            );
            notifyStatus();
            JSObject result = new JSObject();
            // running reflects the engine's own run state, which is separate from the input gate
            // reported beside it.
            result.put("running", loadedInference.isRunning());
            result.put("inputEnabled", enabled);
            call.resolve(result);
        });
    }

    @PluginMethod public void injectSample(PluginCall call) {
        final BoxingInferenceEngine loadedInference = inference;
        if (loadedInference == null) { call.reject(modelError == null ? "ONNX 模型正在加载" : modelError, "model-unavailable"); return; }
        // channels keeps the raw six values for the recorder, while modelChannels holds what the
        // model receives; both refer to the same array when the model needs no conversion.
        final BoxingHand hand; float[] channels = new float[6], modelChannels = channels;
        // Exactly six channels are required. World6, gravity9 and impulse models also need roll,
        // pitch and yaw to convert them before queueing, as Bluetooth samples are.
        try { hand = BoxingHand.fromValue(call.getString("hand")); JSArray raw = call.getArray("channels"); if (raw == null || raw.length() != 6) throw new IllegalArgumentException("channels 必须包含六个数值"); for (int i = 0; i < 6; i++) channels[i] = (float) raw.getDouble(i);
            // World6 converts through WorldFrame with arguments in roll, pitch, yaw order, while
            // gravity9 and impulse use GravityFrame in yaw, pitch, roll order, matching
            // processBluetoothSample.
            if (loadedInference.metadata().isWorld6() || loadedInference.metadata().isGravity9() || loadedInference.metadata().isImpulse()) {
                Double roll = call.getDouble("roll"), pitch = call.getDouble("pitch"), yaw = call.getDouble("yaw");
                if (roll == null || pitch == null || yaw == null) throw new IllegalArgumentException((loadedInference.metadata().isWorld6() ? "world6" : "gravity9") + " 推理需要 roll、pitch、yaw 姿态数据");
                modelChannels = loadedInference.metadata().isWorld6() ? WorldFrame.transform(channels, roll, pitch, yaw) : GravityFrame.channels(channels, yaw, pitch, roll);
            }
        } catch (IllegalArgumentException | JSONException error) { call.reject(error.getMessage(), "invalid-sample"); return; }
        // Without a timestamp the wall clock in milliseconds is used, and the same value fills
        // both the received and reconstructed timestamps in the recording.
        Double timestampValue = call.getDouble("timestamp"); final double timestamp = timestampValue == null ? System.currentTimeMillis() : timestampValue;
        final float[] samples = modelChannels;
        // The counter advances on every accepted injection, even with the recorder absent, and the
        // number is returned; after a reset, the first injected left sample gets 1.
        final int sequence = nextSequence(hand);
        SensorRawRecorder recorder = rawRecorder;
        if (recorder != null) recorder.append(hand, sequence, timestamp, timestamp, channels, "injected");
        InferenceSamplePump pump = inferencePumps.get(hand);
        // The sample is queued even while input is off; if it reaches process while the engine
        // gate is closed, process drops it.
        if (pump != null) pump.enqueue(samples, timestamp);
        else executorFor(hand).execute(() -> process(samples, hand, timestamp));
        // accepted means the sample was recorded and queued, not that the model has run on it.
        JSObject result = new JSObject(); result.put("accepted", true); result.put("sequence", sequence); call.resolve(result);
    }

    @PluginMethod public void startScan(PluginCall call) {
        // Without the permission, the same call is parked and resumes in
        // onBluetoothPermissionResult once the user answers.
        String permission = scanPermissionAlias(); if (getPermissionState(permission) != PermissionState.GRANTED) {
            requestPermissionForAlias(permission, call, "onBluetoothPermissionResult"); return;
        }
        beginScan(call);
    }
    @PermissionCallback private void onBluetoothPermissionResult(PluginCall call) {
        if (getPermissionState(scanPermissionAlias()) != PermissionState.GRANTED) {
            // A denial is reported twice, as a scan_stopped lifecycle event with
            // bluetooth_permission_denied and as a rejected call.
            JSObject lifecycle = new JSObject(); lifecycle.put("phase", "scan_stopped"); lifecycle.put("errorCode", "bluetooth_permission_denied"); notifyOnMain("deviceLifecycle", lifecycle);
            call.reject("请允许应用使用蓝牙后再扫描手套", "bluetooth-permission-denied"); return;
        }
        beginScan(call);
    }
    // Resolves with stopped true even when the Bluetooth central does not exist.
    @PluginMethod public void stopScan(PluginCall call) { getActivity().runOnUiThread(() -> { if (bluetooth != null) bluetooth.stopScan(); JSObject result = new JSObject(); result.put("stopped", true); call.resolve(result); }); }

    @PluginMethod public void restoreKnownDevices(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Entries that read as empty strings are dropped before the lookup; the reply lists
            // only the devices the central returns, in its order.
            JSArray raw = call.getArray("ids"); List<String> ids = new ArrayList<String>(); if (raw != null) for (int i = 0; i < raw.length(); i++) { String id = raw.optString(i, ""); if (!id.isEmpty()) ids.add(id); }
            JSArray devices = new JSArray(); if (bluetooth != null) for (BoxingBluetoothCentral.DiscoveredDevice device : bluetooth.restoreKnownDevices(ids)) { JSObject payload = new JSObject(); payload.put("id", device.id); payload.put("name", device.name); payload.put("rssi", device.rssi); devices.put(payload); }
            JSObject result = new JSObject(); result.put("devices", devices); call.resolve(result);
        });
    }

    @PluginMethod public void connect(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            BoxingHand hand = null; String id = call.getString("id");
            // The hand is parsed first, then the id is checked, then the connect request is sent.
            // On failure a connect_failed lifecycle event is sent, carrying hand and deviceUuid
            // only when they were parsed or given.
            try { hand = BoxingHand.fromValue(call.getString("hand")); if (id == null || id.isEmpty()) throw new IllegalArgumentException("id 不能为空"); bluetooth.connect(id, hand); JSObject result = new JSObject(); result.put("accepted", true); result.put("hand", hand.value()); call.resolve(result); }
            catch (IllegalArgumentException | IllegalStateException error) { JSObject lifecycle = new JSObject(); lifecycle.put("phase", "connect_failed"); if (hand != null) lifecycle.put("hand", hand.value()); if (id != null && !id.isEmpty()) lifecycle.put("deviceUuid", id); lifecycle.put("errorCode", "connect_request_failed"); lifecycle.put("reason", error.getMessage()); notifyOnMain("deviceLifecycle", lifecycle); call.reject(error.getMessage(), "bluetooth-connect-failed"); }
        });
    }
    @PluginMethod public void disconnect(PluginCall call) {
        // A missing or unknown hand rejects as invalid-hand; dismiss below follows the same
        // pattern.
        getActivity().runOnUiThread(() -> { try { BoxingHand hand = BoxingHand.fromValue(call.getString("hand")); bluetooth.disconnect(hand); JSObject result = new JSObject(); result.put("accepted", true); result.put("hand", hand.value()); call.resolve(result); } catch (IllegalArgumentException error) { call.reject(error.getMessage(), "invalid-hand"); } });
    }
    @PluginMethod public void dismiss(PluginCall call) {
        getActivity().runOnUiThread(() -> { try { BoxingHand hand = BoxingHand.fromValue(call.getString("hand")); bluetooth.dismiss(hand); JSObject result = new JSObject(); result.put("accepted", true); result.put("hand", hand.value()); call.resolve(result); } catch (IllegalArgumentException error) { call.reject(error.getMessage(), "invalid-hand"); } });
    }

    @PluginMethod public void resetConnections(PluginCall call) { getActivity().runOnUiThread(() -> { bluetooth.resetConnections(); JSObject result = new JSObject(); result.put("reset", true); call.resolve(result); }); }

    // Lets JavaScript configure a single connected hand; an unknown hand and a device that is not
    // ready both reject as device-not-ready.
    @PluginMethod public void configureForInference(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                BoxingHand hand = BoxingHand.fromValue(call.getString("hand"));
                bluetooth.configureForInference(hand);
                JSObject result = new JSObject();
                result.put("accepted", true);
                result.put("hand", hand.value());
                call.resolve(result);
            } catch (IllegalArgumentException | IllegalStateException error) {
                call.reject(error.getMessage(), "device-not-ready");
            }
        });
    }

    @PluginMethod public void startRawRecording(PluginCall call) {
        String sessionId = call.getString("sessionId");
        // An empty sessionId is rejected before the recorder is touched; after a successful start,
        // the status event reports rawRecording as true.
        if (sessionId == null || sessionId.isEmpty()) {
            call.reject("sessionId 不能为空", "invalid-session-id");
            return;
        }
        try {
            SensorRawRecorder recorder = rawRecorder;
            if (recorder == null) throw new IllegalStateException("原始传感器录制器尚未初始化");
            recorder.start(sessionId);
            notifyStatus();
            JSObject result = new JSObject();
            result.put("recording", true);
            result.put("sessionId", sessionId);
            call.resolve(result);
        } catch (IOException | IllegalStateException error) {
            call.reject(error.getMessage(), "raw-recording-start-failed");
        }
    }

    @PluginMethod public void stopRawRecording(PluginCall call) {
        try {
            SensorRawRecorder recorder = rawRecorder;
            // A missing recorder and a stop that returns no result both resolve with recording
            // false and no file fields.
            SensorRawRecorder.Result result = recorder == null ? null : recorder.stop();
            notifyStatus();
            if (result == null) {
                JSObject empty = new JSObject();
                empty.put("recording", false);
                call.resolve(empty);
                return;
            }
            JSObject payload = new JSObject();
            payload.put("sessionId", result.sessionId);
            payload.put("fileUri", result.fileUri);
            payload.put("fileName", result.fileName);
            payload.put("size", result.size);
            payload.put("sha256", result.sha256);
            payload.put("sampleCount", result.sampleCount);
            payload.put("startedAt", result.startedAt);
            payload.put("endedAt", result.endedAt);
            // compression and contentType are fixed strings set here, not values read from the
            // recorder's result.
            payload.put("compression", "zlib");
            payload.put("contentType", "application/octet-stream");
            call.resolve(payload);
        } catch (IOException error) {
            call.reject(error.getMessage(), "raw-recording-stop-failed");
        }
    }

    @PluginMethod public void deleteRawRecording(PluginCall call) {
        String fileUri = call.getString("fileUri");
        // An empty or missing fileUri is rejected before the recorder is touched.
        if (fileUri == null || fileUri.isEmpty()) {
            call.reject("fileUri 不能为空", "invalid-file-uri");
            return;
        }
        try {
            SensorRawRecorder recorder = rawRecorder;
            if (recorder == null) throw new IllegalStateException("原始传感器录制器尚未初始化");
            recorder.remove(fileUri);
            JSObject result = new JSObject();
            result.put("deleted", true);
            call.resolve(result);
        } catch (IOException | IllegalStateException error) {
            call.reject(error.getMessage(), "raw-recording-delete-failed");
        }
    }

    // Runs on the hand's executor and rechecks the gate, because samples queued before a stop can
    // still arrive. Each event from submit is posted as punchEvent, and any exception becomes an
    // inference-failed event for that hand.
    private void process(float[] channels, BoxingHand hand, double timestamp) {
        BoxingInferenceEngine loadedInference = inference;
        if (loadedInference == null || !loadedInference.isInputEnabled()) return;
        try { for (PunchEvent event : loadedInference.submit(channels, hand, timestamp)) notifyOnMain("punchEvent", event.toMap()); }
        catch (Exception error) { JSObject payload = new JSObject(); payload.put("code", "inference-failed"); payload.put("message", error.getMessage()); payload.put("hand", hand.value()); notifyOnMain("inferenceError", payload); }
    }

    // Runs on the Bluetooth callback thread and records every sample before the gate check, so raw
    // recording works even while inference is off or the model is unavailable.
    private void processBluetoothSample(BoxingHand hand, BoxingBluetoothCentral.SensorSample sample) {
        SensorRawRecorder recorder = rawRecorder;
        if (recorder != null) recorder.append(hand, nextSequence(hand), sample.receivedTimestamp, sample.reconstructedTimestamp, sample.channels, "bluetooth");
        BoxingInferenceEngine loadedInference = inference;
        if (loadedInference == null || !loadedInference.isInputEnabled()) return;
        float[] channels = sample.channels;
        // A conversion that throws IllegalArgumentException sends an invalid-sample event and
        // drops the sample; a model in none of these formats gets the raw six channels.
        try {
            // 按模型输入格式转换原始 channels 后再送入推理。
            if (loadedInference.metadata().isWorld6()) channels = WorldFrame.transform(channels, sample.roll, sample.pitch, sample.yaw);
            else if (loadedInference.metadata().isGravity9() || loadedInference.metadata().isImpulse())
                channels = GravityFrame.channels(channels, sample.yaw, sample.pitch, sample.roll);
        } catch (IllegalArgumentException error) {
            JSObject payload = new JSObject(); payload.put("code", "invalid-sample"); payload.put("message", error.getMessage()); payload.put("hand", hand.value()); notifyOnMain("inferenceError", payload); return;
        }
        InferenceSamplePump pump = inferencePumps.get(hand);
        // The model is given the reconstructed timestamp, while the recorder keeps both
        // timestamps; without a pump the sample is dropped.
        if (pump != null) pump.enqueue(channels, sample.reconstructedTimestamp);
        // 回调线程不执行推理，样本交给逐手的推理线程处理。
    }

    private void beginScan(PluginCall call) { getActivity().runOnUiThread(() -> { try { bluetooth.startScan(); JSObject result = new JSObject(); result.put("started", true); call.resolve(result); } catch (IllegalStateException | SecurityException error) { JSObject lifecycle = new JSObject(); lifecycle.put("phase", "scan_stopped"); lifecycle.put("errorCode", "scan_failed"); lifecycle.put("reason", error.getMessage()); notifyOnMain("deviceLifecycle", lifecycle); call.reject(error.getMessage(), "bluetooth-unavailable"); } }); }
    // Android 12 (API level S) and later use the bluetooth alias; earlier releases use location.
    private String scanPermissionAlias() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "location"; }

    // Resets the engine, then zeroes the counters so the next nextSequence returns 1; a null hand
    // is passed to the engine as it is and zeroes both counters.
    private void resetInference(PluginCall call, BoxingHand hand) {
        if (inference != null) inference.reset(hand);
        synchronized (sequences) {
            if (hand == null) for (BoxingHand item : BoxingHand.values()) sequences.put(item, 0);
            else sequences.put(hand, 0);
        }
        JSObject result = new JSObject(); result.put("reset", true); call.resolve(result);
    }

    private ExecutorService executorFor(BoxingHand hand) { return inferenceExecutors.get(hand); }
    // Increments and returns under the same lock; a counter at 4 becomes 5 and 5 is returned.
    private int nextSequence(BoxingHand hand) {
        synchronized (sequences) {
            int value = sequences.get(hand) + 1; sequences.put(hand, value); return value;
        }
    }

    // Built from a single read of inference; recovery fields appear only when the Bluetooth
    // central exists.
    private JSObject status() {
        BoxingInferenceEngine loadedInference = inference; JSObject payload = new JSObject();
        payload.put("bluetoothState", bluetooth == null ? "unknown" : bluetooth.bluetoothState());
        payload.put("scanning", bluetooth != null && bluetooth.isScanning());
        if (bluetooth != null) {
            payload.put("recoveryScope", bluetooth.recoveryScope());
            payload.put("recoveryBindings", new JSONObject(bluetooth.recoveryBindings()));
            payload.put("recoveryBlockedHands", new JSArray(new ArrayList<>(bluetooth.recoveryBlockedHands())));
            payload.put("recoveryDismissedHands", new JSArray(new ArrayList<>(bluetooth.recoveryDismissedHands())));
        }
        payload.put("modelReady", loadedInference != null);
        payload.put("inferenceRunning", loadedInference != null && loadedInference.isRunning());
        payload.put("inferenceInputEnabled", loadedInference != null && loadedInference.isInputEnabled());
        payload.put("inferenceMode", loadedInference == null ? "default" : loadedInference.inputMode());
        SensorRawRecorder recorder = rawRecorder;
        payload.put("rawRecording", recorder != null && recorder.isRecording()); payload.put("left", handStatus(BoxingHand.LEFT)); payload.put("right", handStatus(BoxingHand.RIGHT));
        if (loadedInference != null) { payload.put("modelRunId", loadedInference.metadata().runId); payload.put("modelSmoke", loadedInference.metadata().smoke); }
        if (modelError != null) payload.put("modelError", modelError); return payload;
    }
    private JSObject handStatus(BoxingHand hand) {
        // Without a hand status only disconnected is reported; each optional field is added only
        // when it is non-null.
        JSObject payload = new JSObject(); BoxingBluetoothCentral.HandStatus status = bluetooth == null ? null : bluetooth.handStatus(hand);
        if (status == null) { payload.put("status", "disconnected"); return payload; }
        payload.put("status", status.status); payload.put("id", status.id); payload.put("name", status.name); if (status.rssi != null) payload.put("rssi", status.rssi); payload.put("sequence", status.sequence); if (status.batteryPercent != null) payload.put("batteryPercent", status.batteryPercent); if (status.batteryRaw != null) payload.put("batteryRaw", status.batteryRaw); if (status.hardwareMac != null) payload.put("hardwareMac", status.hardwareMac); if (status.sampleRate != null) payload.put("sampleRate", status.sampleRate); if (status.axisMode != null) payload.put("axisMode", status.axisMode); if (status.error != null) payload.put("error", status.error); return payload;
    }
    // The snapshot is taken when the UI thread runs the post, not when notifyStatus is called.
    private void notifyStatus() { getActivity().runOnUiThread(() -> notifyListeners("deviceStatus", status())); }
    // Copies each map entry into a JSObject, then posts it through the JSObject overload.
    private void notifyOnMain(String eventName, Map<String, Object> values) { JSObject payload = new JSObject(); for (Map.Entry<String, Object> entry : values.entrySet()) payload.put(entry.getKey(), entry.getValue()); notifyOnMain(eventName, payload); }
    private void notifyOnMain(String eventName, JSObject data) { getActivity().runOnUiThread(() -> notifyListeners(eventName, data)); }
}
