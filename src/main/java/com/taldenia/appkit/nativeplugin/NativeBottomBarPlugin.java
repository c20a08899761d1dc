/*
 * Overlays a native bottom navigation view on the activity content and reports its size and screen
 * insets to JavaScript. ensureBottomBar creates the view lazily on the UI thread, at load or on
 * the first setPresentation. It pins the view to the bottom with a margin that an insets listener
 * keeps above the system bars. setPresentation takes items from the call, or otherwise from the
 * itemsJson config, requires 2 to 5 of them, updates the view and resolves with metrics. Taps come
 * back through emitSelection as tabSelected events.
 */
package com.taldenia.appkit.nativeplugin;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "NativeBottomBar")
public final class NativeBottomBarPlugin extends Plugin {
    /**
     * Used for the layout height and returned unconverted as contentHeight, so JS receives it in
     * dp.
     */
    private static final int CONTENT_HEIGHT_DP = 60;
    private static final int BOTTOM_OFFSET_DP = 8;

    private NativeBottomBarView bottomBar;

    @Override
    public void load() {
        getActivity().runOnUiThread(this::ensureBottomBar);
    }

    @PluginMethod
    public void getMetrics(PluginCall call) {
        // Runs off the UI thread. Safe-area top and bottom read 0 until the bar exists and has
        // insets.
        call.resolve(metrics());
    }

    @PluginMethod
    public void setPresentation(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            NativeBottomBarView view = ensureBottomBar();
            // Null only when the activity has no content root.
            if (view == null) {
                call.reject("Unable to attach native bottom navigation", "bottom-bar-unavailable");
                return;
            }

            String active = call.getString("active", "");
            boolean visible = call.getBoolean("visible", false);
            JSObject labels = call.getObject("labels", new JSObject());
            JSArray items = call.getArray("items");
            // Without items in the call, the config JSON is parsed; malformed JSON rejects the
            // call.
            if (items == null) {
                try {
                    items = new JSArray(getConfig().getString("itemsJson", "[]"));
                } catch (JSONException exception) {
                    call.reject("Invalid navigation configuration", exception);
                    return;
                }
            }
            // One item or six items are rejected before the view changes.
            if (items.length() < 2 || items.length() > 5) {
                call.reject("Configure 2 to 5 navigation items");
                return;
            }

            view.update(active, visible, items, labels);
            call.resolve(metrics());
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (bottomBar != null) {
            // The view is detached and the field cleared, so a later ensureBottomBar would build a
            // fresh one.
            ViewGroup parent = (ViewGroup) bottomBar.getParent();
            if (parent != null) parent.removeView(bottomBar);
            bottomBar = null;
        }
    }

    private NativeBottomBarView ensureBottomBar() {
        if (bottomBar != null) return bottomBar;

        // The content root is cast to FrameLayout so FrameLayout.LayoutParams and bottom gravity
        // apply.
        FrameLayout root = getActivity().findViewById(android.R.id.content);
        if (root == null) return null;

        bottomBar = new NativeBottomBarView(getContext(), this::emitSelection);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(CONTENT_HEIGHT_DP),
            Gravity.BOTTOM
        );
        int horizontal = dp(16);
        int bottom = dp(BOTTOM_OFFSET_DP);
        // Sides get 16 dp. The bottom starts at the plain offset until the insets listener adds
        // the system bar height.
        params.setMargins(horizontal, 0, horizontal, bottom);
        root.addView(bottomBar, params);
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar, (view, insets) -> {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams marginParams = (FrameLayout.LayoutParams) layoutParams;
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                // With a 48 px bar inset at density 2, the margin becomes 48 + 16 = 64 px.
                int bottomMargin = bottomInset + dp(BOTTOM_OFFSET_DP);
                // The view is only laid out again when the margin actually changes.
                if (marginParams.bottomMargin != bottomMargin) {
                    marginParams.bottomMargin = bottomMargin;
                    view.setLayoutParams(marginParams);
                }
            }
            // Insets are passed on unconsumed.
            return insets;
        });
        // Triggers the listener now instead of waiting for the next insets change.
        ViewCompat.requestApplyInsets(bottomBar);
        return bottomBar;
    }

    private void emitSelection(String tab) {
        JSObject event = new JSObject();
        event.put("tab", tab);
        notifyListeners("tabSelected", event);
    }

    private JSObject metrics() {
        JSObject result = new JSObject();
        result.put("contentHeight", CONTENT_HEIGHT_DP);
        result.put("safeAreaBottom", systemBarBottomInsetDp());
        result.put("safeAreaTop", systemBarTopInsetDp());

        // Left and right include display cutouts and come from the WebView's insets. They are
        // omitted when no insets are available.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getBridge().getWebView());
        if (insets != null) {
            Insets rootInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            float density = getContext().getResources().getDisplayMetrics().density;
            // Pixels become rounded dp; 90 px at density 2.625 gives 34.
            result.put("safeAreaLeft", Math.round(rootInsets.left / density));
            result.put("safeAreaRight", Math.round(rootInsets.right / density));
        }
        return result;
    }

    /**
     * Zero until the bar exists and is attached; otherwise the system bar bottom inset in rounded
     * dp.
     */
    private int systemBarBottomInsetDp() {
        if (bottomBar == null) return 0;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(bottomBar);
        if (insets == null) return 0;
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(bars.bottom / density);
    }

    private int systemBarTopInsetDp() {
        if (bottomBar == null) return 0;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(bottomBar);
        if (insets == null) return 0;
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(bars.top / density);
    }

    /**
     * Rounds to whole pixels; 60 dp at density 2.625 gives 158 px.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
