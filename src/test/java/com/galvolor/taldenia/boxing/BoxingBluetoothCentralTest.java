/*
 * Tests BoxingBluetoothCentral through the bridge and through its static helpers. The frame test
 * runs scan, connect, startRawRecording, stream and stopRawRecording in that order, then inflates
 * the zlib recording, so the scaled channels are checked as they were written to disk.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galvolor.taldenia.boxing.stubs.GloveStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BoxingBluetoothCentralTest extends JobTest {
    @Test
    public void framesFromTheGloveAreParsedToScaledChannels() throws Exception {
        GloveStandIn glove = scanAndAdvertise("WT901BLE", "C4:7F:51:00:07:03");
        ok("BoxingSensor.connect", "{\"id\": \"C4:7F:51:00:07:03\", \"hand\": \"right\"}");
        host.passTime(100);
        ok("BoxingSensor.startRawRecording", "{\"sessionId\": \"parse\"}");
        // Two nine-value frames. The second sits at the range edges: -16 and 16 on the first
        // channels and -2000 on the sixth.
        glove.stream(new double[] { 0.5, -0.25, 1, 100, -50, 1999, 10, -5, 30 }, new double[] { -16, 16, 0, 0, 0, -2000, 0, 0, 0 });
        host.passTime(50);
        String fileUri = ok("BoxingSensor.stopRawRecording", null).getString("fileUri");
        String text;
        try (InputStream in = new InflaterInputStream(Files.newInputStream(Paths.get(Uri.parse(fileUri).getPath())))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray samples = new JSONArray();
        for (String line : text.split("\n")) {
            // Keeping only sample records skips the header line. The match relies on the compact
            // form with no space after the colon.
            if (line.contains("\"recordType\":\"sample\"")) samples.put(new JSONObject(line).getJSONArray("channels"));
        }
        assertEquals(2, samples.length());
        // A signed 16-bit count stops at 32767, so +16 reads back as 16 * 32767 / 32768, about
        // 15.9995, while -16 maps exactly.
        double[][] expected = { { 0.5, -0.25, 1, 100, -50, 1999 }, { -16, 16 * 32767 / 32768.0, 0, 0, 0, -2000 } };
        for (int sample = 0; sample < 2; sample++) {
            for (int channel = 0; channel < 6; channel++) {
                // The tolerance is one count: 16 / 32768 for channels 0 to 2, and 2000 / 32768,
                // about 0.061, for channels 3 to 5.
                double scale = channel < 3 ? 16 : 2000;
                assertEquals(expected[sample][channel], samples.getJSONArray(sample).getDouble(channel), scale / 32768.0);
            }
        }
    }

    @Test
    public void batteryPercentFollowsTheVoltageSteps() {
        // Readings of 414 and above give 100, 413 gives 95 and 400 gives 85. 342 is the lowest
        // reading that still gives 5, and 341 gives 0.
        assertEquals(100, BoxingBluetoothCentral.batteryPercent(420));
        assertEquals(100, BoxingBluetoothCentral.batteryPercent(414));
        assertEquals(95, BoxingBluetoothCentral.batteryPercent(413));
        assertEquals(85, BoxingBluetoothCentral.batteryPercent(400));
        assertEquals(5, BoxingBluetoothCentral.batteryPercent(342));
        assertEquals(0, BoxingBluetoothCentral.batteryPercent(341));
    }

    @Test
    public void onlyWitMotionAndTaldeniaNamesAreSupported() {
        // Matching ignores case and finds the name anywhere in the string, as in My TALDENIA. A
        // lone W does not match, and null returns false instead of throwing.
        assertTrue(BoxingBluetoothCentral.isSupportedDeviceName("wt901"));
        assertTrue(BoxingBluetoothCentral.isSupportedDeviceName("My TALDENIA"));
        assertFalse(BoxingBluetoothCentral.isSupportedDeviceName("W"));
        assertFalse(BoxingBluetoothCentral.isSupportedDeviceName("Kitchen speaker"));
        assertFalse(BoxingBluetoothCentral.isSupportedDeviceName(null));
    }
}
