/*
 * Compose screen that runs and displays an automatic download session. It collects four flows:
 * SimPlatformViewModel's uiState, the repository's per-SIM profiles, AutoDownloadService's last
 * session summary and AutoDownloadSessionMemory's saved sessions. Start, pause, resume, stop,
 * reset and target changes go back through the view model. A start passes through attemptStart,
 * which asks for a private key if the active SIM has none, then checkNetAndStart, which may stop
 * on the network rules, and finally launchSession. Each dialog is driven by a nullable or boolean
 * local state that click handlers set and clear.
 */
package com.pririren.simplatform

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pririren.simplatform.ui.theme.BlueAccent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binary units: MB is 1,048,576 bytes and GB 1,073,741,824, so the 5 GB preset is 5,368,709,120
 * bytes, which is why these are Long.
 */
private const val MB = 1024L * 1024L
private const val GB = 1024L * MB
private val TARGET_STEPS = listOf(100L * MB, 500L * MB, 1L * GB, 5L * GB)

/**
 * AutoDownload page (AppNav.AutoDownload): live speed, session bytes and target for
 * AutoDownloadService through SimPlatformViewModel, with the start guards (config guard for a SIM
 * with no private key, then the net guard when `strict_carrier` is on), per-SIM profile stats,
 * session memory and the summary of the last finished session.
 */
@Composable
fun AutoDownloadPage(simHelper: SIMHelper, prefs: SharedPreferences, onOpenSimConfig: () -> Unit) {
    val context = LocalContext.current
    // lifecycle-viewmodel-compose is not on the classpath; the view tree's owner is the activity.
    val owner = checkNotNull(LocalView.current.findViewTreeViewModelStoreOwner())
    // Keyed on owner, so the lookup only reruns when the owner changes. ViewModelProvider returns
    // the existing SimPlatformViewModel for this owner, and the initializer only runs when none
    // exists yet, so the simHelper from that first creation is the one kept.
    val viewModel = remember(owner) {
        ViewModelProvider(owner, viewModelFactory {
            initializer { SimPlatformViewModel(SimTrafficRepository.getInstance(context), simHelper) }
        })[SimPlatformViewModel::class.java]
    }
    // Both singletons are fetched once per composition lifetime rather than on each recomposition.
    val projects = remember { SimProjectManager.getInstance(context) }
    val memory = remember { AutoDownloadSessionMemory.getInstance(context) }

    val state by viewModel.uiState.collectAsState()
    val profiles by SimTrafficRepository.getInstance(context).profilesState.collectAsState()
    val summary by AutoDownloadService.lastSessionSummary.collectAsState()
    val sessions by memory.sessions.collectAsState()

    val scope = rememberCoroutineScope()
    val isRefreshing = remember { mutableStateOf(false) }
    // The peak is page-local: it only rises with new speed samples and is zeroed on start and
    // reset, not read from the service.
    var peakBps by remember { mutableLongStateOf(0L) }
    // Bumped on start and reset and passed to RollingOdometer as its triggerKey.
    var sessionKey by remember { mutableIntStateOf(0) }
    var netGuardExpected by remember { mutableStateOf<String?>(null) }
    var configGuardSimId by remember { mutableStateOf<String?>(null) }
    var showCustom by remember { mutableStateOf(false) }
    var showReset by remember { mutableStateOf(false) }
    var showMemory by remember { mutableStateOf(false) }

    // Runs once per distinct speed value. The peak is lost when this page leaves composition, so
    // returning to the page starts it at 0 again.
    LaunchedEffect(state.downloadSpeedBps) {
        if (state.downloadSpeedBps > peakBps) peakBps = state.downloadSpeedBps
    }

    // Common end of every start path: clears the page's peak and bumps the odometer key before
    // asking the view model to start.
    fun launchSession() {
        peakBps = 0L
        sessionKey++
        viewModel.startDownload(context)
    }

    // Only checks when a SIM is active and strict_carrier is on; otherwise it starts straight
    // away. For a carrier named Carrier with MCC 250 and MNC 01, the text checked is "Carrier
    // 25001".
    fun checkNetAndStart() {
        val sim = state.activeSim
        if (sim != null && prefs.getBoolean("strict_carrier", false)) {
            // The MCC+MNC code goes with the name, since the project rules also match operator codes.
            val (allowed, expected) = projects.isNetworkAllowed(
                SimIdentifierManager.getUniqueSimId(sim), "${state.carrierName} ${sim.mcc}${sim.mnc}", state.networkType
            )
            if (!allowed) {
                // orEmpty keeps the value non-null, because the net guard dialog is only shown for
                // a non-null value; a blocked start therefore always opens it.
                netGuardExpected = expected.orEmpty()
                return
            }
        }
        launchSession()
    }

    // First guard: an active SIM whose stored private key is blank opens the key dialog and the
    // start waits there. With no active SIM the key check is skipped.
    fun attemptStart() {
        val simId = state.activeSim?.let { SimIdentifierManager.getUniqueSimId(it) }
        if (simId != null && projects.getPrivateKey(simId).isBlank()) {
            configGuardSimId = simId
            return
        }
        checkNetAndStart()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (state.activeSim == null) {
                // noInternetIcon() returns a composable, which the second pair of parentheses
                // invokes.
                noInternetIcon()()
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.auto_dl_no_active), modifier = Modifier.weight(1f))
            } else {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.auto_dl_active_net), style = MaterialTheme.typography.labelMedium)
                    Text("${state.carrierName} · ${state.networkType}", style = MaterialTheme.typography.titleMedium)
                }
            }
            IconButton(onClick = { showMemory = true }) { sessionMemoryIcon()() }
            // Disabled and showing a spinner while isRefreshing is true. updateData reloads the
            // view model with the active SIMs on the IO dispatcher, then syncs
            // AutoDownloadService's session state.
            IconButton(
                onClick = {
                    scope.launch {
                        refreshSimPlatform(
                            updateData = {
                                withContext(Dispatchers.IO) { viewModel.refresh(simHelper.getActiveSims()) }
                                AutoDownloadService.syncSessionState(context)
                            },
                            isRefreshing = isRefreshing
                        )
                    }
                },
                enabled = !isRefreshing.value
            ) {
                if (isRefreshing.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }

        Text(stringResource(R.string.auto_dl_speed), style = MaterialTheme.typography.labelMedium)
        // Keyed on the formatted string, so it only animates when the shown text changes, not on
        // every byte.
        AnimatedContent(targetState = formatBytes(state.downloadSpeedBps) + "/s", label = "headline", content = animatedHeadlineText())
        // The gauge counts as downloading only while a session runs and is not paused.
        FuturisticSpeedometerGauge(speedBps = state.downloadSpeedBps, peakBps = peakBps, isDownloading = state.isRunning && !state.isPaused)
        LabelValue(stringResource(R.string.auto_dl_peak), formatBytes(peakBps) + "/s")

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.auto_dl_session), modifier = Modifier.weight(1f))
            // The preference is read during composition, so a change shows the next time this page
            // recomposes.
            if (prefs.getBoolean("enable_rolling_numbers", false)) {
                RollingOdometer(
                    bytes = state.sessionDownloadedBytes,
                    triggerKey = sessionKey,
                    textStyle = MaterialTheme.typography.titleLarge,
                    unitStyle = MaterialTheme.typography.titleSmall,
                    gaugeColor = BlueAccent,
                    isInline = true
                )
            } else {
                AnimatedContent(targetState = formatBytes(state.sessionDownloadedBytes), label = "sessionBytes", content = animatedBytesText())
            }
        }
        if (state.isPaused) Text(stringResource(R.string.auto_dl_paused_status), color = MaterialTheme.colorScheme.error)
        LiveSpeedGraph(
            currentSpeedBps = state.downloadSpeedBps,
            peakSpeedBps = peakBps,
            isActive = state.isRunning && !state.isPaused,
            currentUsageBytes = state.sessionDownloadedBytes
        )
        // Today's total comes from the view model state, separate from the session counter above.
        LabelValue(stringResource(R.string.auto_dl_usage_today), formatBytes(state.todayBytes))

        Text(stringResource(R.string.auto_dl_target_section), style = MaterialTheme.typography.titleSmall)
        val mbLabel = stringResource(R.string.auto_dl_unit_mb)
        val gbLabel = stringResource(R.string.auto_dl_unit_gb)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Integer division is exact for every preset: 1 GB shows as "1" with the GB label and
            // 500 MB as "500" with the MB label. A chip is only selected when the target equals
            // its byte count exactly, and all target chips are disabled while a session runs.
            TARGET_STEPS.forEach { bytes ->
                FilterChip(
                    selected = state.targetBytes == bytes,
                    onClick = { viewModel.setTargetBytes(bytes) },
                    label = { Text(if (bytes >= GB) "${bytes / GB} $gbLabel" else "${bytes / MB} $mbLabel") },
                    enabled = !state.isRunning
                )
            }
            // Selected for any positive target that is not a preset, for example 2 GB entered in
            // the dialog; 0 means unlimited and selects the last chip instead.
            FilterChip(
                selected = state.targetBytes > 0L && state.targetBytes !in TARGET_STEPS,
                onClick = { showCustom = true },
                label = { Text(stringResource(R.string.auto_dl_custom)) },
                enabled = !state.isRunning
            )
            FilterChip(
                selected = state.targetBytes == 0L,
                onClick = { viewModel.setTargetBytes(0L) },
                label = { Text(stringResource(R.string.auto_dl_unlimited)) },
                enabled = !state.isRunning
            )
        }
        // A target of 0 is shown as unlimited rather than as 0 bytes.
        LabelValue(
            stringResource(R.string.auto_dl_target_limit),
            if (state.targetBytes > 0L) formatBytes(state.targetBytes) else stringResource(R.string.auto_dl_unlimited)
        )
        // Clamped to the range 0 to 1: 300 MB of a 500 MB target gives 0.6, and past the target
        // the bar stays full.
        if (state.targetBytes > 0L) {
            LinearProgressIndicator(
                progress = { (state.sessionDownloadedBytes.toFloat() / state.targetBytes).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Idle shows one start button that goes through both guards; a running session swaps it
        // for pause or resume and stop.
        if (!state.isRunning) {
            Button(onClick = { attemptStart() }, modifier = Modifier.fillMaxWidth(), content = startButtonContent())
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A single button toggles between pause and resume according to isPaused.
                OutlinedButton(
                    onClick = { if (state.isPaused) viewModel.resumeDownload(context) else viewModel.pauseDownload(context) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(if (state.isPaused) R.string.auto_dl_resume else R.string.auto_dl_pause))
                }
                Button(
                    onClick = { viewModel.stopDownload(context) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = stopButtonContent()
                )
            }
        }
        // AutoDownloadService ignores a reset while a session runs.
        OutlinedButton(onClick = { showReset = true }, modifier = Modifier.fillMaxWidth(), enabled = !state.isRunning) {
            Text(stringResource(R.string.auto_dl_reset_btn))
        }

        // The first entry of the memory's list is shown with the latest prefix, and the history
        // action opens the same dialog as the icon above.
        sessions.firstOrNull()?.let { latest ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                smallHistoryIcon()()
                Spacer(Modifier.width(6.dp))
                Text(
                    "${stringResource(R.string.session_memory_latest_prefix)} ${formatBytes(latest.downloadedBytes)}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = { showMemory = true }) { Text(stringResource(R.string.session_memory_history_action)) }
            }
        }

        // Each row resets only that profile's stats by simId, independent of the session reset
        // above.
        profiles.forEach { profile ->
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(profile.carrierName, style = MaterialTheme.typography.titleSmall)
                    if (profile.isEsim) Text(stringResource(R.string.auto_dl_esim_profile), style = MaterialTheme.typography.bodySmall)
                    if (profile.isActiveNow) Text(stringResource(R.string.auto_dl_active_net), style = MaterialTheme.typography.bodySmall, color = BlueAccent)
                    Text(formatBytes(profile.totalBytes), style = MaterialTheme.typography.bodyMedium)
                }
                TextButton(onClick = { viewModel.resetProfileStats(profile.simId) }) {
                    Text(stringResource(R.string.auto_dl_reset_btn))
                }
            }
        }
    }

    // Confirming calls launchSession directly rather than checkNetAndStart, so the same check
    // cannot reopen the dialog; the other button closes it and opens SIM configuration.
    netGuardExpected?.let { expected ->
        AlertDialog(
            onDismissRequest = { netGuardExpected = null },
            title = { Text(stringResource(R.string.net_guard_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.net_guard_blocked), color = MaterialTheme.colorScheme.error)
                    Text(stringResource(R.string.net_guard_msg, state.carrierName, expected))
                }
            },
            confirmButton = {
                TextButton(onClick = { netGuardExpected = null; launchSession() }, content = ignoreAndStartButtonContent())
            },
            dismissButton = {
                TextButton(onClick = { netGuardExpected = null; onOpenSimConfig() }, content = projectSettingsButtonContent())
            }
        )
    }

    // remember keyed on simId clears the typed key when the dialog opens for another SIM. Saving
    // stores the key and continues to the network guard, so both guards still run in order. Save
    // is disabled for a blank entry, matching the isBlank check in attemptStart.
    configGuardSimId?.let { simId ->
        var key by remember(simId) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { configGuardSimId = null },
            title = configGuardTitle(),
            text = {
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    label = { Text(stringResource(R.string.sim_private_key_label_dlg)) },
                    placeholder = privateKeyPlaceholder(),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        projects.setPrivateKey(simId, key)
                        configGuardSimId = null
                        checkNetAndStart()
                    },
                    enabled = key.isNotBlank(),
                    content = saveButtonContent()
                )
            },
            dismissButton = { TextButton(onClick = { configGuardSimId = null }, content = configCancelButtonContent()) }
        )
    }

    // The dialog closes itself only through onSet or onDismiss; an invalid entry leaves it open.
    if (showCustom) {
        CustomLimitDialog(
            onSet = { bytes -> viewModel.setTargetBytes(bytes); showCustom = false },
            onDismiss = { showCustom = false }
        )
    }

    // Besides the view model reset, the page zeroes its own peak and bumps sessionKey so that the
    // local displays restart too.
    if (showReset) {
        AlertDialog(
            onDismissRequest = { showReset = false },
            title = resetDialogTitle(),
            text = resetDialogMessage(),
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.resetSession(context)
                        peakBps = 0L
                        sessionKey++
                        showReset = false
                    },
                    content = resetConfirmButtonContent()
                )
            },
            dismissButton = { TextButton(onClick = { showReset = false }, content = resetCancelButtonContent()) }
        )
    }

    // Shown whenever the service holds a last-session summary. Dismissing and closing both clear
    // it in the service, and the flow then hides the dialog.
    summary?.let { s ->
        AlertDialog(
            onDismissRequest = { AutoDownloadService.clearLastSessionSummary() },
            title = { Text(stringResource(R.string.session_summary_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (s.targetReached) Text(stringResource(R.string.plan_reached_msg), color = MaterialTheme.colorScheme.primary)
                    LabelValue(stringResource(R.string.session_summary_downloaded), formatBytes(s.downloadedBytes))
                    LabelValue(stringResource(R.string.session_summary_duration), formatDuration(s.durationSeconds))
                    LabelValue(stringResource(R.string.session_summary_avg_speed), formatBytes(s.avgSpeedBps) + "/s")
                    LabelValue(stringResource(R.string.session_summary_peak_speed), formatBytes(s.peakSpeedBps) + "/s")
                }
            },
            confirmButton = {
                TextButton(onClick = { AutoDownloadService.clearLastSessionSummary() }, content = sessionSummaryCloseButtonContent())
            }
        )
    }

    if (showMemory) {
        SessionMemoryDialog(
            sessions = sessions,
            onDelete = { ids -> memory.deleteSessions(ids) },
            onClearAll = { memory.clearAll() },
            onDismiss = { showMemory = false }
        )
    }
}

/**
 * Custom target: a positive number in MB or GB; an empty or non-numeric entry sets nothing.
 */
@Composable
private fun CustomLimitDialog(onSet: (Long) -> Unit, onDismiss: () -> Unit) {
    // The state is created fresh each time the dialog opens, since it leaves composition when
    // showCustom is false; MB is the default unit.
    var text by remember { mutableStateOf("") }
    var inGb by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = customLimitTitle(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(stringResource(R.string.auto_dl_custom_hint)) },
                    placeholder = customLimitPlaceholder(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !inGb, onClick = { inGb = false }, label = { Text(stringResource(R.string.auto_dl_unit_mb)) })
                    FilterChip(selected = inGb, onClick = { inGb = true }, label = { Text(stringResource(R.string.auto_dl_unit_gb)) })
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val value = text.trim().toDoubleOrNull()
                    if (value != null && value.isFinite() && value > 0.0) {
                        // 1.5 in GB gives 1,610,612,736 bytes. A tiny value such as 0.0000001 MB
                        // truncates to 0 and is rejected below, and a huge one saturates at
                        // Long.MAX_VALUE in toLong.
                        val bytes = (value * if (inGb) GB else MB).toLong()
                        if (bytes > 0L) onSet(bytes)
                    }
                },
                content = setButtonContent()
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = customLimitCancelButtonContent()) }
    )
}

/**
 * AutoDownloadSessionMemory list: tap or tick to select, delete the selected ones, or clear all.
 */
@Composable
private fun SessionMemoryDialog(
    sessions: List<AutoDownloadSessionItem>,
    onDelete: (Set<String>) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit
) {
    // Selection holds session ids; the selected total only counts ids still present in sessions.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // Remembered so the formatter is built once per dialog rather than on every recomposition.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    fun toggle(id: String) {
        selected = if (id in selected) selected - id else selected + id
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.session_memory_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.session_memory_subtitle), style = MaterialTheme.typography.bodySmall)
                if (sessions.isEmpty()) {
                    Text(stringResource(R.string.session_memory_empty))
                } else {
                    LabelValue(stringResource(R.string.session_memory_calc_total), formatBytes(sessions.sumOf { it.downloadedBytes }))
                    if (selected.isNotEmpty()) {
                        LabelValue(
                            stringResource(R.string.session_memory_calc_selected),
                            formatBytes(sessions.filter { it.id in selected }.sumOf { it.downloadedBytes })
                        )
                    }
                    Row {
                        // An empty list would count as all selected, but this row is only reached
                        // with at least one session. With 3 sessions and 2 selected the button
                        // reads Select all and selects all 3.
                        val allSelected = sessions.all { it.id in selected }
                        TextButton(onClick = { selected = if (allSelected) emptySet() else sessions.map { it.id }.toSet() }) {
                            Text(stringResource(if (allSelected) R.string.session_memory_deselect_all else R.string.session_memory_select_all))
                        }
                        TextButton(
                            onClick = { onDelete(selected); selected = emptySet() },
                            enabled = selected.isNotEmpty()
                        ) { Text(stringResource(R.string.session_memory_delete_selected)) }
                    }
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Keyed by id, so checkbox state follows its session when the list
                        // changes.
                        items(sessions, key = { it.id }) { item ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { toggle(item.id) },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(checked = item.id in selected, onCheckedChange = { toggle(item.id) })
                                Column {
                                    Text(
                                        "${formatBytes(item.downloadedBytes)} · ${formatDuration(item.durationSeconds)}",
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // Blank carrier or network fields are dropped, so no separator
                                    // is left hanging.
                                    Text(
                                        listOf(dateFormat.format(Date(item.timestamp)), item.carrierName, item.networkType)
                                            .filter { it.isNotBlank() }.joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = compactCloseButtonContent()) },
        dismissButton = {
            if (sessions.isNotEmpty()) {
                // Only offered when there is at least one session, and it also empties the
                // selection so no stale ids remain.
                TextButton(onClick = { onClearAll(); selected = emptySet() }) {
                    Text(stringResource(R.string.session_memory_clear_all))
                }
            }
        }
    )
}

/**
 * Label on the left and value on the right across the full width.
 */
@Composable
private fun LabelValue(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * 3725 seconds gives 01:02:05; hours do not wrap, so 90000 seconds gives 25:00:00. Locale.US keeps
 * the digits ASCII whatever the device language.
 */
private fun formatDuration(seconds: Long): String =
    String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
