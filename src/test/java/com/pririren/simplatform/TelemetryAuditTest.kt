package com.pririren.simplatform

import com.pririren.simplatform.stubs.StandInServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Telemetry minute rows and their upload to the stand-in portal; the consent-bound activity audit. */
@RunWith(RobolectricTestRunner::class)
class TelemetryAuditTest {
    private val ctx get() = TestDevice.ctx
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        TestDevice.resetSimSingletons()
        server = TestDevice.startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun minuteRowsAreQueuedAndUploadedInOneBatchAndPurgedOnlyOnSuccess() {
        // The SIM id used by every queued row is "8999805001".
        val sim = SimData(1, 0, "Ucell", "Ucell", "8999805001", "434", "05", "LTE", false, false, true)
        SimProjectManager.getInstance(ctx).setPrivateKey("8999805001", "KEY-ALPHA-001")
        PortalApiClient.getInstance(ctx).setApiKey("KEY-UNKNOWN")
        val logger = SimTelemetryLogger.getInstance(ctx)
        // Keep the first samples inside one wall-clock minute.
        val second = Date().time % 60_000
        if (second > 55_000) Thread.sleep(60_100 - second)

        logger.recordSample(sim, 1_000, "Ucell") // baseline
        logger.recordSample(sim, 1_500, "Ucell") // same minute and carrier: no row yet
        // The closed row's delta is measured from the baseline: 4 000 − 1 000 = 3 000 bytes.
        logger.recordSample(sim, 4_000, "Beeline") // carrier switch: the Ucell row closes
        // A minute later the next sample closes the row of the minute that ended.
        val minuteAgo = Date().time - 60_000
        val lastMinute = SimpleDateFormat("HH:mm", Locale.US).format(Date(minuteAgo))
        // Makes the logger believe its last row belongs to the previous minute, so the next sample
        // closes it: 4 200 − 4 000 = 200 bytes.
        ReflectionHelpers.setField(logger, "lastRecordedMinute", lastMinute)
        logger.recordSample(sim, 4_200, "Beeline")
        // Joins every coroutine the logger started so the queue is complete before it is read.
        runBlocking { ReflectionHelpers.getField<CoroutineScope>(logger, "scope").coroutineContext.job.children.forEach { it.join() } }

        val queue = logger.getPendingQueue()
        assertEquals(listOf("Ucell" to 3_000L, "Beeline" to 200L), queue.map { it.carrier to it.deltaBytes })
        assertEquals(lastMinute, queue[1].timestamp)
        assertTrue(queue.all { it.privateKey == "KEY-ALPHA-001" && it.simId == "8999805001" })
        // The stand-in refuses the unknown key: nothing is accepted and the queue is kept.
        assertFalse(runBlocking { logger.autoSyncWithPortal() })
        assertEquals(queue, logger.getPendingQueue())
        assertTrue(server.telemetryBatches.isEmpty())

        // An explicit accepted key sends both rows in one batch and empties the queue.
        assertTrue(runBlocking { logger.syncWithPortal(apiKey = "KEY-ALPHA-001") })
        assertTrue(logger.getPendingQueue().isEmpty())
        val batch = JSONArray(server.telemetryBatches.single())
        assertEquals(listOf(3_000L, 200L), (0 until batch.length()).map { batch.getJSONObject(it).getLong("deltaBytes") })
        assertEquals("KEY-ALPHA-001", batch.getJSONObject(1).getString("privateKey"))
        // Sent with the minute it was recorded for, not the upload time.
        assertEquals(minuteAgo / 60_000 * 60_000, batch.getJSONObject(1).getLong("timestamp"))
    }

    @Test
    fun auditLogsNothingWithoutConsentThenLogsPushesAndExportsLaunchScreenAndAction() {
        val track = {
            ActivityTracker.onAppLaunch(ctx)
            ActivityTracker.trackScreenView(ctx, "Traffic")
            ActivityTracker.trackScreenView(ctx, "Traffic") // the same screen again logs nothing
            ActivityTracker.trackAction(ctx, "download", "Start", "1 MB")
        }
        // Runs once while consent is undecided and once after refusal; both leave an empty log and
        // no sessions.
        track() // undecided
        PrivacyConsentManager.setConsent(ctx, false)
        track()
        assertEquals("[]", ActivityTracker.getAllActivitiesJson(ctx))
        assertEquals(0, ActivityTracker.getSessionCount(ctx))

        TestDevice.addSim(carrier = "Ucell")
        PrivacyConsentManager.setConsent(ctx, true)
        track()
        // Expected order, newest first, matching the export; the duplicate screen view is not in
        // it.
        val actions = listOf("Start", "Переход на экран: Traffic", "Вход в приложение")
        // Posts arrive from background work, so the test waits for three and compares them sorted.
        TestDevice.sleepUntil { server.auditPosts.size >= 3 }
        val posts = server.auditPosts.map { JSONObject(it) }
        assertEquals(actions.sorted(), posts.map { it.getString("action") }.sorted())
        assertTrue(posts.all { it.getString("userId") == ActivityTracker.getDeviceId(ctx) && it.getString("status") == "online" &&
            it.getString("carrier") == "Ucell" })

        val export = JSONObject(ActivityTracker.exportAuditData(ctx))
        val device = export.getJSONObject("device")
        assertEquals(ActivityTracker.getDeviceId(ctx), device.getString("id"))
        assertTrue(device.getString("id").startsWith("android-"))
        // The launch while consent was given counts as the only session.
        assertEquals(1, device.getInt("sessionsCount"))
        assertEquals("Traffic", device.getString("currentScreen"))
        assertEquals("Start", device.getString("lastAction"))
        val logged = export.getJSONArray("activities")
        assertEquals(actions, (0 until logged.length()).map { logged.getJSONObject(it).getString("action") })
        // Still three posts, so the repeated screen view and the export sent nothing more.
        assertEquals(3, server.auditPosts.size)
    }
}
