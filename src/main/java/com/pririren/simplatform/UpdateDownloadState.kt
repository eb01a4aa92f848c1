package com.pririren.simplatform

import java.io.File

/**
 * 更新下载状态机
 */
sealed class UpdateDownloadState {
    /** 初始 / 空闲 */
    object Idle : UpdateDownloadState()
    /** 正在检查云更新 */
    object Checking : UpdateDownloadState()
    /** 发现可用更新（未开始下载） */
    data class Available(val info: AppUpdateInfo) : UpdateDownloadState()
    /** 正在下载 APK */
    data class Downloading(
        val info: AppUpdateInfo,
        val progressPercent: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : UpdateDownloadState()
    /** 下载完成，APK 已就绪 */
    data class ReadyToInstall(val info: AppUpdateInfo, val apkFile: File) : UpdateDownloadState()
    /** 操作失败 */
    data class Error(val message: String) : UpdateDownloadState()
}
