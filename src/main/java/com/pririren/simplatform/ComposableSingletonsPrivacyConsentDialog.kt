package com.pririren.simplatform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririren.simplatform.ui.theme.BlueAccent

/** Cached composable lambdas used by the privacy consent dialog. */
object ComposableSingletonsPrivacyConsentDialog {
    /**
     * Each value is created once when the object loads, so the dialog gets the same lambda instance
     * on every recomposition.
     */
    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Принять и продолжить", fontWeight = FontWeight.Bold)
    }

    /**
     * The reject label uses onSurfaceVariant rather than the accent, so it reads as secondary next
     * to the bold accept label.
     */
    internal val rejectLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отклонить (Офлайн)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val securityIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The icon has no content description and is decorative only; the title text
            // carries the meaning.
            Icon(
                imageVector = Icons.Filled.Security,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = BlueAccent,
            )
        }
    }

    /**
     * The Surface is fixed at 52dp with the 28dp icon centred inside, leaving 12dp of tinted
     * margin on each side; changing either size shifts that balance.
     */
    internal val securityIconBadge: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.size(52.dp),
            shape = RoundedCornerShape(16.dp),
            color = BlueAccent.copy(alpha = 0.15f),
            content = securityIcon,
        )
    }

    internal val title: @Composable () -> Unit = {
        Text(
            text = "Прозрачность и защита данных",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold,
        )
    }

    internal val dataPromises: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Top alignment keeps the icon level with the first line of text when the long
            // text below wraps onto several lines.
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = BlueAccent,
                )
                // The 8dp gap matches the column's 8dp spacing between rows.
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Нулевой сбор персональных данных: мы НЕ собираем контакты, SMS, личные файлы, серийные номера железа или геолокацию.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector = Icons.Filled.Speed,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = BlueAccent,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Анонимная диагностика: фиксируются только технические показатели скорости и пинга для оптимизации стабильности связи.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }

    /**
     * This RowScope content puts an icon and a label on one line. The 6dp spacer and 12sp text
     * keep the link smaller than the main buttons.
     */
    internal val policyLinkContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.OpenInBrowser,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = BlueAccent,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Официальная Политика конфиденциальности",
            color = BlueAccent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

