// The start (README): runs the app under Robolectric, as AppHost launches it, and plays the page's
// part from a script, one JSON object a line (-Dstart.script=FILE). It prints a line for each reply
// and each event as it comes, such as `reply BoxingSensor.getStatus ok {...}`.
package com.galvolor.taldenia.boxing.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedDispatcher;

import com.galvolor.taldenia.boxing.HealthPermissionsRationaleActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String[] LISTENED = {
        "BoxingSensor:deviceStatus", "BoxingSensor:scanResult", "BoxingSensor:deviceLifecycle",
        "BoxingSensor:punchEvent", "BoxingSensor:inferenceError", "NativeBottomBar:tabSelected",
        "NativeBackNavigation:backRequested", "NativeBackNavigation:backGestureStarted",
        "NativeBackNavigation:backGestureProgressed", "NativeBackNavigation:backGestureCommitted",
        "NativeBackNavigation:backGestureCancelled",
    };

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private AppHost host;
    private Path scriptDir;
    private final Map<String, String> labels = new HashMap<>();
    private final Map<String, GloveStandIn> gloves = new HashMap<>();
    private final List<String> granted = new ArrayList<>();
    /** Each field of the replies so far, as the latest reply that had it gave it. */
    private final JSONObject replyValues = new JSONObject();
    private int printed;
    private Activity screen;
    private HealthConnectStandIn health;

    @Test
    public void run() throws Exception {
        Path script = Paths.get(System.getProperty("start.script"));
        scriptDir = script.toAbsolutePath().getParent();
        health = HealthConnectStandIn.install();
        host = AppHost.launch();
        // What the launch received while it waited for the model is not the script's.
        printed = host.messages.size();
        screen = host.activity;
        System.out.println("started " + host.activity.getClass().getSimpleName() + " "
            + host.bridge.getWebView().getUrl());
        for (String listened : LISTENED) {
            String[] parts = listened.split(":");
            labels.put(host.listen(parts[0], parts[1]), "event " + parts[0] + "." + parts[1]);
        }
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            step(new JSONObject(line));
            host.settle();
            answerPermissionRequest();
            String turned = host.turnScreenAsRequested();
            if (turned != null) {
                View decor = host.activity.getWindow().getDecorView();
                System.out.println("screen turned " + turned + " " + decor.getWidth() + "x" + decor.getHeight());
            }
            flush();
        }
    }

    private void step(JSONObject line) throws Exception {
        if (line.has("call")) {
            String[] target = line.getString("call").split("\\.");
            String callbackId = host.post(target[0], target[1], withReplyValues(line.optJSONObject("options")));
            labels.put(callbackId, "reply " + line.getString("call"));
            // The page awaits the reply; a method that never replies is left after three seconds.
            for (int waited = 0; waited < 3000 && host.messagesFor(callbackId).isEmpty(); waited += 10) {
                host.settle();
                answerPermissionRequest();
                host.passTime(10);
            }
        } else if (line.has("wait")) {
            for (long passed = 0; passed < line.getLong("wait"); passed += 50) {
                host.passTime(50);
                answerPermissionRequest();
                flush();
            }
        } else if (line.has("grant")) {
            granted.addAll(strings(line.getJSONArray("grant")));
        } else if (line.has("glove")) {
            glove(line.getJSONObject("glove"));
        } else if (line.has("health")) {
            health(line.getJSONObject("health"));
        } else if (line.has("back")) {
            back(line.get("back"));
        } else if (line.has("touch")) {
            swipe(line.getJSONObject("touch"));
        } else if (line.has("tap")) {
            tap(line.getString("tap"));
        } else if (line.has("open")) {
            open(line.getString("open"));
        } else if (line.has("click")) {
            click(line.getString("click"));
        } else if (line.has("screenshot")) {
            screenshot(line.getString("screenshot"));
        } else {
            System.out.println("unknown line " + line);
        }
    }

    /** A string option "$name" stands for the field name of the latest reply that had one. */
    private JSONObject withReplyValues(JSONObject options) throws Exception {
        if (options == null) return null;
        JSONObject resolved = new JSONObject(options.toString());
        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = options.get(key);
            if (value instanceof String && ((String) value).startsWith("$")) {
                resolved.put(key, replyValues.opt(((String) value).substring(1)));
            }
        }
        return resolved;
    }

    /** A request that the script granted nothing for is denied, as a user would. */
    private void answerPermissionRequest() {
        if (health.answerPermissionScreen(host)) System.out.println("health permission screen answered");
        else if (host.answerPermissions(granted)) System.out.println("permission request answered, granted " + granted);
    }

    private void flush() throws Exception {
        while (printed < host.messages.size()) {
            JSONObject message = host.messages.get(printed++);
            String label = labels.getOrDefault(message.optString("callbackId"), "reply ?");
            if (label.startsWith("event")) {
                System.out.println(label + " " + message.optJSONObject("data"));
            } else if (message.optBoolean("success")) {
                JSONObject data = message.optJSONObject("data");
                System.out.println(label + " ok" + (data == null ? "" : " " + data));
                if (data != null) {
                    for (Iterator<String> names = data.keys(); names.hasNext(); ) {
                        String name = names.next();
                        replyValues.put(name, data.opt(name));
                    }
                }
            } else {
                JSONObject error = message.optJSONObject("error");
                System.out.println(label + " error " + error.optString("code") + " " + error.optString("message"));
            }
        }
    }

    /**
     * {"address": ..., "name": ...} makes the glove (the name is needed the first time), then any of
     * "advertise": rssi, "battery": raw level, "csv": a file of motion rows (ax, ay, az, gx, gy, gz,
     * roll, pitch, yaw) beside the script, "drop": true, "commands": true.
     */
    private void glove(JSONObject line) throws Exception {
        String address = line.getString("address");
        GloveStandIn glove = gloves.get(address);
        if (glove == null) {
            glove = new GloveStandIn(line.getString("name"), address);
            gloves.put(address, glove);
        }
        if (line.has("battery")) glove.setBatteryRaw(line.getInt("battery"));
        if (line.has("advertise")) System.out.println("glove " + address + " advertised to "
            + glove.advertise(line.getInt("advertise")) + " scan(s)");
        List<double[]> frames = new ArrayList<>();
        if (line.has("csv")) {
            for (String row : Files.readAllLines(scriptDir.resolve(line.getString("csv")))) {
                if (row.isBlank() || row.startsWith("ax")) continue;
                String[] cells = row.split(",");
                double[] frame = new double[cells.length];
                for (int channel = 0; channel < frame.length; channel++) frame[channel] = Double.parseDouble(cells[channel].trim());
                frames.add(frame);
            }
        }
        if (!frames.isEmpty()) {
            glove.stream(frames.toArray(new double[0][]));
            System.out.println("glove " + address + " streams " + frames.size() + " frames");
        }
        if (line.optBoolean("drop")) System.out.println("glove " + address + " dropped the link " + glove.drop());
        if (line.optBoolean("commands")) System.out.println("glove " + address + " received " + glove.commands());
    }

    /**
     * Any of "available": bool, "screen": [what its permission screen grants], "height": meters,
     * "weight": kilograms (records taken an hour ago).
     */
    private void health(JSONObject line) throws Exception {
        if (line.has("available")) health.setAvailable(line.getBoolean("available"));
        if (line.has("screen")) health.setScreenGrants(strings(line.getJSONArray("screen")));
        Instant hourAgo = Instant.now().minus(Duration.ofHours(1));
        if (line.has("height")) health.addHeight(line.getDouble("height"), hourAgo);
        if (line.has("weight")) health.addWeight(line.getDouble("weight"), hourAgo);
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) values.add(array.getString(index));
        return values;
    }

    /**
     * "press", or {"progress": [...], "release": "commit" | "cancel"} for a predictive back gesture.
     * As on Android 14, the gesture reaches the app only when its manifest opts in; otherwise the
     * app sees a plain back press once the gesture commits, and nothing when it is cancelled.
     */
    private void back(Object back) throws Exception {
        OnBackPressedDispatcher dispatcher = host.activity.getOnBackPressedDispatcher();
        if (back instanceof JSONObject && !predictiveBackEnabled()) {
            boolean cancelled = "cancel".equals(((JSONObject) back).optString("release"));
            if (!cancelled) dispatcher.onBackPressed();
            System.out.println("back gesture without the manifest's opt-in: "
                + (cancelled ? "cancelled, nothing delivered" : "delivered as a plain back press"));
        } else if (back instanceof JSONObject) {
            System.out.println("back gesture delivered as a gesture");
            JSONObject gesture = (JSONObject) back;
            JSONArray progress = gesture.getJSONArray("progress");
            // Each gesture here starts with touch point (0, 200) on the left edge, and every
            // progress event keeps those same coordinates. On a device, each BackEventCompat
            // carries the finger's actual position and the edge the swipe began from.
            dispatcher.dispatchOnBackStarted(new BackEventCompat(0f, 200f, 0f, BackEventCompat.EDGE_LEFT));
            for (int index = 0; index < progress.length(); index++) {
                host.passTime(16);
                dispatcher.dispatchOnBackProgressed(new BackEventCompat(
                    0f, 200f, (float) progress.getDouble(index), BackEventCompat.EDGE_LEFT));
            }
            if ("cancel".equals(gesture.optString("release"))) dispatcher.dispatchOnBackCancelled();
            else dispatcher.onBackPressed();
        } else {
            dispatcher.onBackPressed();
        }
        System.out.println("back handled by the app " + dispatcher.hasEnabledCallbacks()
            + ", activity finishing " + host.activity.isFinishing());
    }

    /** Whether the packaged manifest's application sets android:enableOnBackInvokedCallback. */
    private boolean predictiveBackEnabled() throws Exception {
        try (XmlResourceParser manifest = host.activity.getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int event = manifest.next(); event != XmlPullParser.END_DOCUMENT; event = manifest.next()) {
                if (event == XmlPullParser.START_TAG && "application".equals(manifest.getName())) {
                    return manifest.getAttributeBooleanValue(ANDROID, "enableOnBackInvokedCallback", false);
                }
            }
        }
        return false;
    }

    /** {"from": [x, y], "to": [x, y], "ms": duration, "steps": n}: a finger drawn across the WebView. */
    private void swipe(JSONObject touch) throws Exception {
        View webView = host.bridge.getWebView();
        JSONArray from = touch.getJSONArray("from");
        JSONArray to = touch.getJSONArray("to");
        int steps = touch.optInt("steps", 5);
        long down = SystemClock.uptimeMillis();
        long stepMillis = touch.optLong("ms", 150) / steps;
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
            (float) from.getDouble(0), (float) from.getDouble(1), 0));
        for (int step = 1; step <= steps; step++) {
            host.passTime(stepMillis);
            float fraction = step / (float) steps;
            float x = (float) (from.getDouble(0) + (to.getDouble(0) - from.getDouble(0)) * fraction);
            float y = (float) (from.getDouble(1) + (to.getDouble(1) - from.getDouble(1)) * fraction);
            int action = step == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            webView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        }
    }

    /**
     * A finger taps the tab whose label this is: a touch down and up at the label's centre, through
     * the window's decor view.
     */
    private void tap(String label) throws Exception {
        View decor = host.activity.getWindow().getDecorView();
        View tab = findText(decor, label, TextView.class);
        if (tab == null) {
            System.out.println("no tab " + label);
            return;
        }
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        float x = at[0] + tab.getWidth() / 2f;
        float y = at[1] + tab.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.passTime(60);
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        System.out.println("tapped tab " + label + " at " + Math.round(x) + "," + Math.round(y));
    }

    /** Opens the app's health permissions rationale as Health Connect does, through its intent filter. */
    private void open(String activity) {
        Intent intent = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
            .setPackage(host.activity.getPackageName());
        String resolved = host.activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        if (!resolved.endsWith("." + activity)) {
            System.out.println("open " + activity + ": the intent resolves to " + resolved);
            return;
        }
        screen = Robolectric.buildActivity(HealthPermissionsRationaleActivity.class, intent).setup().get();
        System.out.println("screen " + resolved + " shows " + texts(screen.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((view instanceof Button ? "button: " : "") + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(texts(group.getChildAt(index)));
        }
        return found;
    }

    /** Clicks the current screen's button whose text is the string resource health_rationale_[name]. */
    private void click(String name) {
        int id = screen.getResources().getIdentifier("health_rationale_" + name, "string", screen.getPackageName());
        String text = id == 0 ? name : screen.getString(id);
        View button = findText(screen.getWindow().getDecorView(), text, Button.class);
        if (button == null) {
            System.out.println("no button " + text);
            return;
        }
        button.performClick();
        System.out.println("clicked " + text + ", screen finishing " + screen.isFinishing());
        if (screen.isFinishing()) screen = host.activity;
    }

    /** The shown view of that type (a TextView or a Button) with this text. */
    private static View findText(View view, String text, Class<? extends TextView> type) {
        if (type.isInstance(view) && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View found = findText(group.getChildAt(index), text, type);
            if (found != null) return found;
        }
        return null;
    }

    /** The current window drawn to a PNG, beside the script. */
    private void screenshot(String file) throws IOException {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Path target = scriptDir.resolve(file);
        try (OutputStream out = new FileOutputStream(target.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + target + " " + decor.getWidth() + "x" + decor.getHeight());
    }
}
