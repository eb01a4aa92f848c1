/*
 * Suspends for 180 milliseconds, then passes the start and end dates to the callback.
 */
package com.pririren.simplatform

import java.util.Date
import kotlinx.coroutines.delay

suspend fun applyDateRangeAfterDelay(onApply: (Date, Date) -> Unit, start: Date, end: Date) {
    delay(180L)
    onApply(start, end)
 }
