/*
 * Holds app-wide island state as observable flows and asks other overlay apps to pause or resume
 * when this app's island appears or disappears. Callers push the cutout position through
 * updateCutoutPosition and report visibility through onIslandShown and onIslandHidden. Each of
 * those two sets isPriorityActive first and then sends two broadcasts. The flag starts false and
 * the cutout starts at CENTER.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SystemIslandCoordinator {
    /**
     * Each position carries a string resource id for its display label.
     */
    enum class CutoutPosition(val stringRes: Int) {
        CENTER(R.string.cutout_center),
        LEFT(R.string.cutout_left),
        RIGHT(R.string.cutout_right),
        DEFAULT(R.string.cutout_default)
    }

    private val _cutoutPosition = MutableStateFlow(CutoutPosition.CENTER)
    val cutoutPosition: StateFlow<CutoutPosition> = _cutoutPosition.asStateFlow()

    // 本应用的岛正在显示时为 true
    private val _isPriorityActive = MutableStateFlow(false)
    val isPriorityActive: StateFlow<Boolean> = _isPriorityActive.asStateFlow()

    fun updateCutoutPosition(position: CutoutPosition) {
        _cutoutPosition.value = position
    }

    fun onIslandShown(context: Context) {
        _isPriorityActive.value = true
        broadcastToOtherIslands(context, true)
    }

    fun onIslandHidden(context: Context) {
        _isPriorityActive.value = false
        broadcastToOtherIslands(context, false)
    }

    /**
     * The hide flag picks the PAUSE or RESUME action for both receivers. One try wraps both sends,
     * so an exception from the first broadcast also skips the second one.
     */
    private fun broadcastToOtherIslands(context: Context, hide: Boolean) {
        try {
            // 波点岛（DynamicSpot）
            val actionDs = if (hide) "com.jamworks.dynamicspot.PAUSE" else "com.jamworks.dynamicspot.RESUME"
            context.sendBroadcast(Intent(actionDs).apply {
                putExtra("sender", context.packageName)
                putExtra("hide", hide)
            })

            // 超级岛（Hyper Live island）
            val actionHl = if (hide) "com.island.action.PAUSE_OVERLAY" else "com.island.action.RESUME_OVERLAY"
            context.sendBroadcast(Intent(actionHl).apply {
                putExtra("source", context.packageName)
            })
        } catch (e: Exception) { /* ignore */ }
    }
}
