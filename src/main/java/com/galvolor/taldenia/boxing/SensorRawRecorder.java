/*
 * Records raw six-channel motion samples for one session at a time into a JSON Lines file in an
 * app cache subdirectory. When stopped, it compresses that file into a zlib file and reports the
 * file's URI, size, SHA-256 and sample count. start opens the file and writes a header line,
 * append writes one sample line per call while recording, and stop closes, compresses and deletes
 * the uncompressed file. remove later deletes a compressed file by the URI from the result. The
 * public methods synchronize on the instance because they share the single state field.
 */
package com.galvolor.taldenia.boxing;

import android.content.Context;
import android.net.Uri;

import com.galvolor.taldenia.boxing.inference.BoxingHand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

final class SensorRawRecorder {
    private final Context context;
    /**
     * Non-null from a successful start until the next stop, and every public recording method
     * checks it.
     */
    private State state;

    SensorRawRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    synchronized boolean isRecording() {
        return state != null;
    }

    synchronized void start(String sessionId) throws IOException {
        if (state != null) throw new IOException("已有原始传感器记录正在进行");
        long startedAt = System.currentTimeMillis();
        // createTempFile inserts a random part between prefix and suffix, so two recordings with
        // the same session id get separate raw files.
        File rawFile = File.createTempFile("sensor-" + safeName(sessionId) + "-", ".jsonl", recordingDirectory());
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(rawFile));
        try {
            writeLine(output, "{\"recordType\":\"header\",\"schemaVersion\":1,\"sessionId\":\"" + escape(sessionId) +
                    "\",\"startedAt\":" + startedAt + ",\"sampleRateHz\":100," +
                    "\"channels\":[\"acc_x\",\"acc_y\",\"acc_z\",\"gyro_x\",\"gyro_y\",\"gyro_z\"]}");
            // State is set only after the header is written, so a failed header leaves the
            // recorder idle and the partial file deleted.
            state = new State(sessionId, startedAt, rawFile, output);
        } catch (IOException error) {
            try { output.close(); } catch (IOException ignored) { }
            rawFile.delete();
            throw error;
        }
    }

    synchronized void append(BoxingHand hand, int sequenceNumber, double receivedTimestamp,
                             double reconstructedTimestamp, float[] channels, String qualityFlag) {
        State currentState = state;
        // Calls made outside a recording, or with a channel array that does not hold exactly six
        // values, are dropped silently.
        if (currentState == null || channels == null || channels.length != 6) return;
        try {
            // startedAt is wall-clock milliseconds, so the subtraction assumes both values use
            // that clock; started at 1000 and reconstructed at 1250.5 gives 250.5, and an earlier
            // timestamp clamps to 0.
            double sampleElapsedMilliseconds = Math.max(0, reconstructedTimestamp - currentState.startedAt);
            String line = "{\"recordType\":\"sample\",\"hand\":\"" + hand.value() +
                    "\",\"sequence\":" + sequenceNumber +
                    ",\"receivedTimestamp\":" + number(receivedTimestamp) +
                    ",\"reconstructedTimestamp\":" + number(reconstructedTimestamp) +
                    ",\"sampleElapsedMs\":" + number(sampleElapsedMilliseconds) +
                    ",\"channels\":[" + number(channels[0]) + "," + number(channels[1]) + "," +
                    number(channels[2]) + "," + number(channels[3]) + "," +
                    number(channels[4]) + "," + number(channels[5]) + "]" +
                    ",\"qualityFlags\":[\"" + escape(qualityFlag) + "\"]}";
            writeLine(currentState.output, line);
            // Counts only lines whose write call returned without throwing.
            currentState.sampleCount++;
        } catch (IOException ignored) {
            // A failed write drops this sample without stopping the recording.
        }
    }

    synchronized Result stop() throws IOException {
        State currentState = state;
        if (currentState == null) return null;
        // State is cleared before any I/O, so a failure below still ends the recording and a new
        // start is allowed.
        state = null;
        try {
            currentState.output.flush();
            currentState.output.close();
            long endedAt = System.currentTimeMillis();
            // The name includes startedAt, so session "abc" started at 5000 gives
            // sensor-abc-5000.jsonl.zlib.
            File compressedFile = new File(recordingDirectory(),
                    "sensor-" + safeName(currentState.sessionId) + "-" + currentState.startedAt + ".jsonl.zlib");
            compress(currentState.rawFile, compressedFile);
            // The raw file is deleted only after compression has returned without error.
            currentState.rawFile.delete();
            return new Result(currentState.sessionId, compressedFile, compressedFile.length(),
                    sha256(compressedFile), currentState.sampleCount, currentState.startedAt, endedAt);
        } catch (IOException error) {
            try { currentState.output.close(); } catch (IOException ignored) { }
            currentState.rawFile.delete();
            throw error;
        }
    }

    synchronized void remove(String fileUri) throws IOException {
        Uri uri = Uri.parse(fileUri);
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            throw new IOException("只能删除原始传感器临时文件");
        }
        File file = new File(uri.getPath()).getCanonicalFile();
        File directory = recordingDirectory().getCanonicalFile();
        // Canonical paths resolve ".." and symbolic links, so the file must sit directly in the
        // recording directory and not in a subfolder.
        if (!directory.equals(file.getParentFile())) {
            throw new IOException("只能删除原始传感器临时文件");
        }
        // A file that no longer exists counts as removed.
        if (file.exists() && !file.delete()) throw new IOException("原始传感器临时文件删除失败");
    }

    private File recordingDirectory() throws IOException {
        File directory = new File(context.getCacheDir(), "TaldeniaSensorUploads");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建原始传感器临时目录");
        return directory;
    }

    private static void compress(File sourceFile, File destinationFile) throws IOException {
        // DeflaterOutputStream with its default Deflater writes zlib-wrapped deflate data, which
        // matches the .zlib suffix, and closing it finishes the compressed stream.
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(sourceFile));
             DeflaterOutputStream output = new DeflaterOutputStream(
                     new BufferedOutputStream(new FileOutputStream(destinationFile)))) {
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) output.write(buffer, 0, bytesRead);
        }
    }

    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 不可用", error);
        }
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) digest.update(buffer, 0, bytesRead);
        }
        StringBuilder builder = new StringBuilder(64);
        // %02x prints a byte as unsigned, so -1 becomes ff and the result is always 64 lowercase
        // hex characters.
        for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value));
        return builder.toString();
    }

    private static void writeLine(BufferedOutputStream output, String line) throws IOException {
        output.write(line.getBytes(StandardCharsets.UTF_8));
        output.write('\n');
    }

    private static String number(double value) {
        // NaN and infinities have no JSON form, so they become 0; float channels are widened
        // first, so 0.1f prints as 0.10000000149011612.
        if (!Double.isFinite(value)) return "0";
        return Double.toString(value);
    }

    private static String safeName(String value) {
        // Runs of other characters become one dash and dashes at the edges are trimmed: "a b/c"
        // gives "a-b-c", and "///" gives an empty result that falls back to "session".
        String safe = value.replaceAll("[^a-zA-Z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        if (safe.isEmpty()) return "session";
        return safe.substring(0, Math.min(80, safe.length()));
    }

    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returned by stop; fileUri is a file URI string that remove accepts.
     */
    static final class Result {
        final String sessionId;
        final String fileUri;
        final String fileName;
        final long size;
        final String sha256;
        final int sampleCount;
        final long startedAt;
        final long endedAt;

        Result(String sessionId, File file, long size, String sha256, int sampleCount,
               long startedAt, long endedAt) {
            this.sessionId = sessionId;
            this.fileUri = Uri.fromFile(file).toString();
            this.fileName = file.getName();
            this.size = size;
            this.sha256 = sha256;
            this.sampleCount = sampleCount;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
        }
    }

    private static final class State {
        final String sessionId;
        final long startedAt;
        final File rawFile;
        final BufferedOutputStream output;
        int sampleCount;

        State(String sessionId, long startedAt, File rawFile, BufferedOutputStream output) {
            this.sessionId = sessionId;
            this.startedAt = startedAt;
            this.rawFile = rawFile;
            this.output = output;
        }
    }
}
