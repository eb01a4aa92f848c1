/*
 * Shows the auto-download service's running and paused flags on a Quick Settings tile and turns a
 * tap into a start, pause or resume intent for that service. While the tile is listening, a
 * coroutine collects both flows combined and redraws the tile on each change; that coroutine is
 * cancelled when listening stops. Taps read the flags' current values directly rather than relying
 * on what the tile shows.
 */
package com.pririren.simplatform

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Quick Settings tile that starts, pauses or resumes the auto-download service
 * from the quick settings panel.
 */
class AutoDownloadTileService : TileService() {

    /**
     * Collection runs on the main dispatcher; observeJob is the only coroutine this class launches
     * in the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var observeJob: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        // Cancelling any earlier collector first stops a repeated onStartListening from leaving
        // two coroutines updating the same tile.
        observeJob?.cancel()
        // Observe download state and update tile accordingly
        observeJob = scope.launch {
            // Both inputs are StateFlows, so combine emits at once with the current pair and again
            // whenever either flag changes.
            combine(
                AutoDownloadService.isRunning,
                AutoDownloadService.isPaused
            ) { running, paused -> Pair(running, paused) }
                .collect { (running, paused) ->
                    updateTileState(running, paused)
                }
        }
    }

    override fun onStopListening() {
        super.onStopListening()
        observeJob?.cancel()
    }

    private fun updateTileState(running: Boolean, paused: Boolean) {
        // qsTile can be null when the tile is not bound, and then nothing is drawn.
        val tile = qsTile ?: return

        when {
            !running -> {
                // Downloads idle — show as "off"
                tile.state = Tile.STATE_INACTIVE
                tile.label = getString(R.string.quick_tile_label)
                // Tile subtitles exist only from API 29 (Q), so older versions show just the
                // label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(R.string.quick_tile_idle)
                }
            }
            running && !paused -> {
                // Actively downloading — show as "on"
                tile.state = Tile.STATE_ACTIVE
                tile.label = getString(R.string.quick_tile_label)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(R.string.quick_tile_running)
                }
            }
            // The first branch covers both paused values when not running, e.g. running=false with
            // paused=true shows idle.
            running && paused -> {
                // Paused — still shown as active
                tile.state = Tile.STATE_ACTIVE
                tile.label = getString(R.string.quick_tile_label)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(R.string.quick_tile_paused)
                }
            }
        }
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        // The decision order matches updateTileState: not running starts, running and not paused
        // pauses, and running and paused resumes.
        val running = AutoDownloadService.isRunning.value
        val paused = AutoDownloadService.isPaused.value

        when {
            !running -> {
                // Start download
                val intent = Intent(this, AutoDownloadService::class.java)
                intent.action = "com.pririren.simplatform.action.START_DOWNLOAD"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a service started this way must be started as a foreground
                    // service; pause and resume use plain startService because they are sent only
                    // while isRunning is true.
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
            !paused -> {
                // Pause download
                val intent = Intent(this, AutoDownloadService::class.java)
                intent.action = "com.pririren.simplatform.action.PAUSE_DOWNLOAD"
                startService(intent)
            }
            else -> {
                // Resume download
                val intent = Intent(this, AutoDownloadService::class.java)
                intent.action = "com.pririren.simplatform.action.RESUME_DOWNLOAD"
                startService(intent)
            }
        }
    }
}
