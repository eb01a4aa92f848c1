/*
 * Checks an entered four-digit master PIN for the account awaiting unlock and reacts to the
 * result. While the check runs, isVerifying blocks overlapping calls. On a match it plays success
 * feedback, submits the account's credentials into the web view if one exists, and clears all
 * unlock state. On a mismatch it flags the error, plays error feedback and shakes the field. After
 * a pause it clears the input and gives focus and the keyboard back to the field.
 */
package com.pririren.simplatform

import android.content.Context
import android.webkit.WebView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

suspend fun submitUnlockPin(
    accountManager: PortalAccountManager,
    context: Context,
    shakeOffset: Animatable<Float, AnimationVector1D>,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    unlockPinInput: MutableState<String>,
    isVerifying: MutableState<Boolean>,
    webViewInstance: MutableState<WebView?>,
    acc: SavedPortalAccount,
    pendingCredentials: MutableState<Pair<String, String>?>,
    isAccountPickerDismissed: MutableState<Boolean>,
    accountToUnlock: MutableState<SavedPortalAccount?>,
    unlockPinError: MutableState<Boolean>
) {
    // Input that is not exactly four characters, or a check already in progress, returns without
    // changes, so "123" does nothing.
    if (unlockPinInput.value.length != 4 || isVerifying.value) {
        return
    }
    isVerifying.value = true
    // The pause comes after isVerifying is set, so repeat submissions during it are dropped.
    delay(120L)
    if (accountManager.verifyMasterPin(unlockPinInput.value)) {
        SoundHapticHelper.triggerSuccess(context)
        webViewInstance.value?.let { webView ->
            fillAndSubmitCredentials(webView, acc.username, acc.password)
            pendingCredentials.value = acc.username to acc.password
        }
        isAccountPickerDismissed.value = true
        accountToUnlock.value = null
        unlockPinInput.value = ""
        unlockPinError.value = false
        isVerifying.value = false
        return
    }
    unlockPinError.value = true
    SoundHapticHelper.triggerError(context)
    // Shake the PIN field with decaying offsets before resetting it
    for (target in listOf(-22f, 22f, -16f, 16f, -10f, 10f, -4f, 4f, 0f)) {
        shakeOffset.animateTo(
            targetValue = target,
            animationSpec = tween(
                durationMillis = 35,
                easing = LinearEasing
            )
        )
    }
    // Keeps the error state visible briefly after the shake before the field is reset.
    delay(400L)
    unlockPinInput.value = ""
    unlockPinError.value = false
    isVerifying.value = false
    focusRequester.requestFocus()
    keyboardController?.show()
}
