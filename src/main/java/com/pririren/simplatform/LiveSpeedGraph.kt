/*
 * Draws two throughput widgets in Compose: a pannable live speed chart and a semicircular
 * speedometer gauge. The chart does not keep its own history. It reads a window of samples from
 * LiveSpeedHistoryManager, and it feeds samples back only when neither this view nor
 * AutoDownloadService is reporting activity. All panning is held in one offset counted back from
 * the newest sample. The arrow buttons, the long-press auto-scroll loop and the history-growth
 * effect each change that offset, and each change takes a fresh slice. The gauge turns bytes per
 * second into Mbps on a dial whose scale steps up with the peak, then animates a spring-driven
 * arc, ticks and a tip.
 */
package com.pririren.simplatform

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririren.simplatform.ui.theme.BlueAccent
import com.pririren.simplatform.ui.theme.NeonCyan
import com.pririren.simplatform.ui.theme.NeonGreen
import com.pririren.simplatform.ui.theme.NeonPink
import com.pririren.simplatform.ui.theme.SuccessGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Chart card: a header row above a spline area chart of the visible history slice. A tap on the
 * chart opens an inspector for that point, and a long press on the left or right half auto-scrolls
 * through history. `currentUsageBytes` is stored beside each recorded sample, and `heightDp` sets
 * the height of the whole card.
 */
@Composable
fun LiveSpeedGraph(
    currentSpeedBps: Long,
    peakSpeedBps: Long,
    isActive: Boolean,
    currentUsageBytes: Long = 0L,
    modifier: Modifier = Modifier,
    accentColor: Color = BlueAccent,
    heightDp: Int = 125
) {
    // The context is passed to the history manager and used for haptic feedback in every gesture
    // and button handler.
    val context = LocalContext.current
    // Read during composition and used as a `remember` key, so the slice below is rebuilt whenever
    // this value differs on recomposition.
    val updateKey = LiveSpeedHistoryManager.version
    
    // Keyed on Unit, so this runs once each time the graph enters composition, using the usage
    // total current at that moment.
    LaunchedEffect(Unit) {
        LiveSpeedHistoryManager.initContext(context)
        LiveSpeedHistoryManager.ensureInitialized(currentUsageBytes)
    }
    
    // Panning view offset: 0 means exactly at live edge, N means N samples earlier than live edge
    var viewOffsetFromEnd by remember { mutableIntStateOf(0) }
    // The offset above is kept between 0 and `totalHistoryCount - maxGraphSamples`, clamped to at
    // least 0, by every handler that changes it.
    val maxGraphSamples = LiveSpeedHistoryManager.WINDOW_SIZE
    
    // Hovered data point index from tap gesture
    val hoverIndex = remember { mutableStateOf<Int?>(null) }
    // Auto-scroll state: 0 means stopped, 1 steps toward older samples, and -1 steps toward the
    // live edge. The loop below reads it.
    val autoScrollDirection = remember { mutableIntStateOf(0) }

    // Record the current sample only while nothing else is feeding the history
    LaunchedEffect(currentSpeedBps, isActive, currentUsageBytes) {
        // A sample is recorded here only when this view is idle and the service is neither running
        // nor paused. Negative speeds are clamped to 0 before they are stored.
        if (!isActive && !AutoDownloadService.isRunning.value && !AutoDownloadService.isPaused.value) {
            LiveSpeedHistoryManager.addSample(currentSpeedBps.coerceAtLeast(0L), currentUsageBytes)
        }
    }

    // Snapshot the history slice and the total history length so panning does not shift whenever new samples are added
    val (samples, totalHistoryCount) = remember(updateKey, viewOffsetFromEnd) {
        // Returns the visible samples together with the full history length. Keying on the offset
        // means every pan step recomputes the slice.
        LiveSpeedHistoryManager.getVisibleSlice(viewOffsetFromEnd, maxGraphSamples)
    }
    // The chart's touch handler and the auto-scroll loop outlive a composition: they read these
    val latestSamples by rememberUpdatedState(samples)
    // The pointerInput block is keyed on Unit and never restarts, so it would otherwise keep the
    // first slice and count it captured. `viewOffsetFromEnd` needs no wrapper because reading a
    // state delegate always gives its current value.
    val latestHistoryCount by rememberUpdatedState(totalHistoryCount)

    // Maintain scroll position stable when live samples are added by re-syncing the view start offset immediately when history grows
    LaunchedEffect(totalHistoryCount) {
        // At the live edge the offset stays at 0 and the view follows new samples. When panned
        // back, each change in history length moves the offset one step further back, capped at
        // the oldest possible window.
        if (viewOffsetFromEnd > 0) {
            // Example: 100 samples in history with a 60-sample window give maxPossible = 40. With
            // only 30 samples the cap is 0.
            val maxPossible = (totalHistoryCount - maxGraphSamples).coerceAtLeast(0)
            viewOffsetFromEnd = (viewOffsetFromEnd + 1).coerceAtMost(maxPossible)
        }
    }

    // Continuous auto-scrolling loop when long-pressing the chart
    LaunchedEffect(autoScrollDirection.intValue) {
        // The effect restarts whenever the direction changes. Setting the direction to 0, on
        // release or on reset, ends this loop on its next check.
        while (autoScrollDirection.intValue != 0) {
            // Recomputed on each step from the latest count, because history can grow while the
            // finger is held down.
            val maxPossible = (latestHistoryCount - maxGraphSamples).coerceAtLeast(0)
            if (autoScrollDirection.intValue > 0) {
                // Scroll to earlier history
                if (viewOffsetFromEnd < maxPossible) {
                    // The haptic below fires only when the offset actually moves, so holding the
                    // chart at either end is silent.
                    viewOffsetFromEnd = (viewOffsetFromEnd + 1).coerceAtMost(maxPossible)
                    SoundHapticHelper.triggerHaptic(context)
                }
            } else if (autoScrollDirection.intValue < 0) {
                // Scroll closer to live edge
                if (viewOffsetFromEnd > 0) {
                    viewOffsetFromEnd = (viewOffsetFromEnd - 1).coerceAtLeast(0)
                    SoundHapticHelper.triggerHaptic(context)
                }
            }
            // One step every 120 ms, which is about eight samples a second while the press is
            // held.
            delay(120)
        }
    }

    // Compute if we can scroll left/right in history
    val canGoLater = viewOffsetFromEnd > 0
    // Tests whether any samples remain before the visible window. Example: total 100, window 60,
    // offset 30 leaves 10, so true. Offset 40 leaves 0, so false.
    val canGoEarlier = (totalHistoryCount - viewOffsetFromEnd - maxGraphSamples).coerceAtLeast(0) > 0

    // Graph Pulse alpha
    val infiniteTransition = rememberInfiniteTransition(label = "graphPulse")
    // Alpha goes from 0.4 to 1.0 and back over 800 ms each way. Only the live tip circle uses it.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    // Formatter for time axis
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }

    // The border switches to the accent colour while the view is active, and to a faint outline
    // otherwise.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(heightDp.dp)
            .clip(RoundedCornerShape(22.dp)),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
        border = BorderStroke(
            1.dp,
            if (isActive) accentColor.copy(alpha = 0.35f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
        )
    ) {
        // The header and the Canvas share this Box. The Canvas's 24 dp top padding leaves room for
        // the header drawn over it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The stored index is checked against the current slice, because the slice can change
            // after the tap, and a stale index must fall back to the live header.
            val hoveredSample = hoverIndex.value?.let { idx -> 
                if (idx in samples.indices) samples[idx] else null 
            }

            // Header row - switches dynamically between real-time title view and point inspector data readout
            if (hoveredSample != null) {
                // Inspector header: the time of the chosen sample on the left, its speed and
                // stored total on the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Left half (Time)
                    Row(
                        modifier = Modifier.weight(1f, fill = false),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A small accent dot, 6 dp with 3 dp corners so it renders as a circle.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(accentColor, RoundedCornerShape(3.dp))
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        // Formats the sample's epoch-millisecond timestamp with the remembered
                        // HH:mm:ss formatter.
                        Text(
                            text = stringResource(R.string.graph_time_label) + ": " + timeFormat.format(Date(hoveredSample.timestamp)),
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    Spacer(modifier = Modifier.width(6.dp))

                    // Right half (Speed & Total)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        Text(
                            text = stringResource(R.string.graph_speed_label) + ": ${formatBytes(hoveredSample.speedBps)}/s",
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = accentColor,
                            maxLines = 1
                        )
                        // The running total is shown only when it is positive, so samples recorded
                        // with the default 0 omit it.
                        if (hoveredSample.totalBytes > 0L) {
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(
                                text = "• ${formatBytes(hoveredSample.totalBytes)}",
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                color = SuccessGreen,
                                maxLines = 1
                            )
                        }
                    }
                }
            } else {
                // Default live title header row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Left side: Title with Back/Forward (Earlier History) buttons
                    Row(
                        modifier = Modifier.weight(1f, fill = false),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Earlier History (Older) Button
                        IconButton(
                            onClick = {
                                SoundHapticHelper.triggerHaptic(context)
                                val maxPossible = (totalHistoryCount - maxGraphSamples).coerceAtLeast(0)
                                viewOffsetFromEnd = (viewOffsetFromEnd + 5).coerceAtMost(maxPossible)
                            },
                            enabled = canGoEarlier,
                            modifier = Modifier.size(24.dp)
                        ) {
                            // The tint is greyed out when the button is disabled, which happens
                            // once the view already shows the oldest window.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Earlier in time",
                                tint = if (!canGoEarlier) Color.Gray.copy(alpha = 0.35f) else accentColor,
                                modifier = Modifier.size(15.dp)
                            )
                        }

                        Spacer(modifier = Modifier.width(3.dp))

                        // The dot is accent-coloured while live or while browsing history, and
                        // grey when the view is idle at the live edge.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(
                                    if (canGoLater || isActive) accentColor else Color.Gray,
                                    RoundedCornerShape(3.dp)
                                )
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // While panned, the title shows the time of the newest visible sample in
                        // place of the live title. An empty slice falls back to the title.
                        Text(
                            text = if (canGoLater) {
                                val latestSample = samples.lastOrNull()
                                if (latestSample != null) {
                                    timeFormat.format(Date(latestSample.timestamp))
                                } else {
                                    stringResource(R.string.live_throughput_title)
                                }
                            } else {
                                stringResource(R.string.live_throughput_title)
                            },
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            letterSpacing = 0.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Right side: Peak (live state) + forward/live buttons
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        // The peak is shown only at the live edge and only when positive. It comes
                        // from the caller, not from the visible slice.
                        if (peakSpeedBps > 0L && !canGoLater) {
                            Text(
                                text = stringResource(R.string.graph_peak_label) + " ${formatBytes(peakSpeedBps)}/s",
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Bold,
                                color = accentColor,
                                maxLines = 1
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                        }

                        // Forward History (Newer/Closer to Live) Button
                        IconButton(
                            onClick = {
                                SoundHapticHelper.triggerHaptic(context)
                                viewOffsetFromEnd = (viewOffsetFromEnd - 5).coerceAtLeast(0)
                            },
                            enabled = canGoLater,
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowForward, 
                                contentDescription = "Closer to live", 
                                tint = if (!canGoLater) Color.Gray.copy(alpha = 0.35f) else accentColor,
                                modifier = Modifier.size(15.dp)
                            )
                        }

                        // "Return to Live View" Shortcut
                        if (canGoLater) {
                            Spacer(modifier = Modifier.width(2.dp))
                            // The reset button appears only while panned. It also clears the
                            // inspector and stops any auto-scroll, so nothing keeps moving the
                            // view after the jump.
                            IconButton(
                                onClick = {
                                    SoundHapticHelper.triggerHaptic(context)
                                    viewOffsetFromEnd = 0
                                    hoverIndex.value = null
                                    autoScrollDirection.intValue = 0
                                },
                                modifier = Modifier.size(24.dp)
                            ) {
                                Icon(
                                    Icons.Default.Refresh,
                                    contentDescription = "Reset to Live",
                                    modifier = Modifier.size(14.dp)
                                )
                            }
                        }
                    }
                }
            }

            // Dynamic Statistical Area Chart Canvas
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 24.dp, bottom = 2.dp)
                    .pointerInput(Unit) {
                        // Uses the same spacing as the Canvas so a tap x maps back to a sample
                        // index. The `coerceAtLeast(1)` avoids dividing by zero for a window of
                        // one. The value is computed once, from the size when the block starts.
                        val xStep = size.width / (maxGraphSamples - 1).coerceAtLeast(1).toFloat()
                        // onPress runs for every touch. It suspends until the finger lifts or the
                        // gesture is cancelled, then stops auto-scroll, so a long-press scroll
                        // lasts exactly as long as the hold.
                        detectTapGestures(
                            onPress = {
                                tryAwaitRelease()
                                autoScrollDirection.intValue = 0
                            },
                            onLongPress = { offset ->
                                // Holding the left half scrolls to earlier history, the right half back towards live
                                val direction = if (offset.x < size.width / 2f) 1 else -1
                                val maxPossible = (latestHistoryCount - maxGraphSamples).coerceAtLeast(0)
                                if ((direction > 0 && viewOffsetFromEnd < maxPossible) || (direction < 0 && viewOffsetFromEnd > 0)) {
                                    // The inspector is cleared because indices will point at
                                    // different samples once the window moves. Auto-scroll starts
                                    // only if there is room to move in that direction.
                                    hoverIndex.value = null
                                    autoScrollDirection.intValue = direction
                                }
                            },
                            onTap = { offset ->
                                // Tapping a point inspects it, tapping it again clears the inspector
                                val index = (offset.x / xStep).roundToInt()
                                hoverIndex.value = if (index in latestSamples.indices && index != hoverIndex.value) index else null
                                SoundHapticHelper.triggerHaptic(context)
                            }
                        )
                    }
            ) {
                val canvasWidth = size.width
                val canvasHeight = size.height

                // This guards against layout passes with no area before any division by size.
                if (canvasWidth <= 0f || canvasHeight <= 0f) return@Canvas
                // With no samples there is no grid or line. The header still renders.
                if (samples.isEmpty()) return@Canvas

                // Converts bytes per second to MiB per second using 1024-based units.
                val mbNumbers = samples.map { it.speedBps / (1024f * 1024f) }
                // The 0.5 floor keeps near-idle traffic from filling the full height. Example: a
                // slice peak of 0.1 gives that point a ratio of 0.2.
                val maxMbValue = (mbNumbers.maxOrNull() ?: 1.0f).coerceAtLeast(0.5f)

                // X spacing
                val xStep = canvasWidth / (maxGraphSamples - 1).coerceAtLeast(1)

                // Draw light grid lines
                val gridColor = Color.Gray.copy(alpha = 0.12f)
                // Three faint guides at 25%, 50% and 75% of the height. They are fixed and do not
                // relate to any speed value.
                drawLine(gridColor, Offset(0f, canvasHeight * 0.25f), Offset(canvasWidth, canvasHeight * 0.25f), strokeWidth = 1.dp.toPx())
                drawLine(gridColor, Offset(0f, canvasHeight * 0.50f), Offset(canvasWidth, canvasHeight * 0.50f), strokeWidth = 1.dp.toPx())
                drawLine(gridColor, Offset(0f, canvasHeight * 0.75f), Offset(canvasWidth, canvasHeight * 0.75f), strokeWidth = 1.dp.toPx())

                // Calculate points
                val linePoints = mbNumbers.mapIndexed { index, value ->
                    val ratio = (value / maxMbValue).coerceIn(0f, 1f)
                    // Keeps a 3 dp margin at the top and bottom. A ratio of 1 lands at y = 3 dp,
                    // and a ratio of 0 lands at canvasHeight − 3 dp.
                    val yPos = canvasHeight - ratio * (canvasHeight - 6.dp.toPx()) - 3.dp.toPx()
                    // Points start at x = 0. A slice shorter than the window leaves a gap before
                    // the right edge.
                    Offset(index * xStep, yPos)
                }

                // A single sample draws only the grid, since the spline needs two points.
                if (linePoints.size >= 2) {
                    // Cubic spline path
                    val path = Path()
                    path.moveTo(linePoints.first().x, linePoints.first().y)
                    
                    // Each segment's control points share a midpoint x and take the y of their own
                    // endpoint. Each curve therefore runs flat at every sample and stays
                    // vertically between its two points, so it cannot overshoot the margins.
                    for (i in 0 until linePoints.size - 1) {
                        val p1 = linePoints[i]
                        val p2 = linePoints[i + 1]
                        val midX = (p1.x + p2.x) / 2
                        path.cubicTo(
                            midX, p1.y,
                            midX, p2.y,
                            p2.x, p2.y
                        )
                    }

                    // Create filling fill path
                    val fillPath = Path()
                    // The fill reuses the spline, then drops to the bottom edge at both ends and
                    // closes, so the gradient fills only under the line.
                    fillPath.addPath(path)
                    fillPath.lineTo(linePoints.last().x, canvasHeight)
                    fillPath.lineTo(linePoints.first().x, canvasHeight)
                    fillPath.close()

                    // Draw gradient
                    drawPath(
                        path = fillPath,
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                accentColor.copy(alpha = if (isActive || canGoLater) 0.35f else 0.08f),
                                accentColor.copy(alpha = 0.0f)
                            ),
                            startY = 0f,
                            endY = canvasHeight
                        )
                    )

                    // Draw glowing line path
                    drawPath(
                        path = path,
                        color = if (isActive || canGoLater) accentColor else accentColor.copy(alpha = 0.4f),
                        style = Stroke(
                            width = 2.2f.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )

                    // Draw focus point and vertical line
                    val activeHover = hoverIndex.value
                    // Checked against `linePoints` because the stored index may be from an older,
                    // longer slice. The inspector highlight takes priority over the live tip.
                    if (activeHover != null && linePoints.indices.contains(activeHover)) {
                        val targetPoint = linePoints[activeHover]
                        
                        // Dotted hover guide
                        drawLine(
                            color = Color.White.copy(alpha = 0.7f),
                            start = Offset(targetPoint.x, 0f),
                            end = Offset(targetPoint.x, canvasHeight),
                            strokeWidth = 1.6f.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                        )

                        // Point circle
                        drawCircle(
                            color = accentColor.copy(alpha = 0.45f),
                            radius = 8.dp.toPx(),
                            center = targetPoint
                        )
                        drawCircle(
                            color = Color.White,
                            radius = 4.dp.toPx(),
                            center = targetPoint
                        )
                    } else if (isActive && !canGoLater) {
                        // Live pulsing tip
                        val latestPoint = linePoints.last()
                        // Drawn only when active at the live edge with nothing inspected. The
                        // halo's alpha follows pulseAlpha, while the white core stays fixed.
                        drawCircle(
                            color = accentColor.copy(alpha = 0.35f * pulseAlpha),
                            radius = 6.dp.toPx(),
                            center = latestPoint
                        )
                        drawCircle(
                            color = Color.White,
                            radius = 2.8f.dp.toPx(),
                            center = latestPoint
                        )
                    }
                }
            }
        }
    }
}

/**
 * Semicircular dial driven only by its arguments, with no shared state: current speed sets the
 * arc, peak picks the scale, and the flag controls the readout.
 */
@Composable
fun FuturisticSpeedometerGauge(
    speedBps: Long,
    peakBps: Long,
    isDownloading: Boolean,
    modifier: Modifier = Modifier
) {
    // Example: 1,310,720 B/s × 8 / 1,048,576 gives 10.0 Mbps, using 1024-based units.
    val speedMbps = speedBps.toFloat() * 8f / (1024f * 1024f) // convert bytes/s to Mbps
    val peakMbps = peakBps.toFloat() * 8f / (1024f * 1024f)   // steady max peak

    // Dynamically scale gauge max speed (e.g. if peak is 240 Mbps, scale to 500 Mbps)
    val maxDial100 = 100.0f
    val maxDial250 = 250.0f
    val maxDial500 = 500.0f
    val maxDial1000 = 1000.0f

    // Keyed on peakMbps, so the scale changes only when the peak does. Comparisons are strict: a
    // peak of exactly 80 stays on the 100 scale, and a peak of 240 selects 500.
    val scaleMax = remember(peakMbps) {
        when {
            peakMbps > 500f -> maxDial1000
            peakMbps > 200f -> maxDial500
            peakMbps > 80f -> maxDial250
            else -> maxDial100
        }
    }

    // Calculate dial angle percentage (0f to 1f)
    val fraction = (speedMbps / scaleMax).coerceIn(0f, 1f)

    // Smoothly animated dial value
    val animatedFraction by animateFloatAsState(
        targetValue = fraction,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "gaugeAnim"
    )

    // Animate a subtle pulse on the arc glow
    val infiniteTransition = rememberInfiniteTransition(label = "neonPulse")
    // Ranges from 0.7 to 1.0 over 1200 ms each way. It scales the glow stroke width, from 8.4 to
    // 12 dp, and the tip halo.
    val pulseGlow by infiniteTransition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseGlow"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(95.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 4.dp)
        ) {
            val canvasWidth = size.width
            val canvasHeight = size.height

            // Half-circle center configuration: the dial will sit at the xCenter of the canvas, just above the bottom edge
            val xCenter = canvasWidth / 2f
            val padding = 14.dp.toPx()
            // The radius is limited by both half the width, less the padding, and the height above
            // the centre, so the semicircle always fits the canvas.
            val radius = min(xCenter - padding, canvasHeight - 8.dp.toPx())
            // The centre sits 8 dp above the bottom, so the arc lies in the upper half and the
            // readout below sits under it.
            val yCenter = canvasHeight - 8.dp.toPx()
            val center = Offset(xCenter, yCenter)
            val oval = Offset(xCenter - radius, yCenter - radius)
            // This local shadows DrawScope.size, so every later `size` in this block is the arc's
            // bounding square, not the canvas.
            val size = Size(radius * 2f, radius * 2f)

            // 1. Draw Track Background Arc (semi-circle)
            drawArc(
                color = Color(0x20FFFFFF), // faint white track
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = oval,
                size = size,
                style = Stroke(width = 8.dp.toPx(), cap = StrokeCap.Round)
            )

            // 2. Draw Sweep Active Arc
            if (animatedFraction > 0.005f) {
                val sweepAngle = animatedFraction * 180f
                // The gradient is centred on the dial centre, so colour changes with angle around
                // the arc rather than across x.
                val sweepGradientBrush = Brush.sweepGradient(
                    colors = listOf(
                        NeonCyan,
                        NeonGreen,
                        NeonPink
                    ),
                    center = center
                )

                // Active glow path (blurry outline)
                drawArc(
                    brush = sweepGradientBrush,
                    startAngle = 180f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = oval,
                    size = size,
                    style = Stroke(width = 12.dp.toPx() * pulseGlow, cap = StrokeCap.Round),
                    alpha = 0.35f * pulseGlow
                )

                // Crisp active path
                drawArc(
                    brush = sweepGradientBrush,
                    startAngle = 180f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = oval,
                    size = size,
                    style = Stroke(width = 7.dp.toPx(), cap = StrokeCap.Round)
                )
            }

            // 3. Draw dial tick marks outward
            val tickCount = 18 // one tick every 10 degrees from 0 to 180
            // The range 0..18 is inclusive, giving 19 ticks that cover both ends of the dial.
            for (i in 0..tickCount) {
                val tickFraction = i / tickCount.toFloat()
                val angle = 180f + i * 10f
                val radianAngle = Math.toRadians(angle.toDouble())
                
                // Every third tick (0, 3, …, 18; seven in all) is longer and thicker, reaching 14
                // dp inward instead of 9 dp.
                val isIntervalMark = (i % 3 == 0)
                val tickInnerRadius = radius - (if (isIntervalMark) 14.dp else 9.dp).toPx()
                val tickOuterRadius = radius - 4.dp.toPx()

                val startPt = Offset(
                    (xCenter + cos(radianAngle) * tickInnerRadius).toFloat(),
                    (yCenter + sin(radianAngle) * tickInnerRadius).toFloat()
                )
                val endPt = Offset(
                    (xCenter + cos(radianAngle) * tickOuterRadius).toFloat(),
                    (yCenter + sin(radianAngle) * tickOuterRadius).toFloat()
                )

                // A tick lights when its position is at or below the dial value. Example: at 0.5,
                // ticks 0 through 9 are green.
                val isTickActive = tickFraction <= animatedFraction
                drawLine(
                    color = if (isTickActive) NeonGreen else if (isIntervalMark) Color(0x66ffffff) else Color(0x26ffffff),
                    start = startPt,
                    end = endPt,
                    strokeWidth = (if (isIntervalMark) 2.dp else 1.dp).toPx(),
                    cap = StrokeCap.Round
                )
            }

            // 4. Draw hot-dot tip of dial
            val tipAngle = 180f + (animatedFraction * 180f)
            val radianTipAngle = Math.toRadians(tipAngle.toDouble())
            val tipPt = Offset(
                (xCenter + cos(radianTipAngle) * radius).toFloat(),
                (yCenter + sin(radianTipAngle) * radius).toFloat()
            )

            // Pulsing halo behind a fixed white core, both centred on the tip.
            drawCircle(
                color = NeonCyan,
                radius = 7.dp.toPx() * pulseGlow,
                center = tipPt,
                alpha = 0.5f * pulseGlow
            )
            drawCircle(
                color = Color.White,
                radius = 3.5f.dp.toPx(),
                center = tipPt
            )
        }

        // 5. Central speed readouts
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // While not downloading, the readout shows 0.0 whatever speedBps is. The green colour
            // also requires a positive speed.
            Text(
                text = (if (isDownloading) {
                    // Locale.US fixes the decimal separator as a dot, regardless of the device
                    // locale.
                    String.format(Locale.US, "%.1f", speedMbps)
                } else "0.0") + " Mbps",
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp,
                color = if (isDownloading && speedBps > 0) NeonGreen else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
