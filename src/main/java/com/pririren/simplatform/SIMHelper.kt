package com.pririren.simplatform

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.RemoteException
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * Reads the active SIMs from SubscriptionManager and TelephonyManager, and their usage from
 * NetworkStatsManager. Whatever the OS refuses (no READ_PHONE_STATE, no usage access, no usage
 * service) comes back empty or as zeros instead of throwing.
 */
class SIMHelper(context: Context) {

    private val appContext = context.applicationContext ?: context
    private val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
    private val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)

    /** The active SIMs in slot order; empty without READ_PHONE_STATE. */
    fun getActiveSims(): List<SimData> {
        val infos = try {
            subscriptionManager?.activeSubscriptionInfoList ?: emptyList()
        } catch (_: SecurityException) {
            return emptyList()
        }
        val dataSubId = getActiveDataSubscriptionId()
        return infos.map { info -> toSimData(info, dataSubId) }
    }

    /** The subscription that carries mobile data now, or the default data one before API 30. */
    fun getActiveDataSubscriptionId(): Int {
        val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SubscriptionManager.getActiveDataSubscriptionId()
        } else SubscriptionManager.INVALID_SUBSCRIPTION_ID
        return if (active != SubscriptionManager.INVALID_SUBSCRIPTION_ID) active
        else SubscriptionManager.getDefaultDataSubscriptionId()
    }

    /**
     * Mobile usage of one SIM between start and end as (home, roaming). When its subscriber id
     * cannot be read, the query covers all mobile traffic.
     */
    fun getSimUsage(subId: Int, start: Long, end: Long): Pair<TrafficStatsData, TrafficStatsData> {
        var homeRx = 0L
        var homeTx = 0L
        var roamingRx = 0L
        var roamingTx = 0L
        try {
            networkStatsManager()?.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberIdFor(subId), start, end)?.use { stats ->
                val bucket = NetworkStats.Bucket()
                while (stats.getNextBucket(bucket)) {
                    if (bucket.roaming == NetworkStats.Bucket.ROAMING_YES) {
                        roamingRx += bucket.rxBytes
                        roamingTx += bucket.txBytes
                    } else {
                        homeRx += bucket.rxBytes
                        homeTx += bucket.txBytes
                    }
                }
            }
        } catch (_: SecurityException) {
        } catch (_: RemoteException) {
        }
        return Pair(TrafficStatsData(homeRx, homeTx), TrafficStatsData(roamingRx, roamingTx))
    }

    /** Wi-Fi usage of the whole device between start and end. */
    fun getWifiTraffic(start: Long, end: Long): TrafficStatsData {
        return try {
            val bucket = networkStatsManager()?.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, null, start, end)
            TrafficStatsData(bucket?.rxBytes ?: 0L, bucket?.txBytes ?: 0L)
        } catch (_: SecurityException) {
            TrafficStatsData(0L, 0L)
        } catch (_: RemoteException) {
            TrafficStatsData(0L, 0L)
        }
    }

    /**
     * Per-app usage on one network type (ConnectivityManager.TYPE_MOBILE for the SIM subId, or
     * TYPE_WIFI) between start and end; on mobile only the [roaming] side's buckets. Foreground-state
     * bytes count as foreground, all others as background; apps with no bytes are left out; the
     * largest total comes first.
     */
    fun getAppTraffic(networkType: Int, subId: Int, start: Long, end: Long, roaming: Boolean): List<AppTrafficDetail> {
        val foreground = HashMap<Int, Long>()
        val background = HashMap<Int, Long>()
        try {
            val subscriberId = if (networkType == ConnectivityManager.TYPE_MOBILE) subscriberIdFor(subId) else null
            networkStatsManager()?.querySummary(networkType, subscriberId, start, end)?.use { stats ->
                val bucket = NetworkStats.Bucket()
                while (stats.getNextBucket(bucket)) {
                    val bucketRoaming = bucket.roaming == NetworkStats.Bucket.ROAMING_YES
                    if (networkType == ConnectivityManager.TYPE_MOBILE && bucketRoaming != roaming) continue
                    val bytes = bucket.rxBytes + bucket.txBytes
                    val target = if (bucket.state == NetworkStats.Bucket.STATE_FOREGROUND) foreground else background
                    target[bucket.uid] = (target[bucket.uid] ?: 0L) + bytes
                }
            }
        } catch (_: SecurityException) {
            return emptyList()
        } catch (_: RemoteException) {
            return emptyList()
        }
        val pm = appContext.packageManager
        return (foreground.keys + background.keys).mapNotNull { uid ->
            val fg = foreground[uid] ?: 0L
            val bg = background[uid] ?: 0L
            if (fg + bg <= 0L) return@mapNotNull null
            val packageName = pm.getPackagesForUid(uid)?.firstOrNull()
            val appInfo = packageName?.let {
                try {
                    pm.getApplicationInfo(it, 0)
                } catch (_: PackageManager.NameNotFoundException) {
                    null
                }
            }
            AppTrafficDetail(
                uid = uid,
                packageName = packageName,
                appName = appInfo?.let { pm.getApplicationLabel(it).toString() }
                    ?: packageName
                    ?: pm.getNameForUid(uid)
                    ?: appContext.getString(R.string.unknown),
                icon = appInfo?.let { pm.getApplicationIcon(it) },
                foregroundBytes = fg,
                backgroundBytes = bg,
                totalBytes = fg + bg
            )
        }.sortedByDescending { it.totalBytes }
    }

    private fun toSimData(info: SubscriptionInfo, dataSubId: Int): SimData {
        val subId = info.subscriptionId
        val subTm = telephonyManager?.createForSubscriptionId(subId)
        // Since Android 10 only carrier apps get the ICCID; others get "" or a SecurityException.
        val iccid = try {
            info.iccId.orEmpty()
        } catch (_: SecurityException) {
            ""
        }
        val simOperator = subTm?.simOperator.orEmpty()
        val mcc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.mccString.orEmpty() else simOperator.take(3)
        val mnc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.mncString.orEmpty() else simOperator.drop(3)
        val dataNetworkType = try {
            subTm?.dataNetworkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
        } catch (_: SecurityException) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
        return SimData(
            subscriptionId = subId,
            slotIndex = info.simSlotIndex,
            carrierName = info.carrierName?.toString().orEmpty().ifBlank { subTm?.simOperatorName.orEmpty() },
            displayName = info.displayName?.toString().orEmpty(),
            iccid = iccid,
            mcc = mcc,
            mnc = mnc,
            networkType = networkTypeName(dataNetworkType),
            isRoaming = subTm?.isNetworkRoaming ?: false,
            isEsim = info.isEmbedded,
            isDataActive = subId == dataSubId
        )
    }

    private fun networkTypeName(type: Int): String = when (type) {
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM -> "2G"
        else -> "Unknown"
    }

    /** The SIM's subscriber id (IMSI), or null when the OS does not give it to this app. */
    private fun subscriberIdFor(subId: Int): String? = try {
        telephonyManager?.createForSubscriptionId(subId)?.subscriberId
    } catch (_: SecurityException) {
        null
    }

    private fun networkStatsManager(): NetworkStatsManager? =
        appContext.getSystemService(NetworkStatsManager::class.java)
}
