/*
 * Shows and edits the tester name, lists five audit values read from ActivityTracker, and exports
 * the audit log as JSON to the clipboard or a share sheet. A lifecycle observer bumps an integer
 * counter on each resume. The counter keys the remembered list, so the values are read again
 * whenever the page returns to the foreground or a save happens. Both export buttons go through
 * exportOrToast, which turns a failed export into a toast and a null that stops the action.
 */
package com.pririren.simplatform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.DateFormat
import java.util.Date

/**
 * Support page (page 6): the tester name (ActivityTracker.setTesterName), the audit state
 * ActivityTracker keeps (device id, sessions, online, last action and its time, read again on
 * resume) and the export of ActivityTracker.exportAuditData, copied to the clipboard or shared.
 */
@Composable
fun SupportPage() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Its value is never shown; changing it only invalidates the remembered info list below.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Read once at first composition; only Save reads it again from ActivityTracker.
    val testerName = remember { mutableStateOf(ActivityTracker.getTesterName(context)) }

    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes; the
    // returned ObserverDisposable is what Compose disposes when the key changes or the page leaves
    // composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Pairs of label resource and display text, rebuilt from ActivityTracker each time refreshKey
    // changes; a last-seen time of zero or less shows as a dash.
    val info = remember(refreshKey.intValue) {
        val lastSeen = ActivityTracker.getLastSeenMs(context)
        listOf(
            R.string.support_device_id to ActivityTracker.getDeviceId(context),
            R.string.support_sessions to ActivityTracker.getSessionCount(context).toString(),
            R.string.status_label to context.getString(
                if (ActivityTracker.isOnline(context)) R.string.widget_online else R.string.widget_offline
            ),
            R.string.support_last_action to ActivityTracker.getLastAction(context),
            R.string.support_last_seen to
                if (lastSeen > 0) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(lastSeen)) else "—"
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(stringResource(R.string.support_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.support_desc), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = testerName.value,
            onValueChange = { testerName.value = it },
            label = { Text(stringResource(R.string.tester_name_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // After storing, the field is refilled from what ActivityTracker returns, so any change it
        // makes to the name shows at once, and refreshKey is bumped so the audit rows are read
        // again too.
        Button(onClick = {
            ActivityTracker.setTesterName(context, testerName.value)
            testerName.value = ActivityTracker.getTesterName(context)
            refreshKey.intValue++
            Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show()
        }) { Text(stringResource(R.string.save)) }
        info.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                // The label takes the remaining width, pushing each value to the row's right edge.
                Text(stringResource(label), modifier = Modifier.weight(1f))
                Text(value, fontWeight = FontWeight.SemiBold)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null export returns from the click at once; if no ClipboardManager is available
            // the copy is skipped but the copied toast still appears.
            OutlinedButton(onClick = {
                val json = exportOrToast(context) ?: return@OutlinedButton
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("audit", json))
                Toast.makeText(context, context.getString(R.string.copy_toast), Toast.LENGTH_SHORT).show()
            }) { Text(stringResource(R.string.support_export_copy)) }
            OutlinedButton(onClick = {
                val json = exportOrToast(context) ?: return@OutlinedButton
                val send = Intent(Intent.ACTION_SEND).apply {
                    // The JSON goes in as plain extra text with a file-like subject; no file or
                    // URI is attached.
                    type = "application/json"
                    putExtra(Intent.EXTRA_SUBJECT, "audit.json")
                    putExtra(Intent.EXTRA_TEXT, json)
                }
                // LocalContext is MainActivity's localized configuration context, not the activity.
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text(stringResource(R.string.support_export_share)) }
        }
    }
}

/** The audit export as JSON, or null (with a toast) when the stored log cannot be read. */
private fun exportOrToast(context: Context): String? = try {
    // Any Exception from the export is caught, not only read failures; its message, or the unknown
    // string when it has none, becomes the toast.
    ActivityTracker.exportAuditData(context)
} catch (e: Exception) {
    Toast.makeText(context, e.message ?: context.getString(R.string.unknown), Toast.LENGTH_SHORT).show()
    null
}
