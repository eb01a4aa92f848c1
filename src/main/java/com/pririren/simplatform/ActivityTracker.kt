/*
 * Keeps a local activity audit for the app in a private SharedPreferences file and forwards each
 * event to an audit server. The lifecycle hooks (onAppLaunch, onAppResume, onAppPause),
 * trackScreenView and trackAction all return early unless PrivacyConsentManager reports consent.
 * Past that check they update shared keys such as the session count, the current screen and the
 * online flag. Most paths go through logAction, which prepends a JSON entry to a capped log,
 * stores it, and passes the same fields to pushAuditToServer for a JSON POST on a background
 * coroutine. Screen and online state must be written before logAction runs, because logAction
 * reads them back from the preferences, and the getters and exportAuditData read those same keys.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ActivityTracker {
    private const val PREFS_NAME = "Pririren_Activity_Audit_Vault"
    private const val KEY_DEVICE_ID = "audit_device_id"
    private const val KEY_TESTER_NAME = "audit_tester_name"
    private const val KEY_CURRENT_SCREEN = "audit_current_screen"
    private const val KEY_LAST_SEEN_MS = "audit_last_seen_ms"
    private const val KEY_SESSION_COUNT = "audit_session_count"
    private const val KEY_ACTIVITIES_LOG = "audit_activities_json"
    private const val KEY_LAST_ACTION = "audit_last_action"
    private const val KEY_IS_ONLINE = "audit_is_online"
    /**
     * Upper bound on stored entries, counting the new one, so logAction keeps at most 249 older
     * entries beside it.
     */
    private const val MAX_LOG_ENTRIES = 250

    const val AUDIT_SERVER_URL = "https://audit-dashboard.example/api/audit"
    /**
     * The IO dispatcher takes the blocking network calls, and the SupervisorJob stops one failed
     * upload from cancelling the scope and the uploads after it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Shared HTTP client for all audit requests
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A fresh SimpleDateFormat per call avoids sharing a formatter that is not thread-safe between
     * the main thread and IO coroutines. The zone is forced to UTC so the literal Z suffix in the
     * pattern is correct.
     */
    private fun getIsoTimestamp(millis: Long = System.currentTimeMillis()): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(millis))
    }

    /**
     * Get the custom tester name, or the device manufacturer and model if none is set
     */
    fun getTesterName(context: Context): String {
        val prefs = getPrefs(context)
        val custom = prefs.getString(KEY_TESTER_NAME, "") ?: ""
        // A name of only whitespace counts as unset, so the device manufacturer and model are used
        // instead.
        return if (custom.isNotBlank()) {
            custom
        } else {
            "${Build.MANUFACTURER} ${Build.MODEL}"
        }
    }

    fun setTesterName(context: Context, name: String) {
        val prefs = getPrefs(context)
        // The name is stored even without consent, and only the log entry that follows is
        // consent-gated. Trimming means a name of only spaces is stored as empty, so getTesterName
        // falls back to the device model.
        prefs.edit().putString(KEY_TESTER_NAME, name.trim()).apply()
        trackAction(context, "system", "Смена имени пользователя", "Установлено имя: ${name.trim()}")
    }

    fun getCurrentScreen(context: Context): String {
        return getPrefs(context).getString(KEY_CURRENT_SCREEN, "Главная") ?: "Главная"
    }

    fun onAppLaunch(context: Context) {
        if (!PrivacyConsentManager.isConsentGranted(context)) return
        val prefs = getPrefs(context)
        
        // Generate stable anonymous id if none
        var deviceId = prefs.getString(KEY_DEVICE_ID, null)
        // The id is created once and reused on later launches. It is "android-" plus the first 12
        // characters of a random UUID string, and it is regenerated only when the stored value is
        // missing or empty.
        if (deviceId.isNullOrEmpty()) {
            deviceId = "android-${UUID.randomUUID().toString().take(12)}"
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        }

        // The counter starts at 0 when absent, so the first consented launch records session 1.
        val sessionCount = prefs.getInt(KEY_SESSION_COUNT, 0) + 1
        val now = System.currentTimeMillis()

        // The screen and online flag are reset before logAction reads them back, so the launch
        // entry is recorded against the main screen. apply updates the in-memory values at once
        // even though the disk write is asynchronous.
        prefs.edit()
            .putInt(KEY_SESSION_COUNT, sessionCount)
            .putLong(KEY_LAST_SEEN_MS, now)
            .putBoolean(KEY_IS_ONLINE, true)
            .putString(KEY_CURRENT_SCREEN, "Главная")
            .apply()

        logAction(
            context = context,
            category = "system",
            action = "Вход в приложение",
            details = "Сессия #$sessionCount запущена. Модель: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}).",
            isOnline = true
        )
    }

    fun onAppResume(context: Context) {
        if (!PrivacyConsentManager.isConsentGranted(context)) return
        val prefs = getPrefs(context)
        prefs.edit()
            .putLong(KEY_LAST_SEEN_MS, System.currentTimeMillis())
            .putBoolean(KEY_IS_ONLINE, true)
            .apply()

        // Resume sends to the server directly instead of through logAction, so it adds no local
        // log entry and triggers no backup.
        pushAuditToServer(
            context = context,
            deviceId = getDeviceId(context),
            testerName = getTesterName(context),
            currentScreen = getCurrentScreen(context),
            action = "Возврат в приложение",
            details = "Активен в приложении",
            bytesDelta = 0L,
            isOnline = true
        )
    }

    fun onAppPause(context: Context) {
        if (!PrivacyConsentManager.isConsentGranted(context)) return
        val prefs = getPrefs(context)
        // The background screen name is stored before logging, so the pause entry and its upload
        // report that screen with status offline.
        prefs.edit()
            .putBoolean(KEY_IS_ONLINE, false)
            .putLong(KEY_LAST_SEEN_MS, System.currentTimeMillis())
            .putString(KEY_CURRENT_SCREEN, "Фоновый режим")
            .apply()

        logAction(
            context = context,
            category = "system",
            action = "Приложение свернуто",
            details = "Переход в фоновый режим",
            isOnline = false
        )
        // Runs after logAction, which also calls backupAll when it succeeds.
        AppVaultBackupManager.backupAll(context)
    }

    fun trackScreenView(context: Context, screenName: String) {
        if (!PrivacyConsentManager.isConsentGranted(context)) return
        val prefs = getPrefs(context)
        val oldScreen = prefs.getString(KEY_CURRENT_SCREEN, "") ?: ""
        // A repeated call for the screen already shown writes and logs nothing. With no stored
        // screen the old value is empty, so the first non-empty screen name is logged.
        if (oldScreen != screenName) {
            prefs.edit().putString(KEY_CURRENT_SCREEN, screenName).apply()
            logAction(
                context = context,
                category = "navigation",
                action = "Переход на экран: $screenName",
                details = "Пользователь открыл раздел $screenName",
                isOnline = true
            )
        }
    }

    /**
     * Public entry point for feature events, and it always passes isOnline as true.
     */
    fun trackAction(context: Context, category: String, action: String, details: String, bytesDelta: Long = 0) {
        logAction(context, category, action, details, bytesDelta = bytesDelta, isOnline = true)
    }

    private fun logAction(context: Context, category: String, action: String, details: String, bytesDelta: Long = 0, isOnline: Boolean = true) {
        // Consent is checked again here because trackAction and setTesterName reach this method
        // without a check of their own.
        if (!PrivacyConsentManager.isConsentGranted(context)) return
        try {
            val prefs = getPrefs(context)
            val now = System.currentTimeMillis()
            // These fallbacks ("android-unknown", session 1) differ from getDeviceId and
            // getSessionCount, which return "unknown" and 0 when the keys are absent.
            val deviceId = prefs.getString(KEY_DEVICE_ID, "android-unknown") ?: "android-unknown"
            val sessionNumber = prefs.getInt(KEY_SESSION_COUNT, 1)
            val testerName = getTesterName(context)
            val currentScreen = prefs.getString(KEY_CURRENT_SCREEN, "Главная") ?: "Главная"

            // Record log entry
            val activitiesStr = prefs.getString(KEY_ACTIVITIES_LOG, "[]") ?: "[]"
            // A stored log that is not valid JSON is replaced by an empty array, so the next entry
            // starts a new log instead of failing.
            val array = try {
                JSONArray(activitiesStr)
            } catch (e: Exception) {
                JSONArray()
            }

            val activityObj = JSONObject().apply {
                // The id is built from the millisecond timestamp.
                put("id", "act-$now")
                put("deviceId", deviceId)
                put("testerName", testerName)
                put("platform", "Android")
                put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("sessionNumber", sessionNumber)
                put("timestamp", now)
                put("isoTime", getIsoTimestamp(now))
                put("category", category)
                put("action", action)
                put("screen", currentScreen)
                put("details", details)
                put("bytesDelta", bytesDelta)
            }

            // Newest entry first, older ones trimmed to the log limit
            val finalArray = JSONArray()
            finalArray.put(activityObj)
            // Example: with 250 stored entries, limit is min(250, 249) = 249, so the new entry
            // plus 249 older ones gives 250 and the oldest is dropped. With 10 stored, all 10 are
            // kept. If an element is not a JSON object, getJSONObject throws and the outer catch
            // skips the save, upload and backup for this event.
            val limit = minOf(array.length(), MAX_LOG_ENTRIES - 1)
            for (i in 0 until limit) {
                finalArray.put(array.getJSONObject(i))
            }

            // All four keys go into one edit, so the log, last action, last-seen time and online
            // flag change together.
            prefs.edit()
                .putString(KEY_ACTIVITIES_LOG, finalArray.toString())
                .putString(KEY_LAST_ACTION, action)
                .putLong(KEY_LAST_SEEN_MS, now)
                .putBoolean(KEY_IS_ONLINE, isOnline)
                .apply()

            // Fire to dashboard
            pushAuditToServer(context, deviceId, testerName, currentScreen, action, details, bytesDelta, isOnline)
            
            AppVaultBackupManager.backupAll(context)
        } catch (e: Exception) {
            // Errors are only printed, so a failure here never reaches the caller.
            e.printStackTrace()
        }
    }

    private fun pushAuditToServer(
        context: Context,
        deviceId: String,
        testerName: String,
        currentScreen: String,
        action: String,
        details: String,
        bytesDelta: Long,
        isOnline: Boolean
    ) {
        // Everything below runs on the IO dispatcher, so callers on the main thread return before
        // any traffic lookup or network work.
        scope.launch {
            try {
                val repo = SimTrafficRepository.getInstance(context)
                // Today's byte total and the session download count are sent with every event,
                // whatever action is being reported.
                val todayBytes = repo.getTodayTotalBytes()
                
                // Bytes downloaded in the current session
                val downloadedSession = AutoDownloadService.sessionDownloadedBytes.value

                val simHelper = SIMHelper(context)
                val sims = simHelper.getActiveSims()
                val dataSubId = simHelper.getActiveDataSubscriptionId()
                // Prefers the SIM whose subscription id matches the active data subscription, then
                // the first active SIM, and otherwise none.
                val activeSim = sims.find { it.subscriptionId == dataSubId } ?: sims.firstOrNull()
                // A blank carrier name falls back to the display name. If that is blank too, or
                // there is no SIM or no carrier name, the fixed default label is sent.
                val carrierName = activeSim?.carrierName
                    ?.let { if (it.isBlank()) activeSim.displayName else it }
                    ?.takeIf { it.isNotBlank() } ?: "Сотовая связь"

                val payload = JSONObject().apply {
                    put("userId", deviceId)
                    put("testerName", testerName)
                    put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("platform", "Android")
                    put("currentScreen", currentScreen)
                    put("action", action)
                    put("details", details)
                    put("carrier", carrierName)
                    put("todayBytes", todayBytes)
                    put("sessionBytes", downloadedSession)
                    put("bytesDelta", bytesDelta)
                    put("status", if (isOnline) "online" else "offline")
                    put("timestamp", System.currentTimeMillis())
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = payload.toString().toRequestBody(mediaType)
                
                // The base URL goes through ServerSettings.resolve, so the address actually used
                // is decided there.
                val request = Request.Builder()
                    .url(ServerSettings.resolve(context, AUDIT_SERVER_URL))
                    .post(body)
                    .build()

                // The response is ignored, and use closes it. Exceptions, including timeouts from
                // the client settings, are dropped by the catch below.
                httpClient.newCall(request).execute().use { }
            } catch (e: Exception) {
                // Tracing failure is silent
            }
        }
    }

    /**
     * Returns "unknown" until onAppLaunch has created an id.
     */
    fun getDeviceId(context: Context): String {
        return getPrefs(context).getString(KEY_DEVICE_ID, "unknown") ?: "unknown"
    }

    fun getSessionCount(context: Context): Int {
        return getPrefs(context).getInt(KEY_SESSION_COUNT, 0)
    }

    fun isOnline(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_IS_ONLINE, false)
    }

    fun getLastAction(context: Context): String {
        return getPrefs(context).getString(KEY_LAST_ACTION, "Нет действий") ?: "Нет действий"
    }

    fun getLastSeenMs(context: Context): Long {
        return getPrefs(context).getLong(KEY_LAST_SEEN_MS, 0L)
    }

    fun getAllActivitiesJson(context: Context): String {
        return getPrefs(context).getString(KEY_ACTIVITIES_LOG, "[]") ?: "[]"
    }

    /**
     * Unlike logAction, this method does not replace a stored log that is not valid JSON.
     * JSONArray throws, and the exception reaches the caller.
     */
    @Throws(JSONException::class)
    fun exportAuditData(context: Context): String {
        val exportObj = JSONObject()
        val prefs = getPrefs(context)
        val now = System.currentTimeMillis()

        exportObj.put("device", JSONObject().apply {
            put("id", getDeviceId(context))
            put("testerName", getTesterName(context))
            put("platform", "Android")
            put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("osVersion", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            put("status", if (isOnline(context)) "online" else "offline")
            put("currentScreen", getCurrentScreen(context))
            put("sessionsCount", getSessionCount(context))
            put("lastSeen", getIsoTimestamp(getLastSeenMs(context)))
            put("lastAction", getLastAction(context))
        })
        exportObj.put("exportedAt", getIsoTimestamp(now))
        exportObj.put("activities", JSONArray(getAllActivitiesJson(context)))

        // Pretty-printed with two-space indentation.
        return exportObj.toString(2)
    }
}
