/*
 * Pairs received and transmitted byte counts as one immutable value.
 */
package com.pririren.simplatform

data class TrafficStatsData(
    val rxBytes: Long,
    val txBytes: Long
)
