package com.pririren.simplatform

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Hoisted bold "Close" label shown inside the session summary's close button.
 * A stateless `Text` composable that reads no outer state, so it's hoisted as a
 * file-level singleton (same as [ReturnToLiveIcon]).
 */
internal val SessionCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.session_summary_close), fontWeight = FontWeight.Bold)
}
