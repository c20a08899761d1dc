/*
 * Lets JavaScript request sensor-driven landscape or fixed portrait. A missing option means
 * portrait, and any other value is rejected before the Activity is touched.
 */
package com.taldenia.appkit.nativeplugin;

import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Owns the Activity orientation request; the Activity falls back to portrait
// when the plugin is destroyed.
@CapacitorPlugin(name = "NativeScreenOrientation")
public final class NativeScreenOrientationPlugin extends Plugin {
    @PluginMethod
    public void setOrientation(PluginCall call) {
        String orientation = call.getString("orientation", "portrait");
        final int requestedOrientation;
        if ("landscape".equals(orientation)) {
            // SENSOR_LANDSCAPE allows either landscape direction, chosen by the sensor.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            call.reject("orientation must be portrait or landscape", "invalid-orientation");
            return;
        }

        // The orientation is applied on the UI thread, and the call resolves only after it is set.
        getActivity().runOnUiThread(() -> {
            getActivity().setRequestedOrientation(requestedOrientation);
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // When no Activity is attached, the portrait reset is skipped.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
