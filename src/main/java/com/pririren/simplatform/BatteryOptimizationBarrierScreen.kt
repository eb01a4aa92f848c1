package com.pririren.simplatform

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pririren.simplatform.ui.theme.BlueAccent
import com.pririren.simplatform.ui.theme.DarkBackground
import com.pririren.simplatform.ui.theme.DarkCard
import com.pririren.simplatform.ui.theme.DarkTextPrimary
import com.pririren.simplatform.ui.theme.DarkTextSecondary
import com.pririren.simplatform.ui.theme.LightBackground
import com.pririren.simplatform.ui.theme.LightCard
import com.pririren.simplatform.ui.theme.LightTextPrimary
import com.pririren.simplatform.ui.theme.LightTextSecondary

/**
 * Full screen shown before the app while it is not exempt from battery optimization. Its button
 * opens the system prompt; when the user comes back (or the prompt could not open), the exemption
 * is checked: granted calls [onGranted], otherwise a toast says it was not granted.
 */
@Composable
fun BatteryOptimizationBarrierScreen(context: Context, isDark: Boolean, isAmoled: Boolean, onGranted: () -> Unit) {
    val localContext = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnGranted = rememberUpdatedState(onGranted)
    // Set while the system prompt is open, so only the return from it is judged (once).
    val awaitingPrompt = remember { mutableStateOf(false) }

    val checkAfterPrompt: () -> Unit = {
        awaitingPrompt.value = false
        if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context)) {
            Toast.makeText(context, localContext.getString(R.string.battery_barrier_granted_toast), Toast.LENGTH_SHORT).show()
            currentOnGranted.value()
        } else {
            Toast.makeText(context, localContext.getString(R.string.battery_barrier_not_granted_toast), Toast.LENGTH_SHORT).show()
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingPrompt.value) checkAfterPrompt()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val background = when {
        isDark && isAmoled -> Color.Black
        isDark -> DarkBackground
        else -> LightBackground
    }
    val cardColor = if (isDark) DarkCard else LightCard
    val textPrimary = if (isDark) DarkTextPrimary else LightTextPrimary
    val textSecondary = if (isDark) DarkTextSecondary else LightTextSecondary

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Filled.BatteryAlert, contentDescription = null, tint = BlueAccent, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.battery_barrier_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = textPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.battery_barrier_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.battery_barrier_info_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = textPrimary,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        BarrierReason(
            Icons.Filled.Speed,
            stringResource(R.string.battery_barrier_reason1_title),
            stringResource(R.string.battery_barrier_reason1_desc),
            cardColor, textPrimary, textSecondary
        )
        Spacer(Modifier.height(8.dp))
        BarrierReason(
            Icons.Filled.CloudDownload,
            stringResource(R.string.battery_barrier_reason2_title),
            stringResource(R.string.battery_barrier_reason2_desc),
            cardColor, textPrimary, textSecondary
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                awaitingPrompt.value = true
                if (!BatteryOptimizationHelper.requestIgnore(context)) checkAfterPrompt()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BlueAccent, contentColor = Color.White)
        ) {
            Text(stringResource(R.string.battery_barrier_btn_direct_prompt), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun BarrierReason(
    icon: ImageVector,
    title: String,
    description: String,
    cardColor: Color,
    textPrimary: Color,
    textSecondary: Color
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardColor)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Icon(icon, contentDescription = null, tint = BlueAccent, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = textPrimary)
                Text(description, style = MaterialTheme.typography.bodySmall, color = textSecondary)
            }
        }
    }
}
