/*
 * Shows the portal title and a button that opens the portal by setting the shared PortalState to
 * EXPANDED. The state object belongs to MainScreenContainer and is read by the overlay too. While
 * the portal is minimized, a chip beneath the button offers the same action, so the page reflects
 * whatever the drawer or overlay last set.
 */
package com.pririren.simplatform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Platform page (page 0): opens the portal overlay; while the portal is minimized, a badge brings
 * it back.
 */
@Composable
fun PlatformPage(portalState: MutableState<PortalState>) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            stringResource(R.string.portal_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        // Sets EXPANDED whatever the current state is, so it opens a HIDDEN portal and restores a
        // MINIMIZED one alike.
        Button(onClick = { portalState.value = PortalState.EXPANDED }) {
            Text(stringResource(R.string.portal_btn))
        }
        // Reading portalState.value here ties the chip to the state: it appears and disappears on
        // its own when the overlay or drawer minimizes or expands the portal.
        if (portalState.value == PortalState.MINIMIZED) {
            Spacer(Modifier.height(12.dp))
            AssistChip(
                onClick = { portalState.value = PortalState.EXPANDED },
                label = { Text(stringResource(R.string.portal_badge_subtitle)) },
                leadingIcon = { Icon(Icons.Default.Language, contentDescription = null, modifier = Modifier.size(18.dp)) }
            )
        }
    }
}
