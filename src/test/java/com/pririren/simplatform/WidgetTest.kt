package com.pririren.simplatform

import android.app.Application
import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pririren.simplatform.TestDevice.ctx
import com.pririren.simplatform.TestDevice.text
import com.pririren.simplatform.TestDevice.v
import com.pririren.simplatform.stubs.FakeNetworkStatsService
import com.pririren.simplatform.stubs.FakeNetworkStatsService.UsageRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** The home-screen widget: values from the usage stand-in, the refresh action and the card taps. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val mb = 1024L * 1024L
    private val midnight = TestDevice.midnight()
    private lateinit var usage: FakeNetworkStatsService
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before
    fun setUp() {
        usage = TestDevice.usage()
        usage.add(
            UsageRecord(TYPE_WIFI, null, 10100, false, true, midnight, 50 * mb, 5 * mb),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, midnight, 30 * mb, 3 * mb))
        TestDevice.addSim()
        // On mobile data now.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        setSpeed(2 * mb)
    }

    private fun setSpeed(bps: Long) = ReflectionHelpers.setStaticField(TrafficService::class.java, "currentSmoothedSpeed", bps)

    /** Places a widget at a size that shows every card, and gives its id. */
    private fun placeWidget(): Int {
        val id = widgets.createWidget(PririrenTrafficWidgetProvider::class.java, R.layout.widget_traffic_layout)
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
        })
        return id
    }

    @Test
    fun placedWidgetShowsUsageAndRefreshRedraws() {
        val id = placeWidget()
        var view = widgets.getViewFor(id)
        // Today follows the SIM in use; the month adds Wi-Fi and the SIM.
        assertEquals("Ucell • LTE", view.text(R.id.widget_carrier_badge))
        assertEquals(formatBytes(33 * mb), view.text(R.id.widget_today_value))
        assertEquals("↓ 30 MB • ↑ 3.0 MB", view.text(R.id.widget_today_sub))
        assertEquals(formatBytes(88 * mb), view.text(R.id.widget_month_value))
        assertEquals("Wi-Fi: 55 MB • Mob: 33 MB", view.text(R.id.widget_month_sub))
        assertEquals("↓ ${formatBytes(2 * mb)}/s", view.text(R.id.widget_speed_value))
        assertEquals("SIM 1 • Online", view.text(R.id.widget_network_value))
        assertEquals("Home network • 434-05", view.text(R.id.widget_network_sub))

        usage.add(UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, midnight, 10 * mb, 0))
        setSpeed(0)
        view.v(R.id.widget_refresh_btn).performClick()
        ShadowLooper.idleMainLooper()
        view = widgets.getViewFor(id)
        assertEquals(formatBytes(43 * mb), view.text(R.id.widget_today_value))
        assertEquals("↓ 0 KB/s", view.text(R.id.widget_speed_value))
        assertEquals(View.VISIBLE, view.v(R.id.widget_speed_card).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring
    fun noTextIsCutAtTheDeclaredMinimumSize() {
        usage.add(
            UsageRecord(TYPE_WIFI, null, 10100, false, true, midnight, 677 * mb, 0),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, midnight, 243 * mb, 0))
        val view = widgets.getViewFor(placeWidget())
        val px = { dp: Int -> View.MeasureSpec.makeMeasureSpec((dp * ctx.resources.displayMetrics.density).toInt(), View.MeasureSpec.EXACTLY) }
        view.measure(px(250), px(110))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        for (id in listOf(R.id.widget_carrier_badge, R.id.widget_today_value, R.id.widget_today_sub, R.id.widget_speed_value,
                R.id.widget_speed_sub, R.id.widget_month_value, R.id.widget_month_sub, R.id.widget_network_value, R.id.widget_network_sub)) {
            val text = view.v(id) as TextView
            assertTrue("${text.text} cut", text.layout.lineCount <= text.maxLines)
        }
    }

    @Test
    fun cardTapsOpenTheirPage() {
        // Right after placing, the launcher has given no size yet: every card shows.
        val view = widgets.getViewFor(widgets.createWidget(PririrenTrafficWidgetProvider::class.java, R.layout.widget_traffic_layout))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.widget_secondary_row, R.id.widget_speed_card, R.id.widget_network_card).map { view.v(it).visibility })
        val app = shadowOf(ctx as Application)
        for ((card, page) in listOf(R.id.widget_today_card to 3, R.id.widget_month_card to 3,
                R.id.widget_speed_card to 2, R.id.widget_network_card to 0, R.id.widget_app_title to 0)) {
            view.v(card).performClick()
            val started = app.nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            assertEquals(page, started.getIntExtra("page_index", -1))
        }
    }
}
