/*
 * Builds one UI state flow from two writers: the download service's shared state flows, combined
 * and copied in whenever any of them emits, and a once-per-second poll of SIM details and usage
 * that runs on the IO dispatcher. Both writers go through update and copy, so each replaces only
 * its own fields and neither overwrites the other. The target limit shown is the service's limit
 * when positive, otherwise the one chosen through setTargetBytes. The control methods forward to
 * AutoDownloadService, and startDownload reads the target from the current state.
 */
package com.pririren.simplatform

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SimPlatformViewModel(
    private val repository: SimTrafficRepository,
    private val simHelper: SIMHelper
) : ViewModel() {

    private val _uiState = MutableStateFlow(AutoDownloadUiState())
    val uiState: StateFlow<AutoDownloadUiState> = _uiState.asStateFlow()

    /**
     * Kept outside the state so the combine block can fall back to it; for example, with a service
     * limit of 0 and a chosen 500, targetBytes stays 500.
     */
    private var selectedTargetBytes = 0L

    init {
        // Observe Service states
        viewModelScope.launch {
            combine(
                AutoDownloadService.isRunning,
                AutoDownloadService.isPaused,
                AutoDownloadService.downloadSpeedBps,
                AutoDownloadService.sessionDownloadedBytes,
                AutoDownloadService.targetBytesLimit
            ) { isRunning, isPaused, speed, downloaded, targetLimit ->
                _uiState.update { current ->
                    current.copy(
                        isRunning = isRunning,
                        isPaused = isPaused,
                        downloadSpeedBps = speed,
                        sessionDownloadedBytes = downloaded,
                        // Prefer the service's limit when it is set, otherwise use the selected limit
                        targetBytes = if (targetLimit > 0L) targetLimit else selectedTargetBytes
                    )
                }
            }.collect()
        }

        // Poll SIM information and local usage stats every second
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled when the ViewModel is cleared; delay is the
            // point where cancellation takes effect.
            while (true) {
                withContext(Dispatchers.IO) {
                    val sims = simHelper.getActiveSims()
                    val activeDataSubId = simHelper.getActiveDataSubscriptionId()
                    // Falls back to the first SIM when none matches the data subscription; an
                    // empty list leaves this null, giving "Unknown" network and zero usage.
                    val activeSim = sims.firstOrNull { it.subscriptionId == activeDataSubId } ?: sims.firstOrNull()

                    val activeSimId = activeSim?.let { SimIdentifierManager.getUniqueSimId(it) } ?: ""
                    val localUsage = if (activeSimId.isNotBlank()) {
                        repository.getTotalBytes(activeSimId)
                    } else 0L

                    // A blank carrier name falls back to displayName.
                    val carrierName = activeSim?.let { it.carrierName?.let { name -> if (name.isBlank()) it.displayName else name } }
                        ?: "No Active SIM"

                    val networkType = activeSim?.networkType ?: "Unknown"

                    // Calculate Today's usage
                    val cal = java.util.Calendar.getInstance().apply {
                        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0)
                        set(java.util.Calendar.MILLISECOND, 0)
                    }
                    // Midnight of the current day in the device's default time zone.
                    val todayStart = cal.timeInMillis
                    val todayBytes = activeSim?.let { s ->
                        val usage = simHelper.getSimUsage(s.subscriptionId, todayStart, System.currentTimeMillis())
                        // The pair's second value is used while roaming and its first otherwise.
                        val activeUsage = if (s.isRoaming) usage.second else usage.first
                        activeUsage.rxBytes + activeUsage.txBytes
                    } ?: 0L

                    // Load profiles for these active SIMs
                    repository.loadProfiles(sims)

                    _uiState.update { current ->
                        current.copy(
                            activeSim = activeSim,
                            carrierName = carrierName,
                            networkType = networkType,
                            todayBytes = todayBytes,
                            currentBytes = localUsage,
                            allSims = sims
                        )
                    }
                }
                delay(1000)
            }
        }
    }

    /**
     * Storing the value in the field as well keeps it in place after later service emissions while
     * the service limit is 0.
     */
    fun setTargetBytes(target: Long) {
        selectedTargetBytes = target
        _uiState.update { it.copy(targetBytes = target) }
    }

    fun startDownload(context: Context) {
        // Sends whatever targetBytes the state holds, which is the service's limit when that limit
        // is positive.
        AutoDownloadService.start(context, _uiState.value.targetBytes)
    }

    fun stopDownload(context: Context) {
        AutoDownloadService.stop(context)
    }

    fun pauseDownload(context: Context) {
        AutoDownloadService.pause(context)
    }

    fun resumeDownload(context: Context) {
        AutoDownloadService.resume(context)
    }

    fun resetSession(context: Context) {
        AutoDownloadService.resetSession(context)
    }

    fun resetProfileStats(simId: String) {
        repository.resetProfileStats(simId)
    }

    fun refresh(activeSims: List<SimData>) {
        repository.loadProfiles(activeSims)
    }
}
