/*
 * Waits for one press-to-release sequence, consuming every change, and returns once no pointer is
 * pressed; the first down counts even if it was already consumed.
 */
package com.pririren.simplatform

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitTapGesture() {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
        if (event.changes.all { !it.pressed }) {
            return
        }
    }
}
