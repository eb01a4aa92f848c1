/*
 * Material3 alert dialogs for the portal's saved accounts, each shown and hidden by its caller,
 * which passes in callbacks and, for the PIN unlock and security dialogs, MutableState holders
 * that the caller owns. The delete, save and protect dialogs keep no state and only forward
 * clicks. Most of their titles, icons and button labels come as prebuilt composables from
 * ComposableSingletonsPortalScreen. The setup dialog keeps its draft PIN locally and hands it to
 * onSave only once it has four digits. The unlock dialog writes typed digits into the caller's
 * unlockPinInput and, at the fourth digit, launches submitUnlockPin with every shared state it may
 * change.
 */
package com.pririren.simplatform

import android.webkit.WebView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The portal's dialogs: delete a saved account, save a hand login, offer protection, set the master
 * PIN, unlock an account with the PIN (or biometrics), and the security settings.
 */

/** Confirms removing a saved account. */
@Composable
fun PortalDeleteAccountDialog(account: SavedPortalAccount, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The message formats the account's displayName into the string resource. Tapping outside and
    // pressing Cancel both call onDismiss, so only the caller decides when the dialog goes away.
    // The confirm button uses a fixed container color instead of the theme's.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsPortalScreen.deleteAccountIcon,
        title = ComposableSingletonsPortalScreen.deleteAccountTitle,
        text = { Text(stringResource(R.string.portal_delete_account_msg, account.displayName)) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444)),
                content = ComposableSingletonsPortalScreen.deleteAccountConfirmLabel
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsPortalScreen.deleteAccountCancelLabel)
        }
    )
}

/** Offers to keep the login the user just submitted by hand. */
@Composable
fun PortalSaveAccountDialog(username: String, onSave: () -> Unit, onDismiss: () -> Unit) {
    // Only the username is shown. onSave takes no arguments, so the caller must still hold the
    // password of the login it wants stored.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsPortalScreen.saveAccountIcon,
        title = ComposableSingletonsPortalScreen.saveAccountTitle,
        text = { Text(stringResource(R.string.portal_save_account_prompt_msg, username)) },
        confirmButton = {
            TextButton(onClick = onSave, content = ComposableSingletonsPortalScreen.saveAccountConfirmLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsPortalScreen.saveAccountCancelLabel)
        }
    )
}

/** Offers to protect the saved accounts with a master PIN. */
@Composable
fun PortalProtectPromptDialog(onApply: () -> Unit, onDismiss: () -> Unit) {
    // Neither callback closes the dialog itself, so the caller has to reset its own show flag in
    // both onApply and onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsPortalScreen.protectPromptIcon,
        title = ComposableSingletonsPortalScreen.protectPromptTitle,
        text = ComposableSingletonsPortalScreen.protectPromptMessage,
        confirmButton = {
            TextButton(onClick = onApply, content = ComposableSingletonsPortalScreen.protectPromptApplyLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsPortalScreen.protectPromptCancelLabel)
        }
    )
}

/** Asks for a new four-digit master PIN. */
@Composable
fun PortalMasterPinSetupDialog(onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft PIN starts empty each time the dialog enters composition, because remember starts
    // over then.
    var pin by remember { mutableStateOf("") }
    // onSave gets the PIN string exactly as typed, and hiding the dialog afterwards is left to the
    // caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsPortalScreen.pinSetupTitle,
        text = {
            Column {
                Text(stringResource(R.string.portal_master_pin_setup_msg))
                Spacer(Modifier.height(12.dp))
                // An edit is taken only if the whole new text has at most four characters and all
                // of them are digits; otherwise the field keeps its old value. For example,
                // pasting "12a" or "12345" changes nothing. The Save button stays disabled until
                // the length is exactly four, so "123" leaves it off.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { v -> if (v.length <= 4 && v.all { it.isDigit() }) pin = v },
                    placeholder = ComposableSingletonsPortalScreen.pinSetupPlaceholder,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(pin) },
                enabled = pin.length == 4,
                content = ComposableSingletonsPortalScreen.pinSetupSaveLabel
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsPortalScreen.pinSetupCancelLabel)
        }
    )
}

/**
 * The PIN prompt for accountToUnlock: four digits are checked with submitUnlockPin (a wrong PIN
 * shakes the field); the biometric button starts PortalAccountUnlockAction again.
 */
@Composable
fun PortalPinUnlockDialog(
    accountManager: PortalAccountManager,
    acc: SavedPortalAccount,
    webViewInstance: MutableState<WebView?>,
    pendingCredentials: MutableState<Pair<String, String>?>,
    isAccountPickerDismissed: MutableState<Boolean>,
    accountToUnlock: MutableState<SavedPortalAccount?>,
    unlockPinInput: MutableState<String>,
    unlockPinError: MutableState<Boolean>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is the horizontal offset in pixels that the field's offset modifier reads. Nothing in
    // this dialog moves it; it is handed to submitUnlockPin.
    val shakeOffset = remember { Animatable(0f) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // While this flag is true the field ignores every edit, so a second four-digit submission
    // cannot start during a check. Nothing in this dialog sets the flag; it is passed to
    // submitUnlockPin.
    val isVerifying = remember { mutableStateOf(false) }
    // Outside dismissal and the Cancel button share this block. Clearing accountToUnlock makes the
    // caller stop composing this dialog. Resetting the input and the error flag means the next
    // account opens with an empty, unmarked field.
    val cancel = {
        accountToUnlock.value = null
        unlockPinInput.value = ""
        unlockPinError.value = false
    }
    AlertDialog(
        onDismissRequest = cancel,
        title = { Text(stringResource(R.string.portal_master_pin_unlock_title), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(stringResource(R.string.portal_master_pin_unlock_msg, acc.displayName))
                Spacer(Modifier.height(12.dp))
                // The text lives in the caller's unlockPinInput, so the digits survive
                // recomposition and are cleared by cancel. Typing the fourth digit, for example
                // going from "123" to "1234", stores it and then launches submitUnlockPin on the
                // remembered scope. Compose cancels that scope when the dialog leaves composition.
                OutlinedTextField(
                    value = unlockPinInput.value,
                    onValueChange = { v ->
                        if (v.length <= 4 && v.all { it.isDigit() } && !isVerifying.value) {
                            unlockPinInput.value = v
                            if (v.length == 4) {
                                scope.launch {
                                    submitUnlockPin(
                                        accountManager, context, shakeOffset, focusRequester, keyboardController,
                                        unlockPinInput, isVerifying, webViewInstance, acc, pendingCredentials,
                                        isAccountPickerDismissed, accountToUnlock, unlockPinError
                                    )
                                }
                            }
                        }
                    },
                    isError = unlockPinError.value,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier
                        .offset { IntOffset(shakeOffset.value.roundToInt(), 0) }
                        .focusRequester(focusRequester)
                )
                // Here, in the dialog's own composition, the field is attached when the request runs.
                LaunchedEffect(Unit) { focusRequester.requestFocus() }
                // The error line follows unlockPinError. cancel resets that flag, and
                // submitUnlockPin also receives it.
                if (unlockPinError.value) {
                    Text(
                        stringResource(R.string.portal_master_pin_incorrect),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            if (accountManager.isBiometricsAllowed() && BiometricAuthHelper.isAuthAvailable(context)) {
                // The biometric button appears only when the manager allows biometrics and
                // BiometricAuthHelper reports them available for this context; otherwise the
                // dialog has no confirm button. PortalAccountUnlockAction gets the same shared
                // holders as the PIN path, but not the dialog's local shake, focus and verifying
                // state.
                TextButton(
                    onClick = PortalAccountUnlockAction(
                        accountManager, context, acc, webViewInstance, pendingCredentials,
                        isAccountPickerDismissed, accountToUnlock, unlockPinInput, unlockPinError
                    ),
                    content = ComposableSingletonsPortalScreen.biometricButtonContent
                )
            }
        },
        dismissButton = {
            TextButton(onClick = cancel, content = ComposableSingletonsPortalScreen.pinUnlockCancelLabel)
        }
    )
}

/**
 * Security settings of the saved accounts: protection, biometrics, change PIN, clear all. Turning
 * protection on without a master PIN goes to the PIN setup (which turns it on).
 */
@Composable
fun PortalSecurityDialog(
    accountManager: PortalAccountManager,
    isBiometricEnabled: MutableState<Boolean>,
    onChangePin: () -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit
) {
    // This local copy of the protection flag is read once, when the dialog enters composition. It
    // changes only through the switch below, so the switch does not follow changes made to the
    // manager elsewhere while the dialog is open.
    var protection by remember { mutableStateOf(accountManager.isProtectionEnabled()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.portal_security_settings_title), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Turning protection on without a master PIN neither stores the flag nor moves the
                // switch; it calls onChangePin instead, which in PortalOverlay closes this dialog
                // and opens PIN setup. Turning it off, or on with a PIN already set, writes the
                // manager first and then the local copy.
                PortalSecuritySwitchRow(
                    stringResource(R.string.portal_security_toggle_title),
                    stringResource(R.string.portal_security_toggle_desc),
                    protection
                ) { on ->
                    if (on && !accountManager.hasMasterPin()) {
                        onChangePin()
                    } else {
                        accountManager.setProtectionEnabled(on)
                        protection = on
                    }
                }
                // The switch writes the setting and then lets refreshBiometricEnabled update the
                // caller's isBiometricEnabled. The switch therefore shows whatever value that call
                // leaves, not necessarily the value that was tapped.
                PortalSecuritySwitchRow(
                    stringResource(R.string.portal_biometric_toggle_title),
                    stringResource(R.string.portal_biometric_toggle_desc),
                    isBiometricEnabled.value
                ) { on ->
                    accountManager.setBiometricsAllowed(on)
                    refreshBiometricEnabled(accountManager, isBiometricEnabled)
                }
                // Both buttons only call back to the caller. In PortalOverlay, clear all runs at
                // once without a confirmation step and leaves this dialog open.
                TextButton(onClick = onChangePin) { Text(stringResource(R.string.portal_change_pin_btn)) }
                TextButton(onClick = onClearAll) {
                    Text(stringResource(R.string.portal_clear_all), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.portal_close_action)) }
        }
    )
}

/** One labelled switch of the security settings. */
@Composable
private fun PortalSecuritySwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The text column takes weight 1, so long titles or descriptions wrap and the switch stays at
    // the end of the row.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
