/*
 * Launches SessionCompletedActivity with fixed extras and checks, through Compose text nodes, that
 * each value appears formatted, that the target line appears only when EXTRA_TARGET_REACHED is
 * true, and that Close finishes the activity.
 */
package com.pririren.simplatform

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.pririren.simplatform.SessionCompletedActivity.Companion.EXTRA_AVG_SPEED
import com.pririren.simplatform.SessionCompletedActivity.Companion.EXTRA_BYTES
import com.pririren.simplatform.SessionCompletedActivity.Companion.EXTRA_DURATION
import com.pririren.simplatform.SessionCompletedActivity.Companion.EXTRA_PEAK_SPEED
import com.pririren.simplatform.SessionCompletedActivity.Companion.EXTRA_TARGET_REACHED
import com.pririren.simplatform.TestDevice.ctx
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session summary screen shows the values its extras carry, and closes. */
@RunWith(RobolectricTestRunner::class)
class SessionCompletedActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every extra is fixed except the target flag: 3 MiB moved, 3725 s, and average and peak
     * speeds in bytes per second.
     */
    private fun launch(targetReached: Boolean) = ActivityScenario.launch<SessionCompletedActivity>(
        Intent(ctx, SessionCompletedActivity::class.java)
            .putExtra(EXTRA_BYTES, 3L * 1024 * 1024)
            .putExtra(EXTRA_DURATION, 3725L)
            .putExtra(EXTRA_AVG_SPEED, 48_000L)
            .putExtra(EXTRA_PEAK_SPEED, 2_500_000L)
            .putExtra(EXTRA_TARGET_REACHED, targetReached))

    @Test
    fun showsTheExtrasAndCloses() {
        launch(targetReached = true).use { scenario ->
            for (text in listOf(formatBytes(3L * 1024 * 1024), "1:02:05", formatBytes(48_000) + "/s",
                    formatBytes(2_500_000) + "/s", "Target reached!")) {
                compose.onNodeWithText(text).assertIsDisplayed()
            }
            // Takes the activity reference before the click so isFinishing can be checked after
            // Close.
            var activity: Activity? = null
            scenario.onActivity { activity = it }
            compose.onNodeWithText("Close").performClick()
            assertTrue(activity!!.isFinishing)
        }
        // The same extras with the flag false still show the duration but no target line.
        launch(targetReached = false).use {
            compose.onNodeWithText("1:02:05").assertIsDisplayed()
            compose.onNodeWithText("Target reached!").assertDoesNotExist()
        }
    }
}
