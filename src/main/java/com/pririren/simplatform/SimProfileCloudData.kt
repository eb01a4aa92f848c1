/*
 * Holds one SIM profile's cloud fields; status defaults to ACTIVE, and the sync time defaults to
 * the moment of construction.
 */
package com.pririren.simplatform

data class SimProfileCloudData(
    val privateKey: String,
    val simName: String,
    val testerName: String,
    val phoneNumber: String,
    val assignedProject: String,
    val dailyLimitBytes: Long = 0,
    val status: String = "ACTIVE",
    val lastSyncTime: Long = System.currentTimeMillis()
)
