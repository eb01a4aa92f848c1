package com.pririren.simplatform

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Settings page (page 5): appearance, language, system behaviour, overlays, download options,
 * portal options and the app version. Switches write PririrenSimPlatformPrefs at once; the
 * app-wide ones (scale, theme, language, speed monitor) go through MainActivity's callbacks.
 */
@Composable
fun SettingsPage(
    prefs: SharedPreferences,
    isDark: Boolean,
    isAmoled: Boolean,
    appScale: Float,
    language: String,
    onScaleChange: (Float) -> Unit,
    onDarkModeChange: (Boolean) -> Unit,
    onAmoledChange: (Boolean) -> Unit,
    onLanguageChange: (String) -> Unit,
    onTrafficToggle: (Boolean) -> Unit
) {
    val context = LocalContext.current

    // The slider moves a local value and applies it on release, since a new scale rescales the
    // slider itself under the finger.
    var scaleDraft by remember(appScale) { mutableFloatStateOf(appScale) }
    // The island switch keeps its own state; this copy enables the cutout row below it.
    var island by remember { mutableStateOf(prefs.getBoolean("enable_dynamic_island", false)) }
    val floating = FloatingSpeedOverlayService.isRunning()
    val cutout by SystemIslandCoordinator.cutoutPosition.collectAsState()

    var showLanguageDialog by remember { mutableStateOf(false) }
    var showCutoutDialog by remember { mutableStateOf(false) }
    var showOverlayPermissionDialog by remember { mutableStateOf(false) }
    var showClearCookiesDialog by remember { mutableStateOf(false) }

    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        item { SectionHeader(stringResource(R.string.settings_appearance_section)) }
        item {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SettingLabel(
                        stringResource(R.string.settings_scale_title),
                        stringResource(R.string.settings_scale_desc)
                    )
                    Text(
                        String.format(Locale.US, "%d%%", Math.round(scaleDraft * 100)),
                        style = MaterialTheme.typography.labelLarge
                    )
                    if (Math.round(scaleDraft * 100) != Math.round(DEFAULT_SCALE * 100)) {
                        IconButton(
                            onClick = {
                                scaleDraft = DEFAULT_SCALE
                                onScaleChange(DEFAULT_SCALE)
                            },
                            content = ComposableSingletons.closeIcon
                        )
                    }
                }
                Slider(
                    value = scaleDraft,
                    onValueChange = { scaleDraft = it },
                    onValueChangeFinished = { onScaleChange(scaleDraft) },
                    valueRange = 0.75f..1.25f,
                    steps = 9
                )
            }
        }
        item {
            SettingSwitch(
                stringResource(R.string.settings_dark_mode_title),
                stringResource(R.string.settings_dark_mode_desc),
                isDark,
                onDarkModeChange
            )
        }
        item {
            SettingSwitch(
                stringResource(R.string.settings_amoled_title),
                stringResource(R.string.settings_amoled_desc),
                isAmoled,
                onAmoledChange
            )
        }

        item { SectionHeader(stringResource(R.string.settings_language_section)) }
        item {
            SettingValue(
                stringResource(R.string.language_dialog_title),
                stringResource(languageLabel(language))
            ) { showLanguageDialog = true }
        }

        item { SectionHeader(stringResource(R.string.settings_system_section)) }
        item {
            PrefSwitch(
                prefs, "enable_haptic", true,
                stringResource(R.string.settings_haptic_title),
                stringResource(R.string.settings_haptic_desc)
            )
        }
        item {
            PrefSwitch(
                prefs, "enable_sound", true,
                stringResource(R.string.settings_sound_title),
                stringResource(R.string.settings_sound_desc)
            )
        }
        item {
            PrefSwitch(
                prefs, "keep_screen_awake", true,
                stringResource(R.string.settings_screen_on_title),
                stringResource(R.string.settings_screen_on_desc)
            ) {
                // MainActivity applies the flag on resume; this applies it to the open window now.
                MainActivity.currentActivity?.window?.let { window ->
                    if (it) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
        item {
            PrefSwitch(
                prefs, "show_speed", true,
                stringResource(R.string.bg_monitor_title),
                stringResource(R.string.bg_monitor_desc),
                onTrafficToggle
            )
        }
        item {
            PrefSwitch(
                prefs, "enable_dynamic_island", false,
                stringResource(R.string.settings_dynamic_island_master_title),
                stringResource(R.string.settings_dynamic_island_master_desc)
            ) {
                island = it
                if (it && !Settings.canDrawOverlays(context)) showOverlayPermissionDialog = true
            }
        }
        item {
            SettingValue(
                stringResource(R.string.island_adaptation_title),
                stringResource(cutout.stringRes),
                desc = stringResource(R.string.island_adaptation_desc),
                enabled = island
            ) { showCutoutDialog = true }
        }
        item {
            SettingSwitch(
                stringResource(R.string.floating_overlay_title),
                stringResource(R.string.floating_overlay_desc),
                floating
            ) {
                if (!Settings.canDrawOverlays(context)) {
                    showOverlayPermissionDialog = true
                } else {
                    FloatingSpeedOverlayService.toggle(context)
                }
            }
        }

        item { SectionHeader(stringResource(R.string.settings_autodl_section)) }
        item {
            PrefSwitch(
                prefs, "enable_rolling_numbers", false,
                stringResource(R.string.settings_rolling_numbers_title),
                stringResource(R.string.settings_rolling_numbers_desc)
            )
        }
        item {
            PrefSwitch(
                prefs, "enable_ping_monitor", false,
                stringResource(R.string.settings_ping_monitor_title),
                stringResource(R.string.settings_ping_monitor_desc)
            )
        }

        item { SectionHeader(stringResource(R.string.settings_netguard_section)) }
        item {
            PrefSwitch(
                prefs, "strict_carrier", false,
                stringResource(R.string.settings_strict_carrier_title),
                stringResource(R.string.settings_strict_carrier_desc)
            )
        }

        item { SectionHeader(stringResource(R.string.settings_data_section)) }
        item {
            PrefSwitch(
                prefs, "portal_fullscreen", false,
                stringResource(R.string.settings_portal_fullscreen_title),
                stringResource(R.string.settings_portal_fullscreen_desc)
            )
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SettingLabel(
                    stringResource(R.string.settings_clear_cookies_title),
                    stringResource(R.string.settings_clear_cookies_desc)
                )
                Spacer(Modifier.width(12.dp))
                OutlinedButton(onClick = { showClearCookiesDialog = true }) {
                    Text(stringResource(R.string.settings_clear_cookies_btn))
                }
            }
        }

        item { SectionHeader(stringResource(R.string.settings_about_section)) }
        item {
            SettingValue(stringResource(R.string.settings_info_app_version), versionName)
        }
    }

    if (showLanguageDialog) {
        ChoiceDialog(
            title = stringResource(R.string.language_dialog_title),
            options = LANGUAGES.map { it to stringResource(languageLabel(it)) },
            selected = language,
            onSelect = {
                showLanguageDialog = false
                if (it != language) onLanguageChange(it)
            },
            onDismiss = { showLanguageDialog = false }
        )
    }

    if (showCutoutDialog) {
        ChoiceDialog(
            title = stringResource(R.string.island_adaptation_title),
            options = SystemIslandCoordinator.CutoutPosition.entries.map { it to stringResource(it.stringRes) },
            selected = cutout,
            onSelect = {
                showCutoutDialog = false
                SystemIslandCoordinator.updateCutoutPosition(it)
            },
            onDismiss = { showCutoutDialog = false }
        )
    }

    if (showOverlayPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showOverlayPermissionDialog = false },
            title = { Text(stringResource(R.string.overlay_permission_title)) },
            text = { Text(stringResource(R.string.overlay_permission_desc)) },
            confirmButton = {
                TextButton(onClick = {
                    showOverlayPermissionDialog = false
                    openOverlayPermissionSettings(context)
                }) { Text(stringResource(R.string.allow_overlay)) }
            },
            dismissButton = {
                TextButton(onClick = { showOverlayPermissionDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    if (showClearCookiesDialog) {
        AlertDialog(
            onDismissRequest = { showClearCookiesDialog = false },
            title = { Text(stringResource(R.string.settings_clear_cookies_confirm_title)) },
            text = { Text(stringResource(R.string.settings_clear_cookies_confirm_msg)) },
            confirmButton = {
                TextButton(onClick = {
                    showClearCookiesDialog = false
                    val clearedText = context.getString(R.string.settings_cookies_cleared)
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.removeAllCookies {
                        cookieManager.flush()
                        Toast.makeText(context, clearedText, Toast.LENGTH_SHORT).show()
                    }
                }) { Text(stringResource(R.string.settings_clear_cookies_btn)) }
            },
            dismissButton = {
                TextButton(onClick = { showClearCookiesDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }
}

/** The scale MainActivity starts with when nothing is saved. */
private const val DEFAULT_SCALE = 0.98f

private val LANGUAGES = listOf("en", "ru", "uz")

private fun languageLabel(code: String): Int = when (code) {
    "ru" -> R.string.language_ru
    "uz" -> R.string.language_uz
    else -> R.string.language_en
}

/**
 * The page context is a configuration context, not the activity, so the intent needs its own task.
 */
private fun openOverlayPermissionSettings(context: Context) {
    try {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
        Toast.makeText(context, context.getString(R.string.toast_cannot_open_overlay_settings), Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun SectionHeader(title: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        HorizontalDivider()
        Text(
            title,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/** A row's title, with its description (if any) below in a smaller, muted style. */
@Composable
private fun RowScope.SettingLabel(title: String, desc: String?) {
    Column(modifier = Modifier.weight(1f)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (desc != null) {
            Text(
                desc,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * One row: title and description on the left, a switch on the right; the whole row toggles.
 */
@Composable
private fun SettingSwitch(
    title: String,
    desc: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingLabel(title, desc)
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A [SettingSwitch] for one boolean pref: it starts from the stored value ([default] when none),
 * writes each change at once, then hands it to [onChange].
 */
@Composable
private fun PrefSwitch(
    prefs: SharedPreferences,
    key: String,
    default: Boolean,
    title: String,
    desc: String,
    onChange: (Boolean) -> Unit = {}
) {
    var checked by remember { mutableStateOf(prefs.getBoolean(key, default)) }
    SettingSwitch(title, desc, checked) {
        checked = it
        prefs.edit().putBoolean(key, it).apply()
        onChange(it)
    }
}

/**
 * A row showing a current value; clickable when onClick is given.
 */
@Composable
private fun SettingValue(
    title: String,
    value: String,
    desc: String? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingLabel(title, desc)
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            style = MaterialTheme.typography.labelLarge,
            color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Single-choice dialog; picking an option reports it at once.
 */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(value) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = value == selected, onClick = { onSelect(value) })
                        Spacer(Modifier.width(8.dp))
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}
