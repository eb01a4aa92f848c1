/*
 * Turns a touch-and-drag on the live speed graph into three shared Compose states: the highlighted
 * visible sample, how far the view is scrolled back from the newest sample, and whether the finger
 * is near an edge. Each gesture starts with a haptic tick. Each move then converts horizontal
 * pixels into whole sample steps and shifts the scroll offset within the history bounds. It also
 * re-picks the highlighted index and sets the edge direction. The highlight and edge direction are
 * reset whenever the gesture ends or is cancelled.
 */
package com.pririren.simplatform

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

internal class LiveSpeedGraphPointerInputHandler(
    private val context: Context,
    private val windowSize: Int,
    private val visibleSamples: List<SpeedSample>,
    private val totalHistoryCount: Int,
    private val activeTouchIndexState: MutableState<Int?>,
    private val viewOffsetFromEndState: MutableIntState,
    private val autoScrollDirectionState: MutableIntState
) : PointerInputEventHandler {

    private var activeTouchIndex by activeTouchIndexState
    private var viewOffsetFromEnd by viewOffsetFromEndState
    private var autoScrollDirection by autoScrollDirectionState

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            try {
                val down = awaitFirstDown(requireUnconsumed = false)
                SoundHapticHelper.triggerHaptic(context)

                val width = size.width.toFloat()
                // Pixels per sample step across the window's windowSize-1 gaps; with width 440 and
                // windowSize 45 a step is 10px. The divisor is held at 1 or more, so a one-sample
                // window does not divide by zero.
                val stepPx = width / (windowSize - 1).coerceAtLeast(1)

                // Clamped to the last visible index, or to 0 when no samples are visible, so a
                // touch past the right end still highlights a real sample.
                val initialIndex = (down.position.x / stepPx).toInt().coerceIn(0, (visibleSamples.size - 1).coerceAtLeast(0))
                activeTouchIndex = initialIndex

                var lastX = down.position.x

                while (true) {
                    val event = awaitPointerEvent()
                    val dragged = event.changes.firstOrNull { it.pressed }
                    // No pressed pointer means the finger lifted, which ends this gesture.
                    if (dragged == null) break

                    val currentX = dragged.position.x
                    val deltaX = currentX - lastX
                    // Rounded, so a drag shorter than half a step scrolls nothing yet; lastX
                    // advances below by whole steps only, so the remainder is kept for the next move.
                    val stepsDragged = (deltaX / stepPx).roundToInt()

                    if (stepsDragged != 0) {
                        val maxOffsetFixed = (totalHistoryCount - windowSize).coerceAtLeast(0)
                        // Dragging right by 2 steps lowers the offset by 2, moving the view toward
                        // newer samples; the clamp never lets the offset go past the point where
                        // fewer than a full window of samples would remain.
                        val proposedOffset = viewOffsetFromEnd - stepsDragged
                        val newOffset = proposedOffset.coerceIn(0, maxOffsetFixed)
                        if (newOffset != viewOffsetFromEnd) {
                            viewOffsetFromEnd = newOffset
                            SoundHapticHelper.triggerHaptic(context)
                        }
                    }

                    val currentIndex = (currentX / stepPx).toInt().coerceIn(0, (visibleSamples.size - 1).coerceAtLeast(0))
                    if (activeTouchIndex != currentIndex) {
                        activeTouchIndex = currentIndex
                    }

                    // Touching near either edge keeps the graph scrolling in that direction
                    if (currentX <= 28f) {
                        autoScrollDirection = 1
                    } else if (currentX >= width - 28f) {
                        autoScrollDirection = -1
                    } else {
                        autoScrollDirection = 0
                    }

                    dragged.consume()
                    // With a 10px step, a 23px drag scrolls 2 steps and lastX moves 20px, leaving
                    // 3px to count toward the next event.
                    lastX += stepsDragged * stepPx
                }
            } finally {
                // Runs on lift and on cancellation alike, so no highlight or edge direction
                // outlives the gesture.
                activeTouchIndex = null
                autoScrollDirection = 0
            }
        }
    }
}
