package com.pririren.simplatform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Проверяет обновления при получении события и завершает
 * асинхронную обработку после окончания проверки.
 */
class AppUpdateCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive until the update callback finishes it; finish errors
        // are ignored.
        val pending = goAsync()
        AppUpdateManager.checkForUpdate(context) {
            try { pending.finish() } catch (_: Exception) {}
        }
    }
}
