package com.taldenia.appkit.nativeplugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Reports the device and app build as the device itself describes them; other
// plugins hand their own calls to getDeviceContext so every answer matches.
@CapacitorPlugin(name = "AppPlatform")
public final class AppPlatformPlugin extends Plugin {
    @PluginMethod
    public void getDeviceContext(PluginCall call) {
        PackageInfo packageInfo;
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            call.reject("Unable to read the app version", "device-context-unavailable", exception);
            return;
        }

        JSObject result = new JSObject();
        result.put("platform", "android");
        // The release name, such as "14", alongside the API level it maps to, such as 34.
        result.put("osVersion", Build.VERSION.RELEASE);
        result.put("sdkVersion", Build.VERSION.SDK_INT);
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("model", Build.MODEL);
        result.put("appVersion", packageInfo.versionName);
        // PackageInfoCompat reads the long version code from API 28 and the int field before it.
        result.put("appBuild", PackageInfoCompat.getLongVersionCode(packageInfo));
        call.resolve(result);
    }
}
