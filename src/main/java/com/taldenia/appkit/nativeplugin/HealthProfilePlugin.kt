/*
 * Exposes Health Connect height and weight reads to a Capacitor web layer as the plugin
 * HealthProfile. Each plugin method runs its body through execute, which launches a coroutine in a
 * shared scope and turns any thrown exception into a rejection of the call. Every method first
 * asks for a client and, when Health Connect is not available, resolves with an unavailable or
 * all-null payload instead of failing. requestAuthorization may hand off to the Health Connect
 * permission screen, whose result comes back through onPermissionResult with the same call.
 * Readings look back LOOKBACK_DAYS and keep only the newest record of each type.
 */
package com.taldenia.appkit.nativeplugin

import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

@CapacitorPlugin(name = "HealthProfile")
class HealthProfilePlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed call's coroutine from cancelling the others in flight, and
     * handleOnDestroy cancels the whole scope when the plugin goes away.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The authorization value in statusPayload is derived by comparing the granted set against
     * this set.
     */
    private val requiredPermissions = setOf(
        HealthPermission.getReadPermission(HeightRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class)
    )
    private val permissionContract = PermissionController.createRequestPermissionResultContract()

    override fun handleOnDestroy() {
        scope.cancel()
        super.handleOnDestroy()
    }

    private fun execute(call: PluginCall, action: suspend () -> Unit) {
        scope.launch {
            try {
                action()
            } catch (error: Exception) {
                // A SecurityException maps to PERMISSION_DENIED so the web side can tell a missing
                // grant apart from other failures, and a null message falls back to a fixed text.
                val code = if (error is SecurityException) "PERMISSION_DENIED" else "health-profile-failed"
                call.reject(error.message ?: "Health Connect failed", code, error)
            }
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        execute(call) {
            val client = availableClient()
            if (client == null) {
                call.resolve(unavailablePayload())
                return@execute
            }

            val granted = grantedPermissions(client)
            call.resolve(statusPayload(granted))
        }
    }

    @PluginMethod
    fun requestAuthorization(call: PluginCall) {
        execute(call) {
            val client = availableClient()
            if (client == null) {
                call.resolve(unavailablePayload())
                return@execute
            }

            val granted = grantedPermissions(client)
            // The prompt is skipped as soon as at least one of the two read permissions is
            // granted, so a user who granted only height resolves here with the current status.
            if (granted.any(requiredPermissions::contains)) {
                call.resolve(statusPayload(granted))
                return@execute
            }

            val intent = permissionContract.createIntent(context, requiredPermissions)
            // The result is routed by this name to the method annotated with ActivityCallback, so
            // the string must match onPermissionResult exactly.
            startActivityForResult(call, intent, "onPermissionResult")
        }
    }

    @ActivityCallback
    private fun onPermissionResult(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nothing to resolve or reject.
        if (call == null) return

        try {
            val granted = permissionContract.parseResult(result.resultCode, result.data)
            val payload = statusPayload(granted)
            // When neither read permission came back granted, authorization is overwritten with
            // denied, whatever the conversions returned.
            if (!granted.any(requiredPermissions::contains)) {
                payload.put("authorization", "denied")
            }
            call.resolve(payload)
        } catch (error: Exception) {
            call.reject("Health Connect authorization result failed", "health-profile-failed", error)
        }
    }

    @PluginMethod
    fun readProfile(call: PluginCall) {
        execute(call) {
            val client = availableClient()
            if (client == null) {
                call.resolve(readingPayload(null, null))
                return@execute
            }

            val granted = grantedPermissions(client)
            // Each reading is queried only when its own permission is granted, so for example a
            // height-only grant returns a height and a null weight.
            val heightCm = if (granted.contains(HEIGHT_PERMISSION)) readLatestHeight(client) else null
            val weightKg = if (granted.contains(WEIGHT_PERMISSION)) readLatestWeight(client) else null
            call.resolve(readingPayload(heightCm, weightKg))
        }
    }

    private fun availableClient(): HealthConnectClient? {
        // Any status other than SDK_AVAILABLE returns null, which every caller turns into a
        // resolved unavailable or empty payload.
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) return null
        return HealthConnectClient.getOrCreate(context)
    }

    private suspend fun grantedPermissions(client: HealthConnectClient): Set<String> {
        return client.permissionController.getGrantedPermissions()
    }

    private suspend fun readLatestHeight(client: HealthConnectClient): Double? {
        val end = Instant.now()
        val start = end.minus(HealthProfileConversions.LOOKBACK_DAYS, ChronoUnit.DAYS)
        // Descending order with a page size of one yields only the newest record in the window,
        // and an empty window gives null.
        val response = client.readRecords(
            ReadRecordsRequest(
                recordType = HeightRecord::class,
                timeRangeFilter = TimeRangeFilter.between(start, end),
                ascendingOrder = false,
                pageSize = 1
            )
        )
        val latest = response.records.firstOrNull() ?: return null
        return HealthProfileConversions.centimetersFromMeters(latest.height.inMeters)
    }

    private suspend fun readLatestWeight(client: HealthConnectClient): Double? {
        val end = Instant.now()
        val start = end.minus(HealthProfileConversions.LOOKBACK_DAYS, ChronoUnit.DAYS)
        val response = client.readRecords(
            ReadRecordsRequest(
                recordType = WeightRecord::class,
                timeRangeFilter = TimeRangeFilter.between(start, end),
                ascendingOrder = false,
                pageSize = 1
            )
        )
        val latest = response.records.firstOrNull() ?: return null
        return HealthProfileConversions.kilograms(latest.weight.inKilograms)
    }

    private fun statusPayload(granted: Set<String>): JSObject {
        return JSObject()
            .put("supported", true)
            .put(
                "authorization",
                HealthProfileConversions.authorization(granted, requiredPermissions)
            )
            .put("source", SOURCE)
    }

    private fun unavailablePayload(): JSObject {
        return JSObject()
            .put("supported", false)
            .put("authorization", "unavailable")
            .put("source", JSONObject.NULL)
    }

    /**
     * gender and age are always null because only height and weight are read from Health Connect.
     */
    private fun readingPayload(heightCm: Double?, weightKg: Double?): JSObject {
        return JSObject()
            .put("gender", JSONObject.NULL)
            .put("age", JSONObject.NULL)
            .put("heightCm", heightCm ?: JSONObject.NULL)
            .put("weightKg", weightKg ?: JSONObject.NULL)
    }

    private companion object {
        const val SOURCE = "health-connect"
        /**
         * These hold the same strings as requiredPermissions, so readProfile can check each grant
         * on its own.
         */
        val HEIGHT_PERMISSION = HealthPermission.getReadPermission(HeightRecord::class)
        val WEIGHT_PERMISSION = HealthPermission.getReadPermission(WeightRecord::class)
    }
}
