package com.pririren.simplatform

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import com.pririren.simplatform.TestDevice.ctx
import com.pririren.simplatform.TestDevice.prefs
import com.pririren.simplatform.stubs.FakeNetworkStatsService.UsageRecord
import com.pririren.simplatform.stubs.StandInServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.util.ReflectionHelpers

/** TrafficService: the speed notification, the daily limit alerts and the show_speed switch. */
@RunWith(RobolectricTestRunner::class)
class TrafficServiceTest {
    private val mb = 1024L * 1024L
    private lateinit var server: StandInServer
    private lateinit var service: ServiceController<TrafficService>
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        val midnight = TestDevice.midnight()
        TestDevice.usage().add(
            UsageRecord(TYPE_WIFI, null, 10100, false, true, midnight, 200 * mb, 10 * mb),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, midnight, 100 * mb, 20 * mb))
        TestDevice.addSim()
        // The service's update check goes to the stand-in, not to the default address.
        server = TestDevice.startServer()
        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        ShadowTrafficStats.setTotalTxBytes(100_000)
    }

    @After
    fun tearDown() {
        if (::service.isInitialized) service.destroy()
        server.stop()
    }

    private fun startService() {
        service = Robolectric.buildService(TrafficService::class.java).create().startCommand(0, 1)
    }

    /** Each usage poll ends by asking the widget to redraw; a test waits for its own so none outlives it. */
    private fun awaitPolls(n: Int = 1) = TestDevice.waitUntil {
        shadowOf(ctx as Application).broadcastIntents.count { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE } >= n
    }

    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun speedNotificationShowsTrafficStatsRateAndTodayUsage() {
        val t0 = System.currentTimeMillis()
        startService()
        awaitPolls()
        ShadowTrafficStats.setTotalRxBytes(4_000_000)
        ShadowTrafficStats.setTotalTxBytes(400_000)
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val elapsed = System.currentTimeMillis() - t0

        val down = TrafficService.currentSmoothedSpeed
        val up = TrafficService.currentSmoothedUploadSpeed
        // 3,000,000 B and 300,000 B over the real time since the baseline: at least 1 s, at most `elapsed`.
        assertTrue("down $down", down in 3_000_000_000 / elapsed..3_000_000)
        assertTrue("up $up", up in 300_000_000 / elapsed..300_000)
        assertEquals(
            "Speed: ↓ ${formatBytes(down)}/s   ↑ ${formatBytes(up)}/s\n" +
                "Wi-Fi: ${formatBytes(210 * mb)}   |   Ucell: ${formatBytes(120 * mb)}",
            text(nm.getNotification(TrafficService.TRAFFIC_NOTIFICATION_ID)))
    }

    @Test
    fun crossedLimitsAlertOnceUntilTheLimitChanges() {
        prefs.edit().putString("data_limit_wifi", "200")
            .putString(getSimPrefKey("8999805001", 0, 1, "data_limit_mobile"), "100").commit()
        startService()
        awaitPolls()
        assertEquals("Wi-Fi limit reached: 200 MB", nm.getNotification(90).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Mobile limit reached: 100 MB", nm.getNotification(100).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Used ${formatBytes(120 * mb)} of 100 MB (Ucell)", text(nm.getNotification(100)))
        val app = shadowOf(ctx as Application)
        assertTrue(app.nextStartedActivity != null && app.nextStartedActivity != null)

        // The next poll (every 10 s) at the same limits stays quiet.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        poll()
        assertNull(nm.getNotification(90))
        assertNull(nm.getNotification(100))
        assertNull(app.nextStartedActivity)

        // A changed limit that is still crossed alerts again.
        prefs.edit().putString("data_limit_wifi", "205").commit()
        poll()
        assertEquals("Wi-Fi limit reached: 205 MB", nm.getNotification(90).extras.getString(Notification.EXTRA_TITLE))
        assertNull(nm.getNotification(100))
    }

    private fun poll() = ReflectionHelpers.callInstanceMethod<Unit>(service.get(), "queryHistoricalUsageStats")

    @Test
    fun showSpeedOffStopsTheService() {
        startService()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        prefs.edit().putBoolean("show_speed", false).commit()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // A start (refreshOrder) with the switch off stops a fresh service at once.
        val second = Robolectric.buildService(TrafficService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(second.get()).isStoppedBySelf)
        awaitPolls(2)
        second.destroy()
        // The stopped service's network callback is gone; the running one's stays.
        assertEquals(1, shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }
}
