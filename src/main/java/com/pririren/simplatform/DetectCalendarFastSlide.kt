package com.pririren.simplatform

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.coroutines.cancellation.CancellationException

/**
 * Press-and-hold slide: once a press has been held [holdMillis] (the pointer is followed meanwhile
 * with [trackDrag]), [onStart] gets its current position, [onDrag] every move after that, [onEnd]
 * the release and [onCancel] a gesture that is taken away (pointer consumed elsewhere or gone,
 * handler cancelled). A press released, consumed or gone before the hold time starts nothing. The
 * slide consumes its changes so a release after it is not also seen as a tap.
 */
internal suspend fun PointerInputScope.detectCalendarFastSlide(
    holdMillis: Long,
    onStart: (Offset) -> Unit,
    onDrag: (PointerInputChange) -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        var drag = down
        // trackDrag returning before the timeout means the press ended early: no slide.
        val endedEarly = withTimeoutOrNull(holdMillis) { trackDrag({ drag = it }, down) } != null
        if (endedEarly) return@awaitEachGesture

        var started = false
        try {
            onStart(drag.position)
            started = true
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null || change.isConsumed) {
                    started = false
                    onCancel()
                    return@awaitEachGesture
                }
                if (!change.pressed) {
                    change.consume()
                    started = false
                    onEnd()
                    return@awaitEachGesture
                }
                if (change.positionChange() != Offset.Zero) {
                    change.consume()
                    onDrag(change)
                }
            }
        } catch (e: CancellationException) {
            if (started) onCancel()
            throw e
        }
    }
}
