package com.pririren.simplatform.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkIdentity
import android.net.NetworkStats
import android.net.NetworkStatsHistory
import android.net.NetworkTemplate
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowServiceManager

/**
 * Stand-in for the OS usage service ("netstats"), which Robolectric does not serve: without it
 * `getSystemService(NETWORK_STATS_SERVICE)` is null. Registered with [install] before the app
 * first looks the service up (each test, since Robolectric resets its services), it lets the real
 * NetworkStatsManager answer querySummaryForDevice / querySummary / queryDetails* from the
 * [UsageRecord]s a run supplies with [add]. Each record counts in a query when the query's
 * NetworkTemplate matches it (network type, subscriber id, metered) and start <= time < end.
 */
class FakeNetworkStatsService : INetworkStatsService.Default() {

    /** Bytes one app moved at one moment on one network. */
    data class UsageRecord(
        val networkType: Int, // ConnectivityManager.TYPE_MOBILE or TYPE_WIFI
        val subscriberId: String?, // the SIM's IMSI on mobile; null on Wi-Fi
        val uid: Int,
        val roaming: Boolean,
        val foreground: Boolean,
        val time: Long,
        val rxBytes: Long,
        val txBytes: Long
    )

    private val records = CopyOnWriteArrayList<UsageRecord>()

    fun add(vararg usage: UsageRecord) {
        records.addAll(usage)
    }

    fun clear() {
        records.clear()
    }

    fun install() {
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, this)
    }

    override fun openSession(): INetworkStatsSession = Session()

    override fun openSessionForUsageStats(flags: Int, callingPackage: String?): INetworkStatsSession = Session()

    private inner class Session : INetworkStatsSession.Default() {

        override fun getDeviceSummaryForNetwork(template: NetworkTemplate, start: Long, end: Long): NetworkStats =
            summary(matching(template, start, end), perUid = false)

        override fun getSummaryForNetwork(template: NetworkTemplate, start: Long, end: Long): NetworkStats =
            summary(matching(template, start, end), perUid = false)

        override fun getSummaryForAllUid(template: NetworkTemplate, start: Long, end: Long, includeTags: Boolean): NetworkStats =
            summary(matching(template, start, end), perUid = true)

        // Records carry no socket tags.
        override fun getTaggedSummaryForAllUid(template: NetworkTemplate, start: Long, end: Long): NetworkStats =
            summary(emptyList(), perUid = true)

        override fun getHistoryForNetwork(template: NetworkTemplate, fields: Int): NetworkStatsHistory =
            history(matching(template, Long.MIN_VALUE, Long.MAX_VALUE))

        override fun getHistoryIntervalForNetwork(template: NetworkTemplate, fields: Int, start: Long, end: Long): NetworkStatsHistory =
            history(matching(template, start, end))

        override fun getHistoryForUid(template: NetworkTemplate, uid: Int, set: Int, tag: Int, fields: Int): NetworkStatsHistory =
            getHistoryIntervalForUid(template, uid, set, tag, fields, Long.MIN_VALUE, Long.MAX_VALUE)

        override fun getHistoryIntervalForUid(
            template: NetworkTemplate, uid: Int, set: Int, tag: Int, fields: Int, start: Long, end: Long
        ): NetworkStatsHistory = history(
            matching(template, start, end).filter {
                it.uid == uid && tag == NetworkStats.TAG_NONE && (set == NetworkStats.SET_ALL || set == setOf(it))
            }
        )

        override fun getRelevantUids(): IntArray = records.map { it.uid }.distinct().toIntArray()

        override fun close() {}
    }

    private fun matching(template: NetworkTemplate, start: Long, end: Long): List<UsageRecord> =
        records.filter { it.time >= start && it.time < end && template.matches(identityOf(it)) }

    private fun identityOf(record: UsageRecord): NetworkIdentity = NetworkIdentity.Builder()
        .setType(record.networkType)
        .setSubscriberId(record.subscriberId)
        .setRoaming(record.roaming)
        .setMetered(record.networkType == ConnectivityManager.TYPE_MOBILE)
        .setDefaultNetwork(true)
        .build()

    private fun setOf(record: UsageRecord): Int =
        if (record.foreground) NetworkStats.SET_FOREGROUND else NetworkStats.SET_DEFAULT

    private fun entryOf(record: UsageRecord, perUid: Boolean) = NetworkStats.Entry(
        NetworkStats.IFACE_ALL,
        if (perUid) record.uid else NetworkStats.UID_ALL,
        if (perUid) setOf(record) else NetworkStats.SET_ALL,
        NetworkStats.TAG_NONE,
        if (record.networkType == ConnectivityManager.TYPE_MOBILE) NetworkStats.METERED_YES else NetworkStats.METERED_NO,
        if (record.roaming) NetworkStats.ROAMING_YES else NetworkStats.ROAMING_NO,
        NetworkStats.DEFAULT_NETWORK_YES,
        record.rxBytes, 0L, record.txBytes, 0L, 0L
    )

    /** One entry per uid/state/roaming key (or per roaming key for the whole device). */
    private fun summary(matched: List<UsageRecord>, perUid: Boolean): NetworkStats {
        val stats = NetworkStats(SystemClock.elapsedRealtime(), matched.size)
        matched.forEach { stats.combineValues(entryOf(it, perUid)) }
        return stats
    }

    /** Hourly buckets, as the OS keeps them. */
    private fun history(matched: List<UsageRecord>): NetworkStatsHistory {
        val history = NetworkStatsHistory(HOUR_MILLIS, matched.size)
        matched.forEach { history.recordData(it.time, it.time + 1, entryOf(it, perUid = false)) }
        return history
    }

    private companion object {
        const val HOUR_MILLIS = 60 * 60 * 1000L
    }
}
