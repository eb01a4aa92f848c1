/*
 * Checks how the History page lists daily mobile bytes, and how its range dialog handles
 * hold-and-slide selection and year swipes, over usage records seeded in setUp. The compose rule
 * runs effects on a StandardTestDispatcher and the main clock never moves by itself. Every step
 * therefore advances it, either with await(), which drives TestDevice.advanceUntil until the text
 * appears, or with settle(). Ranges are checked through the prefs keys history_range_start and
 * history_range_end, which hold midnights from TestDevice.midnight(n), n days back.
 */
package com.pririren.simplatform

import android.net.ConnectivityManager.TYPE_MOBILE
import android.view.ViewConfiguration
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.pririren.simplatform.TestDevice.midnight
import com.pririren.simplatform.stubs.FakeNetworkStatsService.UsageRecord
import com.pririren.simplatform.stubs.StandInServer
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The History page (MainActivity page 3) and its range dialog, over the usage stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class HistoryPageTest {
    @get:Rule
    // Effects resume on the test thread, as on the app's main thread, not on the IO thread that ends a withContext.
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private lateinit var server: StandInServer
    /**
     * One MiB, 1,048,576 bytes.
     */
    private val mb = 1_048_576L

    @Before
    fun setUp() {
        val usage = TestDevice.readyDevice(consent = false)
        server = TestDevice.startServer()
        val hour = 3_600_000L
        // The first record uses maxOf so that it still falls within today when the test runs in
        // the minute after midnight.
        usage.add(
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, maxOf(midnight(), System.currentTimeMillis() - 60_000), mb, 0),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, false, midnight(2) + hour, 2 * mb, mb),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, true, false, midnight(2) + hour, 2 * mb, 0),
            UsageRecord(TYPE_MOBILE, "IMSI2", 10100, false, true, midnight(2) + hour, 50 * mb, 0),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, midnight(9) + hour, 5 * mb, 0)
        )
        // Last shown range: yesterday.
        TestDevice.prefs.edit().putLong("history_range_start", midnight(1)).putLong("history_range_end", midnight(1)).commit()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Opens page 3 and lets it run for 4,000 ms.
     */
    private fun launch() = TestDevice.launchMain(compose, 3, 4_000)

    private fun await(text: String) {
        TestDevice.advanceUntil(compose) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).assertExists()
    }

    /** Lets state written by a gesture's last event reach the screen (the clock does not advance by itself). */
    private fun settle() {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(100)
    }

    private fun openRangeDialog() {
        compose.onNodeWithText("Select range").performClick()
        await("Apply")
    }

    /** Holds a press on day [from] past the hold time, slides to [to] (local to that day's cell) and lifts. */
    private fun holdAndSlide(from: Int, to: (Offset) -> Offset) {
        val node = compose.onNodeWithText("$from")
        // The top-left of the pressed day's cell in root coordinates. moveTo inside
        // performTouchInput takes coordinates local to that cell, so callers subtract this origin
        // from root positions.
        val origin = node.fetchSemanticsNode().boundsInRoot.topLeft
        node.performTouchInput {
            down(center)
            advanceEventTime(500)
            moveTo(to(origin))
            up()
        }
        settle()
    }

    private fun centerOf(day: Int) = compose.onNodeWithText("$day").fetchSemanticsNode().boundsInRoot.center

    @Test
    fun presetListsEachDayOfTheRangeWithItsBytes() {
        launch().use {
            // The preset may be below the fold, so it is scrolled into view first.
            compose.onNodeWithText("7 days").performScrollTo().performClick()
            await("Total: 6.00 MB")
            val format = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
            // Index is days back. Two days back sums the three IMSI1 records, 2 + 1 + 2 = 5 MiB,
            // and today has 1 MiB, giving the 6.00 MB total. The 50 MiB IMSI2 record is not
            // counted, and the nine-day-old record is outside the range.
            val bytes = listOf("1.00 MB", "0 B", "5.00 MB", "0 B", "0 B", "0 B", "0 B")
            bytes.forEachIndexed { daysAgo, shown ->
                compose.onNode(hasText(format.format(midnight(daysAgo))) and hasText(shown)).assertExists()
            }
            // An eighth day back is not listed.
            compose.onNodeWithText(format.format(midnight(7))).assertDoesNotExist()
        }
        // The preset saves today and the six days before it.
        assertEquals(midnight(6), TestDevice.prefs.getLong("history_range_start", 0))
        assertEquals(midnight(0), TestDevice.prefs.getLong("history_range_end", 0))
    }

    @Test
    fun holdAndSlideSelectsFromPressedDayToDayUnderFingerAndClampsPastTheGrid() {
        launch().use {
            await("Select range")
            // The dialog shows the month of the range end (yesterday).
            val month = midnight(1)
            // Day d of yesterday's month, keeping that midnight's time of day.
            fun of(d: Int) = Calendar.getInstance().apply { timeInMillis = month; set(Calendar.DAY_OF_MONTH, d) }.timeInMillis
            // The month's last day, between 28 and 31, used as the clamping target.
            val last = Calendar.getInstance().apply { timeInMillis = month }.getActualMaximum(Calendar.DAY_OF_MONTH)
            val medium = DateFormat.getDateInstance(DateFormat.MEDIUM)
            // The exact two-line text the dialog shows for a selected range.
            fun range(a: Int, b: Int) = "Start date: ${medium.format(of(a))}\nEnd date: ${medium.format(of(b))}"
            openRangeDialog()

            // Backwards from day 12 to day 5: ordered, and the release is no tap on day 5.
            holdAndSlide(12) { origin -> centerOf(5) - origin }
            compose.onNodeWithText(range(5, 12)).assertExists()

            // From day 20 to far below and right of the grid: clamped to the month's last day.
            holdAndSlide(20) { origin -> centerOf(last) - origin + Offset(400f, 600f) }
            compose.onNodeWithText(range(20, last)).assertExists()

            compose.onNodeWithText("Apply").performClick()
            compose.mainClock.advanceTimeBy(500)
            compose.onNodeWithText("Apply").assertDoesNotExist()
            // Apply saves the clamped range.
            assertEquals(of(20), TestDevice.prefs.getLong("history_range_start", 0))
            assertEquals(of(last), TestDevice.prefs.getLong("history_range_end", 0))
        }
    }

    @Test
    fun yearSwipePast40PxChangesTheYearByOne() {
        launch().use {
            await("Select range")
            openRangeDialog()
            val year = Calendar.getInstance().apply { timeInMillis = midnight(1) }.get(Calendar.YEAR)
            // Drag counts once past the touch slop.
            val slop = ViewConfiguration.get(TestDevice.ctx).scaledTouchSlop.toFloat()
            fun swipeYear(from: Int, dx: Float) {
                compose.onNodeWithText("$from").performTouchInput { swipe(center, center + Offset(dx, 0f)) }
                settle()
            }
            // A leftward swipe of 300 px past the slop moves one year forward.
            swipeYear(year, -(slop + 300f))
            compose.onNodeWithText("${year + 1}").assertExists()
            // Only 30 px past the slop, under the 40 px threshold, so the year stays the same.
            swipeYear(year + 1, slop + 30f)
            compose.onNodeWithText("${year + 1}").assertExists()
            // 60 px past the slop, rightward, goes back one year.
            swipeYear(year + 1, slop + 60f)
            compose.onNodeWithText("$year").assertExists()
        }
    }
}
