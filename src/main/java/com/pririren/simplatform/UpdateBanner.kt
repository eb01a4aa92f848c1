package com.pririren.simplatform

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The update banner at the top of the main screen: the available version with its changelog and
 * an update button, the download progress, then the install button. Other states show nothing.
 */
@Composable
fun UpdateBanner(state: UpdateDownloadState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val info = when (state) {
        is UpdateDownloadState.Available -> state.info
        is UpdateDownloadState.Downloading -> state.info
        is UpdateDownloadState.ReadyToInstall -> state.info
        else -> return
    }
    val install = { AppUpdateManager.installUpdate(context) }
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .then(if (state is UpdateDownloadState.ReadyToInstall) Modifier.clickable(onClick = install) else Modifier)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            val title = when (state) {
                is UpdateDownloadState.Downloading -> R.string.update_banner_downloading
                is UpdateDownloadState.ReadyToInstall -> R.string.update_banner_downloaded
                else -> R.string.update_banner_available
            }
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.update_dialog_version, info.versionName),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            when (state) {
                is UpdateDownloadState.Available -> {
                    val changelog = info.getLocalizedChangelog(context)
                    if (changelog.isNotBlank()) {
                        Text(
                            stringResource(R.string.update_banner_whats_new),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(changelog, style = MaterialTheme.typography.bodySmall)
                    }
                    Button(
                        onClick = { AppUpdateManager.downloadUpdate(context) },
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text(stringResource(R.string.update_banner_btn_update))
                    }
                }
                is UpdateDownloadState.Downloading -> {
                    if (state.totalBytes > 0) {
                        LinearProgressIndicator(
                            progress = { state.progressPercent / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(
                            if (state.totalBytes > 0) "${formatBytes(state.downloadedBytes)} / ${formatBytes(state.totalBytes)}"
                            else formatBytes(state.downloadedBytes),
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (state.totalBytes > 0) {
                            Text("${state.progressPercent}%", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                is UpdateDownloadState.ReadyToInstall -> {
                    Text(stringResource(R.string.update_banner_click_to_install), style = MaterialTheme.typography.bodySmall)
                    Button(onClick = install, modifier = Modifier.align(Alignment.End)) {
                        Text(stringResource(R.string.update_banner_btn_install))
                    }
                }
                else -> {}
            }
        }
    }
}
