// A plain stand-in for the device's Health Connect service (the platform "healthconnect" system service).
// It keeps whether Health Connect is available, the health read permissions granted to the app, the
// height and weight records given to it (with their times) and what its permission screen grants.
// It registers itself as the "healthconnect" service binder, so the app's real HealthConnectClient
// (HealthConnectClientUpsideDownImpl over the real android.health.connect.HealthConnectManager, SDK 34+)
// finds it and reaches its readRecords; the client reads granted permissions from the package's runtime
// grants and asks for them through Activity.requestPermissions, so those are kept and answered there.
// No custom shadow is needed.
package com.galvolor.taldenia.boxing.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.SystemServiceRegistry;
import android.content.AttributionSource;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.aidl.HealthConnectExceptionParcel;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.HeightRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.RecordTypeIdentifier;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Length;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.Process;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class HealthConnectStandIn {
    /** The system service name the client asks for (Context.HEALTHCONNECT_SERVICE). */
    public static final String SERVICE = "healthconnect";
    public static final String READ_HEIGHT = "android.permission.health.READ_HEIGHT";
    public static final String READ_WEIGHT = "android.permission.health.READ_WEIGHT";
    /** Records entered by hand are attributed to the platform's Health Connect app. */
    public static final String DEFAULT_ORIGIN = "com.android.healthconnect.controller";
    private static final String HEALTH_PERMISSION_PREFIX = "android.permission.health.";

    private final List<Record> records = new ArrayList<>();
    private final Set<String> screenGrants = new LinkedHashSet<>();

    private HealthConnectStandIn() { }

    /**
     * Puts the service on the device: registers its binder under "healthconnect", so
     * getSystemService("healthconnect") gives the app a real HealthConnectManager talking to it.
     * Call once per test, before or after launch; it starts available, with nothing granted or stored.
     * When Robolectric resets between tests, the service goes away again (unavailable, as without it).
     */
    public static HealthConnectStandIn install() {
        HealthConnectStandIn service = new HealthConnectStandIn();
        ShadowServiceManager.addBinderService(SERVICE, IHealthConnectService.class, service.binderInterface());
        service.setAvailable(true);
        return service;
    }

    /**
     * The service's interface as the manager sees it: readRecords is answered below, any other call
     * fails loudly (rather than leaving its callback unanswered). It also takes Robolectric's
     * between-tests reset (ShadowServiceManager's package-private ResettableService) to withdraw the
     * service, since ShadowServiceManager.reset() keeps added binders registered.
     */
    private IHealthConnectService binderInterface() {
        ClassLoader loader = IHealthConnectService.class.getClassLoader();
        Class<?> resettable;
        try {
            resettable = Class.forName(ShadowServiceManager.class.getName() + "$ResettableService", false, loader);
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "readRecords":
                    readRecords((AttributionSource) args[0], (ReadRecordsRequestParcel) args[1],
                        (IReadRecordsResponseCallback) args[2]);
                    return null;
                case "reset":
                    ShadowServiceManager.setServiceAvailability(SERVICE, false);
                    return null;
                case "asBinder":
                    return null;
                case "toString":
                    return "HealthConnectStandIn";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(
                        "the Health Connect stand-in does not answer IHealthConnectService." + method.getName());
            }
        };
        return (IHealthConnectService) Proxy.newProxyInstance(loader,
            new Class<?>[] { IHealthConnectService.class, resettable }, handler);
    }

    // ---- state the host sets -------------------------------------------------------------------

    /**
     * Whether the service is there. Unavailable, getSystemService("healthconnect") gives null and the
     * client reports SDK_UNAVAILABLE. A manager the app's contexts already hold is dropped, so the
     * next look-up sees the change.
     */
    public synchronized HealthConnectStandIn setAvailable(boolean isAvailable) {
        ShadowServiceManager.setServiceAvailability(SERVICE, isAvailable);
        forgetCachedManagers();
        return this;
    }

    /** The health permissions the app holds now, as the platform reports them to the client. */
    public Set<String> granted() {
        Set<String> held = new LinkedHashSet<>();
        for (String declared : declaredHealthPermissions()) {
            if (holds(application().getPackageName(), declared)) held.add(declared);
        }
        return held;
    }

    /** Stores a height record (metres) measured at {@code time}. */
    public synchronized HealthConnectStandIn addHeight(double meters, Instant time) {
        records.add(new HeightRecord.Builder(metadata("height", time), time, Length.fromMeters(meters)).build());
        return this;
    }

    /** Stores a weight record (kilograms) measured at {@code time}. */
    public synchronized HealthConnectStandIn addWeight(double kilograms, Instant time) {
        records.add(new WeightRecord.Builder(metadata("weight", time), time, Mass.fromGrams(kilograms * 1000.0)).build());
        return this;
    }

    /** What the permission screen returns: the permissions the user switches on there (others denied). */
    public synchronized HealthConnectStandIn setScreenGrants(Collection<String> permissions) {
        screenGrants.clear();
        screenGrants.addAll(permissions);
        return this;
    }

    /**
     * The user answers the open Health Connect permission screen with the configured grants. On
     * Android 14+ the client's contract is RequestMultiplePermissions: the app's activity result
     * registry turns its intent into Activity.requestPermissions(...) for the health permissions, and
     * the platform answers through onRequestPermissionsResult, from which the registry builds the
     * result Intent (EXTRA_PERMISSIONS, EXTRA_PERMISSION_GRANT_RESULTS) that the contract parses. A
     * permission already held stays granted. Returns false when no such screen is open.
     */
    public boolean answerPermissionScreen(AppHost host) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        if (request == null || !allHealth(request.requestedPermissions)) {
            return false;
        }
        Set<String> held = granted();
        List<String> allowed = new ArrayList<>();
        synchronized (this) {
            for (String permission : request.requestedPermissions) {
                if (screenGrants.contains(permission) || held.contains(permission)) allowed.add(permission);
            }
        }
        // The platform records the grants before it hands the result back.
        grant(allowed);
        return host.answerPermissions(allowed);
    }

    // ---- the service's side: called by the real HealthConnectManager through the binder --------

    /**
     * IHealthConnectService.readRecords: the first page of the records of one type in the request's
     * time range, newest or oldest first; refused with a security error without the read permission.
     */
    public void readRecords(AttributionSource caller, ReadRecordsRequestParcel request,
            IReadRecordsResponseCallback callback) throws RemoteException {
        Class<? extends Record> type = recordClass(request.getRecordType());
        if (type == null) {
            callback.onError(error(HealthConnectException.ERROR_UNSUPPORTED_OPERATION,
                "the stand-in reads height and weight records only"));
            return;
        }
        String permission = type == HeightRecord.class ? READ_HEIGHT : READ_WEIGHT;
        if (!holds(caller.getPackageName(), permission)) {
            callback.onError(error(HealthConnectException.ERROR_SECURITY,
                "Caller doesn't have " + permission + " to read record of type " + type.getSimpleName()));
            return;
        }
        List<InstantRecord> matching = new ArrayList<>();
        synchronized (this) {
            for (Record record : records) {
                if (type.isInstance(record) && inRange((InstantRecord) record, request)) {
                    matching.add((InstantRecord) record);
                }
            }
        }
        Comparator<InstantRecord> byTime = Comparator.comparing(InstantRecord::getTime);
        matching.sort(request.isAscending() ? byTime : byTime.reversed());
        List<RecordInternal<?>> page = new ArrayList<>();
        for (InstantRecord record : matching.subList(0, Math.min(matching.size(), request.getPageSize()))) {
            page.add(record.toRecordInternal());
        }
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(page), -1));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Whether the package holds the permission: its runtime grant flag, which is what the platform
     * reports in PackageInfo and what HealthConnectClientUpsideDownImpl.getGrantedPermissions reads.
     * (Robolectric's PackageManager.checkPermission says granted for every permission the app itself
     * declares, so it cannot tell.)
     */
    private static boolean holds(String packageName, String permission) {
        try {
            PackageInfo info = application().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null || info.requestedPermissionsFlags == null) return false;
            for (int index = 0; index < info.requestedPermissions.length; index++) {
                if (permission.equals(info.requestedPermissions[index])) {
                    return (info.requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException unknown) {
            return false;
        }
    }

    private static void grant(Collection<String> permissions) {
        if (permissions.isEmpty()) return;
        Application app = application();
        for (String permission : permissions) {
            app.getPackageManager().grantRuntimePermission(app.getPackageName(), permission, Process.myUserHandle());
        }
        shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
    }

    private static List<String> declaredHealthPermissions() {
        List<String> declared = new ArrayList<>();
        try {
            String[] requested = application().getPackageManager()
                .getPackageInfo(application().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                for (String permission : requested) {
                    if (permission.startsWith(HEALTH_PERMISSION_PREFIX)) declared.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException impossible) {
            throw new IllegalStateException(impossible);
        }
        return declared;
    }

    private static boolean allHealth(String[] permissions) {
        if (permissions == null || permissions.length == 0) return false;
        for (String permission : permissions) {
            if (!permission.startsWith(HEALTH_PERMISSION_PREFIX)) return false;
        }
        return true;
    }

    private static Class<? extends Record> recordClass(int recordType) {
        if (recordType == RecordTypeIdentifier.RECORD_TYPE_HEIGHT) return HeightRecord.class;
        if (recordType == RecordTypeIdentifier.RECORD_TYPE_WEIGHT) return WeightRecord.class;
        return null;
    }

    /** The request's range is of instants: the record's instant is in it. */
    private static boolean inRange(InstantRecord record, ReadRecordsRequestParcel request) {
        long at = record.getTime().toEpochMilli();
        return at >= request.getStartTime() && at < request.getEndTime();
    }

    private synchronized Metadata metadata(String kind, Instant time) {
        String key = kind + "/" + time.toEpochMilli() + "/" + records.size();
        return new Metadata.Builder()
            .setId(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString())
            .setDataOrigin(new DataOrigin.Builder().setPackageName(DEFAULT_ORIGIN).build())
            .setLastModifiedTime(time)
            .build();
    }

    private static HealthConnectExceptionParcel error(int code, String message) {
        return new HealthConnectExceptionParcel(new HealthConnectException(code, message));
    }

    /**
     * Contexts cache the manager they were given (ContextImpl's service cache); a device never loses
     * the service while the app runs, but the host may switch it. Drops the cached entry of the
     * application and of every activity the activity thread knows.
     */
    private static void forgetCachedManagers() {
        List<Context> contexts = new ArrayList<>();
        contexts.add(application());
        ActivityThread thread = ActivityThread.currentActivityThread();
        if (thread != null) {
            Map<?, ?> activities = ReflectionHelpers.getField(thread, "mActivities");
            for (Object record : activities.values()) {
                Object activity = ReflectionHelpers.getField(record, "activity");
                if (activity instanceof Context) contexts.add((Context) activity);
            }
        }
        Map<String, ?> fetchers = ReflectionHelpers.getStaticField(SystemServiceRegistry.class, "SYSTEM_SERVICE_FETCHERS");
        Object fetcher = fetchers.get(SERVICE);
        if (fetcher == null) return;
        int index = ReflectionHelpers.getField(fetcher, "mCacheIndex");
        for (Context context : contexts) {
            Context base = context;
            while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
            if (base == null) continue;
            Object[] cache = ReflectionHelpers.getField(base, "mServiceCache");
            int[] states = ReflectionHelpers.getField(base, "mServiceInitializationStateArray");
            synchronized (cache) {
                cache[index] = null;
                states[index] = 0; // ContextImpl.STATE_UNINITIALIZED
            }
        }
    }
}
