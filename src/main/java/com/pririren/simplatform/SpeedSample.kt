/*
 * Bundles a timestamp, a speed and a running byte total into one immutable value.
 */
package com.pririren.simplatform

data class SpeedSample(
    val timestamp: Long,
    val speedBps: Long,
    val totalBytes: Long
)
