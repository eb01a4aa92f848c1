/*
 * Runs the app's self-update flow as one process-wide state machine held in _state, which the UI
 * reads through state. checkForUpdate fetches the JSON feed on an IO coroutine and compares its
 * versionCode with the installed one. It then sets Available or Idle, and posts a notification
 * once per new version. downloadUpdate only works from Available: it streams the APK to a partial
 * file, renames it, and ends in ReadyToInstall, which installUpdate needs before it passes the
 * file on. Each step checks the current state first, so calls are expected in the order check,
 * download, install.
 */
package com.pririren.simplatform

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks the update feed (a JSON object with AppUpdateInfo's fields) against the installed version
 * code, keeps the [UpdateDownloadState] the main screen's banner shows, notifies when an update is
 * available, downloads the APK into the cache as `update.apk` and hands it to [ApkInstallerHelper].
 */
object AppUpdateManager {
    private const val UPDATE_URL = "https://updates.example/api/update.json"
    private const val CHANNEL_ID = "pririren_app_updates"
    private const val NOTIFICATION_ID = 4401
    private const val APK_FILE_NAME = "update.apk"

    /**
     * SupervisorJob means a child coroutine that fails does not cancel the scope or its other
     * children, so later checks and downloads can still be launched.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The read timeout limits the wait between bytes rather than the whole transfer, which leaves
     * room for a slow APK download; connecting is capped at 15 seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Writers use value, update or compareAndSet; the last two are for transitions that must not
     * overwrite a change made concurrently by the other flow.
     */
    private val _state = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    val state: StateFlow<UpdateDownloadState> = _state.asStateFlow()

    // The version last notified in this process, so the periodic checks do not repost it.
    @Volatile
    private var notifiedVersionCode: Long = -1L

    /**
     * Taken by compareAndSet on entry and released in the finally block, so a second caller during
     * a check returns at once instead of starting a parallel request.
     */
    private val checkRunning = AtomicBoolean(false)

    /**
     * Fetches the update description on a background coroutine and moves the state to Available or
     * Idle (Error on failure); onDone runs when the check has finished, whatever its outcome. A
     * download in progress, a downloaded APK or a check already running is left alone; a re-check
     * while an update is Available keeps the banner up until the answer comes.
     */
    fun checkForUpdate(context: Context, onDone: (() -> Unit)? = null) {
        // The coroutine outlives the caller, so it keeps the application context rather than an
        // activity.
        val appContext = context.applicationContext
        val current = _state.value
        // compareAndSet is evaluated last, so the flag is only taken when the state check passes;
        // a rejected caller still gets onDone.
        if (current is UpdateDownloadState.Downloading || current is UpdateDownloadState.ReadyToInstall ||
            !checkRunning.compareAndSet(false, true)
        ) {
            onDone?.invoke()
            return
        }
        // Idle and Error both show Checking while the request runs.
        if (current !is UpdateDownloadState.Available) _state.value = UpdateDownloadState.Checking
        scope.launch {
            try {
                val info = fetchUpdateInfo(appContext)
                // Strictly greater: with 42 installed, a feed saying 43 gives Available, while a
                // feed saying 42 gives Idle.
                if (info.versionCode > installedVersionCode(appContext)) {
                    setCheckResult(UpdateDownloadState.Available(info))
                    // notifiedVersionCode starts at -1, so the first newer version always
                    // notifies; it is set before posting, so a failed post is not retried for that
                    // version.
                    if (notifiedVersionCode != info.versionCode) {
                        notifiedVersionCode = info.versionCode
                        // A notification that cannot be posted leaves the banner as the only sign.
                        try { postUpdateNotification(appContext, info) } catch (_: Exception) {}
                    }
                } else {
                    setCheckResult(UpdateDownloadState.Idle)
                }
            } catch (e: Exception) {
                // Falls back to the exception's class name, so Error never carries a null message.
                setCheckResult(UpdateDownloadState.Error(e.localizedMessage ?: e.javaClass.simpleName))
            } finally {
                // Released before onDone, so a check started from onDone is not rejected by the
                // flag.
                checkRunning.set(false)
                onDone?.invoke()
            }
        }
    }

    // A download the user started while this check ran is not overwritten by its answer.
    private fun setCheckResult(result: UpdateDownloadState) {
        // update reruns the lambda if the state changed between read and write, so the guard
        // always judges the latest value.
        _state.update {
            if (it is UpdateDownloadState.Downloading || it is UpdateDownloadState.ReadyToInstall) it else result
        }
    }

    /** Downloads the available update's APK to `cacheDir/update.apk`, reporting progress. */
    fun downloadUpdate(context: Context) {
        val appContext = context.applicationContext
        // Only acts from Available; any other state, Error included, ignores the call.
        val available = _state.value as? UpdateDownloadState.Available ?: return
        val info = available.info
        // A second tap finds the state already Downloading and starts nothing.
        if (!_state.compareAndSet(available, UpdateDownloadState.Downloading(info, 0, 0L, 0L))) return
        scope.launch {
            // Bytes go to update.apk.part and are renamed at the end, so update.apk is only ever a
            // complete download.
            val target = File(appContext.cacheDir, APK_FILE_NAME)
            val partial = File(appContext.cacheDir, "$APK_FILE_NAME.part")
            try {
                val request = Request.Builder().url(ServerSettings.resolve(appContext, info.downloadUrl)).get().build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    val body = response.body ?: throw IllegalStateException("empty body")
                    // contentLength is -1 when the server sends no length; the percent below then
                    // stays 0 and only the byte count moves.
                    val total = body.contentLength()
                    var downloaded = 0L
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        FileOutputStream(partial).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                // Multiplying before dividing keeps integer precision: 5 MB of 20
                                // MB gives 25. With a known total the state is only reposted when
                                // the whole percent changes, at most 101 times; with an unknown
                                // total every chunk reposts.
                                val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                                if (percent != lastPercent || total <= 0) {
                                    lastPercent = percent
                                    _state.value = UpdateDownloadState.Downloading(info, percent, downloaded, total)
                                }
                            }
                        }
                    }
                }
                // How renameTo treats an existing destination depends on the platform, so any
                // older APK is deleted first.
                if (target.exists()) target.delete()
                if (!partial.renameTo(target)) throw IllegalStateException("cannot move ${partial.name}")
                _state.value = UpdateDownloadState.ReadyToInstall(info, target)
            } catch (e: Exception) {
                // Any failure, including the rename, discards the partial file and shows a generic
                // localized message instead of the exception text.
                partial.delete()
                _state.value = UpdateDownloadState.Error(appContext.getString(R.string.update_download_error))
            }
        }
    }

    /** Starts the installer for the downloaded APK; does nothing unless the state is ReadyToInstall. */
    fun installUpdate(context: Context) {
        val ready = _state.value as? UpdateDownloadState.ReadyToInstall ?: return
        ApkInstallerHelper.installApk(context, ready.apkFile)
    }

    /**
     * Blocking; runs only inside the check coroutine. getLong and getString throw JSONException
     * when versionCode or downloadUrl is missing, which the check turns into Error. The opt calls
     * fall back to an empty string or false.
     */
    private fun fetchUpdateInfo(context: Context): AppUpdateInfo {
        val request = Request.Builder().url(ServerSettings.resolve(context, UPDATE_URL)).get().build()
        val text = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            response.body?.string() ?: throw IllegalStateException("empty body")
        }
        val json = JSONObject(text)
        return AppUpdateInfo(
            versionCode = json.getLong("versionCode"),
            versionName = json.optString("versionName"),
            downloadUrl = json.getString("downloadUrl"),
            changelog = json.optString("changelog"),
            forceUpdate = json.optBoolean("forceUpdate", false)
        )
    }

    /**
     * longVersionCode, available from API 28, includes the major version bits; older releases only
     * offer the int versionCode.
     */
    private fun installedVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Returns quietly on Android 13 and later when POST_NOTIFICATIONS is not granted. Recreating
     * an existing channel on each call does not reset the importance the user chose.
     */
    private fun postUpdateNotification(context: Context, info: AppUpdateInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.update_notif_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = context.getString(R.string.update_notif_channel_desc) }
        manager.createNotificationChannel(channel)

        // NEW_TASK is needed because the activity is launched from outside an activity; SINGLE_TOP
        // reuses a MainActivity already on top instead of stacking another.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // NOTIFICATION_ID doubles as the request code; FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent, and FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            context, NOTIFICATION_ID, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.update_notif_title))
            .setContentText(context.getString(R.string.update_notif_text, info.versionName))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.update_notif_big_title))
                    .bigText(context.getString(R.string.update_notif_big_text, info.versionName))
            )
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The fixed id makes a newer version's notification replace the earlier one instead of
        // stacking.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
