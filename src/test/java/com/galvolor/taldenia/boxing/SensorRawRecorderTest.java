/*
 * Checks SensorRawRecorder directly against the cache folder TaldeniaSensorUploads. start, append
 * and stop produce one zlib-compressed JSON-lines file whose size and SHA-256 match the returned
 * Result. remove deletes only files that sit directly inside that folder. Samples appended before
 * start are not written, and a second stop returns null.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.*;

import android.content.Context;
import com.galvolor.taldenia.boxing.inference.BoxingHand;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorRawRecorderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Where the recorder writes. The test lists it to prove that one file was produced.
   */
  private final File folder = new File(context.getCacheDir(), "TaldeniaSensorUploads");
  private final SensorRawRecorder recorder = new SensorRawRecorder(context);

  @Test
  public void writesHeaderAndSampleLinesAsHashedZlib() throws Exception {
    // Appended before start, so it is not written; the first sample line has sequence 7.
    recorder.append(BoxingHand.LEFT, 1, 0, 0, new float[6], "ok");
    recorder.start("a b/c\"d");
    // A second start while recording throws, and the running recording still ends with its two
    // samples.
    assertThrows(IOException.class, () -> recorder.start("other"));
    // The NaN channel is written as 0, as the check on channel 5 shows.
    float[] channels = {0.1f, 2, 3, 4, 5, Float.NaN};
    // sampleElapsedMs is the sample time minus startedAt: 4e12 - startedAt.
    recorder.append(BoxingHand.LEFT, 7, 1000.5, 4e12, channels, "ok");
    // A NaN received time is written as 0. The quote and backslash in the flag survive JSON
    // escaping.
    recorder.append(BoxingHand.RIGHT, 8, Double.NaN, 0, channels, "q\"\\");
    // A five-channel sample is skipped, which is why sampleCount is 2.
    recorder.append(BoxingHand.RIGHT, 9, 0, 0, new float[5], "ok");
    SensorRawRecorder.Result result = recorder.stop();
    assertNull(recorder.stop());

    assertEquals(2, result.sampleCount);
    // The space, slash and quote in the session id each become a hyphen, giving a-b-c-d before the
    // start time.
    assertEquals("sensor-a-b-c-d-" + result.startedAt + ".jsonl.zlib", result.fileName);
    File file = new File(folder, result.fileName);
    assertArrayEquals(new String[] {result.fileName}, folder.list((dir, name) -> name.startsWith("sensor-")));
    byte[] bytes = Files.readAllBytes(file.toPath());
    assertEquals(bytes.length, result.size);
    // The hash is formatted as 64 lowercase hex digits, keeping leading zeros.
    assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes))), result.sha256);

    String[] lines;
    try (InflaterInputStream in = new InflaterInputStream(Files.newInputStream(file.toPath()))) {
      // The -1 limit keeps the trailing empty string, showing the file ends with a newline after
      // the header and two samples.
      lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
    }
    assertEquals(4, lines.length);
    assertEquals("", lines[3]);
    JSONObject header = new JSONObject(lines[0]);
    assertEquals("header", header.getString("recordType"));
    assertEquals("a b/c\"d", header.getString("sessionId"));
    assertEquals(result.startedAt, header.getLong("startedAt"));
    assertEquals(6, header.getJSONArray("channels").length());
    JSONObject first = new JSONObject(lines[1]);
    assertEquals("left", first.getString("hand"));
    assertEquals(7, first.getInt("sequence"));
    assertEquals(1000.5, first.getDouble("receivedTimestamp"), 0);
    assertEquals(4e12 - result.startedAt, first.getDouble("sampleElapsedMs"), 0);
    assertEquals((double) 0.1f, first.getJSONArray("channels").getDouble(0), 0);
    assertEquals(0, first.getJSONArray("channels").getDouble(5), 0);
    JSONObject second = new JSONObject(lines[2]);
    assertEquals(0, second.getDouble("receivedTimestamp"), 0);
    assertEquals(0, second.getDouble("sampleElapsedMs"), 0);
    assertEquals("q\"\\", second.getJSONArray("qualityFlags").getString(0));

    // An empty session id is accepted here and named sensor-session- followed by the start time.
    recorder.start("");
    assertTrue(recorder.stop().fileName.startsWith("sensor-session-"));
  }

  @Test
  public void removesOnlyFilesDirectlyInItsFolder() throws Exception {
    recorder.start("s");
    SensorRawRecorder.Result result = recorder.stop();
    File file = new File(folder, result.fileName);
    assertTrue(file.exists());
    recorder.remove(result.fileUri);
    assertFalse(file.exists());
    // Removing a file that is already gone does not throw.
    recorder.remove(result.fileUri);

    File outside = new File(context.getCacheDir(), "keep.txt");
    outside.createNewFile();
    File nested = new File(folder, "sub/keep.txt");
    nested.getParentFile().mkdirs();
    nested.createNewFile();
    // Each of these is refused with IOException: a path that climbs out through .., a file in a
    // subfolder, a content URI, and a bare path with no scheme. None of the files are deleted.
    for (String bad : new String[] {"file://" + folder + "/../keep.txt", "file://" + nested,
        "content://x" + outside, outside.getPath()}) {
      assertThrows(bad, IOException.class, () -> recorder.remove(bad));
    }
    assertTrue(outside.exists() && nested.exists());
  }
}
