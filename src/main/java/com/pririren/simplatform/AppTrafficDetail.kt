/*
 * Per-UID traffic record with display name, optional icon, and foreground, background and total
 * byte counts.
 */
package com.pririren.simplatform

import android.graphics.drawable.Drawable

data class AppTrafficDetail(
    val uid: Int,
    val packageName: String?,
    val appName: String,
    val icon: Drawable?,
    val foregroundBytes: Long,
    val backgroundBytes: Long,
    val totalBytes: Long
)
