package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * SimTelemetryLogger — accumulates minute-wise data transfer telemetry.
 * It saves each incremental delta under the active carrier and project,
 * and uploads the queued telemetry in batches to the portal.
 */
class SimTelemetryLogger(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "PririrenSimPlatform_Telemetry"
        private const val KEY_QUEUE = "telemetry_minute_queue"

        @Volatile
        private var instance: SimTelemetryLogger? = null

        fun getInstance(context: Context): SimTelemetryLogger {
            return instance ?: synchronized(this) {
                instance ?: SimTelemetryLogger(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val projectManager = SimProjectManager.getInstance(context)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private var lastRecordedMinute: String = ""
    private var lastObservedBytes: Long = 0L
    private var lastCarrier: String = ""

    /**
     * Called on each poll to build telemetry rows on a per-minute basis.
     */
    @Synchronized
    fun recordSample(
        activeSim: SimData?,
        currentSessionOrTodayBytes: Long,
        currentCarrier: String
    ) {
        // Without an active SIM there is no SIM id to key the row by, so the sample is dropped and
        // the baseline is left untouched.
        if (activeSim == null) return

        val simId = SimIdentifierManager.getUniqueSimId(activeSim)
        val privKey = projectManager.getPrivateKey(simId)
        val projectVal = projectManager.getProject(simId)

        val nowDate = Date()
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe; the
        // minute key has no date part, so 10:05 on two days compares equal.
        val minuteSdf = SimpleDateFormat("HH:mm", Locale.US)
        val dateSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        
        val currentMinuteStr = minuteSdf.format(nowDate)
        val currentDateStr = dateSdf.format(nowDate)

        // On the first sample, only initialize the baseline
        if (lastRecordedMinute.isBlank()) {
            lastRecordedMinute = currentMinuteStr
            lastObservedBytes = currentSessionOrTodayBytes
            lastCarrier = currentCarrier
            return
        }

        // Compute byte differential since the last baseline
        val delta = (currentSessionOrTodayBytes - lastObservedBytes).coerceAtLeast(0L)

        // Record a row when there is traffic and either:
        // 1. The carrier switched (e.g. 10:04 Airtel -> 10:05 Jio)
        // 2. The minute interval rolled over.
        val carrierChanged = lastCarrier.isNotBlank() && !lastCarrier.equals(currentCarrier, ignoreCase = true)
        val minuteRolledOver = currentMinuteStr != lastRecordedMinute

        // When the minute rolls over with zero traffic, the else branch moves the baseline. A
        // carrier change with zero traffic inside the same minute keeps the old carrier.
        if ((minuteRolledOver || carrierChanged) && delta > 0) {
            // The date is that of the minute that ended: a minute later in the day than now means
            // the row closes after midnight, so it belongs to the day before.
            val telemetryRecord = MinuteTelemetryRecord(
                timestamp = lastRecordedMinute, // Log for the minute that ended
                date = if (lastRecordedMinute > currentMinuteStr) dateSdf.format(Date(nowDate.time - TimeUnit.DAYS.toMillis(1))) else currentDateStr,
                simId = simId,
                privateKey = privKey,
                project = projectVal,
                carrier = if (carrierChanged) lastCarrier else currentCarrier,
                deltaBytes = delta
            )

            // This runs a read-modify-write of the whole JSON array. Only synchronized callers
            // keep concurrent writers from losing rows.
            saveRecordToQueue(telemetryRecord)

            // Roll forward counter state
            lastRecordedMinute = currentMinuteStr
            lastObservedBytes = currentSessionOrTodayBytes
            lastCarrier = currentCarrier

            // Kick off transmission attempt silently
            scope.launch {
                autoSyncWithPortal()
            }
        } else if (minuteRolledOver) {
            // No activity in the minute, skip logging but shift baseline
            lastRecordedMinute = currentMinuteStr
            lastObservedBytes = currentSessionOrTodayBytes
            lastCarrier = currentCarrier
        }
    }

    private fun saveRecordToQueue(record: MinuteTelemetryRecord) {
        val jsonQueueStr = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
        // A corrupt stored queue is replaced by an empty array, so the next save overwrites and
        // discards the old rows.
        val jsonArray = try { JSONArray(jsonQueueStr) } catch (e: Exception) { JSONArray() }

        val obj = JSONObject().apply {
            put("id", record.id)
            put("timestamp", record.timestamp)
            put("date", record.date)
            put("simId", record.simId)
            put("privateKey", record.privateKey)
            put("project", record.project)
            put("carrier", record.carrier)
            put("deltaBytes", record.deltaBytes)
        }

        jsonArray.put(obj)
        prefs.edit().putString(KEY_QUEUE, jsonArray.toString()).apply()
    }

    /**
     * This read is not synchronized; a record saved after this snapshot survives the purge because
     * only the snapshot's ids are removed.
     */
    fun getPendingQueue(): List<MinuteTelemetryRecord> {
        val jsonQueueStr = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
        val jsonArray = try { JSONArray(jsonQueueStr) } catch (e: Exception) { JSONArray() }

        val list = mutableListOf<MinuteTelemetryRecord>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            list.add(
                MinuteTelemetryRecord(
                    id = obj.optString("id"),
                    timestamp = obj.optString("timestamp"),
                    date = obj.optString("date"),
                    simId = obj.optString("simId"),
                    privateKey = obj.optString("privateKey"),
                    project = obj.optString("project"),
                    carrier = obj.optString("carrier"),
                    deltaBytes = obj.optLong("deltaBytes")
                )
            )
        }
        return list
    }

    @Synchronized
    fun purgeUploadedRecords(uploadedIds: Set<String>) {
        // An empty set returns early, so a failed or empty upload never rewrites the queue.
        if (uploadedIds.isEmpty()) return

        val jsonQueueStr = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
        val jsonArray = try { JSONArray(jsonQueueStr) } catch (e: Exception) { JSONArray() }

        val updatedArray = JSONArray()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val id = obj.optString("id")
            if (!uploadedIds.contains(id)) {
                updatedArray.put(obj)
            }
        }

        prefs.edit().putString(KEY_QUEUE, updatedArray.toString()).apply()
    }

    /**
     * Uploads all saved minute records to the portal and removes them from the queue on success.
     */
    suspend fun autoSyncWithPortal(): Boolean {
        val client = PortalApiClient.getInstance(context)
        val pendingRecords = getPendingQueue()
        if (pendingRecords.isEmpty()) return true

        // The string id is folded into a 32-bit hashCode widened to Long, so two ids can collide.
        // The timestamp is the recorded minute (its date and time); simId and project are not sent.
        val minuteFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val batch = pendingRecords.map { rec ->
            SimTelemetryRecord(
                id = rec.id.hashCode().toLong(),
                privateKey = rec.privateKey,
                timestamp = minuteFormat.parse("${rec.date} ${rec.timestamp}")?.time ?: System.currentTimeMillis(),
                carrier = rec.carrier,
                networkType = "Mobile",
                deltaBytes = rec.deltaBytes,
                totalDayBytes = 0L
            )
        }

        val result = client.uploadTelemetryBatch(batch)
        if (result.isSuccess) {
            // Records are purged only after a successful batch upload, so a failed upload keeps
            // everything for the next attempt and can resend duplicates.
            purgeUploadedRecords(pendingRecords.map { it.id }.toSet())
        }
        return result.isSuccess
    }

    // endpointUrl is ignored; the upload goes through PortalApiClient
    suspend fun syncWithPortal(
        endpointUrl: String = "https://telemetry-portal.example/api/v1/telemetry/record",
        apiKey: String
    ): Boolean {
        val client = PortalApiClient.getInstance(context)
        // A blank key keeps whatever key the client already has.
        if (apiKey.isNotBlank()) {
            client.setApiKey(apiKey)
        }
        return autoSyncWithPortal()
    }
}
