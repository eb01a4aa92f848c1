package com.pririren.simplatform

import androidx.compose.runtime.MutableFloatState
import java.util.Calendar
import java.util.Date

// Month-grid math of the range picker: the grid is 7 columns by totalWeeks rows over its pixel
// size; its first cell is the weekday firstDayOfWeek, so the month's day 1 sits after
// (weekday of day 1 - firstDayOfWeek) mod 7 leading empty cells.

/**
 * The day under the local grid offset ([x], [y] in px), or null when the offset is outside the
 * grid, on an empty cell, or the grid has no size yet.
 */
internal fun exactDateAtOffset(
    totalWeeks: Int,
    firstDayOfWeek: Int,
    maxDaysInMonth: Int,
    monthCalendar: Calendar,
    gridWidthPx: MutableFloatState,
    gridHeightPx: MutableFloatState,
    x: Float,
    y: Float
): Date? {
    val width = gridWidthPx.floatValue
    val height = gridHeightPx.floatValue
    if (width <= 0f || height <= 0f || totalWeeks <= 0) return null
    if (x < 0f || y < 0f || x >= width || y >= height) return null
    val day = dayNumberAt(totalWeeks, firstDayOfWeek, monthCalendar, width, height, x, y)
    if (day !in 1..maxDaysInMonth) return null
    return dateOfDay(monthCalendar, day)
}

/**
 * The day under the offset after clamping it into the grid; an empty cell gives the nearest day
 * of the month (day 1 before the month starts, the last day after it ends). Null only while the
 * grid has no size.
 */
internal fun clampedDateAtOffset(
    totalWeeks: Int,
    firstDayOfWeek: Int,
    maxDaysInMonth: Int,
    monthCalendar: Calendar,
    gridWidthPx: MutableFloatState,
    gridHeightPx: MutableFloatState,
    x: Float,
    y: Float
): Date? {
    val width = gridWidthPx.floatValue
    val height = gridHeightPx.floatValue
    if (width <= 0f || height <= 0f || totalWeeks <= 0 || maxDaysInMonth <= 0) return null
    val cx = x.coerceIn(0f, width - 0.5f)
    val cy = y.coerceIn(0f, height - 0.5f)
    val day = dayNumberAt(totalWeeks, firstDayOfWeek, monthCalendar, width, height, cx, cy)
    return dateOfDay(monthCalendar, day.coerceIn(1, maxDaysInMonth))
}

// Day number (1-based, may fall outside the month) of the cell holding an offset inside the grid.
private fun dayNumberAt(
    totalWeeks: Int,
    firstDayOfWeek: Int,
    monthCalendar: Calendar,
    width: Float,
    height: Float,
    x: Float,
    y: Float
): Int {
    val col = (x / (width / 7f)).toInt().coerceIn(0, 6)
    val row = (y / (height / totalWeeks)).toInt().coerceIn(0, totalWeeks - 1)
    val firstWeekday = (monthCalendar.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        .get(Calendar.DAY_OF_WEEK)
    val leadingCells = (firstWeekday - firstDayOfWeek + 7) % 7
    return row * 7 + col - leadingCells + 1
}

private fun dateOfDay(monthCalendar: Calendar, day: Int): Date =
    (monthCalendar.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, day) }.time
