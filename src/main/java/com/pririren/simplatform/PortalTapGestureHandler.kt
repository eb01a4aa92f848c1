/*
 * Pointer input handler that consumes every gesture in full through awaitTapGesture, so other
 * handlers see those pointer changes as already consumed.
 */
package com.pririren.simplatform

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object PortalTapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitTapGesture()
        }
    }
}
