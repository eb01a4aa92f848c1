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
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
object `ComposableSingletons$PrivacyConsentDialogKt` {
    /**
     * Each field wraps its lambda once with a fixed integer key, and the same instance is reused
     * on every recomposition. The key must stay unique within this object, and the false flag
     * means the lambda is not tracked for recomposition.
     */
    internal val `lambda$698641411`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            698641411,
            false,
            @Composable { _: RowScope ->
                Text(text = "Принять и продолжить", fontWeight = FontWeight.Bold)
            },
        ).asContent<@Composable RowScope.() -> Unit>()

    /**
     * The reject label uses onSurfaceVariant rather than the accent, so it reads as secondary next
     * to the bold accept label.
     */
    internal val `lambda$_1904286702`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1904286702,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Отклонить (Офлайн)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        ).asContent<@Composable RowScope.() -> Unit>()

    internal val `lambda$_1735843983`: @Composable () -> Unit =
        composableLambdaInstance(
            -1735843983,
            false,
            @Composable {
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
            },
        ) as @Composable () -> Unit

    /**
     * The Surface is fixed at 52dp with the 28dp icon centred inside, leaving 12dp of tinted
     * margin on each side; changing either size shifts that balance.
     */
    internal val `lambda$_1118294378`: @Composable () -> Unit =
        composableLambdaInstance(
            -1118294378,
            false,
            @Composable {
                // Content is the Security icon singleton, so this field must be initialised after
                // that field; object fields initialise top to bottom, and moving this field above
                // it would pass null as content.
                Surface(
                    modifier = Modifier.size(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = BlueAccent.copy(alpha = 0.15f),
                    content = `lambda$_1735843983`,
                )
            },
        ) as @Composable () -> Unit

    internal val `lambda$_936561129`: @Composable () -> Unit =
        composableLambdaInstance(
            -936561129,
            false,
            @Composable {
                Text(
                    text = "Прозрачность и защита данных",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                )
            },
        ) as @Composable () -> Unit

    internal val `lambda$537948137`: @Composable () -> Unit =
        composableLambdaInstance(
            537948137,
            false,
            @Composable {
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
            },
        ) as @Composable () -> Unit

    /**
     * This RowScope content puts an icon and a label on one line. The 6dp spacer and 12sp text
     * keep the link smaller than the main buttons.
     */
    internal val `lambda$_1223110901`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1223110901,
            false,
            @Composable { _: RowScope ->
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
            },
        ).asContent<@Composable RowScope.() -> Unit>()
}

/**
 * Each block above is already a composable lambda that the Compose compiler wraps and keeps once;
 * wrapping it in a second ComposableLambda would have Compose call it with the wrong arity.
 */
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

/** An `as` to a receiver function type checks arity 3, which a ComposableLambda (arity 2 first) fails. */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.asContent(): T = this as T
