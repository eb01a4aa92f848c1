/*
 * Formats byte counts as readable sizes in 1024 steps from B to TB, using Locale.US so the decimal
 * separator is a dot whatever the device language. formatBytes joins number and unit into one
 * string, while formatBytesParts uses the same thresholds and rounding but returns the number and
 * the unit as a pair.
 */
package com.pririren.simplatform

import android.content.Context
import java.util.Locale

fun formatBytes(bytes: Long, context: Context? = null): String {
    // Negative counts clamp to zero, so -5 yields "0 B".
    val v = bytes.toDouble().coerceAtLeast(0.0)

    fun two(x: Double): String = String.format(Locale.US, "%.2f", x)
    fun one(x: Double): String = String.format(Locale.US, "%.1f", x)

    return when {
        v < 1024 -> "${String.format(Locale.US, "%.0f", v)} B"

        v < 1024 * 1024 -> {
            val vv = v / 1024
            // At 100 or more in a unit the value drops to one decimal: 150000 bytes is 146.484…
            // KB, shown as "146.5 KB", while 2048 bytes shows "2.00 KB".
            if (vv >= 100) "${one(vv)} KB" else "${two(vv)} KB"
        }

        v < 1024 * 1024 * 1024 -> {
            val vv = v / (1024 * 1024)
            if (vv >= 100) "${one(vv)} MB" else "${two(vv)} MB"
        }

        v < 1024L * 1024L * 1024L * 1024L -> {
            val vv = v / (1024 * 1024 * 1024).toDouble()
            if (vv >= 100) "${one(vv)} GB" else "${two(vv)} GB"
        }

        else -> {
            val vv = v / (1024L * 1024L * 1024L * 1024L).toDouble()
            "${two(vv)} TB"
        }
    }
}

fun formatBytesParts(bytes: Long, context: Context? = null): Pair<String, String> {
    val v = bytes.toDouble().coerceAtLeast(0.0)
    fun two(x: Double): String = String.format(Locale.US, "%.2f", x)
    fun one(x: Double): String = String.format(Locale.US, "%.1f", x)

    return when {
        v < 1024 -> Pair(String.format(Locale.US, "%.0f", v), "B")
        v < 1024 * 1024 -> {
            val vv = v / 1024
            Pair(if (vv >= 100) one(vv) else two(vv), "KB")
        }
        v < 1024 * 1024 * 1024 -> {
            val vv = v / (1024 * 1024)
            Pair(if (vv >= 100) one(vv) else two(vv), "MB")
        }
        v < 1024L * 1024L * 1024L * 1024L -> {
            val vv = v / (1024 * 1024 * 1024).toDouble()
            Pair(if (vv >= 100) one(vv) else two(vv), "GB")
        }
        else -> {
            // From 1024 GB upward the value stays in TB with two decimals, however large it is.
            val vv = v / (1024L * 1024L * 1024L * 1024L).toDouble()
            Pair(two(vv), "TB")
        }
    }
}
