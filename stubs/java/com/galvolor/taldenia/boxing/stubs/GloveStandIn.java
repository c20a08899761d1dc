// Stand-in for the glove, a WT9011-style BLE IMU, riding on Robolectric's Bluetooth shadows: it
// advertises its name to the app's active scans, accepts the GATT connection, offers the FFE5
// service with its FFE4 notify and FFE9 write characteristics and the notification descriptor,
// streams motion as 20-byte 0x55 0x61 frames at 100 Hz, answers the battery register read with a
// 0x55 0x71 0x64 frame, records every command written to it, and can drop the link.
package com.galvolor.taldenia.boxing.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One glove. Drive it from the test (main) thread; what it sends reaches the app through the main
 * looper, so let time pass (AppHost.passTime) to see the app's answer.
 */
public final class GloveStandIn {
    // WitMotion's UUIDs use the base ...-00805F9A34FB, not Bluetooth's ...-00805F9B34FB.
    private static final UUID SERVICE = UUID.fromString("0000FFE5-0000-1000-8000-00805F9A34FB");
    private static final UUID NOTIFY = UUID.fromString("0000FFE4-0000-1000-8000-00805F9A34FB");
    private static final UUID WRITE = UUID.fromString("0000FFE9-0000-1000-8000-00805F9A34FB");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** GATT_CONN_TIMEOUT: the supervision timeout, what a glove going out of range gives. */
    private static final int LINK_LOSS = 8;
    private static final long FRAME_MS = 10;

    private final String name;
    private final BluetoothAdapter adapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattCharacteristic write;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> commands = new ArrayList<>();
    private int rssi = -60;
    private Integer batteryRaw;
    private BluetoothGatt link;
    private BluetoothGattCallback appCallback;
    private boolean subscribed;
    private long lastFrameAt;

    /** A glove with this advertised name and address (upper-case hex, as the adapter wants it). */
    public GloveStandIn(String name, String address) {
        this.name = name;
        // The adapter keeps one device per address, so the scan result and getRemoteDevice (the
        // restoreKnownDevices path) hand the app the same object.
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        write = new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
    }

    /**
     * Sends one advertising packet (flags and the complete local name) with this signal strength;
     * every BLE scan running now receives it. Returns how many scans did.
     */
    public int advertise(int rssi) {
        this.rssi = rssi;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.writeBytes(new byte[] {0x02, 0x01, 0x06});
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        packet.write(nameBytes.length + 1);
        packet.write(0x09);
        packet.writeBytes(nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(packet.toByteArray()),
            rssi, SystemClock.elapsedRealtimeNanos());
        if (adapter.getBluetoothLeScanner() == null) return 0;
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return scans.size();
    }

    /**
     * Queues motion frames, each {ax, ay, az (g), gx, gy, gz (°/s), roll, pitch, yaw (°)}, as
     * notifications 10 ms apart on the main looper's clock: the first 10 ms after now, or after the
     * last frame still queued. Pass frames × 10 ms of time to have them all delivered. Frames that
     * come due while the app is not subscribed are lost, as on the air.
     */
    public void stream(double[]... frames) {
        long at = Math.max(SystemClock.uptimeMillis(), lastFrameAt);
        for (double[] motion : frames) {
            byte[] frame = motionFrame(motion);
            at += FRAME_MS;
            main.postAtTime(() -> send(frame), at);
        }
        lastFrameAt = at;
    }

    /**
     * The raw level (bytes 4 and 5 of the 0x55 0x71 0x64 reply) that the glove answers the battery
     * read 0xFF 0xAA 0x27 0x64 with; null, the default, leaves the reads unanswered.
     */
    public void setBatteryRaw(Integer raw) {
        batteryRaw = raw;
    }

    /** Every command written to the write characteristic so far, as hex such as "FF AA 27 64 00". */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    /**
     * The glove goes out of range: the app is told the link is down with status 8 (link loss).
     * Returns false when there was no link. (The app's own disconnect() afterwards makes the
     * shadow report the link down once more, with status 0; the app has already let it go.)
     */
    public boolean drop() {
        BluetoothGatt lost = link;
        if (lost == null) return false;
        link = null;
        subscribed = false;
        appCallback.onConnectionStateChange(lost, LINK_LOSS, BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }

    /** Called inside device.connectGatt: sets up the GATT server side and accepts the link. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Server(appCallback));
        // The link comes up a moment after connectGatt returns, as on the air.
        main.post(() -> {
            link = gatt;
            this.appCallback = appCallback;
            subscribed = false;
            shadow.notifyConnection(device.getAddress());
        });
    }

    private void send(byte[] value) {
        if (link == null || !subscribed) return;
        notify.setValue(value);
        appCallback.onCharacteristicChanged(link, notify, value.clone());
    }

    /** What the glove does with a command: a battery register read is answered, the rest noted. */
    private void received(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xff));
        commands.add(hex.toString());
        boolean batteryRead = value.length >= 4 && (value[0] & 0xff) == 0xFF && (value[1] & 0xff) == 0xAA
            && value[2] == 0x27 && value[3] == 0x64;
        if (batteryRead && batteryRaw != null) {
            byte[] reply = new byte[20];
            reply[0] = 0x55;
            reply[1] = 0x71;
            reply[2] = 0x64;
            reply[3] = 0x00;
            putInt16(reply, 4, batteryRaw);
            main.post(() -> send(reply));
        }
    }

    /** 0x55 0x61, then ax ay az, gx gy gz, roll pitch yaw as little-endian int16 (±32768 = full scale). */
    private static byte[] motionFrame(double[] motion) {
        if (motion.length != 9) throw new IllegalArgumentException("a motion frame has 9 values, not " + motion.length);
        double[] fullScale = {16, 16, 16, 2000, 2000, 2000, 180, 180, 180};
        byte[] frame = new byte[20];
        frame[0] = 0x55;
        frame[1] = 0x61;
        for (int index = 0; index < 9; index++) {
            long value = Math.round(motion[index] / fullScale[index] * 32768.0);
            putInt16(frame, 2 + 2 * index, (int) Math.max(-32768, Math.min(32767, value)));
        }
        return frame;
    }

    private static void putInt16(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }

    /**
     * The glove's side of the link: sits between the shadow and the app's callback, sees what the
     * app writes, and passes every answer on to the app.
     */
    private final class Server extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Server(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                link = null;
                subscribed = false;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == link && descriptor.getCharacteristic() == notify && CCC.equals(descriptor.getUuid())) {
                byte[] value = descriptor.getValue();
                subscribed = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == link && characteristic == write && characteristic.getValue() != null) {
                received(characteristic.getValue().clone());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
