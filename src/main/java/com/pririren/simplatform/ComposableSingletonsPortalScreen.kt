/*
 * Holds the portal screen's icons, dialog titles, messages and button labels as composable lambdas
 * stored once in a singleton object, so callers get the same lambda instances on every
 * composition. Values typed () -> Unit fill plain slots such as an icon or title, while
 * RowScope-receiver values fill Row-based slots such as button content and lay their children out
 * horizontally. No state is kept. Strings come from stringResource and colours from fixed
 * literals, BlueAccent or MaterialTheme when a lambda runs, so the output follows the current
 * locale and theme.
 */
package com.pririren.simplatform

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririren.simplatform.ui.theme.BlueAccent

// Shared composable lambdas used by the portal screen.
internal object ComposableSingletonsPortalScreen {
    /**
     * The Box sizes itself to the icon, so the centring only shows when a parent gives it a larger
     * minimum size. The same opaque red literal appears in errorIcon and deleteAccountIcon, so
     * change all three together.
     */
    val closeIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = Color(0xFFEF4444)
            )
        }
    }

    /**
     * contentDescription is null, so screen readers skip this icon, and nearby text must carry its
     * meaning.
     */
    val errorIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.Language,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color(0xFFEF4444)
            )
        }
    }

    /**
     * Icon, 8dp gap and label are placed left to right in this order by the receiving Row.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.portal_retry), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses BlueAccent like the save, protect and biometric visuals, so a colour change there
     * should be mirrored here.
     */
    val accountIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.AccountCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = BlueAccent
            )
        }
    }

    /**
     * Unlike most icons here, this one has a content description, so accessibility services
     * announce it with the cancel string. Its tint tracks the theme's onSurfaceVariant.
     */
    val dismissPickerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.cancel),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * White is fixed rather than themed, so it stays white whatever container colour the caller's
     * button uses.
     */
    val deleteAccountConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Shows the same string as the other cancel labels, but each is its own instance, so editing
     * one leaves the others unchanged.
     */
    val deleteAccountCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * At 32dp this is the largest icon in the object.
     */
    val deleteAccountIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color(0xFFEF4444)
        )
    }

    /**
     * Applies titleMedium plus bold. The other titles set only bold and inherit the slot's default
     * style.
     */
    val deleteAccountTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.portal_delete_account_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Uses the same save string as pinSetupSaveLabel.
     */
    val saveAccountConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }

    val saveAccountCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Decorative, like the other dialog icons: no content description.
     */
    val saveAccountIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Save,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = BlueAccent
        )
    }

    val saveAccountTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.portal_save_account_prompt_title), fontWeight = FontWeight.Bold)
    }

    /**
     * Confirm label for the protect prompt. It has no colour, so it takes the button's content
     * colour.
     */
    val protectPromptApplyLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.apply))
    }

    val protectPromptCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val protectPromptIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Security,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = BlueAccent
        )
    }

    /**
     * Bold only, matching saveAccountTitle and pinSetupTitle.
     */
    val protectPromptTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.portal_protect_prompt_title), fontWeight = FontWeight.Bold)
    }

    /**
     * Plain Text with no style, so the dialog slot's provided text style applies.
     */
    val protectPromptMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.portal_protect_prompt_msg))
    }

    /**
     * Shares R.string.save with saveAccountConfirmLabel.
     */
    val pinSetupSaveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }

    val pinSetupCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Same bold-only styling as the other prompt titles.
     */
    val pinSetupTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.portal_master_pin_setup_title), fontWeight = FontWeight.Bold)
    }

    /**
     * No style is set, so it takes whatever text style and colour the enclosing field supplies.
     */
    val pinSetupPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.portal_pin_hint))
    }

    /**
     * The icon and the text share BlueAccent, so the biometric action reads as one coloured
     * control. Change both colours together.
     */
    val biometricButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Fingerprint,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BlueAccent
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.portal_biometric_btn),
            color = BlueAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Sets colour and typography explicitly, so it ignores the button's content colour, unlike the
     * other cancel labels.
     */
    val pinUnlockCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cancel),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * No tint is given, so Icon falls back to the current content colour of its container.
     */
    val scrollToTopIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.KeyboardArrowUp,
            contentDescription = stringResource(R.string.scroll_to_top),
            modifier = Modifier.size(26.dp)
        )
    }
}
