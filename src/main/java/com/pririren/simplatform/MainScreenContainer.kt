/*
 * Builds the main screen: a drawer lists every AppNav entry and sets currentPage, and the Scaffold
 * below shows the page for that value. Portal visibility is one PortalState object created here
 * and passed to both PlatformPage and PortalOverlay, so drawer clicks, the page's buttons and the
 * overlay all change the same value. Consent is read once from PrivacyConsentManager and then set
 * locally by the dialog callback. Each change of page or consent reports a screen view, and a
 * change of refreshTrigger rebuilds the keyed drawer and Scaffold.
 */
package com.pririren.simplatform

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The main screen: a navigation drawer over a top bar and the current page, with the privacy
 * consent dialog (once [introFinished]), the update banner and the portal overlay. The overlay
 * sits above the whole Scaffold (top bar included) and below the drawer; it decides itself from
 * `portal_fullscreen` whether it leaves the top bar visible.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreenContainer(
    simHelper: SIMHelper,
    prefs: SharedPreferences,
    isDark: Boolean,
    isAmoled: Boolean,
    appScale: Float,
    language: String,
    initialPage: Int,
    initialTrafficTab: Int,
    initialSimSub: Int,
    onScaleChange: (Float) -> Unit,
    onDarkModeChange: (Boolean) -> Unit,
    onAmoledChange: (Boolean) -> Unit,
    onLanguageChange: (String) -> Unit,
    onTrafficToggle: (Boolean) -> Unit,
    introFinished: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Plain remember, not rememberSaveable: after the activity is recreated the portal starts
    // HIDDEN again, while currentPage is restored.
    val portalState = remember { mutableStateOf(PortalState.HIDDEN) }
    var currentPage by rememberSaveable {
        // initialPage only seeds the first composition. Later values come from saved state. The
        // clamp keeps a bad index from throwing: a negative index opens the first entry, and one
        // past the end opens the last entry.
        mutableStateOf(AppNav.entries[initialPage.coerceIn(0, AppNav.entries.lastIndex)])
    }
    // Read from storage only when first composed. After that only the dialog callback changes it,
    // and only from false to true.
    var consentDecided by remember { mutableStateOf(PrivacyConsentManager.isConsentDecided(context)) }
    // Collected as Compose state, so every new update state recomposes the screen and can show or
    // hide the banner.
    val updateState by AppUpdateManager.state.collectAsState()

    // Keyed on the consent too, so the page open when consent is granted is tracked as well.
    LaunchedEffect(currentPage, consentDecided) {
        // Runs again whenever either key changes. Setting consentDecided to true therefore reports
        // the current page a second time.
        ActivityTracker.trackScreenView(context, currentPage.name)
    }

    // A language change bumps refreshTrigger; the keyed parts are rebuilt with the new texts.
    val refresh = refreshTrigger.intValue

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            key(refresh) {
                // Inside key(refresh), so a refreshTrigger change discards this sheet and builds
                // it again, reloading the string resources.
                ModalDrawerSheet(drawerState = drawerState) {
                    Text(
                        stringResource(R.string.app_name),
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 20.dp),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // One item per AppNav entry, in enum order; the item matching currentPage is
                    // drawn as selected.
                    AppNav.entries.forEach { nav ->
                        NavigationDrawerItem(
                            label = { Text(stringResource(navTitle(nav))) },
                            selected = nav == currentPage,
                            onClick = {
                                currentPage = nav
                                // Another page shows at once; the portal waits as its badge.
                                if (nav != AppNav.Platform && portalState.value == PortalState.EXPANDED) {
                                    // Only an EXPANDED portal is minimized. A HIDDEN portal stays
                                    // hidden, and a MINIMIZED one is left as it is.
                                    portalState.value = PortalState.MINIMIZED
                                }
                                scope.launch {
                                    // currentPage is already set before this runs. Platform goes
                                    // through closeDrawerAndExpandPortal and every other page only
                                    // closes the drawer, both inside the remembered scope, which
                                    // is cancelled when this composable leaves composition.
                                    if (nav == AppNav.Platform) closeDrawerAndExpandPortal(drawerState, portalState)
                                    else closeDrawer(drawerState)
                                }
                            },
                            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    ) {
        // The Box stacks its children, so the PortalOverlay added after the keyed Scaffold is
        // drawn on top of it.
        Box(modifier = Modifier.fillMaxSize()) {
            key(refresh) {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text(stringResource(navTitle(currentPage))) },
                            navigationIcon = {
                                IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                                    Icon(Icons.Filled.Menu, contentDescription = null)
                                }
                            }
                        )
                    }
                ) { innerPadding ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                    ) {
                        // Only these three update states show the banner; any other state adds
                        // nothing to the column.
                        when (updateState) {
                            is UpdateDownloadState.Available,
                            is UpdateDownloadState.Downloading,
                            is UpdateDownloadState.ReadyToInstall -> UpdateBanner(updateState)
                            else -> {}
                        }
                        // weight(1f) gives the page all the height left under the banner, or the
                        // full height when no banner shows.
                        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            when (currentPage) {
                                // Receives the same MutableState as PortalOverlay, so its button
                                // and badge act on the overlay directly.
                                AppNav.Platform -> PlatformPage(portalState)
                                // The SIM config shortcut just sets currentPage. The tracking
                                // effect then reports the new page, as it does for a drawer click.
                                AppNav.AutoDownload -> AutoDownloadPage(
                                    simHelper,
                                    prefs,
                                    onOpenSimConfig = { currentPage = AppNav.SimConfig }
                                )
                                // The initial tab and SIM values are passed again each time this
                                // page is composed, not only on first launch.
                                AppNav.Traffic -> TrafficPage(simHelper, prefs, initialTrafficTab, initialSimSub)
                                AppNav.History -> HistoryPage(simHelper, prefs)
                                AppNav.SimConfig -> SimConfigPage(simHelper)
                                // The settings callbacks go straight through, so theme, scale and
                                // language changes are handled by whoever supplies them.
                                AppNav.Settings -> SettingsPage(
                                    prefs = prefs,
                                    isDark = isDark,
                                    isAmoled = isAmoled,
                                    appScale = appScale,
                                    language = language,
                                    onScaleChange = onScaleChange,
                                    onDarkModeChange = onDarkModeChange,
                                    onAmoledChange = onAmoledChange,
                                    onLanguageChange = onLanguageChange,
                                    onTrafficToggle = onTrafficToggle
                                )
                                AppNav.Support -> SupportPage()
                            }
                        }
                    }
                }
            }

            // Outside the key, so a language change does not reload the portal page.
            PortalOverlay(portalState, prefs, isDark)
        }
    }

    // Its own window would stand above the intro splash, so it waits for the splash to end.
    if (!consentDecided && introFinished) {
        // The dialog stores the choice itself before calling back.
        PrivacyConsentDialog(onDecided = { consentDecided = true })
    }
}

/**
 * An exhaustive when with no else branch. Adding an AppNav entry stops the build until it gets a
 * title here.
 */
private fun navTitle(nav: AppNav): Int = when (nav) {
    AppNav.Platform -> R.string.nav_platform
    AppNav.AutoDownload -> R.string.nav_auto_download
    AppNav.Traffic -> R.string.nav_traffic
    AppNav.History -> R.string.nav_history
    AppNav.SimConfig -> R.string.nav_sim_config
    AppNav.Settings -> R.string.nav_settings
    AppNav.Support -> R.string.nav_support
}
