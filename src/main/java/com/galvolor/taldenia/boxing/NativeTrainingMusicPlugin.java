/*
 * Plays a looping background playlist of MP3 assets through ExoPlayer on behalf of the web layer.
 * start validates and resolves every track before it touches the player. It then, on the UI
 * thread, discards any existing player and builds a new one that repeats the whole list. pause,
 * resume and stop act on that single player field, always on the UI thread. isSafeAssetPath is the
 * shared path check that the effects plugin also uses.
 */
package com.galvolor.taldenia.boxing;

import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "NativeTrainingMusic")
public final class NativeTrainingMusicPlugin extends Plugin {
    private ExoPlayer player;

    @PluginMethod
    public void start(PluginCall call) {
        JSArray rawTracks = call.getArray("tracks");
        if (rawTracks == null || rawTracks.length() == 0) {
            call.reject("tracks must contain at least one MP3 asset", "invalid-training-music-tracks");
            return;
        }
        final List<Uri> tracks;
        try {
            // Paths are resolved on the calling thread before any player change, so one bad track
            // rejects the call and leaves the current music playing.
            tracks = resolveTrackUris(rawTracks);
        } catch (IOException error) {
            call.reject(error.getMessage(), "training-music-asset-missing");
            return;
        }
        // Defaults to 0.48 and is clamped to [0, 1]; for example 2.0 becomes 1.0.
        float volume = (float) Math.max(0d, Math.min(call.getDouble("volume", 0.48d), 1d));
        getActivity().runOnUiThread(() -> {
            // Each start replaces the player entirely, so a second start swaps the playlist rather
            // than adding to it.
            stopPlayer();
            player = new ExoPlayer.Builder(getContext())
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_GAME)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(), false)
                .build();
            List<MediaItem> items = new ArrayList<>();
            for (Uri track : tracks) items.add(MediaItem.fromUri(track));
            player.setMediaItems(items);
            // REPEAT_MODE_ALL loops the whole playlist, going back to the first track after the
            // last one.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.setVolume(volume);
            player.prepare();
            player.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) player.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) player.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            stopPlayer();
            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        getActivity().runOnUiThread(() -> {
            if (player != null) player.pause();
        });
    }

    @Override
    protected void handleOnDestroy() {
        getActivity().runOnUiThread(this::stopPlayer);
    }

    /**
     * Accepts relative ".mp3" paths made only of non-empty segments. "music/a.mp3" passes, while
     * "a//b.mp3", "./a.mp3" and "../a.mp3" fail on their segments.
     */
    static boolean isSafeAssetPath(String path) {
        if (path == null || !path.endsWith(".mp3") || path.startsWith("/")
            || path.contains("\\") || path.contains("\0")) return false;
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        }
        return true;
    }

    private List<Uri> resolveTrackUris(JSArray rawTracks) throws IOException {
        List<Uri> output = new ArrayList<>();
        String basePath = getBridge().getServerBasePath();
        boolean embedded = "public".equals(basePath);
        File root = embedded ? null : new File(basePath).getCanonicalFile();
        String prefix = root == null ? "" : root.getPath() + File.separator;

        for (int index = 0; index < rawTracks.length(); index += 1) {
            Object raw = rawTracks.opt(index);
            if (!(raw instanceof String) || !isSafeAssetPath((String) raw)) {
                throw new IOException("Invalid training music asset path");
            }
            String path = (String) raw;
            if (embedded) {
                output.add(Uri.parse("asset:///public/" + path));
                continue;
            }

            File target = new File(root, path).getCanonicalFile();
            // Canonicalising first resolves symlinks and ".." before the prefix test; the trailing
            // separator excludes sibling directories.
            if (!target.getPath().startsWith(prefix) || !target.isFile()) {
                throw new IOException("Training music asset was not found");
            }
            output.add(Uri.fromFile(target));
        }
        return output;
    }

    private void stopPlayer() {
        if (player == null) return;
        // Setting player to null after release makes later pause, resume and stop calls no-ops
        // rather than calls on a released player.
        player.stop();
        player.clearMediaItems();
        player.release();
        player = null;
    }
}
