package com.pririren.simplatform

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.pririren.simplatform.stubs.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The SimConfig page (page_index 4) and the Support page (page_index 6) as MainActivity opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SimConfigSupportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx get() = TestDevice.ctx
    private val projects get() = SimProjectManager.getInstance(ctx)
    private lateinit var server: StandInServer
    private lateinit var simId: String
    /**
     * Nullable so tearDown closes it only when a test opened the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        TestDevice.resetSimSingletons()
        TestDevice.readyDevice(consent = true)
        server = TestDevice.startServer()
        simId = TestDevice.simId()
    }

    @After
    fun tearDown() {
        scenario?.close()
        server.stop()
    }

    private fun s(id: Int) = ctx.getString(id)

    /**
     * Opens the page by index, then waits until a label known to be on that page is shown.
     */
    private fun open(page: Int, ready: String) {
        scenario = TestDevice.launchMain(compose, page, 2_000)
        await { shown(ready) }
    }

    /** Advances the clock (frames, popups, effects) until [cond] holds, at most 10 s of real time. */
    private fun await(cond: () -> Boolean) {
        // Ten seconds of real time, not of the Compose clock, bounds the wait.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            compose.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper()
            // The short real sleep gives background threads time to finish between steps of the
            // clock.
            Thread.sleep(20)
        }
    }

    /**
     * Counting nodes does not throw when none exist, unlike onNodeWithText(...).assertExists().
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A text field whose label carries the given text; hasText matches the label as well as the
     * content.
     */
    private fun field(label: Int): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(s(label)))

    private fun click(text: String) {
        // Waits until the node exists, since dropdown items and buttons may appear a few frames
        // late.
        await { shown(text) }
        compose.onNodeWithText(text).performClick()
        compose.mainClock.advanceTimeBy(300)
    }

    /**
     * The first clip item's text; the !! fails the test if nothing was copied.
     */
    private fun clip() = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun savedValuesAreWhatProjectManagerReturnsAndNetGuardChecks() {
        open(4, s(R.string.project_label))
        // The dropdown is opened by tapping its current value, the default project, and then the
        // wanted project is picked.
        click(SimProjectManager.PROJECT_ANY)
        click(SimProjectManager.PROJECT_UZ_MOBILE)
        // Surrounding spaces are typed on purpose; the saved key reads "KEY-9" after trimming.
        field(R.string.private_key_label).performTextReplacement("  KEY-9  ")
        field(R.string.manual_name).performTextReplacement("Lab SIM")
        field(R.string.tester_name_label).performTextReplacement("Ann")
        field(R.string.phone_number).performTextReplacement("+998900000001")
        click(s(R.string.save))

        assertEquals(
            listOf(SimProjectManager.PROJECT_UZ_MOBILE, "KEY-9", "Lab SIM", "Ann", "+998900000001"),
            listOf(projects.getProject(simId), projects.getPrivateKey(simId), projects.getSimName(simId),
                projects.getTesterName(simId), projects.getPhoneNumber(simId))
        )
        // An operator from another project is refused with the allowed operator's display name;
        // the project's own operator passes with no message.
        assertEquals(false to "Uz Mobile / UzTelecom", projects.isNetworkAllowed(simId, "Ucell 43405", "LTE"))
        assertEquals(true to null, projects.isNetworkAllowed(simId, "UzMobile 43404", "LTE"))
    }

    @Test
    fun syncAppliesStandInProfileAndUnknownKeyChangesNothing() {
        // Values stored before opening, so the page starts from them and the snapshot below has
        // known contents.
        projects.setProject(simId, SimProjectManager.PROJECT_UZ_MOBILE)
        projects.setSimName(simId, "Mine")
        projects.setPrivateKey(simId, "KEY-UNKNOWN-9")
        open(4, s(R.string.project_label))
        val before = listOf(projects.getProject(simId), projects.getSimName(simId), projects.getTesterName(simId))
        click(s(R.string.sim_sync_btn))
        await { ShadowToast.getTextOfLatestToast() == s(R.string.sim_sync_failed) }
        assertEquals(before, listOf(projects.getProject(simId), projects.getSimName(simId), projects.getTesterName(simId)))
        // Zero means no sync was ever recorded for that key.
        assertEquals(0L, projects.getLastSyncTime("KEY-UNKNOWN-9"))

        field(R.string.private_key_label).performTextReplacement("KEY-ALPHA-001")
        click(s(R.string.sim_sync_btn))
        await { ShadowToast.getTextOfLatestToast() == s(R.string.sim_sync_done) }
        compose.mainClock.advanceTimeBy(300)
        assertEquals(
            listOf("Ucell", "KEY-ALPHA-001", "Work SIM", "Tester One", "+998901234567"),
            listOf(projects.getProject(simId), projects.getPrivateKey(simId), projects.getSimName(simId),
                projects.getTesterName(simId), projects.getPhoneNumber(simId))
        )
        // The profile's name can also be read back by the key itself, not only by the SIM id.
        assertEquals("Work SIM", projects.getSimName("KEY-ALPHA-001"))
        field(R.string.manual_name).assert(hasText("Work SIM"))
        // After a successful sync the last-sync line no longer shows the "—" placeholder.
        compose.onNodeWithText("${s(R.string.sim_last_sync)}: —").assertDoesNotExist()
    }

    @Test
    fun supportShowsTesterNameSetThereAndExportsAuditJson() {
        open(6, s(R.string.support_title))
        // Padded input; both the tracker and the field end up with the trimmed name.
        field(R.string.tester_name_label).performTextReplacement("  Alice QA ")
        click(s(R.string.save))
        assertEquals("Alice QA", ActivityTracker.getTesterName(ctx))
        field(R.string.tester_name_label).assert(hasText("Alice QA"))
        // The Support page shows the tracker's most recent action.
        compose.onNodeWithText(ActivityTracker.getLastAction(ctx)).assertExists()

        click(s(R.string.support_export_copy))
        val exported = clip()
        val copied = JSONObject(exported)
        assertEquals("Alice QA", copied.getJSONObject("device").getString("testerName"))
        // The name appears both in the device block and in the first activity entry.
        assertEquals("Alice QA", copied.getJSONArray("activities").getJSONObject(0).getString("testerName"))

        click(s(R.string.support_export_share))
        // Share opens a chooser whose EXTRA_INTENT is the send intent carrying the JSON as text.
        val chooser = shadowOf(ctx as Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", send.type)
        assertEquals("Alice QA", JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!).getJSONObject("device").getString("testerName"))

        // A stored log that is not a JSON array is reported, not copied.
        ctx.getSharedPreferences("Pririren_Activity_Audit_Vault", 0).edit().putString("audit_activities_json", "{broken").commit()
        click(s(R.string.support_export_copy))
        // The clipboard keeps the earlier export and the toast is not the copy confirmation, so
        // the broken log was not copied.
        assertEquals(exported, clip())
        assertNotEquals(s(R.string.copy_toast), ShadowToast.getTextOfLatestToast())
    }
}
