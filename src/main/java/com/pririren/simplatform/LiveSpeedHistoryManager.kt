/*
 * Keeps a bounded, time-ordered list of speed samples in memory and mirrors it to
 * SharedPreferences as JSON. It exposes a Compose-backed version counter that rises on every
 * change, so readers know to re-read. initContext must run first: until it stores a context,
 * loading and saving silently do nothing. New samples push out the oldest once the cap is reached,
 * and getVisibleSlice hands out a copied window positioned by an offset from the newest sample.
 * Every method that touches the list is synchronized on the object, so changes and the disk writes
 * they trigger happen one at a time.
 */
package com.pririren.simplatform

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

object LiveSpeedHistoryManager {
    const val WINDOW_SIZE = 45
    /**
     * Hard cap on stored samples; at the cap each new sample evicts the oldest.
     */
    const val MAX_CAPACITY = 300

    private const val PREFS_NAME = "pririren_live_speed_graph_prefs"
    private const val KEY_HISTORY_DATA = "key_history_samples_data"

    private val internalSamples = mutableListOf<SpeedSample>()

    /**
     * Held in Compose state so composables reading version recompose when it changes; the sample
     * list itself is not observable.
     */
    private var _version by mutableLongStateOf(0L)
    val version: Long get() = _version

    private var appContext: Context? = null

    fun initContext(context: Context) {
        // Only the first call takes effect and loads saved history; the application context is
        // kept so the singleton does not hold an activity.
        if (appContext == null) {
            appContext = context.applicationContext
            loadFromDisk()
        }
    }

    @Synchronized
    private fun saveToDisk() {
        val context = appContext ?: return
        try {
            val jsonArray = JSONArray()
            // The whole list is rewritten on every save, under one-letter keys that loadFromDisk
            // reads back; any failure is dropped and the in-memory list is left as it is.
            for (sample in internalSamples) {
                val obj = JSONObject()
                obj.put("t", sample.timestamp)
                obj.put("s", sample.speedBps)
                obj.put("b", sample.totalBytes)
                jsonArray.put(obj)
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_HISTORY_DATA, jsonArray.toString())
                .apply()
        } catch (e: Exception) {}
    }

    @Synchronized
    private fun loadFromDisk() {
        val context = appContext ?: return
        // Never replaces samples already in memory, so a late load cannot discard newer data.
        if (internalSamples.isNotEmpty()) return
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedString = prefs.getString(KEY_HISTORY_DATA, null) ?: return
            val jsonArray = JSONArray(savedString)
            val loadedList = mutableListOf<SpeedSample>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Missing fields fall back to 0 rather than failing the load; malformed JSON is
                // caught below and leaves the list untouched.
                loadedList.add(
                    SpeedSample(
                        timestamp = obj.optLong("t", 0L),
                        speedBps = obj.optLong("s", 0L),
                        totalBytes = obj.optLong("b", 0L)
                    )
                )
            }
            if (loadedList.isNotEmpty()) {
                internalSamples.clear()
                internalSamples.addAll(loadedList)
                _version++
            }
        } catch (e: Exception) {}
    }

    @Synchronized
    fun addSample(speedBps: Long, totalBytes: Long) {
        val currentTime = System.currentTimeMillis()
        if (internalSamples.size >= MAX_CAPACITY) {
            internalSamples.removeAt(0)
        }
        // Negative speeds are stored as 0; the timestamp is taken here, not supplied by the
        // caller.
        internalSamples.add(SpeedSample(currentTime, speedBps.coerceAtLeast(0L), totalBytes))
        _version++
        saveToDisk()
    }

    @Synchronized
    fun ensureInitialized(currentUsageBytes: Long) {
        loadFromDisk()
        // With no saved or live history, 45 flat samples at the current byte total are seeded so
        // the graph starts with a full window.
        if (internalSamples.isEmpty()) {
            val currentTime = System.currentTimeMillis()
            for (i in 0 until WINDOW_SIZE) {
                // Spaced one second apart and ending now: i = 0 gets now minus 44000 ms, i = 44
                // gets now.
                internalSamples.add(SpeedSample(currentTime - (WINDOW_SIZE - 1 - i) * 1000L, 0L, currentUsageBytes))
            }
            _version++
            saveToDisk()
        }
    }

    @Synchronized
    fun clear() {
        // appContext is kept, so later samples are saved again.
        internalSamples.clear()
        _version++
        try {
            appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.clear()
                ?.apply()
        } catch (e: Exception) {}
    }

    @Synchronized
    fun getVisibleSlice(viewOffsetFromEnd: Int, windowSize: Int): Pair<List<SpeedSample>, Int> {
        val size = internalSamples.size
        if (size == 0) return emptyList<SpeedSample>() to 0

        // With 300 samples, window 45 and offset 500, the offset clamps to 255, the end to 45 and
        // the start to 0, giving the oldest window. With only 20 samples the offset becomes 0 and
        // all 20 are returned.
        val validViewOffset = viewOffsetFromEnd.coerceIn(0, (size - windowSize).coerceAtLeast(0))
        val viewEndExclusive = (size - validViewOffset).coerceIn(windowSize.coerceAtMost(size), size)
        val viewStartInclusive = (viewEndExclusive - windowSize).coerceAtLeast(0)

        val slice = if (viewStartInclusive < viewEndExclusive && viewEndExclusive <= size) {
            // Copied so later additions or evictions do not change the list the caller holds.
            internalSamples.subList(viewStartInclusive, viewEndExclusive).toList()
        } else {
            emptyList()
        }
        // The total count lets the caller bound its scroll offset.
        return slice to size
    }
}
