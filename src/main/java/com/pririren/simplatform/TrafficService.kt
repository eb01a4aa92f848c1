/*
 * Runs a foreground service that shows live download and upload speed in a notification whose
 * small icon is the rendered download speed, and alerts when today's Wi-Fi, mobile or roaming
 * usage reaches a configured limit. onCreate starts three coroutine loops in serviceScope: an IO
 * loop refreshes today's usage totals into volatile caches every 10 seconds and checks limits, a
 * main-thread loop turns TrafficStats byte counters into smoothed speeds every second and re-posts
 * the notification only when its text or icon changes, and an IO loop calls the update check every
 * 15 minutes. A network callback also triggers the update check and stores the current Wi-Fi SSID.
 * The "show_speed" preference is checked on every start command and every tick, and the service
 * stops itself when it is false; onDestroy cancels the loops and unregisters the callback.
 */
package com.pririren.simplatform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.TrafficStats
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TrafficService : Service() {

    private lateinit var networkStatsManager: NetworkStatsManager
    private lateinit var simHelper: SIMHelper
    /**
     * One scope holds all loops, so the single cancel in onDestroy stops them; a launch that names
     * no dispatcher runs on the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    private val CHANNEL_ID = "TrafficSpeedChannel_v9"
    private val ALERT_CHANNEL_ID = "DataLimitAlertChannel_v7"

    private lateinit var connectivityManager: android.net.ConnectivityManager
    /** The callback registered in onCreate; onDestroy unregisters it. */
    private var registeredNetworkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    /**
     * Keyed by the id built in checkDataLimit (subscription id for Mobile, subscription id + 100
     * for Roaming, -1 for Wi-Fi), holding the limit in MB already alerted on. A limit therefore
     * fires once, until usage drops below it or the limit value changes. Only the 10-second IO
     * loop touches this map.
     */
    private val lastNotifiedLimit = mutableMapOf<Int, Long>()
    
    // Опрос данных
    @Volatile private var cachedTodayWifi: Long = 0
    @Volatile private var cachedTotalMobileToday: Long = 0
    @Volatile private var cachedTotalRoamingToday: Long = 0
    @Volatile private var cachedActiveSimName: String = "Mobile"

    /**
     * Byte counters and time from the previous tick; speed is the counter difference divided by
     * the elapsed time. A lastRxTotal of 0 means there is no usable baseline, and the tick skips
     * the speed calculation.
     */
    private var lastRxTotal: Long = 0
    private var lastTxTotal: Long = 0
    private var lastUpdateTime = 0L
    /**
     * Moving-average state in bytes per second; a value of exactly 0 means no history, so the next
     * sample is taken unchanged.
     */
    private var smoothedSpeed: Long = 0L 
    private var smoothedUploadSpeed: Long = 0L 
    /**
     * Reused on every tick until the icon text changes, so the bitmap is not re-rendered each
     * second.
     */
    private var cachedSpeedIcon: android.graphics.Bitmap? = null
    /**
     * Last icon text and notification text shown; each tick compares against them to decide
     * whether to redraw or re-post.
     */
    private var lastRenderedIconText = ""
    private var lastRenderedContent = ""

    companion object {
        const val TRAFFIC_NOTIFICATION_ID = 1
        /**
         * Set by refreshOrder and read and cleared by the next tick, which then rebuilds the icon
         * and re-posts even when nothing changed.
         */
        @Volatile var forceRedraw = false
        /**
         * Copies of the smoothed speeds, written on every tick that computes a speed so other code
         * can read them without binding to the service.
         */
        var currentSmoothedSpeed: Long = 0L
            internal set
        var currentSmoothedUploadSpeed: Long = 0L
            internal set
        /**
         * Sets the flag before starting the service; on a running service startService only
         * delivers onStartCommand, and the redraw itself happens at the next one-second tick. Any
         * exception from startService is swallowed, leaving the flag set.
         */
        fun refreshOrder(context: Context) {
            forceRedraw = true
            try { context.startService(Intent(context, TrafficService::class.java)) } catch(_: Exception) {}
        }
        /**
         * Last meter notification built by createNotification; limit alerts are built elsewhere
         * and never stored here.
         */
        @Volatile var lastNotification: android.app.Notification? = null
            internal set
    }
    
    override fun onCreate() {
        super.onCreate()
        networkStatsManager = getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        simHelper = SIMHelper(this)
        
        createNotificationChannel()
        
        // Baseline taken before the first tick so that tick, one second later, can already compute
        // a speed. If the counters are unsupported (TrafficStats returns -1) or 0, the tick's
        // lastRxTotal > 0 check keeps it from computing speeds.
        lastRxTotal = TrafficStats.getTotalRxBytes()
        lastTxTotal = TrafficStats.getTotalTxBytes()
        lastUpdateTime = System.currentTimeMillis()
        
        cachedSpeedIcon = createSpeedIcon(0)
        // Seeds the last icon text that each tick compares against before re-rendering the icon.
        lastRenderedIconText = if (Locale.getDefault().language == "ru") "0КБ" else "0KB"

        val initialNotification = createNotification("Pririren Traffic Platform", "Speed: 0 KB/s\nService active", cachedSpeedIcon)
        // On UPSIDE_DOWN_CAKE and later, startForeground takes a foreground service type, here the
        // special-use type; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(TRAFFIC_NOTIFICATION_ID, initialNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(TRAFFIC_NOTIFICATION_ID, initialNotification)
        }
        
        // 1. Исторические данные: IO (Раз в 10 секунд)
        serviceScope.launch(Dispatchers.IO) {
            // Runs the query immediately and then every 10 seconds, so the usage line shows zeros
            // until the first query finishes.
            while (isActive) {
                queryHistoricalUsageStats()
                delay(10000) 
            }
        }

        // 2. Спидометр: Main (1 раз в секунду)
        serviceScope.launch(Dispatchers.Main) {
            // The delay comes first so that time has passed since the baseline taken in onCreate
            // before the first speed is computed.
            while (isActive) {
                delay(1000) 
                updateSpeedAndNotification()
            }
        }

        // 3. Проверка обновлений (фоновый пинг раз в 15 минут)
        serviceScope.launch(Dispatchers.IO) {
            // Первая проверка через 5 секунд после старта
            delay(5000)
            // First check 5 seconds after start, then every 15 minutes; checks from the network
            // callbacks run independently, so two checks can come close together.
            while (isActive) {
                // Вызываем проверку обновлений
                AppUpdateManager.checkForUpdate(applicationContext)
                
                // Спим 15 минут до следующей проверки
                delay(15 * 60 * 1000L)
            }
        }

        // 4. Слушаем возврат интернета
        try {
            // Matches any network with internet capability; onAvailable fires for each such
            // network as it connects.
            val networkRequest = android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            
            val networkCallback = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // Интернет включился
                    AppUpdateManager.checkForUpdate(applicationContext)
                }
            }

            // On S and later, FLAG_INCLUDE_LOCATION_INFO makes transportInfo carry the Wi-Fi SSID.
            // If that registration throws SecurityException, the plain callback is registered
            // instead, which only triggers the update check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    val wifiInfoCallback = object : android.net.ConnectivityManager.NetworkCallback(android.net.ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                        override fun onAvailable(network: android.net.Network) {
                            AppUpdateManager.checkForUpdate(applicationContext)
                        }
                        override fun onCapabilitiesChanged(network: android.net.Network, caps: android.net.NetworkCapabilities) {
                            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                                // WifiInfo returns the SSID wrapped in double quotes, so they are
                                // stripped; "\"Home\"" becomes Home. Blank names, the "<unknown
                                // ssid>" placeholder and "0x" are not stored, so they never
                                // overwrite a real last-known name.
                                val ssid = (caps.transportInfo as? android.net.wifi.WifiInfo)?.ssid?.trim()?.removeSurrounding("\"")
                                if (!ssid.isNullOrBlank() && !ssid.equals("<unknown ssid>", true) && !ssid.equals("0x", true)) {
                                    getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE)
                                        .edit().putString("last_known_wifi_ssid", ssid).apply()
                                }
                            }
                        }
                    }
                    connectivityManager.registerNetworkCallback(networkRequest, wifiInfoCallback)
                    // Kept so onDestroy unregisters exactly the callback that was registered.
                    registeredNetworkCallback = wifiInfoCallback
                } catch (_: SecurityException) {
                    connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
                    registeredNetworkCallback = networkCallback
                }
            } else {
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
                registeredNetworkCallback = networkCallback
            }
        } catch (e: Exception) {}
    }
    
    /**
     * Runs on every start, including each refreshOrder. START_STICKY asks the system to recreate
     * the service after killing it; when "show_speed" is off the service stops and returns
     * START_NOT_STICKY so it is not recreated.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("show_speed", true)) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Reads usage from local midnight to now through SIMHelper, updates the caches and checks all
     * three limits. Only the SIM whose subscription id equals the active data subscription is
     * counted; with no match, the mobile and roaming caches and SIM name keep their previous
     * values. Any exception is swallowed, so the caches may be partly updated and the widget is
     * not triggered for that round.
     */
    private fun queryHistoricalUsageStats() {
        val endTime = System.currentTimeMillis()
        // Uses the default time zone; at 14:30 local time, startTime is today at 00:00:00.000, so
        // totals reset each local day.
        val startCalendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startTime = startCalendar.timeInMillis

        try {
            val wifiToday = simHelper.getWifiTraffic(startTime, endTime)
            cachedTodayWifi = wifiToday.rxBytes + wifiToday.txBytes

            // СИНХРОНИЗАЦИЯ: Берем СТРОГО ту СИМ, которая выбрана в настройках для интернета
            val activeSims = simHelper.getActiveSims()
            val dataSubId = simHelper.getActiveDataSubscriptionId()
            
            val activeDataSim = activeSims.find { it.subscriptionId == dataSubId }
            
            if (activeDataSim != null) {
                cachedActiveSimName = activeDataSim.carrierName
                val pair = simHelper.getSimUsage(activeDataSim.subscriptionId, startTime, endTime)
                cachedTotalMobileToday = pair.first.rxBytes + pair.first.txBytes
                cachedTotalRoamingToday = pair.second.rxBytes + pair.second.txBytes

                // Limit keys are per SIM, built by getSimPrefKey from ICCID, slot and subscription
                // id, while the Wi-Fi limit uses one fixed key.
                val mobileLimitKey = getSimPrefKey(activeDataSim.iccid, activeDataSim.slotIndex, activeDataSim.subscriptionId, "data_limit_mobile")
                val roamingLimitKey = getSimPrefKey(activeDataSim.iccid, activeDataSim.slotIndex, activeDataSim.subscriptionId, "data_limit_roaming")
                
                checkDataLimit(cachedTotalMobileToday, mobileLimitKey, activeDataSim, "Mobile")
                checkDataLimit(cachedTotalRoamingToday, roamingLimitKey, activeDataSim, "Roaming")
            }

            // The Wi-Fi limit is checked even when no active data SIM was found.
            checkDataLimit(cachedTodayWifi, "data_limit_wifi", null, "Wi-Fi")

            // Сигнализируем виджету об обновлении ПОСЛЕ получения данных
            PririrenTrafficWidgetProvider.triggerUpdate(this)
        } catch (_: Exception) {}
    }

    /**
     * One tick on the main thread: computes speeds from the counter deltas, builds the two-line
     * text from the cached usage values and re-posts the meter notification only when something
     * visible changed or a redraw was forced.
     */
    private fun updateSpeedAndNotification() {
        val prefs = getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE)
        // Checked every tick, so turning the preference off stops the service within about a
        // second even if no start command arrives.
        if (!prefs.getBoolean("show_speed", true)) {
            stopSelf()
            return
        }

        val now = System.currentTimeMillis()
        val currentRx = TrafficStats.getTotalRxBytes()
        val currentTx = TrafficStats.getTotalTxBytes()

        if (lastRxTotal > 0 && lastUpdateTime > 0) {
            // Elapsed time in seconds as a double; 1250 ms gives 1.25.
            val timeDiff = (now - lastUpdateTime) / 1000.0
            if (timeDiff > 0) {
                // Clamped at 0 so a drop in the counters yields zero speed rather than a negative
                // one.
                val rawRxSpeed = (currentRx - lastRxTotal).coerceAtLeast(0L)
                val rawTxSpeed = (currentTx - lastTxTotal).coerceAtLeast(0L)
                
                // Bytes per second; 2,000,000 bytes over 1.25 s gives 1,600,000.
                val instantRxSpeed = (rawRxSpeed / timeDiff).toLong()
                val instantTxSpeed = (rawTxSpeed / timeDiff).toLong()
                
                // СГЛАЖИВАНИЕ (EMA)
                smoothedSpeed = if (smoothedSpeed == 0L) instantRxSpeed else (instantRxSpeed * 0.7 + smoothedSpeed * 0.3).toLong()
                // Same weighting as the download line above, 70% new sample and 30% previous: new
                // 1000 and previous 500 give 850. If the smoothed value ever reaches exactly 0,
                // the next raw sample replaces it outright.
                smoothedUploadSpeed = if (smoothedUploadSpeed == 0L) instantTxSpeed else (instantTxSpeed * 0.7 + smoothedUploadSpeed * 0.3).toLong()
                
                currentSmoothedSpeed = smoothedSpeed
                currentSmoothedUploadSpeed = smoothedUploadSpeed
                
                val speedLine = "Speed: ↓ ${formatBytes(smoothedSpeed)}/s   ↑ ${formatBytes(smoothedUploadSpeed)}/s"

                // Используем КЭШИРОВАННЫЕ значения, а не тяжелые запросы!
                val simLabel = if (cachedTotalRoamingToday > 0) {
                    "$cachedActiveSimName: ${formatBytes(cachedTotalMobileToday)} (R: ${formatBytes(cachedTotalRoamingToday)})"
                } else {
                    "$cachedActiveSimName: ${formatBytes(cachedTotalMobileToday)}"
                }
                val usageLine = "Wi-Fi: ${formatBytes(cachedTodayWifi)}   |   $simLabel"
                val newContentText = "$speedLine\n$usageLine"

                // Only the download speed goes into the icon; upload appears in the text alone.
                val (valStr, unitStr) = formatSpeedForIcon(smoothedSpeed)
                val newIconText = valStr + unitStr
                
                // Comparing formatted strings means the icon is redrawn only when its rounded
                // value changes; 4.81 MB and 4.84 MB both render as 4.8.
                val iconChanged = newIconText != lastRenderedIconText
                val contentChanged = newContentText != lastRenderedContent
                
                // Принудительная перерисовка по запросу (refreshOrder)
                val isForced = forceRedraw
                // Read once and cleared so one refreshOrder causes one forced redraw.
                if (isForced) forceRedraw = false

                if (iconChanged || isForced || cachedSpeedIcon == null) {
                    cachedSpeedIcon = createSpeedIcon(smoothedSpeed)
                    lastRenderedIconText = newIconText
                }

                // ОБНОВЛЯЕМ ТОЛЬКО ПРИ РЕАЛЬНЫХ ИЗМЕНЕНИЯХ (или форсированно)
                if (iconChanged || contentChanged || isForced) {
                    // Posting with TRAFFIC_NOTIFICATION_ID replaces the foreground notification in
                    // place; unchanged text skips the rebuild and notify entirely.
                    lastRenderedContent = newContentText
                    val notification = createNotification(getString(R.string.traffic_notif_title), newContentText, cachedSpeedIcon)
                    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    manager.notify(TRAFFIC_NOTIFICATION_ID, notification)
                }
            }
        }

        // Baseline updated on every tick, even when the guard skipped the calculation, so the
        // following tick has a fresh reference.
        lastRxTotal = currentRx
        lastTxTotal = currentTx
        lastUpdateTime = now
    }

    /**
     * The limit is stored as a string of MB; a missing, non-numeric, zero or negative value
     * disables the check. With limit "500", 524,288,000 bytes is 500 MB, so it alerts once and
     * records 500; later polls at or above 500 stay silent until usage drops below or the limit
     * changes.
     */
    private fun checkDataLimit(totalUsedBytes: Long, limitKey: String, sim: SimData?, type: String) {
        val prefs = getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE)
        val limitMb = prefs.getString(limitKey, "0")?.toLongOrNull() ?: 0L
        if (limitMb <= 0) return

        // Integer division gives whole MiB, rounding down: 524,287,999 bytes gives 499.
        val usedMb = totalUsedBytes / 1048576
        // Используем стандартные ID для Global, но настоящий SubID для Mobile
        val uniqueId = when(type) {
            "Mobile" -> sim?.subscriptionId ?: -2
            "Roaming" -> sim?.let { it.subscriptionId + 100 } ?: -3 // Добавляем смещение, чтобы не пересекалось с Mobile ID
            else -> -1
        }
        
        val lastAlert = lastNotifiedLimit[uniqueId] ?: 0L
        // Fires when usage is at or over the limit and this exact limit has not yet alerted for
        // this id; setting a new limit that is already exceeded alerts again.
        if (usedMb >= limitMb && limitMb != lastAlert) {
            autoOpenSimSettings()
            sendLimitNotification(sim, limitMb, totalUsedBytes, type)
            lastNotifiedLimit[uniqueId] = limitMb
        } else if (usedMb < limitMb) {
            lastNotifiedLimit.remove(uniqueId)
        }
    }

    /**
     * Opens the network operator settings screen, or wireless settings when nothing resolves it;
     * if either start throws, the general settings screen is opened instead.
     */
    private fun autoOpenSimSettings() {
        try {
            val intent = Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                val wifi = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                startActivity(wifi)
            }
        } catch (e: Exception) {
            val fallback = Intent(Settings.ACTION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            startActivity(fallback)
        }
    }

    /**
     * Posts a high-priority alert for one limit; tapping it opens operator settings, or wireless
     * settings when the operator screen does not resolve.
     */
    private fun sendLimitNotification(sim: SimData?, limitMb: Long, totalUsedBytes: Long, type: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        
        val intent = Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent.resolveActivity(packageManager) == null) {
            intent.action = Settings.ACTION_WIRELESS_SETTINGS
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        
        val usedStr = formatBytes(totalUsedBytes, this)
        // Limits of 1024 MB or more are shown in GB: 2048 gives "2 GB", 1536 gives "1.50 GB";
        // below that, 700 gives "700 MB".
        val limitStr = if (limitMb >= 1024) {
            val gb = limitMb / 1024.0
            if (gb % 1.0 == 0.0) "${gb.toInt()} GB" else String.format(Locale.US, "%.2f GB", gb)
        } else {
            "${limitMb} MB"
        }
        
        val title = getString(R.string.traffic_limit_hit_title, type, limitStr)
        // The message names the SIM's carrier for mobile and roaming alerts, and the type string
        // for Wi-Fi where no SIM is passed.
        val text = if (sim != null) {
            getString(R.string.traffic_limit_hit_msg, usedStr, limitStr, sim.carrierName)
        } else {
            getString(R.string.traffic_limit_hit_msg, usedStr, limitStr, type)
        }
        
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setGroup("com.pririren.simplatform.LIMIT_ALERTS")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
            
        // Fixed ids per type, distinct from TRAFFIC_NOTIFICATION_ID 1 so an alert never replaces
        // the meter; a later alert of the same type replaces the earlier one, even for another
        // SIM.
        val notifId = when(type) {
            "Mobile" -> 100
            "Roaming" -> 200
            else -> 90
        }
        manager.notify(notifId, notification)
    }

    /**
     * Builds the silent, ongoing meter notification that opens MainActivity on tap, and stores it
     * in lastNotification before returning it.
     */
    private fun createNotification(title: String, content: String, speedIcon: android.graphics.Bitmap?): android.app.Notification {
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setSortKey("00_traffic_speed_meter")
            .setShowWhen(false)
            .setWhen(System.currentTimeMillis())
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))

        // Falls back to the cached icon and then to a freshly drawn zero-speed icon, so the small
        // icon always has a bitmap.
        val iconToUse = speedIcon ?: cachedSpeedIcon ?: createSpeedIcon(0)
        builder.setSmallIcon(IconCompat.createWithBitmap(iconToUse))
        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        
        // A group of its own keeps the meter apart from the limit alerts, which use a different
        // group.
        builder.setGroup("com.pririren.simplatform.TRAFFIC_METER_STANDALONE")

        val notification = builder.build()
        lastNotification = notification
        return notification
    }

    /**
     * Draws value and unit as two centred white lines on a 256x256 canvas, finds the box of
     * clearly opaque pixels, then scales that box to fill a 192x192 bitmap, so short and long
     * values both use the full icon area.
     */
    private fun createSpeedIcon(bytes: Long): android.graphics.Bitmap {
        val (valStr, unitStr) = formatSpeedForIcon(bytes)
        val canvasSize = 256
        val bitmap = android.graphics.Bitmap.createBitmap(canvasSize, canvasSize, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        
        // Для длинных целых чисел берём узкий шрифт
        val typeface = if (valStr.length >= 3 && !valStr.contains(".")) {
            // Integer values of three or more characters, such as "512", get the condensed face so
            // they fit; decimals like "4.8" keep the normal face.
            android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD)
        } else {
            android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)
        }
        val unitTypeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)

        val valPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.WHITE
            this.typeface = typeface
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
            textSize = 114f
        }
        
        val unitPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.WHITE
            this.typeface = unitTypeface
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
            textSize = 88f
        }

        val valBounds = android.graphics.Rect()
        valPaint.getTextBounds(valStr, 0, valStr.length, valBounds)

        val unitBounds = android.graphics.Rect()
        unitPaint.getTextBounds(unitStr, 0, unitStr.length, unitBounds)
        
        val topPadding = 20f // Отступ сверху
        val gap = 3f        // Интервал между числом и единицей
        
        // valBounds.top is negative (above the baseline), so this puts the top of the digits at y
        // = 20; unitY then places the unit's top 3 px below the digits' bottom.
        val valY = topPadding - valBounds.top
        val unitY = valY + valBounds.bottom + gap - unitBounds.top

        canvas.drawText(valStr, (canvasSize / 2).toFloat(), valY, valPaint)
        canvas.drawText(unitStr, (canvasSize / 2).toFloat(), unitY, unitPaint)

        // Тримминг: ищем реальные границы непрозрачных (белых) пикселей с допуском по шуму
        val pixels = IntArray(canvasSize * canvasSize)
        bitmap.getPixels(pixels, 0, canvasSize, 0, 0, canvasSize, canvasSize)
        var minX = canvasSize
        var minY = canvasSize
        var maxX = 0
        var maxY = 0
        
        for (y in 0 until canvasSize) {
            val rowOffset = y * canvasSize
            for (x in 0 until canvasSize) {
                // Extracts the alpha byte from the ARGB pixel; only alpha above 30 counts, so
                // faint anti-aliased edges do not widen the box.
                val alpha = (pixels[rowOffset + x] ushr 24) and 0xFF
                // Сглаженные края букв полупрозрачны, поэтому учитываем только заметно непрозрачные пиксели.
                if (alpha > 30) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        
        // False only when no pixel passed the alpha test; the untrimmed 256x256 bitmap is then
        // returned.
        if (minX <= maxX && minY <= maxY) {
            val width = maxX - minX + 1
            val height = maxY - minY + 1
            
            // Итоговая иконка 192x192, содержимое занимает 98% стороны
            val outerSize = 192
            // 98% of 192.
            val fillSize = 188.16f
            
            val targetBitmap = android.graphics.Bitmap.createBitmap(outerSize, outerSize, android.graphics.Bitmap.Config.ARGB_8888)
            val targetCanvas = android.graphics.Canvas(targetBitmap)
            
            // Рассчитываем масштаб так, чтобы вписать по максимальной площади
            val scaleX = fillSize / width
            val scaleY = fillSize / height
            // The smaller scale keeps the aspect ratio: a 150x200 box gives scaleX 1.2544 and
            // scaleY 0.9408, so 0.9408 is used, giving 141.12x188.16 drawn at left 25.44 and top
            // 1.92.
            val scale = kotlin.math.min(scaleY, scaleX)
            
            val drawW = width * scale
            val drawH = height * scale
            
            // Центрируем на итоговом холсте
            val left = (outerSize - drawW) / 2f
            val top = (outerSize - drawH) / 2f
            
            // Rect's right and bottom are exclusive, hence the +1 on the inclusive maximums.
            val src = android.graphics.Rect(minX, minY, maxX + 1, maxY + 1)
            val dst = android.graphics.RectF(left, top, left + drawW, top + drawH)
            
            targetCanvas.drawBitmap(bitmap, src, dst, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG))
            bitmap.recycle() // Очистка промежуточного
            return targetBitmap
        }
        
        return bitmap
    }

    /**
     * Splits a byte-per-second value into number and unit for the icon: below 1024 KB whole KB,
     * below 10 MB one decimal, below 1024 MB whole MB, else GB with one decimal. 500 bytes gives
     * ("0", KB); 5,000,000 gives ("4.8", MB); 20 MiB gives ("20", MB).
     */
    private fun formatSpeedForIcon(bytes: Long): Pair<String, String> {
        // Unit language follows the "lang" preference, defaulting to English.
        val isRu = getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE).getString("lang", "en") == "ru"
        val kbStr = if (isRu) "КБ" else "KB"
        val mbStr = if (isRu) "МБ" else "MB"
        val gbStr = if (isRu) "ГБ" else "GB"
        
        val kb = bytes / 1024.0
        if (kb < 1024) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            return String.format(Locale.US, "%.0f", kb) to kbStr
        }
        val mb = kb / 1024.0
        if (mb < 1024.0) {
            return if (mb < 10.0) {
                String.format(Locale.US, "%.1f", mb) to mbStr
            } else {
                String.format(Locale.US, "%.0f", mb) to mbStr
            }
        } else {
            val gb = mb / 1024.0
            return String.format(Locale.US, "%.1f", gb) to gbStr
        }
    }
    
    /**
     * Notification channels exist only on O and later; below that, nothing is created and the
     * notifications post without channels. Two other channel ids are deleted first so they no
     * longer show in the app's notification settings.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            
            // Удаляем старые каналы, чтобы они не застревали в настройках
            try {
                manager.deleteNotificationChannel("TrafficSpeedChannel_v7")
                manager.deleteNotificationChannel("TrafficSpeedChannel_v8")
            } catch (_: Exception) {}
            
            // Creating a channel whose id already exists leaves its importance, sound and
            // vibration as already set, so these settings apply only when the id is new.
            val channel = NotificationChannel(CHANNEL_ID, "Traffic Speed Monitor", NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.setShowBadge(false)
            channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(channel)

            // Alert channel that, unlike the meter channel, keeps sound defaults and enables
            // vibration and red lights.
            val alertChannel = NotificationChannel(ALERT_CHANNEL_ID, "Data Limit Alerts", NotificationManager.IMPORTANCE_HIGH)
            alertChannel.enableLights(true)
            alertChannel.lightColor = android.graphics.Color.RED
            alertChannel.enableVibration(true)
            alertChannel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(alertChannel)
        }
    }

    /**
     * Cancelling the scope first stops all loops, so no tick re-posts after destruction; the
     * stored callback is then unregistered if one was registered.
     */
    override fun onDestroy() {
        serviceScope.cancel()
        registeredNetworkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    /**
     * Returns null, so the service cannot be bound and runs only as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
