/*
 * Bridges a web layer to Android SoundPool so that short impact and cue sounds can be preloaded
 * and then played with low latency. prepare validates the asset paths, creates the pool lazily and
 * queues each file for loading. A completion listener marks sounds as loaded on the main thread.
 * playImpact picks a different impact sound from the previous one, subject to a short cooldown.
 * playCue plays only paths that were registered as cues. All shared state is touched only inside
 * onMainThread, and diagnostics reports that state together with the outcome of the last play
 * attempt.
 */
package com.galvolor.taldenia.boxing;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@CapacitorPlugin(name = "NativeTrainingEffects")
public final class NativeTrainingEffectsPlugin extends Plugin {
    private static final String TAG = "NativeTrainingEffects";
    /**
     * Used both as the SoundPool stream limit and as the bound on activeStreams, so play can stop
     * the oldest stream before the pool steals one.
     */
    static final int MAX_STREAMS = 4;
    private static final long IMPACT_COOLDOWN_MS = 70L;
    /**
     * Sentinel meaning no impact has played yet; canPlayImpact tests it explicitly because now -
     * Long.MIN_VALUE would overflow.
     */
    static final long NEVER_PLAYED = Long.MIN_VALUE;

    private final SoundLoadState loads = new SoundLoadState();
    private final List<String> impactPaths = new ArrayList<>();
    private final Set<String> cuePaths = new HashSet<>();
    /**
     * Stream ids in the order they were started, oldest first, so eviction in play stops the
     * earliest sound.
     */
    private final ArrayDeque<Integer> activeStreams = new ArrayDeque<>();
    private final Random random = new Random();
    private SoundPool soundPool;
    /**
     * -1 means there is no previous impact to avoid, so chooseImpactIndex will not skip any index.
     */
    private int previousImpactIndex = -1;
    private long lastImpactAt = NEVER_PLAYED;
    private float volume = 0.82f;
    // Capacitor 桥接回调不保证所在线程，所以每个来自桥接的调用先转到主线程再触碰音效资源。
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Short status such as "played:x" or "not-loaded:x", written by every play path and read only
     * by diagnostics.
     */
    private String lastPlayResult = "none";

    /**
     * Runs inline when already on the main looper, which keeps call order for main-thread callers;
     * otherwise it queues the work behind earlier posts.
     */
    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else if (!mainHandler.post(runnable)) {
            lastPlayResult = "main-thread-post-failed";
            Log.e(TAG, "无法切到主线程执行音效动作（Handler.post 失败）");
        }
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // A missing array becomes an empty list, while any non-string or unsafe entry becomes null
        // and rejects the whole call before anything loads.
        final List<String> nextImpacts = strings(call.getArray("impacts"));
        final List<String> nextCues = strings(call.getArray("cues"));
        if (nextImpacts == null || nextCues == null) {
            call.reject("Invalid training effect asset path", "invalid-training-effect-assets");
            return;
        }
        // Clamped to [0, 1]; for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
        volume = (float) Math.max(0d, Math.min(call.getDouble("volume", 0.82d), 1d));
        onMainThread(() -> {
            try {
                ensureSoundPool();
                for (final String path : nextImpacts) loadTracked(path);
                for (final String path : nextCues) loadTracked(path);
                // An empty impacts array keeps the earlier impact set, whereas cues are always
                // merged into the existing set rather than replaced.
                if (!nextImpacts.isEmpty()) {
                    impactPaths.clear();
                    impactPaths.addAll(nextImpacts);
                    previousImpactIndex = -1;
                }
                cuePaths.addAll(nextCues);
                call.resolve();
            } catch (IOException error) {
                call.reject(error.getMessage(), "training-effects-prepare-failed");
            }
        });
    }

    /**
     * Fire-and-forget: the call is never resolved, so the web side gets no result and outcomes are
     * visible only through diagnostics.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void playImpact(PluginCall call) {
        onMainThread(this::playPreparedImpact);
    }

    @PluginMethod
    public void playCue(PluginCall call) {
        String path = call.getString("asset");
        // A path must be both registered as a cue and loaded to play; otherwise the result is
        // played=false and the call is not rejected.
        onMainThread(() -> call.resolve(result(path != null && cuePaths.contains(path) && play(path))));
    }

    @PluginMethod
    public void diagnostics(PluginCall call) {
        onMainThread(() -> {
            JSObject data = new JSObject();
            data.put("soundPoolReady", soundPool != null);
            data.put("impactPathCount", impactPaths.size());
            data.put("cuePathCount", cuePaths.size());
            data.put("queuedSoundCount", loads.ids.size());
            data.put("loadedSoundCount", loads.loaded.size());
            data.put("failedSoundCount", loads.failed.size());
            data.put("volume", volume);
            data.put("lastPlayResult", lastPlayResult);
            call.resolve(data);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        onMainThread(() -> { stopEffects(); call.resolve(); });
    }

    @Override
    protected void handleOnPause() { onMainThread(this::stopEffects); }

    @Override
    protected void handleOnDestroy() { onMainThread(this::release); }

    private void ensureSoundPool() {
        if (soundPool != null) return;
        soundPool = new SoundPool.Builder()
            .setMaxStreams(MAX_STREAMS)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .build();
        // loads 的所有读写都限定在主线程（load/release 由 onMainThread 保证）。
        loads.reset(soundPool);
        // The callback is re-posted to mainHandler so that every access to loads stays on the main
        // thread.
        soundPool.setOnLoadCompleteListener((pool, soundId, status) -> mainHandler.post(() -> {
            String path = loads.paths.get(soundId);
            if (!loads.complete(pool, soundId, status == 0)) return;
            // A non-zero status means the load failed, so the sound id is unloaded instead of
            // being kept.
            if (status != 0) pool.unload(soundId);
            Log.i(TAG, "装载结果 path=" + path + " soundId=" + soundId + " status=" + status);
        }));
    }

    private void loadTracked(final String path) throws IOException {
        // Records the failed path for the failedSoundCount diagnostic and then rethrows, so
        // prepare stops at the first failure.
        try { load(path); } catch (IOException error) { loads.failed.add(path); throw error; }
    }

    private void load(final String path) throws IOException {
        // Keyed by path, so preparing the same file again or listing it as both impact and cue
        // queues it only once.
        if (loads.ids.containsKey(path)) {
            Log.d(TAG, "已在装载清单里，跳过重复装载 path=" + path);
            return;
        }
        String basePath = getBridge().getServerBasePath();
        int soundId;
        // A base path of "public" means assets bundled in the APK; any other value is treated as a
        // filesystem directory.
        if ("public".equals(basePath)) {
            AssetFileDescriptor file = getContext().getAssets().openFd("public/" + path);
            try { soundId = soundPool.load(file, 1); } finally { file.close(); }
        } else {
            // 文件路径也要做 canonical 遍历防护，与 Music 插件一致（纵深防御：即使
            // 白名单校验被绕过，也不能访问服务目录之外的文件）。
            File root = new File(basePath).getCanonicalFile();
            File target = new File(root, path).getCanonicalFile();
            // Appending the separator stops a sibling directory such as "rootX" from matching the
            // prefix "root".
            if (!target.getPath().startsWith(root.getPath() + File.separator)
                || !target.isFile()) throw new IOException("Training effect asset was not found");
            soundId = soundPool.load(target.getPath(), 1);
        }
        // A sound id of 0 is treated as a failed load and never queued.
        if (soundId == 0) throw new IOException("Training effect asset could not be loaded");
        loads.queue(path, soundId);
        Log.i(TAG, "已排入装载队列 basePath=" + basePath + " path=" + path + " soundId=" + soundId);
    }

    private void playPreparedImpact() {
        long now = SystemClock.elapsedRealtime();
        // impactPaths 为空说明还没有成功 prepare 过击打音，记录下来便于定位。
        if (impactPaths.isEmpty()) {
            Log.w(TAG, "playImpact 被丢弃：还没有任何音效路径");
            return;
        }
        // For example, with the last impact at 1000 ms, a call at 1050 ms is dropped and one at
        // 1070 ms plays.
        if (!canPlayImpact(lastImpactAt, now)) return;
        int next = chooseImpactIndex(previousImpactIndex, impactPaths.size(), random.nextInt());
        String path = impactPaths.get(next);
        // Cooldown and the previous index advance only on success, so a failed attempt neither
        // blocks the next tap nor changes which sound is avoided.
        if (play(path)) {
            lastImpactAt = now;
            previousImpactIndex = next;
        } else {
            lastPlayResult = "play-failed:" + path;
        }
    }

    private boolean play(final String path) {
        if (soundPool == null) {
            lastPlayResult = "no-sound-pool";
            Log.w(TAG, "play 被跳过：SoundPool 尚未创建");
            return false;
        }
        Integer soundId = loads.ids.get(path);
        if (soundId == null) {
            lastPlayResult = "not-queued:" + path;
            Log.w(TAG, "play 被跳过：不在已装载清单里 path=" + path);
            return false;
        }
        if (!loads.loaded.contains(soundId)) {
            lastPlayResult = "not-loaded:" + path;
            Log.w(TAG, "play 被跳过：装载尚未完成 path=" + path + " soundId=" + soundId);
            return false;
        }
        while (activeStreams.size() >= MAX_STREAMS) soundPool.stop(activeStreams.removeFirst());
        int streamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
        if (streamId == 0) {
            lastPlayResult = "rejected:" + path;
            Log.e(TAG, "play 被 SoundPool 拒绝（返回 streamId=0）path=" + path);
            return false;
        }
        lastPlayResult = "played:" + path;
        Log.i(TAG, "已播放 path=" + path + " streamId=" + streamId + " volume=" + volume);
        activeStreams.addLast(streamId);
        return true;
    }

    private void stopEffects() {
        if (soundPool != null) for (int stream : activeStreams) soundPool.stop(stream);
        activeStreams.clear();
        // Resetting the timestamp lets the first impact after a stop play without waiting for the
        // cooldown.
        lastImpactAt = NEVER_PLAYED;
    }

    private void release() {
        Log.i(TAG, "释放音效资源（此前已装载 " + loads.loaded.size() + " 个）");
        stopEffects();
        if (soundPool != null) soundPool.release();
        soundPool = null;
        // 重置装载清单，保证再次 ensureSoundPool 时干净。
        loads.reset(null);
        impactPaths.clear();
        cuePaths.clear();
        previousImpactIndex = -1;
    }

    /**
     * Picks from size - 1 slots and shifts values at or above previous up by one, so previous is
     * never repeated. For example, with previous=2 and size=4, randomValue 7 gives floorMod 1 and
     * returns 1, and randomValue 5 gives 2, which becomes 3. floorMod keeps negative random values
     * in range.
     */
    static int chooseImpactIndex(int previous, int size, int randomValue) {
        if (size <= 1) return 0;
        int candidate = Math.floorMod(randomValue, size - 1);
        return previous >= 0 && candidate >= previous ? candidate + 1 : candidate;
    }

    private static JSObject result(boolean played) {
        JSObject data = new JSObject();
        data.put("played", played);
        return data;
    }

    private static List<String> strings(JSArray raw) {
        if (raw == null) return new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (int index = 0; index < raw.length(); index += 1) {
            Object value = raw.opt(index);
            if (!(value instanceof String)) return null;
            String path = (String) value;
            if (!NativeTrainingMusicPlugin.isSafeAssetPath(path)) return null;
            paths.add(path);
        }
        return paths;
    }

    static boolean canPlayImpact(long previous, long now) {
        return previous == NEVER_PLAYED || now - previous >= IMPACT_COOLDOWN_MS;
    }
}
