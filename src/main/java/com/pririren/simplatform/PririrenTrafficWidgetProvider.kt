/*
 * Builds and refreshes a home-screen widget that shows today's and this month's traffic, the live
 * speed and the state of the current network. The system calls onUpdate for widget updates and
 * onAppWidgetOptionsChanged when a widget is resized, and both hand each widget id to
 * updateWidgetView. updateWidgetView reads SIM data and traffic through SIMHelper, the default
 * network through ConnectivityManager, and speeds from TrafficService, then formats the values
 * into a new RemoteViews and pushes it to the widget. The refresh button sends
 * ACTION_REFRESH_WIDGET back to this same provider. onReceive answers it with haptic feedback and
 * triggerUpdate, which loops back into onUpdate for every placed widget.
 */
package com.pririren.simplatform

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Locale

class PririrenTrafficWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Custom action for the refresh button. The refresh intent names this class explicitly, so
         * the broadcast arrives at onReceive here.
         */
        const val ACTION_REFRESH_WIDGET = "com.pririren.simplatform.action.WIDGET_REFRESH"

        /**
         * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast that carries every widget id
         * currently placed for this provider. The base AppWidgetProvider.onReceive passes it on to
         * onUpdate, so all instances are redrawn, not only the one that was tapped. If no widget
         * is placed, the id array is empty and onUpdate does nothing.
         */
        fun triggerUpdate(context: Context) {
            val intent = Intent(context, PririrenTrafficWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(context, PririrenTrafficWidgetProvider::class.java)
                )
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }

        /**
         * Builds a fresh RemoteViews on each call, and updateAppWidget replaces the widget's
         * previous view with it. For that reason every optional view is set to VISIBLE or GONE on
         * each call rather than only when it changes.
         */
        private fun updateWidgetView(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            options: Bundle?
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_traffic_layout)

            // Setup click listeners
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // PendingIntents are matched without comparing extras, so each page index gets its own
            // request code. If two different pages shared a code, FLAG_UPDATE_CURRENT would let
            // the last page_index written win for both. Cards that share a code (101 or 103) also
            // share the same page, so they stay consistent.
            views.setOnClickPendingIntent(
                R.id.widget_app_title,
                createNavPendingIntent(context, pendingFlags, 101, 0)
            )

            views.setOnClickPendingIntent(
                R.id.widget_today_card,
                createNavPendingIntent(context, pendingFlags, 103, 3)
            )

            views.setOnClickPendingIntent(
                R.id.widget_month_card,
                createNavPendingIntent(context, pendingFlags, 103, 3)
            )

            views.setOnClickPendingIntent(
                R.id.widget_speed_card,
                createNavPendingIntent(context, pendingFlags, 102, 2)
            )

            views.setOnClickPendingIntent(
                R.id.widget_network_card,
                createNavPendingIntent(context, pendingFlags, 101, 0)
            )

            // Manual Refresh action
            val refreshIntent = Intent(context, PririrenTrafficWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_WIDGET
            }
            // Broadcast PendingIntent for the refresh button. It is kept apart from the activity
            // intents above by its own request code and action.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                1002,
                refreshIntent,
                pendingFlags
            )
            views.setOnClickPendingIntent(R.id.widget_refresh_btn, refreshPendingIntent)

            // Collect network state and traffic usage
            var connectionBadge = "Mobile"
            // These defaults are what the widget shows when there is no SIM or when the lookup
            // below throws.
            var simSlotLabel = "SIM"
            var networkMccMnc = ""
            var roamingStatus = context.getString(R.string.widget_roaming_off)
            var isConnectedOnline = false
            var isWifiOnline = false

            var usageToday = 0L
            var usageTodayDown = 0L
            var usageTodayUp = 0L

            var wifiThisMonth = 0L
            var cellularThisMonth = 0L
            var usageMonthTotal = 0L

            // If anything in here throws, the values already assigned are kept. For example, if
            // getSimUsage fails, the Wi-Fi figures stay, but usageMonthTotal stays 0 because it is
            // only summed at the end.
            try {
                val simHelper = SIMHelper(context)
                val activeSimCards = simHelper.getActiveSims()
                val dataSubId = simHelper.getActiveDataSubscriptionId()
                // Picks the SIM whose subscription id matches the data subscription, then any SIM
                // flagged data-active, then the first one. The result is null only when the list
                // is empty.
                val activeSim = activeSimCards.find { it.subscriptionId == dataSubId }
                    ?: activeSimCards.find { it.isDataActive }
                    ?: activeSimCards.firstOrNull()

                // Reconcile live connection state
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val defaultNetwork = connectivityManager.activeNetwork
                val caps = connectivityManager.getNetworkCapabilities(defaultNetwork)
                // Any default network that reports capabilities counts as online, whatever its
                // transport. Wi-Fi is tracked separately to choose which source feeds the "today"
                // card.
                isConnectedOnline = caps != null
                isWifiOnline = caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)

                // Compute the time ranges for today and the current month
                val now = Calendar.getInstance()
                val currentMillis = now.timeInMillis

                // Midnight reset
                now.set(Calendar.HOUR_OF_DAY, 0)
                now.set(Calendar.MINUTE, 0)
                now.set(Calendar.SECOND, 0)
                now.set(Calendar.MILLISECOND, 0)
                val midnightMillis = now.timeInMillis

                // Monthly start dates
                now.set(Calendar.DAY_OF_MONTH, 1)
                val startOfMonthMillis = now.timeInMillis

                // Query Wi-Fi traffic for today and this month
                val wifiUsageToday = simHelper.getWifiTraffic(midnightMillis, currentMillis)
                val wifiUsageMonth = simHelper.getWifiTraffic(startOfMonthMillis, currentMillis)

                // Monthly Wi-Fi usage always counts toward the month total. Today's Wi-Fi figure
                // is shown only while Wi-Fi is the current transport.
                wifiThisMonth = wifiUsageMonth.rxBytes + wifiUsageMonth.txBytes

                // The today card shows only the current transport's traffic: Wi-Fi here, otherwise
                // SIM traffic further down. If the device is offline on Wi-Fi terms and no SIM is
                // found, it stays 0.
                if (isWifiOnline) {
                    connectionBadge = "Wi-Fi"

                    usageTodayDown = wifiUsageToday.rxBytes
                    usageTodayUp = wifiUsageToday.txBytes
                    usageToday = usageTodayDown + usageTodayUp
                }

                if (activeSim != null) {
                    // The carrier falls back to displayName. If both are blank, the badge uses the
                    // slot label instead, and slot index 0 shows as "SIM 1".
                    val carrier = activeSim.carrierName.ifBlank { activeSim.displayName }
                    val netType = activeSim.networkType.ifBlank { "LTE" }

                    simSlotLabel = "SIM ${activeSim.slotIndex + 1}"
                    if (!isWifiOnline) {
                        connectionBadge = if (carrier.isNotBlank()) "$carrier • $netType" else "$simSlotLabel • $netType"
                    }

                    // MCC-MNC is set only when both parts are present. Otherwise it stays empty,
                    // so the network subtitle shows just the roaming status.
                    networkMccMnc = if (activeSim.mcc.isNotBlank() && activeSim.mnc.isNotBlank()) {
                        "${activeSim.mcc}-${activeSim.mnc}"
                    } else ""

                    roamingStatus = if (activeSim.isRoaming) context.getString(R.string.widget_roaming_on) else context.getString(R.string.widget_roaming_off)

                    // Query active SIM usage snapshots
                    val usageTodaySim = simHelper.getSimUsage(activeSim.subscriptionId, midnightMillis, currentMillis)
                    val usageMonthSim = simHelper.getSimUsage(activeSim.subscriptionId, startOfMonthMillis, currentMillis)

                    // Both halves of each usage pair are added together. For example, rx values of
                    // 100 and 50 give 150 bytes down.
                    val simDownToday = usageTodaySim.first.rxBytes + usageTodaySim.second.rxBytes
                    val simUpToday = usageTodaySim.first.txBytes + usageTodaySim.second.txBytes
                    val totalSimToday = simDownToday + simUpToday

                    val simDownMonth = usageMonthSim.first.rxBytes + usageMonthSim.second.rxBytes
                    val simUpMonth = usageMonthSim.first.txBytes + usageMonthSim.second.txBytes

                    cellularThisMonth = simDownMonth + simUpMonth

                    if (!isWifiOnline) {
                        usageTodayDown = simDownToday
                        usageTodayUp = simUpToday
                        usageToday = totalSimToday
                    }
                }
                // The month total is Wi-Fi plus the chosen SIM's cellular traffic only; other SIMs
                // are not counted.
                usageMonthTotal = wifiThisMonth + cellularThisMonth
            } catch (e: Exception) {
                // Keep the values gathered so far
            }

            // Format current active speeds from the global service monitor
            val downloadSpeed = TrafficService.currentSmoothedSpeed
            // Speeds are read as they stand in TrafficService, not measured here. Zero or negative
            // values show as "0 KB/s".
            val uploadSpeed = TrafficService.currentSmoothedUploadSpeed

            val downloadStr = when {
                downloadSpeed > 0 -> "↓ ${formatBytes(downloadSpeed)}/s"
                else -> "↓ 0 KB/s"
            }
            val uploadStr = when {
                uploadSpeed > 0 -> "↑ ${formatBytes(uploadSpeed)}/s"
                else -> "↑ 0 KB/s"
            }

            // Bind metrics
            views.setTextViewText(R.id.widget_carrier_badge, connectionBadge)

            // The network value text further down uses the same two colors for the online and
            // offline states.
            val statusDotColor = if (isConnectedOnline) 0xFF10B981.toInt() else 0xFFEF4444.toInt()
            views.setTextColor(R.id.widget_status_dot, statusDotColor)

            // Use Russian labels if either the system or the default locale is Russian
            val currentSystemLang = try {
                // Resources.getSystem gives the device-wide locale, while Locale.getDefault gives
                // this process's default, which is also the fallback if the first lookup throws.
                // Russian labels are used if either one is "ru".
                val systemLocales = Resources.getSystem().configuration.locales
                systemLocales.get(0).language
            } catch (e: Exception) {
                Locale.getDefault().language
            }
            val appDefLang = Locale.getDefault().language
            val isRuLang = appDefLang == "ru" || currentSystemLang == "ru"

            views.setTextViewText(R.id.widget_today_value, formatBytes(usageToday))
            // The breakdown uses the compact formatter with localized unit labels, while the
            // headline values use formatBytes.
            views.setTextViewText(R.id.widget_today_sub, "↓ ${formatBytesCompact(usageTodayDown, isRuLang)} • ↑ ${formatBytesCompact(usageTodayUp, isRuLang)}")

            views.setTextViewText(R.id.widget_speed_value, downloadStr)
            views.setTextViewText(R.id.widget_speed_sub, uploadStr)

            val cellularLabelShort = if (isRuLang) "Моб" else "Mob"
            views.setTextViewText(R.id.widget_month_value, formatBytes(usageMonthTotal))
            views.setTextViewText(R.id.widget_month_sub, "Wi-Fi: ${formatBytesCompact(wifiThisMonth, isRuLang)} • $cellularLabelShort: ${formatBytesCompact(cellularThisMonth, isRuLang)}")

            val statusTitle = if (isConnectedOnline) context.getString(R.string.widget_online) else context.getString(R.string.widget_offline)
            val netTitle = if (isWifiOnline) "Wi-Fi • $statusTitle" else "$simSlotLabel • $statusTitle"
            val netSub = if (networkMccMnc.isNotBlank()) "$roamingStatus • $networkMccMnc" else roamingStatus

            views.setTextViewText(R.id.widget_network_value, netTitle)
            views.setTextColor(R.id.widget_network_value, if (isConnectedOnline) 0xFF10B981.toInt() else 0xFFEF4444.toInt())
            views.setTextViewText(R.id.widget_network_sub, netSub)

            // Hide parts of the layout on small widget sizes
            val minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 130) ?: 130
            val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 240) ?: 240

            // For example, a minimum height of 80 hides the secondary row.
            if (minHeight < 90) {
                views.setViewVisibility(R.id.widget_secondary_row, android.view.View.GONE)
            } else {
                views.setViewVisibility(R.id.widget_secondary_row, android.view.View.VISIBLE)
            }

            // For example, a width of 170 hides the speed and network cards along with their
            // spacers, so the remaining cards can fill the row.
            if (minWidth < 180) {
                views.setViewVisibility(R.id.widget_speed_card, android.view.View.GONE)
                views.setViewVisibility(R.id.widget_cards_spacer1, android.view.View.GONE)
                views.setViewVisibility(R.id.widget_network_card, android.view.View.GONE)
                views.setViewVisibility(R.id.widget_cards_spacer2, android.view.View.GONE)
            } else {
                views.setViewVisibility(R.id.widget_speed_card, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.widget_cards_spacer1, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.widget_network_card, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.widget_cards_spacer2, android.view.View.VISIBLE)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Opens MainActivity on the page given in the "page_index" extra. NEW_TASK is required
         * when starting an activity from a widget context. CLEAR_TOP clears any activities above
         * an existing MainActivity so that it handles the intent.
         */
        private fun createNavPendingIntent(context: Context, flags: Int, requestCode: Int, pageIndex: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("page_index", pageIndex)
            }
            return PendingIntent.getActivity(context, requestCode, intent, flags)
        }

        /**
         * Negative input is clamped to 0. Below 10 of a unit it shows one decimal, from 10 up it
         * shows a whole number. For example, 5,242,880 bytes becomes "5.0 MB" and 52,428,800
         * becomes "50 MB". Locale.US keeps the decimal point a dot, and the byte label "B" is not
         * localized.
         */
        private fun formatBytesCompact(bytes: Long, isRu: Boolean = false): String {
            val b = bytes.toDouble().coerceAtLeast(0.0)
            val kbLab = if (isRu) "КБ" else "KB"
            val mbLab = if (isRu) "МБ" else "MB"
            val gbLab = if (isRu) "ГБ" else "GB"
            val tbLab = if (isRu) "ТБ" else "TB"
            return when {
                b < 1024.0 -> "%.0f B".format(Locale.US, b)
                b < 1024.0 * 1024.0 -> "%.0f %s".format(Locale.US, b / 1024.0, kbLab)
                b < 10.0 * 1024.0 * 1024.0 -> "%.1f %s".format(Locale.US, b / (1024.0 * 1024.0), mbLab)
                b < 1024.0 * 1024.0 * 1024.0 -> "%.0f %s".format(Locale.US, b / (1024.0 * 1024.0), mbLab)
                b < 10.0 * 1024.0 * 1024.0 * 1024.0 -> "%.1f %s".format(Locale.US, b / (1024.0 * 1024.0 * 1024.0), gbLab)
                b < 1024.0 * 1024.0 * 1024.0 * 1024.0 -> "%.0f %s".format(Locale.US, b / (1024.0 * 1024.0 * 1024.0), gbLab)
                else -> "%.1f %s".format(Locale.US, b / (1024.0 * 1024.0 * 1024.0 * 1024.0), tbLab)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Stored options are read for each id so the size rules apply on periodic and manual
            // updates too.
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            updateWidgetView(context, appWidgetManager, appWidgetId, options)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws at once with the new size so that cards are hidden or shown to match the resized
        // widget.
        updateWidgetView(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so the standard widget actions reach onUpdate. The custom refresh
        // action is not one of them and is handled only below.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH_WIDGET) {
            // Haptic feedback on refresh
            SoundHapticHelper.triggerHaptic(context)

            // Perform instant updates
            triggerUpdate(context)
        }
    }
}
