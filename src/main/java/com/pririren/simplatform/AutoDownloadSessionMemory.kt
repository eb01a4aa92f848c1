/*
 * Keeps a process-wide list of auto-download sessions, newest first, and persists it as one JSON
 * array string in private shared preferences. The single instance loads the stored list into a
 * StateFlow when it is constructed. recordSession, deleteSessions and clearAll each build a new
 * list from the flow's current value and pass it to saveSessions, which publishes the list and
 * writes the whole array back. Readers observe sessions rather than the stored string.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AutoDownloadSessionMemory private constructor(context: Context) {

    companion object {
        private const val PREFS_NAME = "pririren_autodl_memory_prefs"
        private const val KEY_SESSIONS = "saved_sessions_json"

        @Volatile
        private var instance: AutoDownloadSessionMemory? = null

        /**
         * Double-checked locking: the volatile field is read without a lock first, then checked
         * again under the lock before construction, so only one instance is created; it keeps the
         * application context, so no activity is held.
         */
        fun getInstance(context: Context): AutoDownloadSessionMemory {
            return instance ?: synchronized(this) {
                instance ?: AutoDownloadSessionMemory(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _sessions = MutableStateFlow<List<AutoDownloadSessionItem>>(emptyList())
    val sessions: StateFlow<List<AutoDownloadSessionItem>> = _sessions.asStateFlow()

    init {
        loadSessions()
    }

    private fun loadSessions() {
        // A missing key yields "[]", so a first run parses to an empty list.
        val jsonStr = prefs.getString(KEY_SESSIONS, "[]") ?: "[]"
        val list = mutableListOf<AutoDownloadSessionItem>()
        try {
            // Fields absent from a stored object fall back to defaults, e.g. an object without an
            // id gets a new random UUID on every load; a parse error ends the loop but keeps the
            // entries read before it.
            val array = JSONArray(jsonStr)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    AutoDownloadSessionItem(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        downloadedBytes = obj.optLong("downloadedBytes", 0L),
                        durationSeconds = obj.optLong("durationSeconds", 0L),
                        avgSpeedBps = obj.optLong("avgSpeedBps", 0L),
                        peakSpeedBps = obj.optLong("peakSpeedBps", 0L),
                        targetReached = obj.optBoolean("targetReached", false),
                        carrierName = obj.optString("carrierName", ""),
                        networkType = obj.optString("networkType", "")
                    )
                )
            }
        } catch (e: Exception) {
            // ignore
        }
        _sessions.value = list
    }

    private fun saveSessions(list: List<AutoDownloadSessionItem>) {
        // The flow is updated before the write, and apply() commits to disk asynchronously, so
        // readers see the new list before it is on disk.
        _sessions.value = list
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("timestamp", item.timestamp)
            obj.put("downloadedBytes", item.downloadedBytes)
            obj.put("durationSeconds", item.durationSeconds)
            obj.put("avgSpeedBps", item.avgSpeedBps)
            obj.put("peakSpeedBps", item.peakSpeedBps)
            obj.put("targetReached", item.targetReached)
            obj.put("carrierName", item.carrierName)
            obj.put("networkType", item.networkType)
            array.put(obj)
        }
        prefs.edit().putString(KEY_SESSIONS, array.toString()).apply()
    }

    fun recordSession(
        downloadedBytes: Long,
        durationSeconds: Long,
        avgSpeedBps: Long,
        peakSpeedBps: Long,
        targetReached: Boolean,
        carrierName: String = "",
        networkType: String = ""
    ) {
        // A session is dropped only when it has neither bytes nor duration; either value being
        // positive keeps it, e.g. 0 bytes over 30 seconds is still recorded.
        if (downloadedBytes <= 0L && durationSeconds <= 0L) return

        val newItem = AutoDownloadSessionItem(
            downloadedBytes = downloadedBytes,
            durationSeconds = durationSeconds,
            avgSpeedBps = avgSpeedBps,
            peakSpeedBps = peakSpeedBps,
            targetReached = targetReached,
            carrierName = carrierName,
            networkType = networkType
        )

        val currentList = _sessions.value.toMutableList()
        // Inserting at index 0 keeps the list newest first, so take(200) cuts from the old end;
        // with 200 stored, adding one drops the former last item.
        currentList.add(0, newItem)

        // Keep only the newest 200 items
        val limitedList = currentList.take(200)
        saveSessions(limitedList)
    }

    fun deleteSessions(ids: Set<String>) {
        // Ids that are not present are ignored; an empty set rewrites the list unchanged.
        val currentList = _sessions.value.filter { it.id !in ids }
        saveSessions(currentList)
    }

    fun clearAll() {
        saveSessions(emptyList())
    }
}
