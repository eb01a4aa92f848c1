/*
 * Exercises LiveSpeedGraph's touch handling with synthetic input, against the
 * LiveSpeedHistoryManager singleton, which setUp clears and seeds with three samples. The content
 * is hosted in a bare ComponentActivity built by Robolectric, and the compose clock is only
 * advanced by hand. Each touch or new sample is therefore followed by an advance before its effect
 * is read. The last test drives LiveSpeedGraphPointerInputHandler directly on a plain Box to check
 * how many small drag moves add up to scroll steps.
 */
package com.pririren.simplatform

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The live speed graph's touches: inspecting a point, holding to scroll into history, dragging. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LiveSpeedGraphTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy.
     */
    private var activity: ActivityController<ComponentActivity>? = null

    @Before
    fun setUp() {
        LiveSpeedHistoryManager.initContext(TestDevice.ctx)
        LiveSpeedHistoryManager.clear()
        repeat(3) { LiveSpeedHistoryManager.addSample(1_000_000, 0) } // a short saved history
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        // Runs anything posted to the main looper during teardown before the next test starts.
        ShadowLooper.idleMainLooper()
    }

    private fun show(content: @Composable () -> Unit) {
        compose.mainClock.autoAdvance = false
        // setup() takes the activity through create, start and resume before the content is set.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().apply { get().setContent(content = content) }
        compose.mainClock.advanceTimeBy(500)
    }

    private fun showGraph() = show {
        LiveSpeedGraph(currentSpeedBps = 0, peakSpeedBps = 0, isActive = true, modifier = Modifier.testTag("graph"))
    }

    /** Taps the chart at [fraction] of its width, then lets the tap reach the screen. */
    private fun tapAt(fraction: Float) {
        compose.onNodeWithTag("graph").performTouchInput { click(Offset(width * fraction, centerY)) }
        compose.mainClock.advanceTimeBy(500)
    }

    private fun addSamples(n: Int) {
        repeat(n) { LiveSpeedHistoryManager.addSample(2_000_000, 0) }
        compose.mainClock.advanceTimeBy(100)
    }

    @Test
    fun tapInspectsAPointOfSamplesAddedAfterTheGraphOpened() {
        showGraph()
        // With only three saved samples there is nothing at 90% of the width, so this tap inspects
        // no point.
        tapAt(0.9f) // no sample there yet
        addSamples(50)
        tapAt(0.9f)
        // Exactly one node carries the time label prefix, so the later tap found a sample added
        // after the graph opened.
        assertEquals(1, compose.onAllNodesWithText(TestDevice.ctx.getString(R.string.graph_time_label) + ": ", substring = true)
            .fetchSemanticsNodes().size)
    }

    @Test
    fun holdOnTheLeftHalfScrollsIntoHistoryAddedAfterTheGraphOpened() {
        showGraph()
        tapAt(0.9f)
        addSamples(60)
        val graph = compose.onNodeWithTag("graph")
        // A press on the left tenth held for 1,500 ms of virtual time.
        graph.performTouchInput { down(Offset(width * 0.1f, centerY)) }
        compose.mainClock.advanceTimeBy(1_500)
        graph.performTouchInput { up() }
        compose.mainClock.advanceTimeBy(100)
        // The "Closer to live" control being enabled shows that the view moved away from live into
        // history.
        compose.onNodeWithContentDescription("Closer to live").assertIsEnabled()
    }

    @Test
    fun slowDragScrollsByTheStepsItAddsUpTo() {
        val offset = mutableIntStateOf(0)
        // 45 samples with timestamps 0 to 44 leave 44 gaps across the box, so one step is width /
        // 44 px.
        val handler = LiveSpeedGraphPointerInputHandler(TestDevice.ctx, 45, List(45) { SpeedSample(it.toLong(), 0, 0) }, 100,
            mutableStateOf(null), offset, mutableIntStateOf(0))
        show { Box(Modifier.fillMaxWidth().height(100.dp).testTag("handler").pointerInput(Unit, handler)) }
        var steps = 0
        compose.onNodeWithTag("handler").performTouchInput {
            down(center)
            // 40 moves of -2 px add up to 80 px.
            repeat(40) { moveBy(Offset(-2f, 0f)) } // each move far less than half a step
            up()
            // If the box is 1,233 px wide (411 dp at 3x), one step is about 28.0 px, and 80 / 28.0
            // ≈ 2.86 rounds to 3.
            steps = (80f / (width / 44f)).roundToInt()
        }
        compose.mainClock.advanceTimeBy(100)
        // A leftward drag raises the offset by the steps that the small moves add up to.
        assertEquals(steps, offset.intValue)
    }
}
