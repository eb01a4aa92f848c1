/*
 * Carries one SIM slot's carrier, eSIM flag, byte total and activity timestamps.
 */
package com.pririren.simplatform

data class SimProfileStats(
    val simId: String,
    val carrierName: String,
    val slotIndex: Int,
    val isEsim: Boolean,
    val totalBytes: Long,
    val lastActiveTimestamp: Long,
    val isActiveNow: Boolean = false
)
