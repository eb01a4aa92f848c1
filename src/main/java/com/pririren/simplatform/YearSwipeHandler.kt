/*
 * Turns horizontal drags into year changes. Drag deltas add up in swipeOffset, and when the drag
 * ends the total decides whether displayedYear steps by one. The offset then goes back to zero.
 */
package com.pririren.simplatform

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * onYearChanged receives the year only after displayedYear has been updated.
 */
class YearSwipeHandler(private val onYearChanged: (Int) -> Unit, private val swipeOffset: MutableFloatState, private val displayedYear: MutableIntState): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onHorizontalDrag = { _, dragAmount -> swipeOffset.floatValue = swipeOffset.floatValue + dragAmount },
            onDragEnd = {
                // A swipe past 40px in either direction changes the year by one
                when {
                    // Leftward drags are negative, so -25 then -20 totals -45 and moves to the
                    // next year. A total of exactly -40 changes nothing because the comparison is
                    // strict.
                    swipeOffset.floatValue < -40f -> {
                        displayedYear.intValue = displayedYear.intValue + 1; onYearChanged(displayedYear.intValue)
                        }
                    swipeOffset.floatValue > 40f -> {
                        displayedYear.intValue = displayedYear.intValue - 1; onYearChanged(displayedYear.intValue)
                        }
                    }
                swipeOffset.floatValue = 0f
            },
            onDragCancel = { swipeOffset.floatValue = 0f },
        )
    }
}
