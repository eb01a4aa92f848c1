/*
 * Keeps per-SIM traffic counters and SIM metadata in a private SharedPreferences file, keyed by an
 * id from SimIdentifierManager, and publishes them as a sorted list through a StateFlow.
 * loadProfiles merges the currently active SIMs into the stored id set and rebuilds the whole
 * list. addDownloadedBytes and resetProfileStats write preferences and then patch only the
 * matching entries of the list already published. So a SIM's stored counters change even before it
 * has been loaded, but the change shows in profilesState only after loadProfiles has listed it.
 * One shared instance comes from getInstance.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SimTrafficRepository(
    private val context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _profilesState = MutableStateFlow<List<SimProfileStats>>(emptyList())
    val profilesState: StateFlow<List<SimProfileStats>> = _profilesState.asStateFlow()

    init {
        loadProfiles()
    }

    /**
     * Each active SIM has its id added to the stored set, and its carrier (the display name when
     * the carrier is blank), slot, eSIM flag and last-active time rewritten to now; the init call
     * passes no SIMs, so it only reads.
     */
    fun loadProfiles(activeSims: List<SimData> = emptyList()): List<SimProfileStats> {
        val existingIds = prefs.getStringSet(KEY_PROFILE_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()

        // Sync active SIMs
        activeSims.forEach { sim ->
            val simId = SimIdentifierManager.getUniqueSimId(sim)
            if (simId !in existingIds) {
                existingIds.add(simId)
            }
            prefs.edit()
                .putStringSet(KEY_PROFILE_IDS, existingIds)
                .putString(keyCarrier(simId), sim.carrierName.ifBlank { sim.displayName })
                .putInt(keySlot(simId), sim.slotIndex)
                .putBoolean(keyIsEsim(simId), sim.isEsim)
                .putLong(keyLastActive(simId), System.currentTimeMillis())
                .apply()
        }

        val activeIds = activeSims.map { SimIdentifierManager.getUniqueSimId(it) }.toSet()

        // Ids with no stored carrier are dropped. Active profiles sort first, then by slot: active
        // slot 1, inactive slot 0 and active slot 0 come out as active 0, active 1, inactive 0.
        val stats = existingIds.mapNotNull { id ->
            val carrier = prefs.getString(keyCarrier(id), null) ?: return@mapNotNull null
            SimProfileStats(
                simId = id,
                carrierName = carrier,
                slotIndex = prefs.getInt(keySlot(id), 0),
                isEsim = prefs.getBoolean(keyIsEsim(id), false),
                totalBytes = prefs.getLong(keyTotalBytes(id), 0L),
                lastActiveTimestamp = prefs.getLong(keyLastActive(id), 0L),
                isActiveNow = id in activeIds
            )
        }.sortedWith(compareByDescending<SimProfileStats> { it.isActiveNow }.thenBy { it.slotIndex })

        _profilesState.value = stats
        return stats
    }

    /**
     * Synchronized with resetProfileStats on this instance, so the read-add-write of a total
     * cannot interleave with a reset.
     */
    @Synchronized
    fun addDownloadedBytes(simId: String, deltaBytes: Long, timestamp: Long = System.currentTimeMillis()) {
        // Zero or negative deltas are ignored, so counters only grow here.
        if (deltaBytes <= 0) return

        // The total and the day bucket both grow by the delta: a stored total of 1000 plus 500
        // becomes 1500.
        val total = prefs.getLong(keyTotalBytes(simId), 0L) + deltaBytes
        
        // The day bucket comes from the sample's timestamp, not from the current time, formatted
        // as day.month.year with a fixed US locale so keys stay the same in any device language.
        val dayKey = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(Date(timestamp))
        val daily = prefs.getLong(keyDailyBytes(simId, dayKey), 0L) + deltaBytes

        prefs.edit()
            .putLong(keyTotalBytes(simId), total)
            .putLong(keyDailyBytes(simId, dayKey), daily)
            .putLong(keyLastActive(simId), timestamp)
            .apply()

        // Update StateFlow immediately
        _profilesState.value = _profilesState.value.map {
            if (it.simId == simId) it.copy(totalBytes = total, lastActiveTimestamp = timestamp) else it
        }
    }

    fun getDailyBytes(simId: String, dateKey: String): Long {
        return prefs.getLong(keyDailyBytes(simId, dateKey), 0L)
    }

    fun getTotalBytes(simId: String): Long {
        return prefs.getLong(keyTotalBytes(simId), 0L)
    }

    fun getTodayTotalBytes(): Long {
        val dayKey = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(Date())
        // Sums today's bucket across every stored id, active or not; an id with no bucket counts
        // as 0.
        return prefs.getStringSet(KEY_PROFILE_IDS, emptySet())?.sumOf { id ->
            getDailyBytes(id, dayKey)
        } ?: 0L
    }

    fun getAllProfilesTotalBytes(): Long {
        return prefs.getStringSet(KEY_PROFILE_IDS, emptySet())?.sumOf { id ->
            getTotalBytes(id)
        } ?: 0L
    }

    @Synchronized
    fun resetProfileStats(simId: String) {
        // Only the running total is zeroed; daily buckets, metadata and the stored id remain.
        prefs.edit()
            .putLong(keyTotalBytes(simId), 0L)
            .apply()

        _profilesState.value = _profilesState.value.map {
            if (it.simId == simId) it.copy(totalBytes = 0L) else it
        }
    }

    private fun keyTotalBytes(simId: String) = "profile_${simId}_total_bytes"
    private fun keyDailyBytes(simId: String, dayKey: String) = "profile_${simId}_daily_${dayKey}"
    private fun keyCarrier(simId: String) = "profile_${simId}_carrier"
    private fun keySlot(simId: String) = "profile_${simId}_slot"
    private fun keyIsEsim(simId: String) = "profile_${simId}_is_esim"
    private fun keyLastActive(simId: String) = "profile_${simId}_last_active"

    companion object {
        private const val PREFS_NAME = "PririrenSimPlatform_TrafficProfiles"
        private const val KEY_PROFILE_IDS = "all_sim_profile_ids"

        @Volatile
        private var instance: SimTrafficRepository? = null

        /**
         * Double-checked creation; the application context is kept so the singleton does not hold
         * on to an Activity.
         */
        fun getInstance(context: Context): SimTrafficRepository = instance ?: synchronized(this) {
            instance ?: SimTrafficRepository(context.applicationContext).also { instance = it }
        }
    }
}
