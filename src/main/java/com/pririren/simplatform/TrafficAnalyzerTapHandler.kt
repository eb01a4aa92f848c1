/*
 * Handles taps on the traffic view. A double tap sets the flag that shows the adjustment dialog. A
 * long press drops the manual adjustment by storing -1 and removing its baseline entry, then plays
 * success feedback and shows a short toast.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TrafficAnalyzerTapHandler(
    private val showAdjustmentDialog: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val adjustmentKey: String,
    private val context: Context,
    private val manualAdj: MutableLongState
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // On a long press, manualAdj and prefs are both set to -1, so the state and the storage
        // agree. apply() writes the preferences in the background, without blocking the gesture.
        detectTapGestures(
            onDoubleTap = {
                showAdjustmentDialog.value = true
            },
            onLongPress = {
                manualAdj.longValue = -1L
                prefs.edit()
                    .putLong(adjustmentKey, -1L)
                    .remove("${adjustmentKey}_baseline")
                    .apply()
                SoundHapticHelper.triggerSuccess(context)
                Toast.makeText(
                    context,
                    context.getString(R.string.reverted_to_real_data),
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }
}
