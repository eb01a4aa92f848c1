/*
 * Shows the results of a finished download session on one Compose screen. onCreate reads the byte
 * count, duration, average and peak speed, and a target-reached flag from the launching intent. It
 * passes them unchanged to SessionCompletedCard, which sits on a dimmed full-screen surface.
 */
package com.pririren.simplatform

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pririren.simplatform.ui.theme.PririrenSimPlatformTheme

class SessionCompletedActivity : ComponentActivity() {
    /**
     * These keys are public so the launching code can put its extras under the same names. A
     * mismatched key silently yields the default value.
     */
    companion object {
        const val EXTRA_BYTES = "extra_downloaded_bytes"
        const val EXTRA_DURATION = "extra_duration_seconds"
        const val EXTRA_AVG_SPEED = "extra_avg_speed"
        const val EXTRA_PEAK_SPEED = "extra_peak_speed"
        const val EXTRA_TARGET_REACHED = "extra_target_reached"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to 0 or false, so a bare launch still shows a card with zeros
        // instead of failing.
        val downloadedBytes = intent.getLongExtra(EXTRA_BYTES, 0L)
        val durationSeconds = intent.getLongExtra(EXTRA_DURATION, 0L)
        val avgSpeed = intent.getLongExtra(EXTRA_AVG_SPEED, 0L)
        val peakSpeed = intent.getLongExtra(EXTRA_PEAK_SPEED, 0L)
        val targetReached = intent.getBooleanExtra(EXTRA_TARGET_REACHED, false)

        setContent {
            // The theme follows the system dark-mode setting.
            PririrenSimPlatformTheme(isSystemInDarkTheme()) {
                // The surface is black at 60% opacity rather than a solid colour.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black.copy(alpha = 0.6f)
                ) {
                    // The 24dp padding keeps the centred card away from the screen edges.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Closing only calls finish(), and no result is sent back to the caller.
                        SessionCompletedCard(
                            downloadedBytes = downloadedBytes,
                            durationSeconds = durationSeconds,
                            avgSpeed = avgSpeed,
                            peakSpeed = peakSpeed,
                            targetReached = targetReached,
                            onClose = { finish() }
                        )
                    }
                }
            }
        }
    }
}
