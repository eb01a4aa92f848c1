/*
 * Finds, checks and starts installing an update package for the running app. findDownloadedApk
 * tries fixed paths in the public Downloads folder, the app-specific Downloads folder and the
 * cache. It returns the first file over 1024 bytes whose archive declares this app's package name.
 * installApk rejects missing or tiny files and redirects to the unknown-sources settings screen
 * when install permission is lacking. Otherwise it hands a FileProvider content URI to the system
 * installer. installFromUri writes into cache/update.apk, the same file findDownloadedApk checks
 * last.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object ApkInstallerHelper {

    /**
     * Before API 26 there is no per-app install permission, so true is returned; from API 26 the
     * result reflects the user's unknown-sources grant for this package.
     */
    fun canInstallApks(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /**
     * Below API 26 this does nothing, and if both settings screens fail to open, the error is
     * swallowed. NEW_TASK is added because the context may not be an Activity.
     */
    fun requestInstallPermission(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:" + context.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                try {
                    val fallbackIntent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(fallbackIntent)
                } catch (ex: Exception) { }
            }
        }
    }

    /**
     * List order is search priority, and each source has its own try, so a failing directory
     * lookup doesn't stop the others.
     */
    fun findDownloadedApk(context: Context): File? {
        val candidates = mutableListOf<File>()

        try {
            val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (publicDownloads != null && publicDownloads.exists()) {
                candidates.add(File(publicDownloads, "Pririren Sim Platform.apk"))
                candidates.add(File(publicDownloads, "app-release.apk"))
            }
        } catch (e: Exception) { }

        try {
            val privateDownloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (privateDownloads != null && privateDownloads.exists()) {
                candidates.add(File(privateDownloads, "Pririren Sim Platform.apk"))
                candidates.add(File(privateDownloads, "app-release.apk"))
                candidates.add(File(privateDownloads, "update.apk"))
            }
        } catch (e: Exception) { }

        try {
            val cacheFile = File(context.cacheDir, "update.apk")
            if (cacheFile.exists() && cacheFile.length() > 0L) {
                candidates.add(cacheFile)
            }
        } catch (e: Exception) { }

        // A file of exactly 1024 bytes is skipped here, though installApk's size check would
        // accept it.
        return candidates.firstOrNull {
            it.exists() && it.length() > 1024L && isOwnPackageArchive(context, it)
        }
    }

    /**
     * A null result from an unparseable archive and a different package name both give false.
     */
    private fun isOwnPackageArchive(context: Context, file: File): Boolean {
        return try {
            context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)?.packageName == context.packageName
        } catch (e: Exception) {
            false
        }
    }

    fun installApk(context: Context, apkFile: File) {
        if (!apkFile.exists() || apkFile.length() < 1024L) {
            Toast.makeText(context, "Файл APK поврежден или не найден", Toast.LENGTH_SHORT).show()
            return
        }

        if (!canInstallApks(context)) {
            Toast.makeText(context, "Разрешите установку из неизвестных источников", Toast.LENGTH_LONG).show()
            requestInstallPermission(context)
            return
        }

        try {
            // The authority must match a FileProvider declared for this package whose paths cover
            // the file's directory, or getUriForFile throws and the error toast is shown.
            val apkUri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка при запуске установки: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    fun installFromUri(context: Context, uri: Uri) {
        // Any earlier update.apk is overwritten, and if openInputStream returns null, installApk
        // still checks whatever file is already there.
        val targetFile = File(context.cacheDir, "update.apk")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            installApk(context, targetFile)
        } catch (e: Exception) {
            Toast.makeText(context, "Не удалось прочитать APK: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }
}
