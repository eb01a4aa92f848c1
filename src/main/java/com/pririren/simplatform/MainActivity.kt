/*
 * Hosts the app's Compose screen and ties its lifecycle to shared helpers. Stored language and
 * dark-mode preferences are applied to the base context before resources load, then read again in
 * onCreate to set the window background, the locale and the initial Compose state. Lifecycle
 * callbacks keep a static currentActivity reference, report launch, resume and pause to
 * ActivityTracker, run AppVaultBackupManager backups on pause, stop and destroy, and hide or show
 * DynamicIslandService. The Compose tree first shows a battery-optimization barrier if needed,
 * then lays an intro splash over MainScreenContainer, whose callbacks write changes back to the
 * same SharedPreferences file.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.pririren.simplatform.ui.theme.PririrenSimPlatformTheme
import java.util.Locale
import kotlinx.coroutines.isActive

class MainActivity : ComponentActivity() {

    /**
     * Created in onCreate and handed to MainScreenContainer; it is not used before setContent
     * runs.
     */
    private lateinit var simHelper: SIMHelper
    /**
     * Assigned in onCreate, so onResume and onStop check isInitialized before reading it.
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        /**
         * Static reference to the activity in front, set in onCreate and onResume. Volatile so
         * threads outside the main thread see the latest value.
         */
        @Volatile var currentActivity: ComponentActivity? = null
    }

    /**
     * Applies the saved language and dark-mode choice to the base context before any resources are
     * loaded. Later resource lookups therefore use the right strings, layout direction and night
     * qualifiers from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("PririrenSimPlatformPrefs", MODE_PRIVATE)
        val langCode = prefs.getString("lang", "en") ?: "en"
        val locale = Locale(langCode)
        Locale.setDefault(locale)

        val isDark = prefs.getBoolean("isDarkTheme", true)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // Clears only the night bits of uiMode and keeps the type bits. For example, a dark
        // preference turns a NIGHT_NO value into NIGHT_YES while the rest of the mask stays as it
        // was.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or 
                        if (isDark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO

        val context = newBase.createConfigurationContext(config)
        super.attachBaseContext(context)
    }

    /**
     * Runs after onCreate, and again each time the activity returns to the foreground. It
     * re-registers this instance and hides the island overlay that onStop may have shown.
     */
    override fun onResume() {
        super.onResume()
        currentActivity = this
        ActivityTracker.onAppResume(this)
        AutoDownloadService.syncSessionState(this)
        DynamicIslandService.hide(this)
        // The keep_screen_awake setting defaults to true. It is re-read here on every resume, so a
        // change made elsewhere takes effect when the user comes back.
        if (::prefs.isInitialized && prefs.getBoolean("keep_screen_awake", true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onPause() {
        super.onPause()
        ActivityTracker.onAppPause(this)
        // Backups run in onPause, onStop and onDestroy, so a backup is attempted at each stage of
        // leaving the screen.
        AppVaultBackupManager.backupAll(this)
    }

    override fun onStop() {
        super.onStop()
        AppVaultBackupManager.backupAll(this)
        // Start dynamic island overlay when app goes to background
        val islandEnabled = ::prefs.isInitialized && prefs.getBoolean("enable_dynamic_island", false)
        // Shows the overlay only when the setting is enabled and the overlay permission is already
        // granted. Without the permission, nothing is started.
        if (islandEnabled && android.provider.Settings.canDrawOverlays(this)) {
            DynamicIslandService.show(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppVaultBackupManager.backupAll(this)
        // Clears the static reference only if it still points at this instance, so a different
        // activity stored there since is left in place.
        if (currentActivity === this) currentActivity = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // —— Splash Screen API ————————————————————————————
        val splashScreen = installSplashScreen()
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            // Remove the system splash view immediately; Compose IntroSplashScreen
            // takes over rendering
            splashScreenView.remove()
        }

        super.onCreate(savedInstanceState)
        
        // Show the activity over the lock screen and turn the screen on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These two calls let the activity appear over the lock screen and wake the display.
            // They exist only from API 27 (O_MR1).
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        
        currentActivity = this
        // These helper calls run before prefs is assigned, so they do not rely on the field.
        AppVaultBackupManager.restoreIfNeeded(this)
        ActivityTracker.onAppLaunch(this)
        AutoDownloadService.syncSessionState(this)

        LiveSpeedHistoryManager.initContext(this)

        prefs = getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE)
        simHelper = SIMHelper(this)

        if (prefs.getBoolean("keep_screen_awake", true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        val initialIsDark = prefs.getBoolean("isDarkTheme", true)
        val initialIsAmoled = prefs.getBoolean("enable_amoled", false)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val uiManager = getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
            val nightMode = if (initialIsDark) android.app.UiModeManager.MODE_NIGHT_YES else android.app.UiModeManager.MODE_NIGHT_NO
            // Per-app night mode exists only from API 31. Any failure is ignored, and the
            // AppCompat default below still sets the mode.
            try { uiManager?.setApplicationNightMode(nightMode) } catch (_: Exception) {}
        }
        
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
            if (!initialIsDark) androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO else androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
        )
        
        // Picks the window background before Compose draws anything: black for dark with AMOLED,
        // one fixed value for dark without it, and another for light. The same three-way choice is
        // repeated in onDarkModeChange and onAmoledChange.
        val initialWindowBgColor = if (initialIsDark) {
            if (initialIsAmoled) Color.BLACK else 0xFF111726.toInt()
        } else {
            0xFFFAF7EE.toInt()
        }
        window.decorView.setBackgroundColor(initialWindowBgColor)

        val savedLang = prefs.getString("lang", "en") ?: "en"
        // Updates this activity's own resources in place with the saved language, alongside the
        // context built in attachBaseContext.
        setLocale(this, savedLang)

        if (prefs.getBoolean("show_speed", true)) startTrafficService()

        // Request overlay permission for Dynamic Island (once only)
        if (prefs.getBoolean("enable_dynamic_island", false) && !android.provider.Settings.canDrawOverlays(this)) {
            // The flag is saved before the settings screen opens, so the request happens at most
            // once, even if the launch fails.
            if (!prefs.getBoolean("has_asked_overlay_perm", false)) {
                prefs.edit().putBoolean("has_asked_overlay_perm", true).apply()
                try {
                    startActivity(Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ))
                } catch (_: Exception) {}
            }
        }

        // Enable edge-to-edge
        enableEdgeToEdge()

        setContent {
            // Top-level state owned here
            val isDarkState = remember { mutableStateOf(prefs.getBoolean("isDarkTheme", true)) }
            // The scale defaults to 0.98 and is stored under app_scale by onScaleChange.
            val appScaleState = remember { mutableFloatStateOf(prefs.getFloat("app_scale", 0.98f)) }
            
            val baseDensity = LocalDensity.current
            // Multiplies both density and fontScale by the scale. For example, density 2.75 and
            // fontScale 1.0 at scale 0.98 become 2.695 and 0.98. The result is rebuilt only when
            // the base density or the scale changes.
            val scaledDensity = remember(baseDensity, appScaleState.floatValue) {
                Density(
                    density = baseDensity.density * appScaleState.floatValue,
                    fontScale = baseDensity.fontScale * appScaleState.floatValue
                )
            }
            
            val langState = remember { mutableStateOf(prefs.getString("lang", "en") ?: "en") }
            
            val baseConfig = LocalConfiguration.current
            val context = LocalContext.current
            
            // Rebuilt when the language or the host context changes. It also resets the JVM
            // default locale as a side effect of recomputing.
            val localizedContext = remember(langState.value, context) {
                val locale = Locale(langState.value)
                Locale.setDefault(locale)
                val config = Configuration(baseConfig)
                config.setLocale(locale)
                config.setLayoutDirection(locale)
                context.createConfigurationContext(config)
            }
            
            // Provided as LocalConfiguration so composables that read the configuration see the
            // chosen locale and layout direction.
            val localizedConfig = remember(langState.value, baseConfig) {
                Configuration(baseConfig).apply {
                    val locale = Locale(langState.value)
                    setLocale(locale)
                    setLayoutDirection(locale)
                }
            }

            // AMOLED toggle state
            val amoledState = remember { mutableStateOf(prefs.getBoolean("enable_amoled", false)) }

            // Battery optimization state — re-check every 300ms while barrier is shown
            val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
            // True while the app is still subject to battery optimization; this decides between
            // the barrier and the main screen.
            val needsBatteryOpt = remember { mutableStateOf(!BatteryOptimizationHelper.isIgnoringBatteryOptimizations(this)) }
            // Polling and a re-check on resume both run simultaneously
            LaunchedEffect(needsBatteryOpt.value) {
                if (needsBatteryOpt.value) {
                    while (isActive) {
                        // Checks every 300 ms. The first check that finds the app exempt clears
                        // the flag, which ends the loop and also restarts this effect with nothing
                        // to do.
                        if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(this@MainActivity)) {
                            needsBatteryOpt.value = false
                            break   // stops as soon as permission is detected
                        }
                        kotlinx.coroutines.delay(300)
                    }
                }
            }
            // On every ON_RESUME the exemption is checked again. If it was revoked, the flag turns
            // true and the polling effect above starts again.
            DisposableEffect(lifecycleOwner) {
                val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                        needsBatteryOpt.value = !BatteryOptimizationHelper.isIgnoringBatteryOptimizations(this@MainActivity)
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }

            // Overrides density, configuration and context for the whole tree, so scaling and
            // language reach every composable below. The activity is also provided as the
            // result-registry owner.
            CompositionLocalProvider(
                LocalDensity provides scaledDensity,
                LocalConfiguration provides localizedConfig,
                LocalContext provides localizedContext,
                androidx.activity.compose.LocalActivityResultRegistryOwner provides this@MainActivity
            ) {
                PririrenSimPlatformTheme(darkTheme = isDarkState.value, amoledMode = amoledState.value) {
                    // Kept with rememberSaveable, so the intro plays once and is not replayed
                    // after recreate(), for example after onNewIntent.
                    val showSplashState = rememberSaveable { mutableStateOf(true) }

                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                            // Battery optimization barrier shown before entire app
                            if (needsBatteryOpt.value) {
                                BatteryOptimizationBarrierScreen(
                                    context = this@MainActivity,
                                    isDark = isDarkState.value,
                                    isAmoled = amoledState.value,
                                    onGranted = { needsBatteryOpt.value = false }
                                )
                            } else {
                                // Each callback updates the Compose state and the stored
                                // preference together, so the next launch and attachBaseContext
                                // read the same value.
                                val onScaleChange: (Float) -> Unit = { scale ->
                                    appScaleState.floatValue = scale
                                    prefs.edit().putFloat("app_scale", scale).apply()
                                }

                                val onDarkModeChange: (Boolean) -> Unit = { dark ->
                                    isDarkState.value = dark
                                    prefs.edit().putBoolean("isDarkTheme", dark).apply()
                                    val bgDark = if (dark) {
                                        if (amoledState.value) Color.BLACK else 0xFF111726.toInt()
                                    } else 0xFFFAF7EE.toInt()
                                    window.decorView.setBackgroundColor(bgDark)
                                }
                                   
                                val onAmoledChange: (Boolean) -> Unit = { amoled ->
                                    amoledState.value = amoled
                                    prefs.edit().putBoolean("enable_amoled", amoled).apply()
                                    // instantly update window background
                                    val bgDark = if (isDarkState.value) {
                                        if (amoled) Color.BLACK else 0xFF111726.toInt()
                                    } else 0xFFFAF7EE.toInt()
                                    window.decorView.setBackgroundColor(bgDark)
                                }

                                // Saves the language first, then updates the activity's resources
                                // and langState. Changing langState rebuilds the localized context
                                // and configuration. refreshTrigger is bumped last.
                                val onLanguageChange: (String) -> Unit = { lang ->
                                    prefs.edit().putString("lang", lang).apply()
                                    setLocale(this@MainActivity, lang)
                                    langState.value = lang
                                    refreshTrigger.intValue = refreshTrigger.intValue + 1
                                }

                                val onTrafficToggle: (Boolean) -> Unit = { enabled ->
                                    if (enabled) startTrafficService() else stopTrafficService()
                                }

                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Extras from the launching intent choose the first page
                                    // (default 0), the traffic tab and the SIM subscription
                                    // (default -1 when absent).
                                    val openPage = intent.getIntExtra("page_index", 0)
                                    val openTrafficTab = intent.getIntExtra("traffic_tab", -1)
                                    val openSimSub = intent.getIntExtra("sim_sub_id", -1)

                                    MainScreenContainer(
                                        introFinished = !showSplashState.value,
                                        simHelper = simHelper,
                                        prefs = prefs,
                                        isDark = isDarkState.value,
                                        isAmoled = amoledState.value,
                                        appScale = appScaleState.floatValue,
                                        language = langState.value,
                                        initialPage = openPage,
                                        initialTrafficTab = openTrafficTab,
                                        initialSimSub = openSimSub,
                                        onScaleChange = onScaleChange,
                                        onDarkModeChange = onDarkModeChange,
                                        onAmoledChange = onAmoledChange,
                                        onLanguageChange = onLanguageChange,
                                        onTrafficToggle = onTrafficToggle
                                    )

                                    // Drawn after MainScreenContainer in the same Box, so it sits
                                    // on top while the main screen composes underneath. The main
                                    // screen receives introFinished = false until
                                    // onAnimationFinish clears the flag.
                                    if (showSplashState.value) {
                                        IntroSplashScreen(
                                            isDarkTheme = isDarkState.value,
                                            isAmoled = amoledState.value,
                                            onAnimationFinish = { showSplashState.value = false }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * setIntent makes the intent getter return the new extras. recreate() then runs onCreate
         * again, where setContent reads page_index, traffic_tab and sim_sub_id from it.
         */
        override fun onNewIntent(intent: Intent) {
            super.onNewIntent(intent)
            setIntent(intent)
            // Recreate so the new extras are applied
            recreate()
        }

        /**
         * From API 26 (O) the service is started as a foreground service. Any exception during the
         * start is ignored, so the toggle fails silently.
         */
        private fun startTrafficService() {
            try {
                val intent = Intent(this, TrafficService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent)
                else startService(intent)
            } catch (_: Exception) { }
        }

        private fun stopTrafficService() {
            try {
                stopService(Intent(this, TrafficService::class.java))
            } catch (_: Exception) { }
        }

        /**
         * Changes the given context's resources in place instead of creating a new context, and
         * also sets the JVM default locale.
         */
        private fun setLocale(context: Context, langCode: String) {
            val locale = Locale(langCode)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
        config.setLayoutDirection(locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
}
