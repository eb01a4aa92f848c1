/*
 * Shows the dialog by setting its visibility state to true.
 */
package com.pririren.simplatform

import androidx.compose.runtime.MutableState

fun showModernDateRangeDialog(isVisible: MutableState<Boolean>) {
    isVisible.value = true
}
