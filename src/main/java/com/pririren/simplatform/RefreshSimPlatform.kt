/*
 * Sets the refreshing flag, awaits updateData, keeps the flag on for 500 milliseconds more, then
 * clears it.
 */
package com.pririren.simplatform

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun refreshSimPlatform(updateData: suspend () -> Unit, isRefreshing: MutableState<Boolean>) {
    isRefreshing.value = true
    updateData()
    delay(500)
    isRefreshing.value = false
}
