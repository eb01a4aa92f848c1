package com.pririren.simplatform

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import com.pririren.simplatform.AutoDownloadService.Companion.isPaused
import com.pririren.simplatform.AutoDownloadService.Companion.isRunning
import com.pririren.simplatform.AutoDownloadService.Companion.sessionDownloadedBytes
import com.pririren.simplatform.TestDevice.ctx
import com.pririren.simplatform.TestDevice.waitUntil
import com.pririren.simplatform.stubs.StandInServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** AutoDownloadService downloading from the stand-in server, its controls, and the QS tile that sends them. */
@RunWith(RobolectricTestRunner::class)
class AutoDownloadServiceTest {
    /**
     * One MiB: 1,048,576 bytes, so 3 * mb is 3,145,728.
     */
    private val mb = 1024L * 1024L
    private lateinit var server: StandInServer
    /**
     * The application shadow is where started activities and services are queued.
     */
    private val app get() = shadowOf(ctx as Application)

    @Before
    fun setUp() {
        TestDevice.resetAutoDownload()
        TestDevice.addSim()
        server = TestDevice.startServer()
    }

    @After
    fun tearDown() {
        // This also runs when the service has already stopped; the last test shows that stop with
        // no service only resets the flows.
        AutoDownloadService.stop(ctx)
        server.stop()
    }

    private fun runService() = TestDevice.deliverStartedService(AutoDownloadService::class.java)

    @Test
    fun downloadsToTargetRecordsSessionAndShowsSummary() {
        AutoDownloadService.start(ctx, 3 * mb)
        val service = runService()
        assertTrue(isRunning.value)
        assertEquals(3 * mb, AutoDownloadService.targetBytesLimit.value)

        // Reaching the 3 MiB target makes the service stop itself.
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(isRunning.value)
        assertEquals(3 * mb, sessionDownloadedBytes.value)
        // The target flow goes back to 0 once the session ends.
        assertEquals(0L, AutoDownloadService.targetBytesLimit.value)
        val session = AutoDownloadSessionMemory.getInstance(ctx).sessions.value.single()
        assertEquals(3 * mb, session.downloadedBytes)
        assertTrue(session.targetReached)
        assertEquals("Ucell" to "LTE", session.carrierName to session.networkType)
        assertTrue(session.peakSpeedBps > 0)
        // The same bytes are also added to SimTrafficRepository's total under this key.
        assertEquals(3 * mb, SimTrafficRepository.getInstance(ctx).getTotalBytes("8999805001"))

        // A reached target opens SessionCompletedActivity with the recorded values as extras; the
        // -1 defaults make a missing extra fail the comparison.
        val shown = app.nextStartedActivity
        assertEquals(SessionCompletedActivity::class.java.name, shown.component?.className)
        assertEquals(3 * mb, shown.getLongExtra(SessionCompletedActivity.EXTRA_BYTES, -1))
        assertEquals(session.durationSeconds, shown.getLongExtra(SessionCompletedActivity.EXTRA_DURATION, -1))
        assertEquals(session.avgSpeedBps, shown.getLongExtra(SessionCompletedActivity.EXTRA_AVG_SPEED, -1))
        assertEquals(session.peakSpeedBps, shown.getLongExtra(SessionCompletedActivity.EXTRA_PEAK_SPEED, -1))
        assertTrue(shown.getBooleanExtra(SessionCompletedActivity.EXTRA_TARGET_REACHED, false))
    }

    @Test
    fun telemetryKeepsCountingAcrossSessions() {
        TestDevice.resetSimSingletons() // a fresh portal client: no api key, so uploads are refused and rows stay queued
        val logger = SimTelemetryLogger.getInstance(ctx)
        // The logger saw no bytes in the minute before; the second session starts in a later minute too.
        for (target in listOf(3 * mb, mb)) {
            // Set through reflection before each session to the HH:mm of one minute earlier; the
            // US locale keeps the pattern's digits in ASCII.
            ReflectionHelpers.setField(logger, "lastRecordedMinute", SimpleDateFormat("HH:mm", Locale.US).format(Date(Date().time - 60_000)))
            AutoDownloadService.start(ctx, target)
            val service = runService()
            waitUntil { shadowOf(service.get()).isStoppedBySelf }
        }
        // The first session's 3 MB, and what the second had at its first second, are in minute rows.
        val rows = logger.getPendingQueue().sumOf { it.deltaBytes }
        // The total must exceed 3 MiB (3,145,728), which only part of the second session can add,
        // and stay at or below both sessions together, 4 MiB (4,194,304). The message prints the
        // total on failure.
        assertTrue("$rows", rows > 3 * mb && rows <= 4 * mb)
    }

    @Test
    fun pauseHaltsTheDownloadResumeGoesOnStopRecords() {
        // A 0 target is used for a session that the test ends itself; it finishes with
        // targetReached false.
        AutoDownloadService.start(ctx, 0)
        val service = runService()
        waitUntil { AutoDownloadService.downloadSpeedBps.value > 0 }
        // With the service alive, a sync leaves the session as it is.
        AutoDownloadService.syncSessionState(ctx)
        assertTrue(isRunning.value)

        AutoDownloadService.pause(ctx)
        assertTrue(isPaused.value)
        // Pausing sets the speed flow to 0 at once.
        assertEquals(0L, AutoDownloadService.downloadSpeedBps.value)
        // The first 1.5 s lets bytes already in flight land. The count must then stay the same
        // across the next 1.1 s.
        Thread.sleep(1500)
        val pausedBytes = sessionDownloadedBytes.value
        Thread.sleep(1100)
        assertEquals(pausedBytes, sessionDownloadedBytes.value)

        // Resume from the notification's action.
        val notification = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(4201)
        assertEquals("Resume", notification.actions[0].title.toString())
        // Sending the action's PendingIntent queues a start intent, which is delivered to the same
        // service controller.
        notification.actions[0].actionIntent.send()
        TestDevice.deliverStartedService(AutoDownloadService::class.java, service)
        assertFalse(isPaused.value)
        waitUntil { sessionDownloadedBytes.value > pausedBytes }

        AutoDownloadService.stop(ctx)
        assertFalse(isRunning.value)
        // stop ends the live service directly, with no delivery step.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val session = AutoDownloadSessionMemory.getInstance(ctx).sessions.value.single()
        assertFalse(session.targetReached)
        assertTrue(session.downloadedBytes > pausedBytes)
        // Only a reached target opens the summary screen.
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun syncAfterTheServiceIsGoneClosesTheStoredSession() {
        // What a session left in prefs when its process died mid-download.
        val prefs = ctx.getSharedPreferences("pririren_autodl_active_session", Context.MODE_PRIVATE)
        // Writes the prefs as a session would leave them: running and paused true, with 5,000,000
        // bytes.
        prefs.edit().putBoolean("running", true).putBoolean("paused", true).putLong("session_bytes", 5_000_000).commit()

        // With no service alive, sync restores the byte count, clears both flags and writes
        // running = false back.
        AutoDownloadService.syncSessionState(ctx)
        assertFalse(isRunning.value)
        assertFalse(isPaused.value)
        assertEquals(5_000_000L, sessionDownloadedBytes.value)
        // The default of true makes a missing key fail.
        assertFalse(prefs.getBoolean("running", true))
        // Controls with no service only put the flows right; nothing is recorded.
        AutoDownloadService.pause(ctx)
        AutoDownloadService.stop(ctx)
        assertFalse(isRunning.value)
        // No session is recorded for state that came only from prefs.
        assertTrue(AutoDownloadSessionMemory.getInstance(ctx).sessions.value.isEmpty())
    }

    @Test
    fun tileClicksSendStartPauseAndResume() {
        // The tile is built directly, and each onClick sends a control that depends on the current
        // flows.
        val tile = Robolectric.buildService(AutoDownloadTileService::class.java).create().get()
        tile.onClick()
        // peek leaves the intent queued, so runService can still deliver it.
        assertEquals(AutoDownloadService.ACTION_START, app.peekNextStartedService()?.action)
        val service = runService()
        assertTrue(isRunning.value)

        tile.onClick()
        assertEquals(AutoDownloadService.ACTION_PAUSE, app.peekNextStartedService()?.action)
        TestDevice.deliverStartedService(AutoDownloadService::class.java, service)
        assertTrue(isPaused.value)

        tile.onClick()
        assertEquals(AutoDownloadService.ACTION_RESUME, app.peekNextStartedService()?.action)
        TestDevice.deliverStartedService(AutoDownloadService::class.java, service)
        assertFalse(isPaused.value)
        assertTrue(isRunning.value)
    }
}
