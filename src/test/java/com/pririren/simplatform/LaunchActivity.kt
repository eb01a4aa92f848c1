package com.pririren.simplatform

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.pririren.simplatform.stubs.FakeNetworkStatsService.UsageRecord
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts an activity under Robolectric from the command line, with one SIM, some usage in the
 * usage stand-in and the stand-in server:
 *   mvn test -Dtest=LaunchActivity -Dlaunch.activity=com.pririren.simplatform.MainActivity
 * Prints the Compose semantics tree and writes launch.png. Skipped (assumption) without the property.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchActivity {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val name = System.getProperty("launch.activity")
        // A missing or blank property turns the test into a skip instead of a failure.
        assumeTrue("set -Dlaunch.activity=<activity class>", !name.isNullOrBlank())
        val now = System.currentTimeMillis()
        TestDevice.readyDevice(consent = null).add(
            UsageRecord(ConnectivityManager.TYPE_MOBILE, "IMSI1", 10100, false, true, now - 60_000, 120_000_000, 8_000_000),
            UsageRecord(ConnectivityManager.TYPE_WIFI, null, 10100, false, false, now - 60_000, 300_000_000, 20_000_000))
        val server = TestDevice.startServer()
        // Throws if the class is missing or is not an Activity.
        val cls = Class.forName(name!!).asSubclass(Activity::class.java)
        // With auto-advance off, the 4,000 ms advance is the only time that passes before the
        // capture.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(cls).use { scenario ->
            compose.mainClock.advanceTimeBy(4_000)
            // An activity without Compose content has no root node and the finder throws, so the
            // failure is printed instead of failing the run.
            runCatching { compose.onAllNodes(isRoot()).printToString(maxDepth = 40) }
                .onSuccess { println("---- semantics of $name ----\n$it") }
                .onFailure { println("no Compose content: $it") }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The bitmap is sized to the decor view and filled by drawing that view into a
                // Canvas.
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                // The output path comes from the launch.png property and defaults to launch.png in
                // the working directory.
                val out = File(System.getProperty("launch.png", "launch.png"))
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${bmp.width}x${bmp.height} -> ${out.absolutePath}")
            }
        }
        server.stop()
    }
}
