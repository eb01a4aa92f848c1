/*
 * Copies the account manager's biometrics-allowed flag into the given Compose state.
 */
package com.pririren.simplatform

import androidx.compose.runtime.MutableState

fun refreshBiometricEnabled(accountManager: PortalAccountManager, isBiometricEnabled: MutableState<Boolean>) {
    isBiometricEnabled.value = accountManager.isBiometricsAllowed()
}
