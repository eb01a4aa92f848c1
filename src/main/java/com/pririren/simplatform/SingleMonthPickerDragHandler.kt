/*
 * Turns pointer drags over a month grid into date ranges reported through onRangeDrag. On the
 * first callback the day under the finger becomes the anchor in dragAnchorDate, and each later
 * move reports the range from the anchor to the current day. The last two callbacks clear the
 * anchor. Moves that arrive with no anchor are ignored, so a press outside a day cell reports
 * nothing. The start uses the exact lookup, while moves use the root-position resolver or the
 * clamped lookup.
 */
package com.pririren.simplatform

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import java.util.Calendar
import java.util.Date

internal class SingleMonthPickerDragHandler(
    private val context: Context,
    private val onRangeDrag: (Date, Date) -> Unit,
    private val totalWeeks: Int,
    private val firstDayOfWeek: Int,
    private val maxDaysInMonth: Int,
    private val monthCalendar: Calendar,
    private val gridWidthPx: MutableFloatState,
    private val gridHeightPx: MutableFloatState,
    private val dragAnchorDate: MutableState<Date?>,
    private val globalDateResolver: ((Offset) -> Date?)?,
    private val gridCoordinates: MutableState<LayoutCoordinates?>
) : PointerInputEventHandler {

    // getDateAtOffset — exact date under a local grid offset, null outside a day cell
    private fun getDateAtOffset(offset: Offset): Date? {
        return exactDateAtOffset(
            totalWeeks, firstDayOfWeek, maxDaysInMonth,
            monthCalendar, gridWidthPx, gridHeightPx, offset.x, offset.y
        )
    }

    // getClampedDateAtOffset — clamps local offset to grid bounds
    private fun getClampedDateAtOffset(offset: Offset): Date? {
        return clampedDateAtOffset(
            totalWeeks, firstDayOfWeek, maxDaysInMonth,
            monthCalendar, gridWidthPx, gridHeightPx, offset.x, offset.y
        )
    }

    override suspend fun PointerInputScope.invoke() {
        detectCalendarFastSlide(
            350L,
            { offset ->
                val localDate = getDateAtOffset(offset)
                // If the press lands outside a day cell, no anchor is set, and every move until
                // the next press returns early.
                if (localDate != null) {
                    SoundHapticHelper.triggerHaptic(context)
                    dragAnchorDate.value = localDate  // set anchor at finger-down position
                    onRangeDrag(localDate, localDate) // start with a single-day range
                }
            },
            onDrag@{ change ->
                val anchor = dragAnchorDate.value ?: return@onDrag
                // Resolve the pointer through the grid's root position when possible;
                // otherwise fall back to the clamped local lookup
                val coords = gridCoordinates.value
                // positionInRoot is only called on attached coordinates. The coordinates and the
                // resolver may each be null, and then the clamped local lookup is used instead.
                val date = if (coords != null && coords.isAttached && globalDateResolver != null) {
                    // For example, a grid placed at root (0, 200) with the pointer at local (40,
                    // 30) gives the global point (40, 230).
                    val global = coords.positionInRoot() + change.position
                    globalDateResolver.invoke(global)
                        ?: getClampedDateAtOffset(change.position)
                } else {
                    getClampedDateAtOffset(change.position)
                }

                // A null date from both lookups leaves the last reported range in place instead of
                // shrinking it.
                if (date != null) {
                    onRangeDrag(anchor, date)
                }
            },
            {
                // Once the anchor is null, any move callback returns early until a new press sets
                // it again.
                dragAnchorDate.value = null
            },
            {
                dragAnchorDate.value = null
            }
        )
    }
}
