/*
 * Provides the slot content for a screen's icons, animated figures, buttons and dialogs as small
 * factory functions. Each one is marked @Composable but only returns a lambda, so the Icon and
 * Text calls and every stringResource lookup run later, when the receiving slot invokes that
 * lambda. Lambdas with a RowScope receiver fit Material3 button content slots. Plain () -> Unit
 * lambdas fit icon, title and placeholder slots, and the two AnimatedContentScope lambdas are
 * handed the current target string by AnimatedContent. No state is shared, so the only rule for
 * callers is to pass each result into a slot of the matching type.
 */
package com.pririren.simplatform

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SignalCellularConnectedNoInternet0Bar
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririren.simplatform.ui.theme.BlueAccent
import com.pririren.simplatform.ui.theme.ErrorRed

/**
 * Each call builds a new lambda and does not remember it. A caller that needs a stable instance
 * across recompositions has to hold onto it itself.
 */
@Composable
internal fun sessionMemoryIcon(): @Composable () -> Unit =
    {
        Box(contentAlignment = Alignment.Center) {
            // This is the only icon in the file with a content description, reusing the session
            // memory title. The other icons pass null and so carry no spoken label.
            Icon(Icons.Default.History, stringResource(R.string.session_memory_title), modifier = Modifier.size(19.dp), tint = BlueAccent)
        }
    }

/**
 * The lambda's parameter is AnimatedContent's target state, so the text arrives already formatted.
 * Negative letter spacing tightens the 36 sp headline.
 */
@Composable
internal fun animatedHeadlineText(): @Composable AnimatedContentScope.(targetText: String) -> Unit =
    { targetText: String -> Text(targetText, color = MaterialTheme.colorScheme.onSurface, fontSize = 36.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp) }

/**
 * Like the headline lambda, this draws only the string it is given, so any byte formatting must
 * happen before the value reaches AnimatedContent.
 */
@Composable
internal fun animatedBytesText(): @Composable AnimatedContentScope.(targetBytes: String) -> Unit =
    { targetBytes: String -> Text(targetBytes, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold) }

/**
 * Icon, a 10 dp spacer and text are laid out left to right by the button's Row, in the order they
 * are emitted here.
 */
@Composable
internal fun startButtonContent(): @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.auto_dl_start), fontWeight = FontWeight.Black, letterSpacing = 1.sp, style = MaterialTheme.typography.titleMedium)
    }

/**
 * softWrap = false together with maxLines = 1 keeps the stop label on a single line even when the
 * button is narrow. It uses tighter sizes than the start content: a 22 dp icon and a 6 dp gap.
 */
@Composable
internal fun stopButtonContent(): @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Default.Stop, null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.auto_dl_stop), fontSize = 15.sp, fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
    }

/**
 * Larger than the other icons here (36 dp) and tinted ErrorRed, marking the missing-network state.
 */
@Composable
internal fun noInternetIcon(): @Composable () -> Unit =
    {
        Box(contentAlignment = Alignment.Center) {
            // The null description leaves this state without a spoken label.
            Icon(Icons.Default.SignalCellularConnectedNoInternet0Bar, null, modifier = Modifier.size(36.dp), tint = ErrorRed)
        }
    }

@Composable
internal fun projectSettingsButtonContent(): @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Default.FolderSpecial, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.sim_project_settings), fontWeight = FontWeight.Bold)
    }

@Composable
internal fun ignoreAndStartButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.net_guard_ignore_and_start), fontWeight = FontWeight.SemiBold) }

@Composable
internal fun sessionSummaryCloseButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.session_summary_close)) }

@Composable
internal fun configGuardTitle(): @Composable () -> Unit =
    { Text(stringResource(R.string.sim_config_guard_title), fontWeight = FontWeight.Bold) }

/**
 * This hint is a literal rather than a string resource, so it is not localized.
 */
@Composable
internal fun privateKeyPlaceholder(): @Composable () -> Unit =
    { Text("e.g. DEMO-SIM-8492") }

@Composable
internal fun saveButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.save)) }

@Composable
internal fun configCancelButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.cancel)) }

@Composable
internal fun customLimitTitle(): @Composable () -> Unit =
    { Text(stringResource(R.string.auto_dl_custom_title), fontWeight = FontWeight.Bold) }

/**
 * This literal hint is not localized either. It is only placeholder text, and the field's value
 * still comes from whatever the caller binds to the field.
 */
@Composable
internal fun customLimitPlaceholder(): @Composable () -> Unit =
    { Text("250") }

@Composable
internal fun setButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.auto_dl_set)) }

/**
 * Matches configCancelButtonContent and resetCancelButtonContent, since all three render the same
 * R.string.cancel text.
 */
@Composable
internal fun customLimitCancelButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.cancel)) }

@Composable
internal fun resetDialogTitle(): @Composable () -> Unit =
    { Text(stringResource(R.string.auto_dl_reset_dialog_title), fontWeight = FontWeight.Bold) }

@Composable
internal fun resetDialogMessage(): @Composable () -> Unit =
    { Text(stringResource(R.string.auto_dl_reset_dialog_msg)) }

@Composable
internal fun resetConfirmButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.auto_dl_reset_confirm)) }

@Composable
internal fun resetCancelButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.cancel)) }

@Composable
internal fun smallHistoryIcon(): @Composable () -> Unit =
    {
        Box(contentAlignment = Alignment.Center) {
            // Shares the History glyph and BlueAccent tint with sessionMemoryIcon but is smaller,
            // at 16 dp, and has no content description.
            Icon(Icons.Default.History, null, modifier = Modifier.size(16.dp), tint = BlueAccent)
        }
    }

/**
 * A smaller, bold variant of sessionSummaryCloseButtonContent that shows the same close string at
 * 13 sp.
 */
@Composable
internal fun compactCloseButtonContent(): @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.session_summary_close), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
