package com.pririren.simplatform

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** MainActivity from launch to the main screen, and the Settings controls MainActivity acts on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = shadowOf(TestDevice.ctx as android.app.Application)
    private val str = { id: Int -> TestDevice.ctx.getString(id) }

    @Before
    fun setUp() {
        TestDevice.usage()
        refreshTrigger.intValue = 0
        compose.mainClock.autoAdvance = false
    }

    private fun launch(page: Int = 0) = TestDevice.launchMain(page).also { pass(500) }

    private fun text(s: String) = compose.onNodeWithText(s)

    /** Lets the main looper deliver what a click changed (the paused clock alone leaves it queued), then advances. */
    private fun pass(ms: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(ms)
    }

    /** How many TrafficService intents were started (or stopped) since the last look; other services pass by. */
    private fun traffic(intents: () -> Intent?) = generateSequence(intents).count { it.component?.className == TrafficService::class.java.name }

    @Test
    fun startsThroughBarrierSplashAndConsentToTheDrawer() {
        launch().use {
            // Not exempt: the barrier stands in front of everything, its button asks the system.
            text(str(R.string.battery_barrier_title)).assertIsDisplayed()
            text(str(R.string.battery_barrier_btn_direct_prompt)).performClick()
            val prompt = app.nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
            assertEquals("package:" + TestDevice.ctx.packageName, prompt.dataString)
            pass(1_000)
            text(str(R.string.battery_barrier_title)).assertIsDisplayed()

            // Exempt: the polling lifts the barrier; the splash plays, the consent dialog waits.
            TestDevice.exemptBattery()
            pass(400)
            text(str(R.string.battery_barrier_title)).assertDoesNotExist()
            text("Pririren").assertExists()
            text("Принять и продолжить").assertDoesNotExist()
            pass(2_000)
            text("Pririren").assertDoesNotExist()
            assertFalse(PrivacyConsentManager.isConsentGranted(TestDevice.ctx))
            text("Принять и продолжить").performClick()
            pass(500)
            assertTrue(PrivacyConsentManager.isConsentGranted(TestDevice.ctx))
            text("Принять и продолжить").assertDoesNotExist()
            // Accepting counts this launch, as the tracker would have at start.
            assertEquals(1, ActivityTracker.getSessionCount(TestDevice.ctx))

            // The top bar's menu button opens the drawer with the seven pages.
            val support = hasText(str(R.string.nav_support)) and hasClickAction()
            compose.onNode(support).assertIsNotDisplayed()
            val noText = SemanticsMatcher("no text") { !it.config.contains(SemanticsProperties.Text) }
            compose.onNode(hasClickAction() and noText).performClick()
            pass(1_000)
            listOf(R.string.nav_platform, R.string.nav_auto_download, R.string.nav_traffic, R.string.nav_history,
                R.string.nav_sim_config, R.string.nav_settings, R.string.nav_support).forEach {
                compose.onNode(hasText(str(it)) and hasClickAction()).assertIsDisplayed()
            }
        }
    }

    @Test
    fun declinedConsentStaysDeclinedAndRevokedExemptionBringsTheBarrierBack() {
        TestDevice.exemptBattery()
        launch().use { scenario ->
            pass(2_000)
            text("Отклонить (Офлайн)").performClick()
            pass(500)
            assertTrue(PrivacyConsentManager.isConsentDecided(TestDevice.ctx))
            assertFalse(PrivacyConsentManager.isConsentGranted(TestDevice.ctx))

            // Back from elsewhere without the exemption: the barrier returns; the choice is not asked again.
            TestDevice.exemptBattery(false)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            pass(500)
            text(str(R.string.battery_barrier_title)).assertIsDisplayed()
            text("Отклонить (Офлайн)").assertDoesNotExist()
        }
    }

    @Test
    @Config(qualifiers = "+h3000dp") // the whole Settings page at once
    fun settingsDarkModeAndSpeedMonitorReachMainActivity() {
        TestDevice.passGates(consent = true)
        launch(AppNav.Settings.ordinal).use { scenario ->
            pass(2_000)
            // show_speed defaults to on, so the speed monitor started with the app.
            assertEquals(1, traffic(app::getNextStartedService))
            fun bg() = scenario.let { s -> var c = 0; s.onActivity { c = (it.window.decorView.background as ColorDrawable).color }; c }
            assertEquals(0xFF111726.toInt(), bg())

            text(str(R.string.settings_dark_mode_title)).performClick()
            pass(300)
            assertFalse(TestDevice.prefs.getBoolean("isDarkTheme", true))
            assertEquals(0xFFFAF7EE.toInt(), bg())
            text(str(R.string.settings_amoled_title)).performClick()
            pass(300)
            assertEquals(0xFFFAF7EE.toInt(), bg())
            text(str(R.string.settings_dark_mode_title)).performClick()
            pass(300)
            assertTrue(TestDevice.prefs.getBoolean("isDarkTheme", false))
            assertEquals(android.graphics.Color.BLACK, bg())

            val speed = str(R.string.bg_monitor_title)
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(speed))
            text(speed).performClick()
            pass(300)
            assertFalse(TestDevice.prefs.getBoolean("show_speed", true))
            assertEquals(1, traffic(app::getNextStoppedService))
            assertEquals(0, traffic(app::getNextStartedService))
            text(speed).performClick()
            pass(300)
            assertTrue(TestDevice.prefs.getBoolean("show_speed", false))
            assertEquals(1, traffic(app::getNextStartedService))

            // The About row shows the manifest's version name.
            text("1.0").assertIsDisplayed()
        }
    }

    @Test
    @Config(qualifiers = "+h3000dp") // the whole Settings page at once
    fun floatingWindowSwitchFollowsTheOverlay() {
        TestDevice.passGates(consent = true)
        ShadowSettings.setCanDrawOverlays(true)
        launch(AppNav.Settings.ordinal).use {
            pass(2_000)
            traffic(app::getNextStartedService) // the speed monitor started with the app
            val title = str(R.string.floating_overlay_title)
            val switch = compose.onNode(isToggleable() and hasParent(hasText(title)))
            text(title).performClick()
            val overlay = TestDevice.deliverStartedService(FloatingSpeedOverlayService::class.java)
            pass(300)
            switch.assertIsOn()
            // The overlay closes itself (its close button: stopSelf, then the system destroys it).
            overlay.destroy()
            pass(300)
            switch.assertIsOff()
            // The next tap opens it again, and the switch says so.
            text(title).performClick()
            val again = TestDevice.deliverStartedService(FloatingSpeedOverlayService::class.java)
            pass(300)
            switch.assertIsOn()
            again.destroy()
        }
    }

    @Test
    fun languageSwitchToRussianShowsRussianTexts() {
        TestDevice.passGates(consent = true)
        launch(AppNav.Settings.ordinal).use { scenario ->
            pass(2_000)
            text(str(R.string.settings_dark_mode_title)).assertIsDisplayed()
            text(str(R.string.language_dialog_title)).performClick()
            pass(300)
            text("Русский").performClick()
            pass(500)
            assertEquals("ru", TestDevice.prefs.getString("lang", null))
            text("Тёмная тема").assertIsDisplayed()
            text("Dark mode").assertDoesNotExist()
            compose.onNode(hasText("Настройки") and hasClickAction()).assertExists()
            scenario.onActivity { assertEquals("Настройки", it.getString(R.string.nav_settings)) }

            // The saved choice is applied again when the activity is rebuilt.
            scenario.recreate()
            pass(500)
            text("Тёмная тема").assertIsDisplayed()
        }
    }
}
