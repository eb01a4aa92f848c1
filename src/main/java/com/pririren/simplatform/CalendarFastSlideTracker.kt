package com.pririren.simplatform

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

// Follows the pointer that went down, storing its latest change in drag,
// until it is lifted, consumed or gone from the event
internal suspend fun AwaitPointerEventScope.trackDrag(
    drag: Ref.ObjectRef<PointerInputChange>,
    down: PointerInputChange
) {
    var event = awaitPointerEvent(pass = PointerEventPass.Main)
    while (true) {
        // Only the pointer with the original down id is followed; other fingers in the same event
        // are ignored.
        val change = event.changes.firstOrNull { it.id == down.id }
        // Returning on consumption yields to any handler that claimed the change first.
        if (change == null || change.isConsumed || !change.pressed) {
            return
        }
        // drag keeps the last valid change, so after return it holds the final position, not the
        // lifting one.
        drag.element = change
        event = awaitPointerEvent(pass = PointerEventPass.Main)
    }
}
