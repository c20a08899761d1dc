/*
 * Runs the Android Bluetooth LE side of a two-glove sensor setup. It scans for advertisers whose
 * names pass isSupportedDeviceName, connects one device per BoxingHand over GATT, subscribes to
 * its notify characteristic and turns the byte stream into SensorSample objects for the Listener.
 * Platform callbacks are re-posted to a main-looper Handler, so their work on the maps and on
 * ContextState runs on that thread. Each connection has a ContextState keyed by address in
 * contexts, and assignments maps each hand to an address; valid() checks both before a queued
 * callback may act. A 500 ms tick drives scanning, reconnects chosen by GloveRecoveryPolicy,
 * battery requests and RSSI reads, while scan generations and retire() stop stale callbacks from
 * touching newer state.
 */
package com.galvolor.taldenia.boxing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.galvolor.taldenia.boxing.inference.BoxingHand;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class BoxingBluetoothCentral {
    /**
     * Receives all outward events. Calls come from main-looper callbacks and from whichever thread
     * calls the public methods, such as connect or disconnect.
     */
    interface Listener {
        void onDiscovery(DiscoveredDevice device);
        void onStatusChanged();
        void onSample(BoxingHand hand, SensorSample sample);
        void onHandReset(BoxingHand hand);

        /**
         * Gets the map built by lifecycle(), with keys such as phase, recoveryScope, hand,
         * deviceUuid, rssi and the battery values.
         */
        void onLifecycle(Map<String, Object> event);

        /**
         * hand is null for scan-wide failures such as onScanFailed.
         */
        void onError(String message, BoxingHand hand);
    }

    /**
     * Immutable advertiser snapshot passed to onDiscovery or returned by restoreKnownDevices; id
     * is the adapter address string.
     */
    static final class DiscoveredDevice {
        final String id;
        final String name;
        final Integer rssi;
        DiscoveredDevice(String id, String name, Integer rssi) {
            this.id = id;
            this.name = name;
            this.rssi = rssi;
        }
    }

    /**
     * channels holds the six values built by RealtimeSample. receivedTimestamp is the wall-clock
     * millisecond time of the notification, and reconstructedTimestamp is the 10 ms-spaced time
     * from handleCharacteristic.
     */
    static final class SensorSample {
        final float[] channels;
        final double roll;
        final double pitch;
        final double yaw;
        final double receivedTimestamp;
        final double reconstructedTimestamp;
        SensorSample(float[] channels, double roll, double pitch, double yaw, double receivedTimestamp, double reconstructedTimestamp) {
            this.channels = channels;
            this.roll = roll;
            this.pitch = pitch;
            this.yaw = yaw;
            this.receivedTimestamp = receivedTimestamp;
            this.reconstructedTimestamp = reconstructedTimestamp;
        }
    }

    /**
     * Copies ContextState fields when built, so it does not follow later changes to the
     * connection; name becomes "" when no advertised name is stored.
     */
    static final class HandStatus {
        final String status;
        final String id;
        final String name;
        final Integer rssi;
        final int sequence;
        final Integer batteryPercent;
        final Integer batteryRaw;
        final String hardwareMac;
        final Integer sampleRate;
        final Integer axisMode;
        final String error;

        HandStatus(ContextState state, Integer rssi, String name) {
            this.status = state.status;
            this.id = state.device.getAddress();
            this.name = name == null ? "" : name;
            this.rssi = rssi;
            this.sequence = state.sequence;
            this.batteryPercent = state.batteryPercent;
            this.batteryRaw = state.batteryRaw;
            this.hardwareMac = state.hardwareMac;
            this.sampleRate = state.sampleRate;
            this.axisMode = state.axisMode;
            this.error = state.error;
        }
    }

    /**
     * Standard descriptor that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE to turn
     * on notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Age after which refreshScan stops and restarts a running scan through rearmPhysicalScan.
     */
    private static final long SCAN_CYCLE_MS = 25_000;
    /**
     * Matches names starting with "WT" in any case, or containing "taldenia". For example, "wt901"
     * and "My TALDENIA" both match.
     */
    static boolean isSupportedDeviceName(String value) {
        return value != null
                && (value.length() >= 2 && value.regionMatches(true, 0, "WT", 0, 2)
                || value.toLowerCase(Locale.ROOT).contains("taldenia"));
    }
    /**
     * Service, notify and write UUID sets tried in this order by onServicesDiscovered. The first
     * service found with both characteristics is used.
     */
    private static final Profile[] PROFILES = new Profile[]{
            new Profile("0000FFE5-0000-1000-8000-00805F9A34FB", "0000FFE4-0000-1000-8000-00805F9A34FB", "0000FFE9-0000-1000-8000-00805F9A34FB"),
            new Profile("49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-1E4D-4BD9-BA61-23C647249616", "49535343-8841-43F4-A8D4-ECBE34729BB3")
    };

    private final Context context;
    private final Listener listener;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Address to device, filled by scan results and by restoreKnownDevices; only resetConnections
     * clears it.
     */
    private final Map<String, BluetoothDevice> discovered = new HashMap<>();
    private final Map<String, Integer> signalStrength = new HashMap<>();
    private final Map<String, String> advertisedNames = new HashMap<>();
    /**
     * Addresses seen since the latest scan start. It is cleared on every start or re-arm and when
     * the adapter leaves poweredOn, so connect and tick only act on devices that are advertising
     * now.
     */
    private final Set<String> currentScanIds = new HashSet<>();
    private final Map<String, ContextState> contexts = new HashMap<>();
    /**
     * Can outlive its context: retire removes the entry from contexts but not from here, so a hand
     * may point to an address that has no ContextState.
     */
    private final EnumMap<BoxingHand, String> assignments = new EnumMap<>(BoxingHand.class);
    private boolean scanning;
    private boolean foreground = true;
    private ScanCallback activeScanCallback;
    /**
     * Raised on every stop and start; each ScanCallback captures its value, and results from an
     * older one are ignored.
     */
    private long scanGeneration;
    private long scanStartedAt;
    /**
     * Elapsed-realtime moment before which refreshScan will not start a new scan after a failure.
     */
    private long scanRetryAt;
    /**
     * Set by startScan. It keeps scanning on even when no hand needs recovery.
     */
    private boolean scanRequested;
    private boolean recoveryEnabled;
    private String recoveryScope = "";
    /**
     * Replaced whole by configureConnectionRecovery; the empty map means no bindings until that is
     * called.
     */
    private GloveRecoveryPolicy recovery = new GloveRecoveryPolicy(new HashMap<String, String>());
    /**
     * One shared Runnable so that removeCallbacks(ticker) cancels any pending tick before a new
     * one is posted.
     */
    private final Runnable ticker = this::tick;
    private final BroadcastReceiver adapterState = new BroadcastReceiver() {
        @Override public void onReceive(Context receiverContext, Intent intent) {
            // Re-reads the state through bluetoothState instead of the intent extras. Anything but
            // poweredOn, including lost permission, stops scanning and retires every connection;
            // turning on lets the policy resume.
            if (!"poweredOn".equals(bluetoothState())) {
                stopPhysicalScan();
                currentScanIds.clear();
                // Iterates over a copy because retire removes entries from contexts, which would
                // break iteration of the live map.
                for (ContextState state : new ArrayList<>(contexts.values())) retire(state);
            } else recovery.resume();
            tick();
            listener.onStatusChanged();
        }
    };

    /**
     * The adapter stays null when no BluetoothManager exists, which bluetoothState reports as
     * unsupported. The receiver registered here is removed only in destroy.
     */
    BoxingBluetoothCentral(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        BluetoothManager manager = this.context.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
        this.context.registerReceiver(adapterState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Keeps the dismissed hands only when the scope is unchanged. A new scope, or disabling
     * recovery, retires all connections, clears hand assignments and the user scan request before
     * a fresh policy is built from the bindings.
     */
    void configureConnectionRecovery(String scope, boolean enabled, Map<String, String> bindings) {
        Set<String> dismissed = scope.equals(recoveryScope) ? new HashSet<>(recovery.dismissed) : new HashSet<>();
        if (!scope.equals(recoveryScope) || !enabled) {
            for (ContextState state : new ArrayList<>(contexts.values())) retire(state);
            assignments.clear();
            scanRequested = false;
        }
        recoveryScope = scope;
        recoveryEnabled = enabled;
        HashMap<String, String> complete = new HashMap<>();
        for (String hand : GloveRecoveryPolicy.HANDS) {
            // Every hand in HANDS gets an entry, with "" when none is bound. Upper-casing matters
            // because checkBluetoothAddress accepts only upper-case hex, and device addresses
            // compare as upper-case strings.
            complete.put(hand, bindings.getOrDefault(hand, "").toUpperCase(Locale.ROOT));
        }
        recovery = new GloveRecoveryPolicy(complete);
        recovery.seedDismissed(dismissed);
        for (String hand : GloveRecoveryPolicy.HANDS) {
            String target = recovery.target(hand);
            // A bound value that is not a valid address blocks that hand, so refreshScan and tick
            // skip it.
            if (target != null && !BluetoothAdapter.checkBluetoothAddress(target)) {
                recovery.blocked.add(hand);
            }
        }
        tick();
        listener.onStatusChanged();
    }

    String recoveryScope() { return recoveryScope; }
    Map<String, String> recoveryBindings() { return new HashMap<>(recovery.bindings); }
    Set<String> recoveryBlockedHands() { return new HashSet<>(recovery.blocked); }
    Set<String> recoveryDismissedHands() { return new HashSet<>(recovery.dismissed); }
    /**
     * Resets each battery tracker and clears shown battery values in both directions. Going to the
     * background keeps only connected links and stops the scan; coming back resumes the policy and
     * restarts ticking.
     */
    void setForeground(boolean enabled) {
        foreground = enabled;
        // Cancels the pending tick; when enabled it is re-posted by the tick call below, and in
        // the background no tick runs, so battery and RSSI polling pause.
        handler.removeCallbacks(ticker);
        for (ContextState state : new ArrayList<>(contexts.values())) {
            state.battery.reset();
            state.batteryPercent = null;
            state.batteryRaw = null;
            if (!enabled && !"connected".equals(state.status)) retire(state);
        }
        if (enabled) {
            recovery.resume();
            tick();
        } else stopPhysicalScan();
        listener.onStatusChanged();
    }

    /**
     * Clearing foreground first makes queued scan results and ticks bail out.
     * removeCallbacksAndMessages(null) drops pending ticks, connection timeouts, queued commands
     * and posted callbacks.
     */
    void destroy() {
        foreground = false;
        handler.removeCallbacksAndMessages(null);
        stopPhysicalScan();
        for (ContextState state : new ArrayList<>(contexts.values())) retire(state);
        context.unregisterReceiver(adapterState);
    }
    /**
     * True only while this state is still the map entry for its address, its hand is still
     * assigned to that address, and retire has not run on it.
     */
    private boolean valid(ContextState state) {
        return contexts.get(state.device.getAddress()) == state
                && state.device.getAddress().equals(assignments.get(state.hand))
                && !state.disconnectRequested;
    }

    /**
     * Maps a GATT callback to its live state; a callback from a closed or replaced BluetoothGatt
     * returns null because state.gatt must be the same object.
     */
    private ContextState current(BluetoothGatt gatt) {
        ContextState state = contexts.get(gatt.getDevice().getAddress());
        return state != null && valid(state) && state.gatt == gatt ? state : null;
    }

    /**
     * Marks the state first so valid() is false for any lambda still holding it, such as the
     * timeout or configureForInference commands. It then drops parser and battery data, cancels
     * the timeout and closes the link; assignments are left unchanged.
     */
    private void retire(ContextState state) {
        state.disconnectRequested = true;
        contexts.remove(state.device.getAddress());
        state.parser.reset();
        state.battery.reset();
        if (state.timeout != null) handler.removeCallbacks(state.timeout);
        BluetoothGatt gatt = state.gatt;
        state.gatt = null;
        if (gatt != null) {
            // The SecurityException is caught so close() still runs when the connect permission
            // has been withdrawn.
            try { gatt.disconnect(); } catch (SecurityException ignored) {}
            gatt.close();
        }
        listener.onHandReset(state.hand);
    }

    private void stopPhysicalScan() {
        // The guard makes repeated calls emit scan_stopped only once per scan.
        if (!scanning) return;
        scanning = false;
        ++scanGeneration;
        try {
            if (adapter != null && adapter.isEnabled()) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) scanner.stopScan(activeScanCallback);
            }
        } catch (SecurityException ignored) {
        }
        lifecycle("scan_stopped", null, null, null);
    }

    /**
     * Stops and restarts without checking scanning and without a scan_started event. Because
     * currentScanIds is cleared, devices must advertise again before tick reconnects to them. A
     * failed start leaves scanning false with the 30 s retry delay.
     */
    private void rearmPhysicalScan() {
        try {
            if (adapter != null && adapter.isEnabled()) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) scanner.stopScan(activeScanCallback);
            }
        } catch (SecurityException ignored) {
        }
        scanning = false;
        try {
            currentScanIds.clear();
            activeScanCallback = makeScanCallback(++scanGeneration);
            scanner().startScan(activeScanCallback);
            scanning = true;
            scanStartedAt = SystemClock.elapsedRealtime();
            Log.d("BoxingBluetoothCentral", "BLE scan watchdog re-armed");
        } catch (RuntimeException exception) {
            scanRetryAt = SystemClock.elapsedRealtime() + 30_000;
            lifecycle("scan_stopped", null, "scan_failed", exception.getMessage());
        }
    }

    private boolean hasScanPermission() {
        // From Android 12 scanning needs BLUETOOTH_SCAN, before that fine location; both cases
        // also need the state permission.
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION;
        return hasBluetoothStatePermission()
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void refreshScan() {
        // needsScan turns true if any hand has a target that is neither blocked nor dismissed and
        // has no connected state. Example: left connected and right dismissed gives false, so
        // scanning then depends only on scanRequested.
        boolean needsScan = false;
        for (BoxingHand hand : BoxingHand.values()) {
            // An unassigned hand gives contexts.get(null), which is null here and counts as not
            // connected.
            ContextState state = contexts.get(assignments.get(hand));
            needsScan |= recovery.target(hand.value()) != null
                    && !recovery.blocked.contains(hand.value())
                    && !recovery.dismissed.contains(hand.value())
                    && (state == null || !"connected".equals(state.status));
        }
        boolean shouldScan = foreground && (scanRequested || (recoveryEnabled && needsScan))
                && hasScanPermission() && "poweredOn".equals(bluetoothState());
        if (!shouldScan) {
            stopPhysicalScan();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Restart long-running scans periodically so the system does not throttle them.
        if (scanning && now - scanStartedAt >= SCAN_CYCLE_MS) rearmPhysicalScan();
        // Example: a failure at t=1000 sets scanRetryAt to 31000, and every call before then
        // returns here.
        if (scanning || now < scanRetryAt) return;
        try {
            currentScanIds.clear();
            activeScanCallback = makeScanCallback(++scanGeneration);
            scanner().startScan(activeScanCallback);
            scanning = true;
            scanStartedAt = now;
            lifecycle("scan_started", null, null, null);
            listener.onStatusChanged();
        } catch (RuntimeException exception) {
            scanRetryAt = now + 30_000;
            lifecycle("scan_stopped", null, "scan_failed", exception.getMessage());
        }
    }

    /**
     * Runs on the main looper. It removes itself first so that only one tick is pending, then
     * refreshes the scan, starts reconnects, and polls battery and RSSI for connected hands.
     */
    private void tick() {
        handler.removeCallbacks(ticker);
        if (!foreground) return;
        long now = SystemClock.elapsedRealtime();
        refreshScan();
        if (recoveryEnabled && hasScanPermission() && "poweredOn".equals(bluetoothState())) {
            for (BoxingHand hand : BoxingHand.values()) {
                String target = recovery.target(hand.value());
                ContextState state = contexts.get(assignments.get(hand));
                // A reconnect needs the policy to allow it now, the target to be in the current
                // scan results and known as a device, and the hand to be neither connected nor
                // connecting.
                if (recovery.ready(hand.value(), now)
                        && currentScanIds.contains(target)
                        && discovered.containsKey(target)
                        && (state == null || (!"connected".equals(state.status) && !"connecting".equals(state.status)))) {
                    String nameHand = GloveRecoveryPolicy.nameHand(advertisedNames.get(target));
                    // A name that points to the other hand blocks this hand in the policy instead
                    // of connecting, and the error goes to the listener.
                    if (nameHand != null && !nameHand.equals(hand.value())) {
                        recovery.blocked.add(hand.value());
                        listener.onError("设备名称与所选左右手不符，请重新选择", hand);
                        lifecycle("recovery_blocked", null, discovered.get(target),
                                "wrong_hand", null);
                    } else {
                        beginConnection(discovered.get(target), hand);
                    }
                }
            }
        }
        for (ContextState state : new ArrayList<>(contexts.values())) {
            // Only live, connected states are polled; connecting or failed ones are skipped.
            if (!valid(state) || !"connected".equals(state.status)) continue;
            Integer previousRaw = state.batteryRaw;
            if (state.battery.shouldRequest(now)) {
                // Battery level read request.
                write(state, new byte[]{(byte) 0xFF, (byte) 0xAA, 0x27, 0x64, 0x00});
            }
            // Copies the battery tracker's value on every tick, and fires onStatusChanged only
            // when the raw value changed.
            state.batteryRaw = state.battery.raw;
            state.batteryPercent = state.batteryRaw == null ? null : batteryPercent(state.batteryRaw);
            if (!Objects.equals(previousRaw, state.batteryRaw)) listener.onStatusChanged();
            // nextRssiAt starts at 0, so the first tick reads at once and later reads come every 5
            // s; the result arrives in onReadRemoteRssi.
            if (now >= state.nextRssiAt) {
                state.nextRssiAt = now + 5_000;
                try { state.gatt.readRemoteRssi(); } catch (SecurityException ignored) {}
            }
        }
        // Re-posts every 500 ms while there is anything to watch. Otherwise ticking stops until a
        // public method or the adapter receiver calls tick again.
        if (recoveryEnabled || scanRequested || !contexts.isEmpty()) handler.postDelayed(ticker, 500);
    }

    /**
     * Replaces any existing connection for the hand and registers the new state before
     * connectGatt, with autoConnect off and LE transport. A null gatt or a thrown exception fails
     * the state at once; otherwise a 10 s timeout guards the handshake.
     */
    private void beginConnection(BluetoothDevice device, BoxingHand hand) {
        ContextState old = contexts.get(assignments.get(hand));
        if (old != null) retire(old);
        ContextState state = new ContextState(device, hand);
        contexts.put(device.getAddress(), state);
        assignments.put(hand, device.getAddress());
        // reconnectAttempt is the policy's count for the hand, so a nonzero count is logged as
        // reconnect_attempt.
        state.reconnectAttempt = recovery.attempts.getOrDefault(hand.value(), 0);
        lifecycle(state.reconnectAttempt > 0 ? "reconnect_attempt" : "connect_requested",
                state, null, null);
        try {
            state.gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (state.gatt == null) failConnection(state, "无法创建蓝牙连接");
            else {
                // A glove that already streams samples counts as connected even without the descriptor ack.
                state.timeout = () -> {
                    // Runs 10 s later. If still not connected, receiving any sample (lastTimestamp
                    // set) is enough to mark the state connected; otherwise the attempt fails.
                    if (valid(state) && !"connected".equals(state.status)) {
                        if (state.lastTimestamp != null) connected(state);
                        else failConnection(state, "连接手套超时");
                    }
                };
                handler.postDelayed(state.timeout, 10_000);
            }
        } catch (RuntimeException exception) {
            failConnection(state, exception.getMessage());
        }
        listener.onStatusChanged();
    }

    /**
     * Does nothing on a stale or already connected state. The refreshScan call can stop scanning
     * once no hand needs it.
     */
    private void connected(ContextState state) {
        if (!valid(state) || "connected".equals(state.status)) return;
        state.status = "connected";
        state.error = null;
        state.hadSuccessfulConnection = true;
        if (state.timeout != null) handler.removeCallbacks(state.timeout);
        recovery.succeed(state.hand.value(), state.device.getAddress());
        lifecycle("connect_succeeded", state, null, null);
        refreshScan();
        listener.onStatusChanged();
    }

    /**
     * These four strings are compared elsewhere, and only poweredOn allows scanning and recovery.
     */
    String bluetoothState() {
        if (adapter == null) return "unsupported";
        if (!hasBluetoothStatePermission()) return "permissionRequired";
        return adapter.isEnabled() ? "poweredOn" : "poweredOff";
    }

    boolean isScanning() { return scanning; }

    /**
     * Returns null when the hand has no assignment or its context was retired.
     */
    HandStatus handStatus(BoxingHand hand) {
        String id = assignments.get(hand);
        ContextState state = id == null ? null : contexts.get(id);
        return state == null ? null : new HandStatus(state, signalStrength.get(id), advertisedNames.get(id));
    }

    void startScan() {
        // Called first so that a missing adapter, permission or enabled adapter throws to the
        // caller before scanRequested is set.
        scanner();
        scanRequested = true;
        tick();
    }

    /**
     * Clears only the user request; the scan keeps running if recovery still needs it.
     */
    void stopScan() {
        scanRequested = false;
        refreshScan();
    }

    /**
     * Puts a device object into discovered for each stored address, but returns only those seen in
     * the current scan with a supported name. Example: ids [A, "", junk] with A advertising gives
     * [A]; "" is skipped, and junk makes getRemoteDevice throw IllegalArgumentException, which is
     * ignored.
     */
    List<DiscoveredDevice> restoreKnownDevices(List<String> ids) {
        List<DiscoveredDevice> values = new ArrayList<>();
        if (adapter == null || !hasBluetoothStatePermission()) return values;

        for (String rawId : ids) {
            if (rawId == null || rawId.isEmpty()) continue;

            try {
                BluetoothDevice device = adapter.getRemoteDevice(rawId);
                String id = device.getAddress();
                discovered.put(id, device);

                String name = advertisedNames.get(id);
                if (!currentScanIds.contains(id) || !isSupportedDeviceName(name)) continue;

                values.add(new DiscoveredDevice(id, name, signalStrength.get(id)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return values;
    }

    /**
     * Checks in order: device known, advertising now with a supported name, app in the foreground,
     * advertised name matches the hand, policy allows the pick, and no other hand has a live
     * context on this id. An already connected or connecting state for the id returns quietly.
     */
    void connect(String id, BoxingHand hand) {
        BluetoothDevice device = discovered.get(id);
        if (device == null) throw new IllegalArgumentException("未找到设备：" + id);
        if (!currentScanIds.contains(id) || !isSupportedDeviceName(advertisedNames.get(id))) {
            throw new IllegalArgumentException("未收到该设备当前的蓝牙广播：" + id);
        }
        if (!foreground) throw new IllegalStateException("App 当前在后台");
        String nameHand = GloveRecoveryPolicy.nameHand(advertisedNames.get(id));
        if (nameHand != null && !nameHand.equals(hand.value())) {
            throw new IllegalArgumentException("设备名称与所选左右手不符，请重新选择");
        }
        if (!recovery.canSelect(hand.value(), id)) throw new IllegalArgumentException("同一个传感器不能同时绑定左右手");
        for (Map.Entry<BoxingHand, String> assignment : assignments.entrySet()) {
            // The same id on another hand is refused only while a context exists for it.
            if (assignment.getKey() != hand && id.equals(assignment.getValue()) && contexts.containsKey(id)) {
                throw new IllegalArgumentException("该设备已被另一只手占用");
            }
        }
        ContextState existing = contexts.get(id);
        if (existing != null && valid(existing)
                && ("connected".equals(existing.status) || "connecting".equals(existing.status))) return;

        // The selection is recorded in the policy before connecting, so later failures are counted
        // against this pairing.
        recovery.select(hand.value(), id);
        beginConnection(device, hand);
        tick();
    }

    /**
     * Tells the policy to forget the hand, then retires and unassigns it. Unlike dismiss, this
     * drops the binding instead of marking it dismissed.
     */
    void disconnect(BoxingHand hand) {
        recovery.forget(hand.value());
        ContextState state = contexts.get(assignments.get(hand));
        if (state != null) {
            lifecycle("disconnect_requested", state, null, null);
            retire(state);
        }
        assignments.remove(hand);
        tick();
        listener.onStatusChanged();
    }

    void dismiss(BoxingHand hand) {
        // A dismissed hand is left out of needsScan in refreshScan, and the dismissed set survives
        // configureConnectionRecovery while the scope stays the same.
        recovery.dismiss(hand.value());
        ContextState state = contexts.get(assignments.get(hand));
        if (state != null) {
            lifecycle("disconnect_requested", state, null, null);
            retire(state);
        }
        assignments.remove(hand);
        tick();
        listener.onStatusChanged();
    }

    void resetConnections() {
        // Cleared first so the ticks run by each disconnect do not keep scanning for a user
        // request.
        scanRequested = false;

        for (BoxingHand hand : BoxingHand.values()) {
            disconnect(hand);
        }

        // Dropping the discovery caches means connect needs fresh scan results before it works
        // again.
        discovered.clear();
        signalStrength.clear();
        advertisedNames.clear();
        currentScanIds.clear();
        lifecycle("connections_reset", null, null, null);
        listener.onStatusChanged();
    }

    /**
     * Throws unless the hand has a live gatt with a write characteristic. The commands below go
     * out at 0, 150, 300 and 450 ms, and each is skipped if the link is no longer valid and
     * connected when its turn comes.
     */
    void configureForInference(BoxingHand hand) {
        String id = assignments.get(hand);
        ContextState state = id == null ? null : contexts.get(id);
        if (state == null || state.gatt == null || state.writeCharacteristic == null) {
            throw new IllegalStateException("设备缺少 WT9011 写入特征");
        }
        byte[][] commands = new byte[][]{
                {(byte) 0xFF, (byte) 0xAA, 0x69, (byte) 0x88, (byte) 0xB5},
                {(byte) 0xFF, (byte) 0xAA, 0x03, 0x09, 0x00},
                {(byte) 0xFF, (byte) 0xAA, 0x24, 0x00, 0x00},
                {(byte) 0xFF, (byte) 0xAA, 0x00, 0x00, 0x00}
        };
        // Commands are spaced out so the sensor can process each one.
        for (int index = 0; index < commands.length; ++index) {
            byte[] command = commands[index];
            handler.postDelayed(() -> {
                if (valid(state) && "connected".equals(state.status)) write(state, command);
            }, 150L * index);
        }
    }

    /**
     * Each failed check throws a RuntimeException subtype; refreshScan and rearmPhysicalScan catch
     * it and set the 30 s retry delay.
     */
    private BluetoothLeScanner scanner() {
        if (adapter == null) throw new IllegalStateException("蓝牙当前不可用：unsupported");
        if (!hasBluetoothStatePermission()) throw new SecurityException("请允许应用使用蓝牙后再扫描手套");
        if (!adapter.isEnabled()) throw new IllegalStateException("蓝牙当前不可用：poweredOff");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) throw new IllegalStateException("蓝牙扫描当前不可用");
        return scanner;
    }

    private boolean hasBluetoothStatePermission() {
        // From Android 12 connecting needs BLUETOOTH_CONNECT, before that the BLUETOOTH
        // permission.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT
                : Manifest.permission.BLUETOOTH;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The captured generation ties each callback to one scan. Posted work is dropped once a newer
     * scan started, the app went to the background, or scanning stopped.
     */
    private ScanCallback makeScanCallback(long generation) {
        return new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    if (generation != scanGeneration || !foreground || !scanning) return;
                    BluetoothDevice device = result.getDevice();
                    String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                    // Advertisers with no name or an unsupported name are dropped before anything
                    // is stored.
                    if (!isSupportedDeviceName(name)) return;
                    final String id = device.getAddress();
                    // Records the device in all four discovery maps; later results overwrite rssi
                    // and name for the same address.
                    discovered.put(id, device);
                    currentScanIds.add(id);
                    signalStrength.put(id, result.getRssi());
                    advertisedNames.put(id, name);
                    listener.onDiscovery(new DiscoveredDevice(id, name, result.getRssi()));
                    lifecycle("device_discovered", null, device, null, null);
                });
            }

            @Override public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    if (generation != scanGeneration || !foreground || !scanning) return;
                    // Marks the scan as stopped and delays the next start by 30 s, the same
                    // back-off used when starting throws.
                    scanning = false;
                    scanRetryAt = SystemClock.elapsedRealtime() + 30_000;
                    lifecycle("scan_stopped", null, null, "scan_failed");
                    listener.onError("蓝牙扫描失败：" + errorCode, null);
                    listener.onStatusChanged();
                });
            }
        };
    }

    /**
     * One callback object serves every connection; current(gatt) picks the matching live state or
     * drops the event.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                ContextState state = current(gatt);
                if (state == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS
                        && newState == BluetoothProfile.STATE_CONNECTED) {
                    // A fresh link starts as connecting with no battery values, and service
                    // discovery continues the handshake.
                    state.batteryRaw = null;
                    state.batteryPercent = null;
                    state.status = "connecting";
                    state.error = null;
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    recovery.fail(state.hand.value(), state.device.getAddress(), SystemClock.elapsedRealtime());
                    lifecycle(state.hadSuccessfulConnection ? "disconnected" : "connect_failed",
                            state, status != BluetoothGatt.GATT_SUCCESS ? "connection_error" : null,
                            "peripheral_lost");
                    retire(state);
                    refreshScan();
                    listener.onStatusChanged();
                } else failConnection(state, "蓝牙连接失败：" + status);
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                ContextState state = current(gatt);
                if (state == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConnection(state, "发现服务失败：" + status);
                    return;
                }
                // A profile whose service is missing is skipped, so the fields keep the lookups
                // from the last service found; the check below rejects a partial match.
                for (Profile profile : PROFILES) {
                    BluetoothGattService service = gatt.getService(profile.service);
                    if (service == null) continue;
                    state.notifyCharacteristic = service.getCharacteristic(profile.notify);
                    state.writeCharacteristic = service.getCharacteristic(profile.write);
                    if (state.notifyCharacteristic != null && state.writeCharacteristic != null) break;
                }
                if (state.notifyCharacteristic == null || state.writeCharacteristic == null) {
                    failConnection(state, "设备缺少 WT9011 通知或写入特征");
                    return;
                }
                // Enables notification locally first; the descriptor write below is also needed
                // for the remote device to send them.
                if (!gatt.setCharacteristicNotification(state.notifyCharacteristic, true)) {
                    failConnection(state, "无法订阅手套通知");
                    return;
                }
                BluetoothGattDescriptor descriptor = state.notifyCharacteristic
                        .getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                if (descriptor == null) failConnection(state, "缺少手套通知描述符");
                else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(descriptor)) failConnection(state, "无法写入手套通知描述符");
                }
            });
        }

        // Success here is the normal path to connected; the 10 s timeout is the other path.
        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                ContextState state = current(gatt);
                if (state == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected(state);
                } else failConnection(state, "订阅手套通知失败：" + status);
            });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This form is used on Android versions before 13, and the three-argument form below
            // on later ones. Both clone the bytes so a later notification cannot change them
            // before the posted work runs.
            byte[] value = characteristic.getValue();
            byte[] copy = value == null ? null : value.clone();
            handler.post(() -> handleCharacteristic(gatt, copy));
        }

        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] copy = value == null ? null : value.clone();
            handler.post(() -> handleCharacteristic(gatt, copy));
        }

        @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            handler.post(() -> {
                // RSSI from a stale link or a failed read is ignored; a good value updates
                // signalStrength used by handStatus and lifecycle.
                if (current(gatt) == null || status != BluetoothGatt.GATT_SUCCESS) return;
                signalStrength.put(gatt.getDevice().getAddress(), rssi);
                listener.onStatusChanged();
            });
        }
    };

    /**
     * Feeds the chunk to this connection's parser. Each sample gets a timestamp 10 ms after the
     * previous one, and battery packets update the hardware MAC and, in the foreground, the stable
     * battery value.
     */
    private void handleCharacteristic(BluetoothGatt gatt, byte[] value) {
        ContextState state = current(gatt);
        if (state == null || value == null) return;
        List<Packet> packets = state.parser.push(value);
        int total = 0;
        // Counts samples first so the first batch can be spread backwards from the receive time.
        for (Packet packet : packets) if (packet.sample != null) total += 1;
        int index = 0;
        double received = System.currentTimeMillis();
        // Samples arrive at 10 ms intervals; timestamps are reconstructed from the previous one when known.
        for (Packet packet : packets) {
            if (packet.sample != null) {
                // Example: three samples at received R give R-20, R-10 and R. Once lastTimestamp
                // is set, each sample is simply previous+10, whatever the receive time.
                double timestamp = received - ((total - 1 - index) * 10.0);
                if (state.lastTimestamp != null) timestamp = state.lastTimestamp + 10.0;
                state.lastTimestamp = timestamp;
                state.sequence += 1;
                index += 1;
                listener.onSample(state.hand, new SensorSample(packet.sample.channels, packet.sample.roll,
                        packet.sample.pitch, packet.sample.yaw, received, timestamp));
            } else if (packet.batteryPercent != null) {
                if (packet.hardwareMac != null) state.hardwareMac = packet.hardwareMac;
                // The shown values change only when the tracker's receive returns true, and
                // onStatusChanged still fires for every battery packet.
                if (foreground && packet.batteryRaw != null && state.battery.receive(packet.batteryRaw, SystemClock.elapsedRealtime())) {
                    state.batteryRaw = state.battery.raw;
                    state.batteryPercent = batteryPercent(state.batteryRaw);
                    lifecycle("battery_stable", state, null, null);
                }
                listener.onStatusChanged();
            }
        }
    }

    private void write(ContextState state, byte[] value) {
        // Silently does nothing on a stale state or before the write characteristic is found.
        // Writes use no-response mode.
        if (!valid(state) || state.gatt == null || state.writeCharacteristic == null) return;
        state.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        state.writeCharacteristic.setValue(value);
        state.gatt.writeCharacteristic(state.writeCharacteristic);
    }

    /**
     * Order matters: status and error are set and the failure reaches the policy first, so
     * lifecycle logs the attempt count; then the listener is told, the state is retired and the
     * scan is refreshed so recovery can rescan.
     */
    private void failConnection(ContextState state, String message) {
        if (!valid(state)) return;
        boolean wasConnected = "connected".equals(state.status);
        state.status = "error";
        state.error = message;
        recovery.fail(state.hand.value(), state.device.getAddress(), SystemClock.elapsedRealtime());
        lifecycle(wasConnected ? "disconnected" : "connect_failed",
                state, "connection_error", "connection_error");
        // reconnect_scheduled is logged only when the policy still has a target for the hand.
        if (recovery.target(state.hand.value()) != null) {
            state.reconnectAttempt = recovery.attempts.getOrDefault(state.hand.value(), 0);
            lifecycle("reconnect_scheduled", state, null, "connection_error");
        }
        listener.onError(message, state.hand);
        retire(state);
        refreshScan();
        listener.onStatusChanged();
    }

    /**
     * Takes the device from the state, so state-free events carry no device fields.
     */
    private void lifecycle(String phase, ContextState state, String errorCode, String reason) {
        lifecycle(phase, state, state == null ? null : state.device, errorCode, reason);
    }

    private void lifecycle(String phase, ContextState state, BluetoothDevice device,
                           String errorCode, String reason) {
        // rssi and the battery values are added only when known, and deviceName falls back to "".
        Map<String, Object> event = new HashMap<>();
        event.put("phase", phase);
        event.put("recoveryScope", recoveryScope);
        if (state != null) {
            event.put("hand", state.hand.value());
            event.put("reconnectAttempt", state.reconnectAttempt);
        }
        if (device != null) {
            String id = device.getAddress();
            event.put("deviceUuid", id);
            event.put("deviceName", advertisedNames.getOrDefault(id, ""));
            if (signalStrength.containsKey(id)) event.put("rssi", signalStrength.get(id));
            if (state != null && state.batteryPercent != null)
                event.put("batteryPercent", state.batteryPercent);
            if (state != null && state.batteryRaw != null) event.put("batteryRaw", state.batteryRaw);
        }
        if (errorCode != null) event.put("errorCode", errorCode);
        if (reason != null) event.put("reason", reason);
        Log.i("BoxingBluetooth", "phase=" + phase
                + " hand=" + (state == null ? "-" : state.hand.value())
                + " device=" + (device == null ? "-" : device.getAddress())
                + " batteryRaw=" + (state == null || state.batteryRaw == null ? "-" : state.batteryRaw)
                + " batteryPercent=" + (state == null || state.batteryPercent == null ? "-" : state.batteryPercent)
                + " error=" + (errorCode == null ? "-" : errorCode)
                + " reason=" + (reason == null ? "-" : reason));
        listener.onLifecycle(event);
    }

    /**
     * Parsed once from the string constants; an invalid UUID string would throw while the class
     * initializes.
     */
    private static final class Profile {
        final UUID service;
        final UUID notify;
        final UUID write;
        Profile(String service, String notify, String write) {
            this.service = UUID.fromString(service);
            this.notify = UUID.fromString(notify);
            this.write = UUID.fromString(write);
        }
    }

    /**
     * Reads a 20-byte 0x61 frame as ten little-endian signed 16-bit fields from offset 2: three
     * channels scaled to ±16, three to ±2000, then roll, pitch and yaw scaled to ±180.
     */
    private static final class RealtimeSample {
        final float[] channels;
        final double roll;
        final double pitch;
        final double yaw;
        RealtimeSample(byte[] packet) {
            channels = new float[]{
                    scaled(packet, 2, 16),
                    scaled(packet, 4, 16),
                    scaled(packet, 6, 16),
                    scaled(packet, 8, 2000),
                    scaled(packet, 10, 2000),
                    scaled(packet, 12, 2000)
            };
            roll = scaled(packet, 14, 180);
            pitch = scaled(packet, 16, 180);
            yaw = scaled(packet, 18, 180);
        }
    }

    /**
     * Holds either a sample or battery data; hardwareMac is set after construction only when the
     * frame holds a usable address.
     */
    private static final class Packet {
        final RealtimeSample sample;
        final Integer batteryPercent;
        final Integer batteryRaw;
        String hardwareMac;
        Packet(RealtimeSample sample, Integer batteryPercent, Integer batteryRaw) {
            this.sample = sample;
            this.batteryPercent = batteryPercent;
            this.batteryRaw = batteryRaw;
        }
    }

    // Splits the notification stream into 20-byte frames starting with 0x55.
    private static final class FrameParser {
        /**
         * Keeps bytes across notifications so frames split over several chunks are joined.
         */
        private final ArrayList<Byte> buffer = new ArrayList<>();

        /**
         * Appends the chunk, then repeatedly aligns on a 0x55 byte and cuts 20-byte frames.
         * Example: a buffer starting 10 55 61 drops the 10, and with 20 or more bytes left the
         * 0x61 frame becomes a sample.
         */
        List<Packet> push(byte[] chunk) {
            for (byte value : chunk) buffer.add(value);
            List<Packet> packets = new ArrayList<>();

            while (!buffer.isEmpty()) {
                int head = indexOfHead();
                // No 0x55 anywhere means nothing can start a frame, so all buffered bytes are
                // dropped.
                if (head < 0) { buffer.clear(); return packets; }
                if (head > 0) buffer.subList(0, head).clear();
                // A partial frame stays buffered until the next chunk completes it.
                if (buffer.size() < 20) return packets;
                int type = buffer.get(1) & 0xff;
                // An unknown type drops only the header byte, so a 0x55 inside the rejected bytes
                // can still start the next frame.
                if (type != 0x61 && type != 0x71) { buffer.remove(0); continue; }
                byte[] packet = new byte[20];
                for (int index = 0; index < 20; index++) packet[index] = buffer.get(index);
                buffer.subList(0, 20).clear();

                if (type == 0x61) {
                    packets.add(new Packet(new RealtimeSample(packet), null, null));
                } else if (unsigned(packet, 2) == 0x64) {
                    int rawBattery = unsigned(packet, 4);
                    Packet batteryPacket = new Packet(null, batteryPercent(rawBattery), rawBattery);
                    StringBuilder mac = new StringBuilder();
                    boolean meaningful = false;
                    boolean nonOnes = false;
                    // Bytes 13 down to 8 are printed in reverse order. Example: bytes 8..13 = 01
                    // 02 03 04 05 06 give "06:05:04:03:02:01". All-zero or all-0xFF values are not
                    // kept.
                    for (int index = 13; index >= 8; index--) {
                        int value = packet[index] & 0xff;
                        meaningful |= value != 0;
                        nonOnes |= value != 255;
                        if (mac.length() > 0) mac.append(":");
                        mac.append(String.format(Locale.ROOT, "%02X", value));
                    }
                    if (meaningful && nonOnes) batteryPacket.hardwareMac = mac.toString();
                    packets.add(batteryPacket);
                }
            }

            return packets;
        }
        void reset() { buffer.clear(); }
        private int indexOfHead() {
            for (int index = 0; index < buffer.size(); index++) {
                if ((buffer.get(index) & 0xff) == 0x55) return index;
            }
            return -1;
        }
    }

    private static int unsigned(byte[] packet, int offset) {
        // Little-endian unsigned 16-bit read. Example: bytes 0x34, 0x12 give 0x1234 = 4660.
        return (packet[offset] & 0xff) | ((packet[offset + 1] & 0xff) << 8);
    }

    private static float scaled(byte[] packet, int offset, double range) {
        // The cast to short makes it signed. Example: 0x4000 with range 16 gives 16384/32768*16 =
        // 8.0, and 0x8000 becomes -32768, which gives -16.0.
        short value = (short) unsigned(packet, offset);
        return (float) (value / 32768.0 * range);
    }

    /**
     * One per connection attempt, never reused after retire. status starts as connecting and moves
     * to connected or error.
     */
    private static final class ContextState {
        final BluetoothDevice device;
        final FrameParser parser = new FrameParser();
        BluetoothGatt gatt;
        BluetoothGattCharacteristic notifyCharacteristic;
        BluetoothGattCharacteristic writeCharacteristic;
        BoxingHand hand;
        String status = "connecting";
        Integer batteryPercent;
        Integer batteryRaw;
        final StableGloveBattery battery = new StableGloveBattery();
        String hardwareMac;
        Integer sampleRate;
        Integer axisMode;
        String error;
        /**
         * Null until the first sample; it also lets the connection timeout accept a glove that is
         * already streaming.
         */
        Double lastTimestamp;
        int sequence;
        /**
         * Zero at first, so the first tick after connecting reads RSSI at once.
         */
        long nextRssiAt;
        Runnable timeout;
        boolean disconnectRequested;
        boolean hadSuccessfulConnection;
        int reconnectAttempt;
        ContextState(BluetoothDevice device, BoxingHand hand) {
            this.device = device;
            this.hand = hand;
        }
    }

    // Maps the raw battery reading onto 5 % steps.
    static int batteryPercent(int rawBattery) {
        // Thresholds in falling order; the first one the reading reaches sets the result. Example:
        // 400 first meets 397 at index 3, giving 100-15 = 85; 414 or more gives 100, and below 342
        // gives 0.
        final int[] levels = {414, 406, 402, 397, 393, 390, 386, 384, 381, 376,
                373, 370, 368, 366, 364, 362, 359, 355, 350, 342};

        for (int index = 0; index < levels.length; index++) {
            if (rawBattery >= levels[index]) {
                return 100 - index * 5;
            }
        }

        return 0;
    }
}
