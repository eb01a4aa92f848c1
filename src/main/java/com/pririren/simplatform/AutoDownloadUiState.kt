package com.pririren.simplatform

/**
 * What the AutoDownload page shows: service fields from AutoDownloadService's flows, SIM fields
 * from SimPlatformViewModel's polling loop.
 */
data class AutoDownloadUiState(
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val downloadSpeedBps: Long = 0L,
    val sessionDownloadedBytes: Long = 0L,
    val targetBytes: Long = 0L,
    val activeSim: SimData? = null,
    val carrierName: String = "",
    val networkType: String = "",
    val todayBytes: Long = 0L,
    val currentBytes: Long = 0L,
    val allSims: List<SimData> = emptyList()
)
