/*
 * Holds fixed pieces of Compose UI as lambda properties of one object, so each lambda is built
 * once and the same instance can be passed as a slot or content argument wherever it is needed.
 * Two pairs depend on each other: touchHint hands touchHintRow to a Surface as its content, and
 * noAppsItem hands noAppsContent to a Card. Every lambda reads its strings and most colors when it
 * is composed, so text follows the current locale and theme colors follow the active theme. No
 * mutable state is kept.
 */
package com.pririren.simplatform

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririren.simplatform.ui.theme.BlueAccent

object ComposableSingletons {
    /**
     * The tint is a fixed white rather than a theme color, so the arrow only stands out on a dark
     * or colored background; its content description is the back_to_history string.
     */
    val backIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back_to_history), tint = Color.White)
        }
    /**
     * Typed as a plain () -> Unit so that it matches the content parameter of Surface in
     * touchHint.
     */
    val touchHintRow: @Composable (() -> Unit) =
        @Composable {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The null content description leaves the icon out of accessibility, and the hint
                // text next to it carries the meaning; the positional arguments after it are the
                // modifier and the tint.
                Icon(
                    Icons.Filled.TouchApp, null, Modifier.size(15.dp), BlueAccent
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.chart_touch_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    /**
     * Runs as the body of an AnimatedVisibility, so the hint surface only exists while that
     * visibility is shown; it reuses touchHintRow instead of building the row again.
     */
    val touchHint: @Composable (AnimatedVisibilityScope.() -> Unit) =
        @Composable {
            // The surface color has its alpha set to 0.45, so whatever lies behind the hint partly
            // shows through.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.45f),
                content = touchHintRow
            )
        }
    /**
     * The three filter labels only resolve a string resource, and each one is read again at
     * composition.
     */
    val filterAll: @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.filter_all))
        }
    val filterBackgroundHogs: @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.filter_background_hogs))
        }
    val filterForeground: @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.filter_foreground))
        }
    /**
     * The ColumnScope receiver matches the content parameter of Card in noAppsItem; the inner
     * Column sets its own padding and centering instead of using that scope.
     */
    val noAppsContent: @Composable (ColumnScope.() -> Unit) =
        @Composable {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon and the text below it use a fixed gray that does not change with the
                // theme.
                Icon(
                    Icons.Filled.SearchOff,
                    null,
                    Modifier.size(40.dp),
                    Color.Gray
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.no_apps_found),
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    /**
     * Used as a single lazy list item, so the empty state scrolls and is padded like the real
     * entries; it wraps noAppsContent in a half-transparent card.
     */
    val noAppsItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                ),
                content = noAppsContent
            )
        }
    /**
     * The content description comes from app_scale_reset, so accessibility services announce a
     * reset action rather than a close.
     */
    val closeIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                Icons.Filled.Close,
                stringResource(R.string.app_scale_reset),
                Modifier.size(18.dp),
                MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    /**
     * The RowScope receiver means the icon, spacer and text go straight into the caller's Row,
     * which decides their arrangement; it uses the same BlueAccent and 6 dp gap as touchHintRow.
     */
    val restrictBackgroundHintContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(
                Icons.AutoMirrored.Filled.OpenInNew,
                null,
                Modifier.size(14.dp),
                BlueAccent
            )
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.restrict_background_hint),
                color = BlueAccent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    /**
     * The red comes from a fixed hex value, not the theme. This lambda only adds inner padding, so
     * any background or border comes from the composable that hosts it.
     */
    val stealthTag: @Composable (() -> Unit) =
        @Composable {
            Text(
                stringResource(R.string.stealth_background_tag),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color(0xFFEF4444),
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    /**
     * The Box is given no modifier, so it wraps to the 22 dp icon and its centering has no extra
     * space to work with.
     */
    val androidIconBox: @Composable (() -> Unit) =
        @Composable {
            Box(
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Android, null, Modifier.size(22.dp), BlueAccent)
            }
        }
}
