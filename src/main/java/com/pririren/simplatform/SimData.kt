package com.pririren.simplatform

/**
 * One active SIM as SIMHelper reads it from SubscriptionManager and TelephonyManager; blank strings
 * stand for values the OS does not give.
 */
data class SimData(
    val subscriptionId: Int,
    val slotIndex: Int,
    val carrierName: String,
    val displayName: String,
    val iccid: String,
    val mcc: String,
    val mnc: String,
    val networkType: String,
    val isRoaming: Boolean,
    val isEsim: Boolean,
    val isDataActive: Boolean
)
