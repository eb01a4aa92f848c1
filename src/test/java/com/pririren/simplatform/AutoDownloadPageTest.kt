package com.pririren.simplatform

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.IdlingPolicies
import com.pririren.simplatform.stubs.StandInServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The AutoDownload page as MainActivity opens it (page_index 1): session, custom target, net guard, session memory. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AutoDownloadPageTest {
    /**
     * The rule launches nothing; ActivityScenario starts the activity, and the rule only supplies
     * finders, waits and the main clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx get() = TestDevice.ctx
    private val app get() = ctx as Application
    private lateinit var server: StandInServer
    private lateinit var simId: String
    /**
     * Nullable so that tearDown can skip closing when a test never called open().
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        TestDevice.resetSimSingletons()
        TestDevice.resetAutoDownload()
        // Under Robolectric a text field in a dialog keeps Compose's idling loop busy for a long
        // (virtual-clock) while; give it more than Espresso's default 60 s on a loaded machine.
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.MINUTES)
        // Without this, the summary from an earlier test would already be non-null, and the wait
        // in the first test would pass before this test's session ends.
        AutoDownloadService.clearLastSessionSummary()
        TestDevice.readyDevice(consent = false)
        server = TestDevice.startServer()
        simId = TestDevice.simId()
    }

    @After
    fun tearDown() {
        // Stays null if the test never opened the page.
        scenario?.close()
        server.stop()
        // Puts the master timeout back so the five-minute value does not carry into later test
        // classes in the same JVM.
        IdlingPolicies.setMasterPolicyTimeout(60, TimeUnit.SECONDS)
    }

    /**
     * Resolves resources with format arguments, so the assertions match whatever the string
     * resources say instead of hard-coded text.
     */
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)

    private fun open() {
        scenario = TestDevice.launchMain(compose, 1, 2_000)
        // The page counts as open once the active-network label has been composed; the limit is
        // 5,000 ms.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(s(R.string.auto_dl_active_net)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        // The 300 ms of virtual time lets the dialog open or close and recompose before the next
        // finder runs.
        compose.mainClock.advanceTimeBy(300)
    }

    private fun drainStarted() {
        // Each read of nextStartedService pops one queued intent, so the empty loop discards all
        // of them.
        while (shadowOf(app).nextStartedService != null) Unit
    }

    /**
     * This pops the next intent and keeps it only if it targets AutoDownloadService; an intent
     * aimed at another component is consumed and yields null.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService
        ?.takeIf { it.component?.className == AutoDownloadService::class.java.name }

    @Test
    fun sessionFromPageReachesCustomTargetAndShowsSummary() {
        // With a key already stored, the start goes straight through instead of first asking for a
        // key, as the third test shows it does.
        SimProjectManager.getInstance(ctx).setPrivateKey(simId, "KEY-ALPHA-001")
        open()
        click(s(R.string.auto_dl_custom))
        // The custom dialog has one text field. Entering "2" becomes a target of 2 × 1024 × 1024 =
        // 2,097,152 bytes, as the next assertion and the intent extra show.
        compose.onNode(hasSetTextAction()).performTextInput("2")
        click(s(R.string.auto_dl_set))
        compose.onNodeWithText(formatBytes(2L * 1024 * 1024)).assertExists()
        drainStarted()
        click(s(R.string.auto_dl_start))

        val intent = checkNotNull(startedService())
        assertEquals(AutoDownloadService.ACTION_START, intent.action)
        assertEquals(2L * 1024 * 1024, intent.getLongExtra(AutoDownloadService.EXTRA_TARGET_BYTES, 0L))
        // Robolectric only records the start request, so the intent is delivered by hand to a
        // built service with flags 0 and startId 1.
        val service = Robolectric.buildService(AutoDownloadService::class.java, intent).create().startCommand(0, 1)
        // Waits up to 15 s for the service to publish its summary; the extra 500 ms lets the
        // summary dialog compose.
        compose.waitUntil(15_000) { AutoDownloadService.lastSessionSummary.value != null }
        compose.mainClock.advanceTimeBy(500)

        compose.onNodeWithText(s(R.string.session_summary_title)).assertExists()
        compose.onNodeWithText(s(R.string.plan_reached_msg)).assertExists()
        // single() also asserts that exactly one session was recorded.
        val recorded = AutoDownloadSessionMemory.getInstance(ctx).sessions.value.single()
        assertEquals(2L * 1024 * 1024, recorded.downloadedBytes)
        click(s(R.string.session_summary_close))
        // Closing the dialog clears the shared summary flow.
        assertNull(AutoDownloadService.lastSessionSummary.value)
        service.destroy()
    }

    @Test
    fun customLimitEmptyOrNotANumberSetsNothing() {
        open()
        // A preset is picked first so there is a known target, 100 × 1024 × 1024 = 104,857,600
        // bytes, to check afterwards.
        click("100 ${s(R.string.auto_dl_unit_mb)}")
        click(s(R.string.auto_dl_custom))
        // Set is tapped with the field still empty, then again after "abc". The dialog title still
        // showing proves that neither tap closed the dialog.
        click(s(R.string.auto_dl_set))
        compose.onNode(hasSetTextAction()).performTextInput("abc")
        click(s(R.string.auto_dl_set))
        compose.onNodeWithText(s(R.string.auto_dl_custom_title)).assertExists()
        click(s(R.string.cancel))
        // Cancel leaves the earlier preset as the target.
        compose.onNodeWithText(formatBytes(100L * 1024 * 1024)).assertExists()
    }

    @Test
    fun configGuardThenNetGuardBlocksForeignCarrierAndIgnoreStartsAnyway() {
        // With strict_carrier on and the SIM's project set to Uz Mobile, the network guard
        // compares the carrier against that project.
        TestDevice.prefs.edit().putBoolean("strict_carrier", true).commit()
        SimProjectManager.getInstance(ctx).setProject(simId, SimProjectManager.PROJECT_UZ_MOBILE)
        open()
        drainStarted()
        click(s(R.string.auto_dl_start))
        // No private key yet: the config guard asks for one first.
        compose.onNode(hasSetTextAction()).performTextInput(" KEY-ALPHA-001 ")
        click(s(R.string.save))
        // The key was typed with surrounding spaces and is stored trimmed.
        assertEquals("KEY-ALPHA-001", SimProjectManager.getInstance(ctx).getPrivateKey(simId))

        compose.onNodeWithText(s(R.string.net_guard_blocked)).assertExists()
        // The message is formatted with the current carrier and the project's carrier names.
        compose.onNodeWithText(s(R.string.net_guard_msg, "Ucell", "Uz Mobile / UzTelecom")).assertExists()
        // While the guard dialog is shown, no start intent has been sent.
        assertNull(startedService())
        click(s(R.string.net_guard_ignore_and_start))
        // Ignoring the guard sends ACTION_START and closes the guard dialog.
        assertEquals(AutoDownloadService.ACTION_START, startedService()?.action)
        compose.onNodeWithText(s(R.string.net_guard_title)).assertDoesNotExist()
    }

    @Test
    fun deleteSelectedAndClearAllChangeSessionMemory() {
        val memory = AutoDownloadSessionMemory.getInstance(ctx)
        memory.recordSession(3L * 1024 * 1024, 7, 1000, 2000, true, "Ucell", "LTE")
        // The second session's 9 appears as the duration 00:00:09 in its row label, which the test
        // taps below.
        memory.recordSession(5L * 1024 * 1024, 9, 1000, 2000, false, "Ucell", "LTE")
        open()
        // Session memory opens from an icon found by its content description.
        compose.onNodeWithContentDescription(s(R.string.session_memory_title)).performClick()
        compose.mainClock.advanceTimeBy(500)
        click("${formatBytes(5L * 1024 * 1024)} · 00:00:09")
        click(s(R.string.session_memory_delete_selected))
        // Only the 3 MiB session remains after the delete.
        assertEquals(listOf(3L * 1024 * 1024), memory.sessions.value.map { it.downloadedBytes })
        compose.onNodeWithText("${formatBytes(5L * 1024 * 1024)} · 00:00:09").assertDoesNotExist()

        click(s(R.string.session_memory_clear_all))
        assertEquals(emptyList<AutoDownloadSessionItem>(), memory.sessions.value)
        compose.onNodeWithText(s(R.string.session_memory_empty)).assertExists()
    }
}
