package com.pririren.simplatform

import android.app.Application
import android.net.ConnectivityManager.TYPE_MOBILE
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.pririren.simplatform.AutoDownloadService.Companion.isPaused
import com.pririren.simplatform.AutoDownloadService.Companion.isRunning
import com.pririren.simplatform.TestDevice.ctx
import com.pririren.simplatform.TestDevice.text
import com.pririren.simplatform.TestDevice.v
import com.pririren.simplatform.stubs.FakeNetworkStatsService.UsageRecord
import com.pririren.simplatform.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The floating speed overlay and the dynamic island: their buttons drive AutoDownloadService. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /**
     * An empty rule launches no activity; the island-on-stop test only uses its main clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StandInServer
    /**
     * The shadowed Application records started and stopped services and sent broadcasts, which the
     * tests inspect instead of the real system.
     */
    private val app get() = shadowOf(ctx as Application)

    @Before
    fun setUp() {
        // Clears the download service's shared state left by earlier tests before new data is
        // seeded.
        TestDevice.resetAutoDownload()
        // Stamped at midnight with 7 000 000 and 1 000 000 bytes, so the island's "Today" total
        // later reads formatBytes(7 000 000 + 1 000 000 = 8 000 000).
        TestDevice.usage().add(UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, TestDevice.midnight(), 7_000_000, 1_000_000))
        TestDevice.addSim()
        server = TestDevice.startServer()
        // Granted by default; noOverlayWithoutThePermission revokes it before building any
        // service.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        AutoDownloadService.stop(ctx)
        server.stop()
    }

    /**
     * Every view a service added through addView and has not removed yet; an empty list means the
     * services cleaned up.
     */
    private fun windowViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views

    /**
     * Shared start path: the click or call only queues a start intent, and Robolectric does not
     * run it until deliverStartedService hands it to the service.
     */
    private fun startDownload(click: () -> Unit) {
        click()
        TestDevice.deliverStartedService(AutoDownloadService::class.java)
        assertTrue(isRunning.value)
        // Lets the overlay or island react to the new running state before the caller reads
        // labels.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun floatingOverlayButtonsDriveTheDownload() {
        // create() runs only onCreate, which must add exactly one view for single() below to pass.
        val overlay = Robolectric.buildService(FloatingSpeedOverlayService::class.java).create()
        assertTrue(FloatingSpeedOverlayService.isOverlayActive)
        val view = windowViews().single()
        val action = view.v(R.id.overlay_action_btn) as TextView
        ShadowLooper.idleMainLooper()
        assertEquals("Start", action.text.toString())

        startDownload { action.performClick() }
        // The overlay's start button sets a target of 1 shl 30 = 1 073 741 824 bytes.
        assertEquals(1L shl 30, AutoDownloadService.targetBytesLimit.value)
        assertEquals("Pause", action.text.toString())
        action.performClick()
        assertTrue(isPaused.value)
        ShadowLooper.idleMainLooper()
        assertEquals("Resume", action.text.toString())
        action.performClick()
        assertFalse(isPaused.value)
        // A long press stops the download outright; performLongClick returning true shows a
        // listener handled it.
        assertTrue(action.performLongClick())
        assertFalse(isRunning.value)
        ShadowLooper.idleMainLooper()
        assertEquals("Start", action.text.toString())

        // Turbo is a plain toggle: the flag and the label flip on each tap, independent of the
        // download state.
        val turbo = view.v(R.id.overlay_turbo_btn) as TextView
        turbo.performClick()
        assertTrue(FloatingSpeedOverlayService.isTurboActive)
        assertEquals("⚡ TURBO", turbo.text.toString())
        turbo.performClick()
        assertFalse(FloatingSpeedOverlayService.isTurboActive)

        // Close makes the service stop itself; destroy() must still be run by hand to get
        // onDestroy, which clears the flag and removes the view.
        view.v(R.id.overlay_close_btn).performClick()
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
        overlay.destroy()
        assertFalse(FloatingSpeedOverlayService.isOverlayActive)
        assertTrue(windowViews().isEmpty())
    }

    @Test
    fun noOverlayWithoutThePermission() {
        // Revoked before create(), so onCreate sees no permission and stops the service at once.
        ShadowSettings.setCanDrawOverlays(false)
        val overlay = Robolectric.buildService(FloatingSpeedOverlayService::class.java).create()
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
        assertFalse(FloatingSpeedOverlayService.isOverlayActive)
        // Without the permission the show() helper sends no start intent at all.
        DynamicIslandService.show(ctx)
        assertNull(app.nextStartedService)
        // Even when built directly, the island stops itself, takes no priority and adds no view.
        val island = Robolectric.buildService(DynamicIslandService::class.java).create()
        assertTrue(shadowOf(island.get()).isStoppedBySelf)
        assertFalse(SystemIslandCoordinator.isPriorityActive.value)
        assertTrue(windowViews().isEmpty())
    }

    @Test
    fun islandShownOnStopWithTheSettingAndHiddenOnResume() {
        TestDevice.exemptBattery()
        // The Compose clock moves only when the test advances it.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val islandStarts = { app.allStartedServices.count { it.component?.className == DynamicIslandService::class.java.name } }
            scenario.moveToState(Lifecycle.State.CREATED)
            // With the setting off, leaving the foreground starts no island.
            assertEquals(0, islandStarts())
            scenario.moveToState(Lifecycle.State.RESUMED)
            TestDevice.prefs.edit().putBoolean("enable_dynamic_island", true).commit()
            // Drains the stop records left by earlier resumes so the last assertion sees only the
            // one from the final resume.
            while (app.nextStoppedService != null) Unit // the hides of the earlier resumes
            scenario.moveToState(Lifecycle.State.CREATED)
            // With the setting on, moving to CREATED (stopped) starts the island once.
            assertEquals(1, islandStarts())
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(DynamicIslandService::class.java.name, app.nextStoppedService?.component?.className)
        }
    }

    @Test
    fun islandShowsUsageAndDrivesTheDownload() {
        val island = Robolectric.buildService(DynamicIslandService::class.java).create()
        assertTrue(SystemIslandCoordinator.isPriorityActive.value)
        // Taking priority also sends the external PAUSE broadcast to another island app.
        assertTrue(app.broadcastIntents.any { it.action == "com.jamworks.dynamicspot.PAUSE" })
        val view = windowViews().single()
        // Carrier text fills in asynchronously, so the test polls before reading the other fields.
        TestDevice.waitUntil { view.text(R.id.island_expanded_carrier) == "Ucell" }
        assertEquals("LTE", view.text(R.id.island_net_type))
        // 8 000 000 is the sum of the two byte counts seeded in setUp.
        assertEquals("Today: ${formatBytes(8_000_000)}", view.text(R.id.island_expanded_today))
        // Tapping the root expands the island; the action button stays hidden while nothing is
        // downloading.
        view.v(R.id.island_root_container).performClick()
        assertEquals(View.VISIBLE, view.v(R.id.island_expanded_view).visibility)
        assertEquals(View.GONE, view.v(R.id.island_btn_action).visibility)

        // Starts through the companion API, not a button, to show the island follows a download
        // started elsewhere.
        startDownload { AutoDownloadService.start(ctx, 0) }
        val action = view.v(R.id.island_btn_action) as TextView
        assertEquals(View.VISIBLE, action.visibility)
        action.performClick()
        assertTrue(isPaused.value)
        ShadowLooper.idleMainLooper()
        assertEquals("Resume", action.text.toString())
        action.performClick()
        assertFalse(isPaused.value)
        // The separate stop button ends the download, after which the action button hides again.
        view.v(R.id.island_btn_stop).performClick()
        assertFalse(isRunning.value)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, action.visibility)

        // onDestroy gives up priority, sends the matching RESUME broadcast and removes the view.
        island.destroy()
        assertFalse(SystemIslandCoordinator.isPriorityActive.value)
        assertTrue(app.broadcastIntents.any { it.action == "com.jamworks.dynamicspot.RESUME" })
        assertTrue(windowViews().isEmpty())
    }
}
