/*
 * Holds one upload row for the portal batch; id and timestamp default to the creation time in
 * epoch milliseconds.
 */
package com.pririren.simplatform

data class SimTelemetryRecord(
    val id: Long = System.currentTimeMillis(),
    val privateKey: String,
    val timestamp: Long = System.currentTimeMillis(),
    val carrier: String,
    val networkType: String = "Mobile",
    val deltaBytes: Long,
    val totalDayBytes: Long = 0L
)
