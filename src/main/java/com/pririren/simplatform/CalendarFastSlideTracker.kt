package com.pririren.simplatform

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

// Follows the pointer that went down, handing its latest change to onMove,
// until it is lifted, consumed or gone from the event
internal suspend fun AwaitPointerEventScope.trackDrag(
    onMove: (PointerInputChange) -> Unit,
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
        // onMove gets only valid changes, so the last one it got holds the final position, not the
        // lifting one.
        onMove(change)
        event = awaitPointerEvent(pass = PointerEventPass.Main)
    }
}
