/*
 * Immutable record of one auto-download session; id defaults to a random UUID string and timestamp
 * to the creation time in epoch milliseconds.
 */
package com.pririren.simplatform

import java.util.UUID

data class AutoDownloadSessionItem(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val downloadedBytes: Long,
    val durationSeconds: Long,
    val avgSpeedBps: Long,
    val peakSpeedBps: Long,
    val targetReached: Boolean = false,
    val carrierName: String = "",
    val networkType: String = ""
)
