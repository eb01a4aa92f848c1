/*
 * Decides what happens when a saved portal account is picked. With protection off or no master
 * PIN, it fills and submits the credentials right away. Otherwise it tries biometrics when they
 * are allowed and available. If that path does not succeed, it falls back to the PIN prompt by
 * setting accountToUnlock. Both the immediate and the biometric success paths close the account
 * picker, and every PIN path clears the typed digits and the error flag so the prompt starts
 * fresh.
 */
package com.pririren.simplatform

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class PortalAccountUnlockAction(
    private val accountManager: PortalAccountManager,
    private val context: Context,
    private val acc: SavedPortalAccount,
    private val webViewInstance: MutableState<WebView?>,
    private val pendingCredentials: MutableState<Pair<String, String>?>,
    private val isAccountPickerDismissed: MutableState<Boolean>,
    private val accountToUnlock: MutableState<SavedPortalAccount?>,
    private val unlockPinInput: MutableState<String>,
    private val unlockPinError: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!accountManager.isProtectionEnabled() || !accountManager.hasMasterPin()) {
            webViewInstance.value?.let { webView ->
                fillAndSubmitCredentials(webView, acc.username, acc.password)
                // Credentials are stored as pending only when a web view exists, but the picker is
                // dismissed either way.
                pendingCredentials.value = acc.username to acc.password
            }
            isAccountPickerDismissed.value = true
            return
        }
        if (accountManager.isBiometricsAllowed() && BiometricAuthHelper.isAuthAvailable(context)) {
            BiometricAuthHelper.authenticate(
                context,
                context.getString(R.string.portal_master_pin_unlock_title),
                acc.username,
                context.getString(R.string.portal_biometric_use_pin),
                {
                    webViewInstance.value?.let { webView ->
                        fillAndSubmitCredentials(webView, acc.username, acc.password)
                        pendingCredentials.value = acc.username to acc.password
                    }
                    isAccountPickerDismissed.value = true
                    // Clearing the account awaiting a PIN leaves no unlock prompt pending once
                    // biometrics succeed.
                    accountToUnlock.value = null
                    unlockPinInput.value = ""
                    unlockPinError.value = false
                },
                {
                    // This second callback ends in the same PIN prompt state as the non-biometric
                    // fallback below.
                    accountToUnlock.value = acc
                    unlockPinInput.value = ""
                    unlockPinError.value = false
                }
            )
            return
        }
        accountToUnlock.value = acc
        unlockPinInput.value = ""
        unlockPinError.value = false
    }
}
