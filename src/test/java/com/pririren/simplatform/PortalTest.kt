package com.pririren.simplatform

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pririren.simplatform.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowWebView

/** The portal overlay in MainActivity: saved accounts, PIN and biometric unlock, hand logins, the drawer item. */
@RunWith(RobolectricTestRunner::class)
class PortalTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StandInServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val ctx get() = TestDevice.ctx
    /**
     * Read fresh on each access, so assertions see what the UI stored through the same manager.
     */
    private val accounts get() = PortalAccountManager.getInstance(ctx)

    @Before
    fun setUp() {
        TestDevice.resetPortalAccounts()
        TestDevice.passGates(consent = false)
        server = TestDevice.startServer()
    }

    @After
    fun tearDown() {
        // scenario is lateinit and only launch() sets it, so the check keeps tearDown from
        // throwing if a test fails before launching.
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    private fun launch() {
        // Frames and animations advance only through advance(), which makes the shake sampling and
        // the dialog timing deterministic.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Two seconds lets startup work and its first frames settle before any node is looked up.
        advance(2_000)
    }

    /**
     * Moves the Compose clock, runs whatever that queued on the main looper, then advances 32 ms
     * more (two 16 ms frames) so state changed by those tasks is recomposed before assertions.
     */
    private fun advance(ms: Long) {
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(32)
    }

    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)

    private fun webView(): WebView {
        var found: WebView? = null
        // onActivity runs synchronously here, so found is set before the check below; checkNotNull
        // fails the test with a clear message.
        scenario.onActivity { found = find(it.window.decorView) }
        return checkNotNull(found) { "no portal WebView" }
    }

    /**
     * Depth-first search of the view tree, returning the first WebView in child order.
     */
    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * Null until the WebView has evaluated any script; callers use orEmpty() where nothing may
     * have run yet.
     */
    private fun lastScript(): String? = Shadow.extract<ShadowWebView>(webView()).lastEvaluatedJavascript

    private fun openPortal() {
        launch()
        compose.onNodeWithText(str(R.string.portal_btn)).performClick()
        advance(500)
    }

    /**
     * Decides whether the account tap may use the biometric prompt or must go straight to the PIN
     * prompt.
     */
    private fun biometrics(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(available)

    /** The drawer's Platform item closes the drawer and expands the portal on the server's login page; another item minimizes it. */
    @Test
    fun drawerPlatformItemExpandsPortalOnServerLogin() {
        launch()
        // The minimize button exists only while the portal is expanded, so its absence proves the
        // portal starts collapsed.
        compose.onNodeWithContentDescription(str(R.string.portal_minimize)).assertDoesNotExist()
        // The top bar's menu button (no label), beside the page title.
        val title = hasAnySibling(hasAnyDescendant(hasText(str(R.string.nav_platform))))
        // The menu button is matched as the clickable node without text whose sibling contains the
        // page title.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and title).performClick()
        advance(1_000)
        compose.onNode(hasText(str(R.string.nav_platform)) and hasClickAction()).performClick()
        advance(1_000)
        compose.onNodeWithContentDescription(str(R.string.portal_minimize)).assertExists()
        assertEquals("http://127.0.0.1:${server.port()}/login", Shadow.extract<ShadowWebView>(webView()).lastLoadedUrl)

        // Another page picked from the drawer shows; the portal is minimized, not left over it.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and title).performClick()
        advance(1_000)
        compose.onNode(hasText(str(R.string.nav_support)) and hasClickAction()).performClick()
        advance(1_000)
        // Picking another page collapses the portal, and that page's content shows.
        compose.onNodeWithContentDescription(str(R.string.portal_minimize)).assertDoesNotExist()
        compose.onNodeWithText(str(R.string.support_desc)).assertExists()
    }

    /** With no protection a tap fills and submits the form at once; values are JSON-quoted in the script. */
    @Test
    fun unprotectedAccountTapFillsFormWithQuotedValues() {
        // The password holds a quote, a semicolon and a backslash; the script must carry it as a
        // JSON string, each quote and backslash escaped, so it cannot end the string early.
        accounts.saveOrUpdateAccount("tester", "x\"; alert(1); \"\\")
        openPortal()
        compose.onNodeWithText("tester").performClick()
        advance(500)
        val script = lastScript()!!
        assertTrue(script, script.contains("\"tester\""))
        assertTrue(script, script.contains("\"x\\\"; alert(1); \\\"\\\\\""))
        // The picker closes once an account is chosen.
        compose.onNodeWithText(str(R.string.portal_saved_accounts)).assertDoesNotExist()
        // The login page that finishes loading next is filled once more, and only once.
        val view = webView()
        // Calls the client's onPageFinished directly to stand in for page loads: the first fills
        // again, the second must not, so the pending fill is used up once.
        val client = Shadow.extract<ShadowWebView>(view).webViewClient
        client.onPageFinished(view, view.url)
        assertTrue(lastScript()!!.contains("\"tester\""))
        client.onPageFinished(view, view.url)
        assertFalse(lastScript()!!.contains("\"tester\""))
    }

    /** PIN prompt: a wrong PIN shakes the field, shows the error, then clears it; the right PIN fills. */
    @Test
    fun protectedAccountWrongPinShakesAndClearsRightPinFills() {
        accounts.saveOrUpdateAccount("tester", "secret-1")
        accounts.setMasterPin("2580")
        // Biometrics are reported unavailable, so the tap goes straight to the PIN prompt.
        biometrics(false)
        openPortal()
        compose.onNodeWithText("tester").performClick()
        advance(300)
        val field = compose.onNode(hasSetTextAction()).assertIsFocused()
        // Left edge at rest, before the wrong PIN starts the shake animation.
        val rest = field.getBoundsInRoot().left
        field.performTextInput("1111")
        // Samples eight 16 ms frames; any left edge that differs from rest shows the field moved.
        val lefts = (1..8).map { advance(16); field.getBoundsInRoot().left }
        assertTrue("field shakes: $lefts", lefts.any { it != rest })
        compose.onNodeWithText(str(R.string.portal_master_pin_incorrect)).assertExists()
        // After a second the field is emptied and the error removed, and no script holding the
        // password has run.
        advance(1_000)
        field.assertTextEquals("")
        compose.onNodeWithText(str(R.string.portal_master_pin_incorrect)).assertDoesNotExist()
        assertFalse(lastScript().orEmpty().contains("secret-1"))
        field.performTextInput("2580")
        advance(500)
        assertTrue(lastScript()!!.contains("\"secret-1\""))
        compose.onNodeWithText(str(R.string.portal_master_pin_unlock_title)).assertDoesNotExist()
    }

    /** Biometrics (available, allowed): an error falls back to the PIN prompt, whose fingerprint button then succeeds. */
    @Test
    fun biometricFallbackOpensPinPromptAndSuccessFills() {
        // biometrics(false) is not called here, unlike the PIN test, so the tap opens the
        // biometric prompt first.
        accounts.saveOrUpdateAccount("tester", "secret-1")
        accounts.setMasterPin("2580")
        openPortal()
        compose.onNodeWithText("tester").performClick()
        advance(300)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        compose.onNodeWithText(str(R.string.portal_master_pin_unlock_title)).assertDoesNotExist()
        // A cancel error must not fill anything; it falls back to the PIN prompt instead.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel")
        advance(300)
        compose.onNodeWithText(str(R.string.portal_master_pin_unlock_title)).assertExists()
        assertFalse(lastScript().orEmpty().contains("secret-1"))
        // The prompt's fingerprint button opens a new biometric session, which the shadow then
        // completes successfully.
        compose.onNodeWithText(str(R.string.portal_biometric_btn)).performClick()
        advance(300)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        advance(300)
        assertTrue(lastScript()!!.contains("\"secret-1\""))
        compose.onNodeWithText(str(R.string.portal_master_pin_unlock_title)).assertDoesNotExist()
    }

    /** A login typed on the page (JavaScript interface, on its own thread) -> save dialog -> protect prompt -> PIN setup. */
    @Test
    fun handLoginIsSavedAfterDialogThenPinIsSetUp() {
        openPortal()
        // The page reaches the app through the interface registered under this name.
        val bridge = Shadow.extract<ShadowWebView>(webView()).getJavascriptInterface("PortalBridge") as PortalBridge
        // Runs on a separate thread, joined before going on, as a page call would arrive off the
        // main thread; the dialog still has to appear on the UI.
        Thread { bridge.onLoginSubmitted("tester", "secret-1") }.apply { start(); join() }
        advance(300)
        // Nothing is stored until the user confirms the save dialog.
        assertTrue(accounts.getSavedAccounts().isEmpty())
        compose.onNodeWithText(str(R.string.portal_save_account_prompt_msg, "tester")).assertExists()
        compose.onNodeWithText(str(R.string.save)).performClick()
        advance(300)
        assertEquals(listOf("tester" to "secret-1"), accounts.getSavedAccounts().map { it.username to it.password })
        // Accepting the protect prompt leads to PIN setup, whose field is the only text input then
        // shown.
        compose.onNodeWithText(str(R.string.apply)).performClick()
        advance(300)
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText(str(R.string.save)).performClick()
        advance(300)
        assertTrue(accounts.isProtectionEnabled() && accounts.verifyMasterPin("4321"))
        // The same login coming back (e.g. filled by the app) is not offered again.
        bridge.onLoginSubmitted("tester", "secret-1")
        advance(300)
        compose.onNodeWithText(str(R.string.portal_save_account_prompt_title)).assertDoesNotExist()
    }

    /** Delete asks first: cancel keeps the account, confirm removes it from the manager and the picker. */
    @Test
    fun deleteRemovesAccountOnlyAfterConfirming() {
        accounts.saveOrUpdateAccount("tester", "secret-1")
        openPortal()
        // The delete icon is found by content description; the confirm button below is found by
        // the same string as text.
        compose.onNodeWithContentDescription(str(R.string.delete)).performClick()
        advance(300)
        compose.onNodeWithText(str(R.string.portal_delete_account_msg, "tester")).assertExists()
        compose.onNodeWithText(str(R.string.cancel)).performClick()
        advance(300)
        // Cancel leaves the single account in place.
        assertEquals(1, accounts.getSavedAccounts().size)
        compose.onNodeWithContentDescription(str(R.string.delete)).performClick()
        advance(300)
        compose.onNodeWithText(str(R.string.delete)).performClick()
        advance(300)
        assertTrue(accounts.getSavedAccounts().isEmpty())
        compose.onNodeWithText("tester").assertDoesNotExist()
    }
}
