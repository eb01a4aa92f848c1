package com.pririren.simplatform

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

private const val PRIVACY_POLICY_URL = "https://portal.example/privacy"

/**
 * The privacy consent dialog shown until the user decides: accept grants diagnostics, reject keeps
 * the app offline. It cannot be dismissed without a choice; the choice is stored through
 * [PrivacyConsentManager] before [onDecided] is called.
 */
@Composable
fun PrivacyConsentDialog(onDecided: (Boolean) -> Unit) {
    val context = LocalContext.current
    val decide: (Boolean) -> Unit = { granted ->
        PrivacyConsentManager.setConsent(context, granted)
        // The launch MainActivity reported before the choice was dropped; a granted one counts now.
        if (granted) ActivityTracker.onAppLaunch(context)
        onDecided(granted)
    }
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        icon = ComposableSingletonsPrivacyConsentDialog.securityIconBadge,
        title = ComposableSingletonsPrivacyConsentDialog.title,
        text = {
            Column {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    content = ComposableSingletonsPrivacyConsentDialog.dataPromises
                )
                TextButton(
                    onClick = {
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(ServerSettings.resolve(context, PRIVACY_POLICY_URL)))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Exception) {
                            // No browser to open the policy with; the dialog stays as it is.
                        }
                    },
                    content = ComposableSingletonsPrivacyConsentDialog.policyLinkContent
                )
            }
        },
        confirmButton = {
            Button(onClick = { decide(true) }, content = ComposableSingletonsPrivacyConsentDialog.acceptLabel)
        },
        dismissButton = {
            TextButton(onClick = { decide(false) }, content = ComposableSingletonsPrivacyConsentDialog.rejectLabel)
        }
    )
}
