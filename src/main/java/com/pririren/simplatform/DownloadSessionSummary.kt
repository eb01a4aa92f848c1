package com.pririren.simplatform

/**
 * Snapshot of a single download session.
 */
data class DownloadSessionSummary(
    val downloadedBytes: Long,
    val durationSeconds: Long,
    val avgSpeedBps: Long,
    val peakSpeedBps: Long,
    val targetReached: Boolean,
)
