/*
 * Builds a scrolling list with one card per active SIM. Each card loads its five text values from
 * SimProjectManager under its SIM id, holds them in Compose state while the user edits, and writes
 * all five back together on Save or after a successful sync. The fetch, profile storage and
 * telemetry upload run on the IO dispatcher. Then, on the main dispatcher and in that order, the
 * form is updated, saved, the sync time is refreshed and a toast is shown.
 */
package com.pririren.simplatform

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SimConfig page (page 4): for each active SIM its project, private key, SIM name, tester name and
 * phone, saved through SimProjectManager under the SIM's unique id. Sync looks the private key's
 * profile up on the portal: applyCloudProfile stores it (under the private key), and the SIM takes
 * the profile's values too, and the telemetry queue is sent with that key. A key the portal does
 * not know changes nothing. The last sync time is the one stored for the private key.
 */
@Composable
fun SimConfigPage(simHelper: SIMHelper) {
    // Read once and kept while the page stays composed, so a SIM inserted or removed meanwhile
    // appears only after the page is composed anew.
    val sims = remember { simHelper.getActiveSims() }
    // With no active SIM the page shows only a centred message and returns early, so the list
    // below is never built.
    if (sims.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.no_sims_to_configure), style = MaterialTheme.typography.bodyLarge)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying items by subscriptionId ties each card's remembered state to its SIM, so a
        // reordered list does not hand one SIM's form to another.
        items(sims, key = { it.subscriptionId }) { sim -> SimConfigCard(sim) }
    }
}

/** One SIM's form: fields, save, and the portal sync. */
@Composable
private fun SimConfigCard(sim: SimData) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = remember { SimProjectManager.getInstance(context) }
    // Keyed on sim, so a changed SimData, such as one that now carries an ICCID, yields a new id,
    // and the fields below reload from storage under it.
    val simId = remember(sim) { SimIdentifierManager.getUniqueSimId(sim) }
    val project = remember(simId) { mutableStateOf(manager.getProject(simId)) }
    val privateKey = remember(simId) { mutableStateOf(manager.getPrivateKey(simId)) }
    val simName = remember(simId) { mutableStateOf(manager.getSimName(simId)) }
    val testerName = remember(simId) { mutableStateOf(manager.getTesterName(simId)) }
    val phone = remember(simId) { mutableStateOf(manager.getPhoneNumber(simId)) }
    // Looks the time up under the key already saved for this SIM, not the one in the form, so an
    // edited but unsaved key shows the old key's time until a sync refreshes it.
    val lastSync = remember(simId) { mutableLongStateOf(manager.getLastSyncTime(manager.getPrivateKey(simId))) }
    val projectMenuOpen = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }

    // Writes all five fields as they stand, the private key exactly as typed and untrimmed; both
    // Save and a successful sync persist through this one lambda.
    val save: () -> Unit = {
        manager.setProject(simId, project.value)
        manager.setPrivateKey(simId, privateKey.value)
        manager.setSimName(simId, simName.value)
        manager.setTesterName(simId, testerName.value)
        manager.setPhoneNumber(simId, phone.value)
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // slotIndex counts from zero, so slot 0 reads as SIM 1; a blank carrier name falls
            // back to the display name.
            Text(
                "SIM ${sim.slotIndex + 1} · ${sim.carrierName.ifBlank { sim.displayName }}",
                style = MaterialTheme.typography.titleMedium
            )
            Text(stringResource(R.string.project_label), style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(onClick = { projectMenuOpen.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(project.value)
                }
                DropdownMenu(expanded = projectMenuOpen.value, onDismissRequest = { projectMenuOpen.value = false }) {
                    // Each entry only sets the in-memory project; nothing is stored until Save or
                    // a successful sync.
                    SimProjectManager.ALL_PROJECTS.forEach { p ->
                        DropdownMenuItem(text = { Text(p) }, onClick = {
                            project.value = p
                            projectMenuOpen.value = false
                        })
                    }
                }
            }
            Text(stringResource(R.string.sim_assign_project_desc), style = MaterialTheme.typography.bodySmall)
            FormField(privateKey, R.string.private_key_label)
            FormField(simName, R.string.manual_name)
            FormField(testerName, R.string.tester_name_label)
            FormField(phone, R.string.phone_number, KeyboardOptions(keyboardType = KeyboardType.Phone))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    save()
                    Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show()
                }) { Text(stringResource(R.string.save)) }
                // Disabled while the key is blank or a sync is running, which keeps one card from
                // launching overlapping syncs.
                OutlinedButton(
                    enabled = privateKey.value.isNotBlank() && !syncing.value,
                    onClick = {
                        val key = privateKey.value.trim()
                        syncing.value = true
                        scope.launch {
                            // result is the fetch's Result; applyCloudProfile and the telemetry
                            // upload with the trimmed key run only on success, still inside the IO
                            // block, before the form is touched.
                            val result = withContext(Dispatchers.IO) {
                                PortalApiClient.getInstance(context).fetchSimProfile(key).onSuccess { profile ->
                                    manager.applyCloudProfile(profile)
                                    SimTelemetryLogger.getInstance(context).syncWithPortal(apiKey = key)
                                }
                            }
                            // Back on the main thread for the form and the toast, whichever
                            // thread the IO work resumed this coroutine on.
                            withContext(Dispatchers.Main) {
                                // On success the portal's project, SIM name, tester and phone
                                // replace the form values and are saved under this SIM's id; the
                                // private key field keeps what the user typed.
                                result.onSuccess { profile ->
                                    project.value = profile.assignedProject
                                    simName.value = profile.simName
                                    testerName.value = profile.testerName
                                    phone.value = profile.phoneNumber
                                    save()
                                }
                                // Runs on success and failure alike and reads the time stored
                                // under the trimmed key used for the request, so the label follows
                                // the key just synced.
                                lastSync.longValue = manager.getLastSyncTime(key)
                                // Cleared before the toast so the button re-enables whatever the
                                // outcome.
                                syncing.value = false
                                Toast.makeText(
                                    context,
                                    context.getString(if (result.isSuccess) R.string.sim_sync_done else R.string.sim_sync_failed),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                ) { Text(stringResource(R.string.sim_sync_btn)) }
            }
            Text(stringResource(R.string.sync_desc), style = MaterialTheme.typography.bodySmall)
            // A stored time of zero or less means never synced and shows as a dash; otherwise it
            // is a medium date with a short time in the device locale.
            Text(
                "${stringResource(R.string.sim_last_sync)}: " +
                    if (lastSync.longValue > 0) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(lastSync.longValue)) else "—",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** A full-width, single-line field that edits [state], labelled with the string [label]. */
@Composable
private fun FormField(
    state: MutableState<String>,
    label: Int,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    // Each keystroke writes straight into the caller's MutableState, so the card sees edits
    // without a callback and Save reads them directly.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        modifier = Modifier.fillMaxWidth()
    )
}
