/*
 * Hosts the portal web page in a Compose overlay whose state, held in portalState, sets the
 * WebView's life: EXPANDED creates it once and shows it, MINIMIZED stops drawing it but keeps the
 * instance, and HIDDEN destroys it and resets the session state. An injected script hooks the
 * login form and reports hand-typed logins through the PortalBridge JavaScript interface. New
 * logins lead to a save prompt, then, when no master PIN exists, a protection prompt and PIN
 * setup. Picker rows start PortalAccountUnlockAction with shared state holders. Any pair that
 * lands in pendingCredentials is filled in and submitted once, when the next page finishes
 * loading.
 */
package com.pririren.simplatform

import android.content.SharedPreferences
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Minimize
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pririren.simplatform.ui.theme.DarkBackground
import com.pririren.simplatform.ui.theme.LightBackground

/**
 * This address is never loaded directly; loadUrl gets the result of ServerSettings.resolve applied
 * to it.
 */
private const val PORTAL_URL = "https://portal.example/login"

/**
 * This agent is set only in desktop mode. Switching back assigns null, which WebSettings treats as
 * a request to restore the WebView's default user agent.
 */
private const val DESKTOP_USER_AGENT =
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

// Hooks the login form so a login typed by hand reaches PortalBridge.onLoginSubmitted.
private const val LOGIN_HOOK_SCRIPT =
    "(function(){var f=document.getElementById('login-form');" +
        "if(!f){var pw=document.querySelector('input[name=password]');f=pw&&pw.form;}" +
        "if(!f||f.getAttribute('data-portal-hooked'))return;f.setAttribute('data-portal-hooked','1');" +
        "f.addEventListener('submit',function(){var u=f.querySelector('[name=username]')," +
        "p=f.querySelector('[name=password]');" +
        "if(u&&p&&window.PortalBridge)PortalBridge.onLoginSubmitted(u.value,p.value);});})();"

/**
 * The JavaScript interface (named `PortalBridge` in the page) that receives a login the user
 * submitted by hand on the portal page.
 */
class PortalBridge(private val onLogin: (String, String) -> Unit) {
    /**
     * WebView calls methods of a JavaScript interface on a background thread, not the main thread,
     * so onLogin must move its work itself; the overlay's lambda does this with post. A null or
     * blank username or password is dropped without any call.
     */
    @JavascriptInterface
    fun onLoginSubmitted(username: String?, password: String?) {
        if (!username.isNullOrBlank() && !password.isNullOrBlank()) onLogin(username, password)
    }
}

/**
 * The portal overlay above the pages. Expanded: the portal web page with its bar, error view,
 * scroll-to-top button, saved-account picker and dialogs, over a scrim that swallows taps. The
 * WebView is kept while minimized and destroyed when the portal closes.
 */
@Composable
fun PortalOverlay(portalState: MutableState<PortalState>, prefs: SharedPreferences, isDark: Boolean) {
    val context = LocalContext.current
    // The manager is obtained once and reused across recompositions of the overlay.
    val accountManager = remember { PortalAccountManager.getInstance(context) }
    // Null means no WebView exists yet or the portal was closed. The EXPANDED branch creates one
    // only while this is null, so minimizing and expanding again reuses the same page and its
    // history.
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    // This holds the username and password waiting to be typed into the page. onPageFinished
    // clears the pair before using it, so each pair is submitted at most once.
    val pendingCredentials = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Once the picker is closed it stays closed until the portal is hidden, which resets this
    // flag.
    val isAccountPickerDismissed = remember { mutableStateOf(false) }
    val accountToUnlock = remember { mutableStateOf<SavedPortalAccount?>(null) }
    val unlockPinInput = remember { mutableStateOf("") }
    val unlockPinError = remember { mutableStateOf(false) }
    val accountToDelete = remember { mutableStateOf<SavedPortalAccount?>(null) }
    // This mirrors the manager's biometric setting. It is refreshed before the security dialog
    // opens and after that dialog's switch changes.
    val isBiometricEnabled = remember { mutableStateOf(accountManager.isBiometricsAllowed()) }
    // This is a snapshot of the manager's list and is not observed. Every write to the manager in
    // this composable is therefore followed by a fresh read, or, for clear all, by an empty list.
    var accounts by remember { mutableStateOf(accountManager.getSavedAccounts()) }
    var hasError by remember { mutableStateOf(false) }
    var isDesktopMode by remember { mutableStateOf(false) }
    var showScrollTop by remember { mutableStateOf(false) }
    // This holds a login the page reported that is not yet saved; while it is non-null, the save
    // dialog shows.
    var loginToSave by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showProtectPrompt by remember { mutableStateOf(false) }
    var showPinSetup by remember { mutableStateOf(false) }
    var showSecurity by remember { mutableStateOf(false) }
    val backgroundColor = if (isDark) DarkBackground else LightBackground

    // Keyed on the state, this effect runs once on entry and again on every change between HIDDEN,
    // MINIMIZED and EXPANDED.
    LaunchedEffect(portalState.value) {
        when (portalState.value) {
            // Accounts are re-read only when a new WebView is made, not on every expand.
            PortalState.EXPANDED -> if (webViewInstance.value == null) {
                accounts = accountManager.getSavedAccounts()
                // JavaScript and DOM storage are turned on, and the view's background is set to
                // the overlay's theme color.
                webViewInstance.value = WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    setBackgroundColor(backgroundColor.toArgb())
                    // post moves this work onto the view's UI thread, because the bridge call
                    // arrives on another thread and this code writes Compose state. The comparison
                    // trims both submitted values and ignores case only in the username. For
                    // example, a saved "USER" with "pw" matches a submitted "user " with "pw". A
                    // login with no match is kept untrimmed in loginToSave.
                    addJavascriptInterface(PortalBridge { user, pass ->
                        post {
                            // A saved login filled by the app comes back here too; only new ones are offered.
                            val known = accountManager.getSavedAccounts().any {
                                it.username.equals(user.trim(), ignoreCase = true) && it.password == pass.trim()
                            }
                            if (!known) loginToSave = user to pass
                        }
                    }, "PortalBridge")
                    webViewClient = object : WebViewClient() {
                        // This runs for every finished page, including reloads and redirects. The
                        // hook script marks the form with an attribute, so a second run on the
                        // same document adds no second listener. The pending pair is cleared
                        // before the fill, so the page load caused by the submit does not fill it
                        // again.
                        override fun onPageFinished(view: WebView, url: String?) {
                            view.evaluateJavascript(LOGIN_HOOK_SCRIPT, null)
                            pendingCredentials.value?.let { (user, pass) ->
                                pendingCredentials.value = null
                                fillAndSubmitCredentials(view, user, pass)
                            }
                        }

                        // Only failures of the main document show the error view; failed images,
                        // scripts and other subresources are ignored. The flag is cleared only by
                        // reload or by hiding the portal.
                        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                            if (request.isForMainFrame) hasError = true
                        }
                    }
                    // The scroll-to-top button is wanted whenever the view's own vertical scroll
                    // is below the top.
                    setOnScrollChangeListener { _, _, scrollY, _, _ -> showScrollTop = scrollY > 0 }
                    loadUrl(ServerSettings.resolve(context, PORTAL_URL))
                }
            }
            // Closing the portal destroys the WebView and resets its per-session state. Desktop
            // mode goes back to off, matching the default settings of the next WebView.
            PortalState.HIDDEN -> {
                webViewInstance.value?.destroy()
                webViewInstance.value = null
                pendingCredentials.value = null
                isAccountPickerDismissed.value = false
                accountToUnlock.value = null
                hasError = false
                isDesktopMode = false
                showScrollTop = false
            }
            // Minimizing keeps the WebView and all state; the expanded UI below simply stops
            // composing.
            PortalState.MINIMIZED -> Unit
        }
    }
    // If the overlay leaves composition while a WebView exists, it is destroyed here, because the
    // HIDDEN branch does not run in that case.
    DisposableEffect(Unit) {
        onDispose { webViewInstance.value?.destroy() }
    }
    // This runs each time the pending pair changes. The sound plays for a new non-null pair, not
    // when onPageFinished clears it.
    LaunchedEffect(pendingCredentials.value) {
        if (pendingCredentials.value != null) SoundHapticHelper.triggerAccountLoginSound(context)
    }

    if (portalState.value == PortalState.EXPANDED) {
        // Back walks the page history first and minimizes only when there is no page to go back
        // to. The handler is registered only while the overlay is expanded.
        BackHandler {
            val webView = webViewInstance.value
            if (webView != null && webView.canGoBack()) webView.goBack() else portalState.value = PortalState.MINIMIZED
        }
        // This value is read from prefs on each recomposition and is not observed, so a changed
        // setting takes effect on the next recomposition.
        val fullscreen = prefs.getBoolean("portal_fullscreen", false)
        // The error is cleared before reloading so the page is visible again; a new main-frame
        // error during the reload sets it back.
        val reload: () -> Unit = {
            hasError = false
            webViewInstance.value?.reload()
        }
        // Without fullscreen, the overlay starts 64 dp below the status bar, so that strip of the
        // screen underneath stays visible. With fullscreen, only the inner column pads for the
        // status bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (fullscreen) Modifier else Modifier.statusBarsPadding().padding(top = 64.dp))
        ) {
            // This full-size layer behind the content paints the background and hands pointer
            // input to PortalTapGestureHandler.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(backgroundColor)
                    .pointerInput(Unit, PortalTapGestureHandler)
            )
            // Padding for the navigation bar and the keyboard keeps the page, the picker and the
            // button above both.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (fullscreen) Modifier.statusBarsPadding() else Modifier)
                    .navigationBarsPadding()
                    .imePadding()
            ) {
                Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.portal_title),
                            modifier = Modifier.weight(1f).padding(start = 12.dp),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        IconButton(onClick = reload) {
                            Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.portal_reload))
                        }
                        // The toggle changes the user agent, the wide viewport and the overview
                        // mode together, then reloads so the page is requested with the new agent.
                        // With no WebView, only the flag and the icon change.
                        IconButton(onClick = {
                            isDesktopMode = !isDesktopMode
                            webViewInstance.value?.let { webView ->
                                webView.settings.userAgentString = if (isDesktopMode) DESKTOP_USER_AGENT else null
                                webView.settings.useWideViewPort = isDesktopMode
                                webView.settings.loadWithOverviewMode = isDesktopMode
                                webView.reload()
                            }
                        }) {
                            Icon(
                                if (isDesktopMode) Icons.Default.PhoneAndroid else Icons.Default.DesktopWindows,
                                contentDescription = stringResource(
                                    if (isDesktopMode) R.string.portal_mobile_mode else R.string.portal_desktop_mode
                                )
                            )
                        }
                        // The biometric mirror is refreshed before the security dialog opens, so
                        // the switch starts from the manager's current value.
                        IconButton(onClick = {
                            refreshBiometricEnabled(accountManager, isBiometricEnabled)
                            showSecurity = true
                        }) {
                            Icon(Icons.Default.Security, contentDescription = stringResource(R.string.portal_security_settings_title))
                        }
                        IconButton(onClick = { portalState.value = PortalState.MINIMIZED }) {
                            Icon(Icons.Default.Minimize, contentDescription = stringResource(R.string.portal_minimize))
                        }
                        val closeLabel = stringResource(R.string.portal_close)
                        // Setting HIDDEN makes the effect above destroy the WebView and reset the
                        // session.
                        IconButton(
                            onClick = { portalState.value = PortalState.HIDDEN },
                            modifier = Modifier.semantics { contentDescription = closeLabel },
                            content = ComposableSingletonsPortalScreen.closeIcon
                        )
                    }
                }
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // key(webView) makes a new WebView instance get a new AndroidView, instead of
                    // the old factory's view being kept.
                    webViewInstance.value?.let { webView ->
                        key(webView) {
                            // A view that still has a parent cannot be added to another one;
                            // Android throws in that case, hence the removal first.
                            AndroidView(
                                factory = {
                                    // The same WebView comes back after a minimize; take it from its old holder.
                                    (webView.parent as? ViewGroup)?.removeView(webView)
                                    webView
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                    // The error view is drawn over the WebView in the same Box and covers it with
                    // the background color. Retry uses the same reload as the bar.
                    if (hasError) {
                        Column(
                            modifier = Modifier.fillMaxSize().background(backgroundColor).padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            ComposableSingletonsPortalScreen.errorIcon()
                            Spacer(Modifier.height(12.dp))
                            Text(
                                stringResource(R.string.portal_error_title),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                stringResource(R.string.portal_error_desc),
                                textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.height(16.dp))
                            Button(onClick = reload, content = ComposableSingletonsPortalScreen.retryButtonContent)
                        }
                    }
                    // The picker shows only when saved accounts exist, it has not been dismissed
                    // and there is no error. The scroll-to-top button is hidden while the picker
                    // is up, so the two never share the bottom of the Box.
                    val showPicker = !isAccountPickerDismissed.value && accounts.isNotEmpty() && !hasError
                    if (showPicker) {
                        Card(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        stringResource(R.string.portal_saved_accounts),
                                        modifier = Modifier.weight(1f),
                                        fontWeight = FontWeight.Bold
                                    )
                                    IconButton(
                                        onClick = { isAccountPickerDismissed.value = true },
                                        content = ComposableSingletonsPortalScreen.dismissPickerIcon
                                    )
                                }
                                // The list grows to at most 240 dp tall and scrolls beyond that,
                                // so a long account list cannot cover the whole page.
                                Column(modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                                    // Each row's click starts PortalAccountUnlockAction with this
                                    // account and the shared holders. The trash icon goes through
                                    // DeleteAccountAction with accountToDelete.
                                    accounts.forEach { acc ->
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clickable(
                                                    onClick = PortalAccountUnlockAction(
                                                        accountManager, context, acc, webViewInstance, pendingCredentials,
                                                        isAccountPickerDismissed, accountToUnlock, unlockPinInput, unlockPinError
                                                    )
                                                )
                                                .padding(vertical = 6.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            ComposableSingletonsPortalScreen.accountIcon()
                                            Spacer(Modifier.width(10.dp))
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(acc.displayName, fontWeight = FontWeight.Bold)
                                                // The username is shown as a second line only when
                                                // it differs from displayName.
                                                if (acc.displayName != acc.username) {
                                                    Text(acc.username, style = MaterialTheme.typography.bodySmall)
                                                }
                                            }
                                            IconButton(onClick = DeleteAccountAction(acc, accountToDelete)) {
                                                Icon(
                                                    Icons.Default.DeleteOutline,
                                                    contentDescription = stringResource(R.string.delete),
                                                    tint = MaterialTheme.colorScheme.error
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This scrolls the page with script inside the WebView, since the page's own
                    // scroll is what set showScrollTop.
                    if (showScrollTop && !hasError && !showPicker) {
                        SmallFloatingActionButton(
                            onClick = {
                                webViewInstance.value?.evaluateJavascript("window.scrollTo({top:0,behavior:'smooth'});", null)
                            },
                            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                            content = ComposableSingletonsPortalScreen.scrollToTopIcon
                        )
                    }
                }
            }
        }
    }

    // These dialogs are composed outside the EXPANDED block, so they do not depend on portalState.
    // Delete removes the account by username and then re-reads the list.
    accountToDelete.value?.let { acc ->
        PortalDeleteAccountDialog(
            account = acc,
            onConfirm = {
                accountManager.removeAccount(acc.username)
                accounts = accountManager.getSavedAccounts()
                accountToDelete.value = null
            },
            onDismiss = { accountToDelete.value = null }
        )
    }
    // The unlock dialog gets the same holders the picker's action got, so cancelling there clears
    // accountToUnlock and removes the dialog from this block.
    accountToUnlock.value?.let { acc ->
        PortalPinUnlockDialog(
            accountManager, acc, webViewInstance, pendingCredentials, isAccountPickerDismissed,
            accountToUnlock, unlockPinInput, unlockPinError
        )
    }
    // Saving stores the untrimmed pair and re-reads the list. The protection prompt follows only
    // when no master PIN exists yet.
    loginToSave?.let { (user, pass) ->
        PortalSaveAccountDialog(
            username = user,
            onSave = {
                accountManager.saveOrUpdateAccount(user, pass)
                accounts = accountManager.getSavedAccounts()
                loginToSave = null
                if (!accountManager.hasMasterPin()) showProtectPrompt = true
            },
            onDismiss = { loginToSave = null }
        )
    }
    // Applying closes this prompt and opens PIN setup in the same step.
    if (showProtectPrompt) {
        PortalProtectPromptDialog(
            onApply = {
                showProtectPrompt = false
                showPinSetup = true
            },
            onDismiss = { showProtectPrompt = false }
        )
    }
    // The security dialog's switch and its change-PIN button also lead here, and each closes the
    // security dialog first. Saving passes the four digits to setMasterPin and closes.
    if (showPinSetup) {
        PortalMasterPinSetupDialog(
            onSave = { pin ->
                accountManager.setMasterPin(pin)
                showPinSetup = false
            },
            onDismiss = { showPinSetup = false }
        )
    }
    // Clear all empties the manager and sets the list to empty directly, without a re-read. The
    // security dialog stays open afterwards.
    if (showSecurity) {
        PortalSecurityDialog(
            accountManager = accountManager,
            isBiometricEnabled = isBiometricEnabled,
            onChangePin = {
                showSecurity = false
                showPinSetup = true
            },
            onClearAll = {
                accountManager.clearAll()
                accounts = emptyList()
            },
            onDismiss = { showSecurity = false }
        )
    }
}
