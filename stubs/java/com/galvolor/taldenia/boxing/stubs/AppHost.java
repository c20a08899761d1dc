// Stand-in host: Robolectric plays Android's part. It starts MainActivity as the launcher does, does
// what a device does after that (the system splash exits, the WebView shows the page), and plays the
// page's part on the bridge: posts calls to window.androidBridge as native-bridge.js does and reads
// what the app sends back through window.Capacitor.fromNative(...).
package com.galvolor.taldenia.boxing.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.galvolor.taldenia.boxing.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class AppHost {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /**
     * Hands every script the app evaluates in the WebView to the host, in order, and takes the size
     * that the layout offers, as the renderer's view does on a device.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static volatile Consumer<String> sink;
        private int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Implementation
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return Shadow.directlyOn(realView, View.class, "setFrame",
                ClassParameter.from(int.class, left), ClassParameter.from(int.class, top),
                ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            Consumer<String> current = sink;
            if (current != null) current.accept(script);
        }
    }

    /**
     * The device's sound decoder for SoundPool: a sound loaded from an asset file gets an id and
     * reports itself loaded on the main looper, as on a device.
     */
    @Implements(SoundPool.class)
    public static class AssetSoundPool extends ShadowSoundPool {
        @Implementation
        protected int load(AssetFileDescriptor file, int priority) {
            String key = "asset@" + file.getStartOffset() + "+" + file.getLength();
            int soundId = load(key, priority);
            new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(key, true));
            return soundId;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    /** Every fromNative(...) payload, replies and listener events alike, in arrival order. */
    public final List<JSONObject> messages = new ArrayList<>();
    private int nextCallbackId = 1;
    private SplashScreen.OnExitAnimationListener splashExitListener;
    private final SplashScreen systemSplash = new SplashScreen() {
        @Override public void setOnExitAnimationListener(SplashScreen.OnExitAnimationListener listener) {
            splashExitListener = listener;
        }
        @Override public void clearOnExitAnimationListener() { splashExitListener = null; }
        @Override public void setSplashScreenTheme(int themeId) { }
    };

    private AppHost() throws Exception {
        // Capacitor checks the installed WebView's version; Robolectric reports none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        installServiceWorkerController();
        RecordingWebView.sink = this::record;
        // The phone's Bluetooth is on.
        shadowOf(bluetoothAdapter()).setEnabled(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launcher);
        activity = controller.get();
        // Robolectric's own splash screen drops the exit listener; this one keeps it for the hand-off.
        Field splashField = ShadowActivity.class.getDeclaredField("splashScreen");
        splashField.setAccessible(true);
        splashField.set(shadowOf(activity), systemSplash);
        controller.setup();
        bridge = activity.getBridge();
        idle();
    }

    private static BluetoothAdapter bluetoothAdapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Launches the app; the system splash exits and the page becomes visible, as on a device. */
    public static AppHost launch() throws Exception {
        AppHost host = new AppHost();
        host.exitSystemSplash();
        host.showPage();
        host.awaitModelLoad();
        return host;
    }

    /**
     * The model loads on BoxingSensor's own thread; as the page does, the host asks getStatus until
     * it tells that the model is ready or failed (modelReady or modelError).
     */
    private void awaitModelLoad() throws Exception {
        for (int round = 0; round < 2_000; round++) {
            JSONObject status = call("BoxingSensor", "getStatus", null).optJSONObject("data");
            if (status == null || status.optBoolean("modelReady") || status.has("modelError")) return;
            Thread.sleep(10);
        }
    }

    /**
     * Bridge.loadWebView() asks for ServiceWorkerController.getInstance(), which needs the real
     * Chromium provider; this one answers only that.
     */
    private static void installServiceWorkerController() throws Exception {
        ServiceWorkerController controller = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
        Class<?> providerType = Class.forName("android.webkit.WebViewFactoryProvider");
        Object provider = Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] { providerType },
            (proxy, method, args) -> "getServiceWorkerController".equals(method.getName()) ? controller : null);
        Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /** The system hands its splash over to the app's exit listener, as it does once the app draws. */
    public void exitSystemSplash() {
        if (splashExitListener == null) return;
        SplashScreenView view = new SplashScreenView(activity);
        ((android.view.ViewGroup) activity.getWindow().getDecorView()).addView(view);
        splashExitListener.onSplashScreenExit(view);
        idle();
    }

    /**
     * The WebView draws the page's first frame and finishes loading it, and reports both to
     * Capacitor's client, as the renderer does.
     */
    public void showPage() {
        WebView webView = bridge.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, url);
        ((RecordingWebView) Shadow.extract(webView)).progress = 100;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /**
     * The system turns the display to the orientation that the activity requests, as a device does:
     * the display changes and the activity gets the configuration change (MainActivity handles
     * orientation and screen size itself, so it is not recreated). Returns "landscape" or
     * "portrait" when the screen turned, null when it did not.
     */
    public String turnScreenAsRequested() {
        int requested = activity.getRequestedOrientation();
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String turned;
        if (ActivityInfo.isFixedOrientationLandscape(requested) && !landscape) turned = "landscape";
        else if (ActivityInfo.isFixedOrientationPortrait(requested) && landscape) turned = "portrait";
        else return null;
        RuntimeEnvironment.setQualifiers(turned.equals("landscape") ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle();
        return turned;
    }

    private synchronized void record(String script) {
        if (!script.startsWith(FROM_NATIVE)) return;
        try {
            messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
        } catch (JSONException exception) {
            throw new IllegalStateException(script, exception);
        }
    }

    /** Posts a call exactly as native-bridge.js posts it; returns its callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        MessageHandler handler =
            (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Posts a call and waits for its reply. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = post(pluginId, methodName, options);
        for (int round = 0; round < 500; round++) {
            settle();
            JSONObject reply = firstFor(callbackId);
            if (reply != null) return reply;
            passTime(10);
        }
        throw new AssertionError("no reply to " + pluginId + "." + methodName);
    }

    /** Registers a listener as the page's addListener does; every event then replies to its id. */
    public String listen(String pluginId, String eventName) throws Exception {
        String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
        settle();
        return callbackId;
    }

    /** The payloads sent so far for a callback id. */
    public synchronized List<JSONObject> messagesFor(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages) {
            if (callbackId.equals(message.optString("callbackId"))) found.add(message);
        }
        return found;
    }

    private JSONObject firstFor(String callbackId) {
        List<JSONObject> found = messagesFor(callbackId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Lets the plugins' thread and the main looper finish what is queued. */
    public void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            idle();
        }
    }

    /** That much time passes, for the main looper's clock and for the app's own threads. */
    public void passTime(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 10) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - passed)));
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the app's pending runtime permission request as the user would: the permissions in
     * {@code allowed} are granted, the others denied. Returns false when nothing was asked.
     */
    public boolean answerPermissions(List<String> allowed) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null) return false;
        // The system dialog closes with its answer.
        ReflectionHelpers.setField(shadow, "lastRequestedPermission", null);
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            String permission = request.requestedPermissions[index];
            boolean granted = allowed.contains(permission);
            if (granted) shadowOf(activity.getApplication()).grantPermissions(permission);
            results[index] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The system returns the answer as the permission controller's result, which also closes
        // the activity's current request.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        idle();
        return true;
    }
}
