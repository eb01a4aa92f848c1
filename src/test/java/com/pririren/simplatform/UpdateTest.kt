package com.pririren.simplatform

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.pririren.simplatform.TestDevice.sleepUntil
import com.pririren.simplatform.stubs.StandInServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Update: the check against the stand-in's update feed, the APK download and the installer hand-off. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val ctx get() = TestDevice.ctx
    private val app get() = ctx as Application
    private val manager get() = ctx.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        sleepUntil { !ReflectionHelpers.getStaticField<AtomicBoolean>(AppUpdateManager::class.java, "checkRunning").get() }
        @Suppress("UNCHECKED_CAST")
        (ReflectionHelpers.getStaticField<Any>(AppUpdateManager::class.java, "_state") as MutableStateFlow<UpdateDownloadState>)
            .value = UpdateDownloadState.Idle
        ReflectionHelpers.setStaticField(AppUpdateManager::class.java, "notifiedVersionCode", -1L)
        server = TestDevice.startServer()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = server.stop()

    private fun check() {
        val done = CountDownLatch(1)
        AppUpdateManager.checkForUpdate(ctx) { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun bootCheckFindsNewerVersionThenDownloadsAndInstallsThroughFileProvider() {
        val apk = ByteArray(4096) { it.toByte() }
        Files.write(ReflectionHelpers.getField<Path>(server, "dataDir").resolve("update.apk"), apk)

        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Wait until the check the receiver started has finished.
        sleepUntil { !ReflectionHelpers.getStaticField<AtomicBoolean>(AppUpdateManager::class.java, "checkRunning").get() }
        val shown = notifications.getNotification(4401)
        assertEquals(2L, (AppUpdateManager.state.value as UpdateDownloadState.Available).info.versionCode)
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1.1.0"))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        // A later periodic check of the same version does not post it again.
        manager.cancelAll()
        check()
        assertTrue(AppUpdateManager.state.value is UpdateDownloadState.Available)
        assertNull(notifications.getNotification(4401))

        AppUpdateManager.downloadUpdate(ctx)
        sleepUntil { AppUpdateManager.state.value is UpdateDownloadState.ReadyToInstall }
        val ready = AppUpdateManager.state.value as UpdateDownloadState.ReadyToInstall
        assertArrayEquals(apk, ready.apkFile.readBytes())
        check() // a later check leaves the downloaded APK alone
        assertEquals(ready, AppUpdateManager.state.value)

        // Without the install permission the app asks for it and installs nothing.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        AppUpdateManager.installUpdate(ctx)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        AppUpdateManager.installUpdate(ctx)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("com.pririren.simplatform.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("update.apk", installer.data!!.lastPathSegment)
    }

    @Test
    fun equalVersionStaysIdleAndFailuresGiveError() {
        // The feed offers the version the manifest gives the installed app.
        val feed = ReflectionHelpers.getField<Path>(server, "dataDir").resolve("update.tsv")
        val newer = Files.readString(feed)
        Files.writeString(feed, newer.replace("\n2\t", "\n1\t"))
        check()
        assertEquals(UpdateDownloadState.Idle, AppUpdateManager.state.value)
        assertTrue(notifications.allNotifications.isEmpty())

        // Newer version, but the server has no update.apk: the download fails and leaves no file.
        Files.writeString(feed, newer)
        check()
        AppUpdateManager.downloadUpdate(ctx)
        sleepUntil { AppUpdateManager.state.value is UpdateDownloadState.Error }
        assertEquals(UpdateDownloadState.Error(ctx.getString(R.string.update_download_error)), AppUpdateManager.state.value)
        assertTrue(ctx.cacheDir.listFiles()!!.none { it.name.startsWith("update.apk") })

        // No update description on the server: the check ends in Error.
        Files.delete(feed)
        check()
        assertEquals(UpdateDownloadState.Error("HTTP 404"), AppUpdateManager.state.value)
    }
}
