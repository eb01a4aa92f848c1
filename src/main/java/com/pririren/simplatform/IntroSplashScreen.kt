/*
 * Shows a timed splash screen in Compose: a tilted logo tile wrapped by two growing elliptical
 * ribbons, beside a title and a two-word subtitle, after which the whole screen fades out and the
 * callback runs. One Animatable counts milliseconds linearly from 0 to 1600. Every visual value
 * comes from that clock by clamping a time window to 0..1 and sometimes easing it, so the phases
 * overlap in a fixed order. The Canvas draws the back ellipse halves, then the rotated body, then
 * the front halves, so the ribbons seem to pass behind and in front of the tile. Two private
 * helpers turn a rotated ellipse arc into a path.
 */
package com.pririren.simplatform

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun IntroSplashScreen(
    isDarkTheme: Boolean,
    isAmoled: Boolean = false,
    onAnimationFinish: () -> Unit
) {
    // isAmoled is checked only together with isDarkTheme, so in light theme it has no effect.
    val bgColor = when {
        isDarkTheme && isAmoled -> Color.Black
        isDarkTheme -> Color(0xFF111726)
        else -> Color(0xFFFAF7EE)
    }

    val bgAccent = Color(0xFF0F172A)
    val baseColor = Color(0xFF020617)

    // The outline color is semi-transparent, so it blends with the tile fill beneath it rather
    // than covering it.
    val shapeStroke = if (isDarkTheme) Color(0xFF38BDF8).copy(alpha = 0.5f) else Color(0xFF0284C7).copy(alpha = 0.65f)

    val accentStart = if (isDarkTheme) Color(0xFF38BDF8) else Color(0xFF00A3FF)
    val accentEnd = if (isDarkTheme) Color(0xFF1D4ED8) else Color(0xFF0052CC)

    val glowA = if (isDarkTheme) Color(0xFF00E5FF) else Color(0xFF00A3FF)
    val glowB = if (isDarkTheme) Color(0xFF1D4ED8) else Color(0xFF004EB4)

    // These three colors feed only textBrush, so they style the title letters and are the same in
    // both themes.
    val letterWhite = Color(0xFF00B4D8)
    val letterGrayStart = Color(0xFF0284C7)
    val letterGrayEnd = Color(0xFF003C80)

    // This is the raw pixels-per-dp factor. Plain floats multiplied by it become pixel values for
    // graphicsLayer translations and Canvas drawing, which take pixels rather than Dp.
    val density = LocalDensity.current.density
    // Every phase window below is expressed in milliseconds against this total, and the last
    // fade-out window ends exactly at 1600.
    val totalMs = 1600

    // The animation value runs in milliseconds, from 0 to totalMs.
    val progress = remember { Animatable(0f) }

    // Keying on Unit starts the animation once, when the screen enters composition. If the screen
    // leaves composition first, the coroutine is cancelled and the callback below is not reached.
    LaunchedEffect(Unit) {
        progress.animateTo(
            totalMs.toFloat(),
            animationSpec = tween(totalMs, easing = LinearEasing)
        )

        // This runs only after animateTo has run its full time, so the global fade-out has already
        // reached zero alpha.
        onAnimationFinish()
    }

    // Reading progress.value during composition makes the whole function recompose on every
    // animation frame, so all derived values below update each frame.
    val t = progress.value

    // The logo settles over the first 450 ms; at t = 225, logoFly is 0.5. The easing curve has a
    // control y of 1.2, so logoFlyDecay briefly overshoots 1, giving a slight spring.
    val logoFly = (t / 450f).coerceIn(0f, 1f)
    val logoFlyDecay = CubicBezierEasing(0.2f, 1.2f, 0.4f, 1.0f).transform(logoFly)
    val logoScale = 0.75f + 0.25f * logoFlyDecay
    val logoMisalign = 14f * logoFlyDecay
    // The rotation goes from -28° at t = 0 to -14° once the fly finishes, passing a little beyond
    // -14° during the overshoot. Scale goes from 0.75 to 1 along the same curve.
    val logoRotation = logoMisalign - 28f

    // ellipseIn fades the whole logo box in over 0–200 ms. Ribbon growth then runs from 200 to 700
    // ms, and the ribbon glow and color alpha ramp up faster, from 200 to 360 ms.
    val ellipseIn = (t / 200f).coerceIn(0f, 1f)
    val ellipseGrowRaw = ((t - 200f) / 500f).coerceIn(0f, 1f)
    val ellipseGrow = FastOutSlowInEasing.transform(ellipseGrowRaw)
    val ellipseGlow = ((t - 200f) / 160f).coerceIn(0f, 1f)

    // The window is 380–840 ms. Multiplying by 2.2 makes ellipseAlpha reach 1 near 589 ms, well
    // before the eased motion ends. Despite its name, this alpha is applied to the title text.
    val ellipseFadeRaw = ((t - 380f) / 460f).coerceIn(0f, 1f)
    val ellipseFadeOut = CubicBezierEasing(0.16f, 1.25f, 0.36f, 1.0f).transform(ellipseFadeRaw)
    val ellipseAlpha = (ellipseFadeRaw * 2.2f).coerceIn(0f, 1f)

    // The title's motion uses two windows: the drop and scale follow ellipseFadeOut from 380 ms,
    // and the "Sim " slide follows titlePop from 480 to 920 ms. Both curves overshoot past 1
    // before they settle.
    val textActiveRaw = ((t - 480f) / 440f).coerceIn(0f, 1f)
    val titlePop = CubicBezierEasing(0.2f, 1.18f, 0.38f, 1.0f).transform(textActiveRaw)
    val titleScale = 0.88f + 0.12f * ellipseFadeOut
    // At the start of the window the title sits 55 dp above its rest position, and the offset
    // shrinks to 0 as the eased value reaches 1.
    val titleYOffset = -55f * (1f - ellipseFadeOut) * density
    val simXOffset = 75f * (1f - titlePop) * density
    // Despite its name, this alpha fades in the "Sim " word and is fully opaque by about 680 ms.
    val titleAlpha = (textActiveRaw * 2.2f).coerceIn(0f, 1f)

    // The "Platform" word starts 40 ms after "Sim " with the same curve, so the two words arrive
    // slightly staggered; it is fully opaque by about 720 ms.
    val subRaw = ((t - 520f) / 440f).coerceIn(0f, 1f)
    val subPop = CubicBezierEasing(0.2f, 1.18f, 0.38f, 1.0f).transform(subRaw)
    val subYOffset = 45f * (1f - subPop) * density
    val subAlpha = (subRaw * 2.2f).coerceIn(0f, 1f)

    // The bounce is half a sine wave over 950–1120 ms and peaks at 1035 ms with a scale of 1.035.
    // Outside the 0.01..0.99 band the scale is exactly 1, so no tiny leftover scale remains.
    val bounceRaw = ((t - 950f) / 170f).coerceIn(0f, 1f)
    val textBounce = if (bounceRaw < 0.01f || bounceRaw > 0.99f) 1f
    else 1f + sin(bounceRaw * PI.toFloat()) * 0.035f

    // globalFadeIn drives both shine sweeps, over the title and over the logo body, from 1060 to
    // 1380 ms. Despite its name, it does not change any alpha.
    val globalFadeIn = ((t - 1060f) / 320f).coerceIn(0f, 1f)

    // Over the last 220 ms the screen fades from alpha 1 to 0 while growing 3%, reaching alpha 0
    // and scale 1.03 at 1600 ms.
    val globalFadeOutRaw = ((t - 1380f) / 220f).coerceIn(0f, 1f)
    val globalFadeOut = FastOutSlowInEasing.transform(globalFadeOutRaw)
    val globalAlpha = 1f - globalFadeOut
    val globalScale = 1f + globalFadeOut * 0.03f

    val maxWidthLine = 260f * density
    val heightLine = 38f * density
    // Mapping 0..1 to -0.25..1.25 lets the highlight band start and end fully off the gradient. At
    // globalFadeIn = 0.5, sweepFrac is 0.5 and the stops fall at 0.34, 0.5 and 0.66.
    val sweepFrac = 1.5f * globalFadeIn - 0.25f

    // While the shine sweeps across, the title gets a moving white highlight band.
    val textBrush: Brush = if (globalFadeIn < 0.01f || globalFadeIn > 0.99f) {
        // Outside the sweep the title uses a fixed top-to-bottom gradient over one text line
        // height of 38 dp.
        Brush.verticalGradient(
            0f to letterWhite,
            0.45f to letterGrayStart,
            1f to letterGrayEnd,
            startY = 0f,
            endY = heightLine
        )
    } else {
        // The diagonal runs 260 × 38 dp. Clamping each stop keeps them in nondecreasing order,
        // because the unclamped values are already ordered and clamping preserves that.
        Brush.linearGradient(
            0f to letterWhite,
            (sweepFrac - 0.16f).coerceIn(0f, 1f) to letterGrayStart,
            sweepFrac.coerceIn(0f, 1f) to Color.White,
            (sweepFrac + 0.16f).coerceIn(0f, 1f) to letterGrayEnd,
            1f to letterGrayEnd,
            start = Offset(0f, 0f),
            end = Offset(maxWidthLine, heightLine)
        )
    }

    // This is remembered so the clickable keeps the same source across the per-frame
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    // Alpha and scale are set in the graphics layer, so the fade and grow apply to the drawn
    // content without changing layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .graphicsLayer {
                alpha = globalAlpha
                scaleX = globalScale
                scaleY = globalScale
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onAnimationFinish() }
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .wrapContentSize()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo lives in a fixed 135 × 140 dp box, and its layer scale and alpha animate
            // without moving the text beside it.
            Box(
                modifier = Modifier
                    .size(135.dp, 140.dp)
                    .graphicsLayer {
                        scaleX = logoScale
                        scaleY = logoScale
                        alpha = ellipseIn
                    },
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The ellipse centre is placed slightly left of the box middle, at 46% of the
                    // width.
                    val cx = size.width * 0.46f
                    val cy = size.height * 0.50f

                    // These are the pixel radii of the smaller and larger ellipses; each has a
                    // horizontal and a vertical half-axis.
                    val ellipseSH = 49f * density
                    val ellipseSV = 25f * density
                    val ellipseLH = 59f * density
                    val ellipseLV = 30f * density

                    // The glow is skipped while ellipseGlow is near zero, which avoids drawing a
                    // fully transparent gradient before 200 ms.
                    if (ellipseGlow > 0.01f) {
                        val glowBase = if (isDarkTheme) Color(0xFF38BDF8) else Color(0xFF00A8FF)
                        val glowAlpha = if (isDarkTheme) 0.25f else 0.12f

                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(
                                    glowBase.copy(alpha = glowAlpha * ellipseGlow),
                                    glowBase.copy(alpha = glowAlpha * 0.35f * ellipseGlow),
                                    Color.Transparent
                                ),
                                center = Offset(cx, cy),
                                radius = 75.dp.toPx()
                            )
                        )
                    }

                    // Back halves of the two ellipses, drawn behind the logo body.
                    if (ellipseGlow > 0.01f) {
                        // Each back half covers angles 175° to 355° of its ellipse. A speed above
                        // 1 makes it finish before growth ends: the small ellipse completes at
                        // ellipseGrow ≈ 0.77 and the large one at 0.8.
                        fun drawHalf(speed: Float, strokeW: Float, midW: Float, hw: Float, hh: Float) {
                            val brush = Brush.linearGradient(
                                listOf(
                                    glowA.copy(alpha = ellipseGlow),
                                    glowB.copy(alpha = ellipseGlow)
                                ),
                                start = Offset(cx - 60.dp.toPx(), cy - 50.dp.toPx()),
                                end = Offset(cx + 65.dp.toPx(), cy + 55.dp.toPx())
                            )
                            val progress = (speed * ellipseGrow).coerceIn(0f, 1f)
                            val sweep = progress * 180f + 175f
                            // At zero progress the arc would have no length, so nothing is drawn.
                            if (sweep <= 175f) return

                            drawPath(
                                path = buildTaperedRibbonPath(
                                    cx, cy, hw, hh,
                                    rotDeg = -42f,
                                    startDeg = 175f,
                                    endDeg = sweep,
                                    wStart = strokeW,
                                    wMid = midW,
                                    wEnd = strokeW
                                ),
                                brush = brush
                            )
                        }

                        // The small ellipse gets the thicker ribbon and the larger one a thinner
                        // ribbon, and both taper toward their ends.
                        drawHalf(1.3f, 4f * density, 6.5f * density, ellipseSH, ellipseSV)
                        drawHalf(1.25f, 3.5f * density, 4.5f * density, ellipseLH, ellipseLV)
                    }

                    // Only the tile body rotates with logoRotation. The ellipses keep their own
                    // fixed -42° tilt, so the tile turns inside them.
                    withTransform(
                        transformBlock = {
                            rotate(degrees = logoRotation, pivot = Offset(cx, cy))
                        }
                    ) {
                        val rectWidth = 44f * density
                        val rectHeight = 96f * density
                        val cornerRadius = 12f * density

                        val rx = cx - rectWidth / 2f
                        val ry = cy - rectHeight / 2f

                        val outlineBleed = 1.5f * density
                        // This dark plate is larger than the tile by 1.5 dp on each side (3 dp in
                        // total), so it stays centred. Its corner radius grows by the same bleed
                        // to stay concentric, forming a thin outer rim.
                        drawRoundRect(
                            color = baseColor,
                            topLeft = Offset(rx - outlineBleed, ry - outlineBleed),
                            size = Size(rectWidth + 3f * density, rectHeight + 3f * density),
                            cornerRadius = CornerRadius(cornerRadius + outlineBleed)
                        )

                        drawRoundRect(
                            color = bgAccent,
                            topLeft = Offset(rx, ry),
                            size = Size(rectWidth, rectHeight),
                            cornerRadius = CornerRadius(cornerRadius)
                        )

                        drawRoundRect(
                            color = shapeStroke,
                            topLeft = Offset(rx, ry),
                            size = Size(rectWidth, rectHeight),
                            cornerRadius = CornerRadius(cornerRadius),
                            style = Stroke(width = 1.2f * density)
                        )

                        // The accent face is inset 2.2 dp, and its corners shrink by 1.6 dp, from
                        // 12 to 10.4 dp. The corner radius never drops below 2 px.
                        val inset = 2.2f * density
                        val borderW = rectWidth - inset * 2f
                        val borderH = rectHeight - inset * 2f
                        val bx = rx + inset
                        val by = ry + inset
                        val borderCorner = (cornerRadius - 1.6f * density).coerceAtLeast(2f)

                        drawRoundRect(
                            brush = Brush.linearGradient(
                                colors = listOf(accentStart, accentEnd),
                                start = Offset(bx, by),
                                end = Offset(bx + borderW, by + borderH)
                            ),
                            topLeft = Offset(bx, by),
                            size = Size(borderW, borderH),
                            cornerRadius = CornerRadius(borderCorner)
                        )

                        // A small notch, as wide as the corner radius and 3.2 dp tall, is centred
                        // on the top edge of the accent face.
                        drawRoundRect(
                            color = bgAccent,
                            topLeft = Offset(cx - cornerRadius / 2f, by),
                            size = Size(cornerRadius, 3.2f * density),
                            cornerRadius = CornerRadius(1.6f * density)
                        )

                        // This four-point shape covers the upper-right part of the face, and its
                        // white-to-transparent gradient runs from the top-right corner toward the
                        // bottom-left.
                        val shinePath = Path().apply {
                            moveTo(bx + borderW * 0.15f, by)
                            lineTo(bx + borderW, by)
                            lineTo(bx + borderW, by + borderH * 0.7f)
                            lineTo(bx + borderW * 0.35f, by + borderH * 0.4f)
                            close()
                        }
                        drawPath(
                            path = shinePath,
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = if (isDarkTheme) 0.35f else 0.42f),
                                    Color.Transparent
                                ),
                                start = Offset(bx + borderW, by),
                                end = Offset(bx, by + borderH)
                            )
                        )

                        if (globalFadeIn >= 0.01f && globalFadeIn <= 0.99f) {
                            // As globalFadeIn goes 0→1, sweepX moves from 0.6 face widths left of
                            // the face to 1.6 widths past its left edge. The slanted band
                            // therefore crosses the whole face within the same window as the title
                            // shine.
                            val sweepX = bx + borderW * (globalFadeIn * 2.2f - 0.6f)
                            val sweepPath = Path().apply {
                                moveTo(sweepX - 10f * density, by)
                                lineTo(sweepX + 14f * density, by)
                                lineTo(sweepX - 20f * density, by + borderH)
                                lineTo(sweepX - rectWidth, by + borderH)
                                close()
                            }
                            drawPath(
                                path = sweepPath,
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.45f),
                                        Color.Transparent
                                    )
                                )
                            )
                        }
                    }

                    // Front halves of the ellipses, drawn over the logo body.
                    if (ellipseGlow > 0.01f && ellipseGrow > 0.2f) {
                        val brush = Brush.linearGradient(
                            listOf(
                                glowA.copy(alpha = ellipseGlow),
                                glowB.copy(alpha = ellipseGlow)
                            ),
                            start = Offset(cx - 60.dp.toPx(), cy - 50.dp.toPx()),
                            end = Offset(cx + 65.dp.toPx(), cy + 55.dp.toPx())
                        )
                        // The front halves start only after ellipseGrow passes 0.2, then rescale
                        // the remaining 0.2..1 range to 0..1.
                        val progress = ((ellipseGrow - 0.2f) / 0.8f).coerceIn(0f, 1f)
                        val remaining = 1f - progress
                        // The arcs end at 535°, which is 175° plus a full turn, and their start
                        // moves back from 535° to 355° as progress rises. The front halves
                        // therefore grow from the far end until they meet the back halves to close
                        // each ellipse.
                        val sweep = 180f * remaining + 355f

                        drawPath(
                            path = buildTaperedRibbonPath(
                                cx, cy, ellipseSH, ellipseSV,
                                rotDeg = -42f,
                                startDeg = sweep,
                                endDeg = 535f,
                                wStart = 4f * density,
                                wMid = 11.5f * density,
                                wEnd = 4f * density
                            ),
                            brush = brush
                        )
                        drawPath(
                            path = buildTaperedRibbonPath(
                                cx, cy, ellipseLH, ellipseLV,
                                rotDeg = -42f,
                                startDeg = sweep,
                                endDeg = 535f,
                                wStart = 3.5f * density,
                                wMid = 7f * density,
                                wEnd = 3.5f * density
                            ),
                            brush = brush
                        )

                        // The white highlight sits 0.5 dp outside the small ribbon. Its start
                        // moves back from about 493° (at progress 0.15) to 370°, with a fixed end
                        // at 515°, and it fades along its length toward transparent.
                        if (progress > 0.15f) {
                            drawPath(
                                path = buildArcStrokePath(
                                    cx, cy,
                                    rx = ellipseSH + 0.5f * density,
                                    ry = ellipseSV + 0.5f * density,
                                    rotDeg = -42f,
                                    startDeg = remaining * 145f + 370f,
                                    endDeg = 515f
                                ),
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color.White.copy(alpha = 0.92f * ellipseGlow),
                                        Color.White.copy(alpha = ellipseGlow * 0.35f),
                                        Color.Transparent
                                    )
                                ),
                                style = Stroke(width = 2f * density, cap = StrokeCap.Round)
                            )
                        }
                    }
                }
            }

            // The negative offset pulls the text 26 dp into the logo box, and the bounce scale
            // applies to the title and subtitle together.
            Column(
                modifier = Modifier
                    .offset(x = (-26).dp)
                    .graphicsLayer {
                        scaleX = textBounce
                        scaleY = textBounce
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The title's alpha comes from the ellipse fade window, and its scale and drop
                // come from ellipseFadeOut.
                Text(
                    text = "Pririren",
                    modifier = Modifier.graphicsLayer {
                        translationY = titleYOffset
                        scaleX = titleScale
                        scaleY = titleScale
                        alpha = ellipseAlpha
                    },
                    style = MaterialTheme.typography.displaySmall.copy(
                        brush = textBrush,
                        fontSize = 52.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-0.5).sp
                    )
                )

                Spacer(modifier = Modifier.height(2.dp))

                val subColor = if (isDarkTheme) Color(0xFFF0F9FF) else Color.Black

                // Only dark theme gets a soft white glow behind the subtitle; light theme passes
                // no shadow.
                val shadowStyle = if (isDarkTheme) {
                    Shadow(
                        color = Color.White.copy(alpha = 0.55f),
                        offset = Offset.Zero,
                        blurRadius = 5f * density
                    )
                } else null

                val subtitleStyle = MaterialTheme.typography.titleMedium.copy(
                    color = subColor,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.2).sp,
                    shadow = shadowStyle
                )

                Row(
                    modifier = Modifier.padding(start = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // "Sim " slides in from 75 dp to the right, as simXOffset falls to 0 while
                    // titlePop reaches 1.
                    Text(
                        text = "Sim ",
                        modifier = Modifier.graphicsLayer {
                            translationX = simXOffset
                            alpha = titleAlpha
                        },
                        color = subColor,
                        style = subtitleStyle
                    )

                    Text(
                        text = "Platform",
                        modifier = Modifier.graphicsLayer {
                            // The Platform word slides vertically, starting 45 units below its
                            // rest position.
                            translationY = subYOffset
                            // This alpha follows its own 520–960 ms window, so it can differ from
                            // the "Sim " alpha at the same moment.
                            alpha = subAlpha
                        },
                        color = subColor,
                        style = subtitleStyle
                    )
                }
            }
        }
    }
}

/**
 * Builds a closed ribbon along a rotated ellipse arc whose width goes from [wStart] over [wMid] to [wEnd].
 */
private fun buildTaperedRibbonPath(
    cx: Float,
    cy: Float,
    rx: Float,
    ry: Float,
    rotDeg: Float,
    startDeg: Float,
    endDeg: Float,
    wStart: Float,
    wMid: Float,
    wEnd: Float,
    steps: Int = 36
): Path {
    // Angles are in degrees before rotation and may go past 360, since cos and sin wrap. Because
    // the canvas y axis points down, larger angles move clockwise on screen.
    val path = Path()
    val rotRad = Math.toRadians(rotDeg.toDouble()).toFloat()
    val cosR = cos(rotRad)
    val sinR = sin(rotRad)

    val outer = ArrayList<Offset>(steps + 1)
    val inner = ArrayList<Offset>(steps + 1)

    // steps segments give steps + 1 samples. The width changes linearly from wStart to wMid over
    // the first half and from wMid to wEnd over the second; for example, frac 0.25 with widths 4
    // and 6.5 gives 5.25.
    for (i in 0..steps) {
        val frac = i.toFloat() / steps
        val a = Math.toRadians((startDeg + (endDeg - startDeg) * frac).toDouble()).toFloat()
        val w = if (frac < 0.5f) wStart + (wMid - wStart) * (frac * 2f)
        else wMid + (wEnd - wMid) * ((frac - 0.5f) * 2f)
        val half = w / 2f
        val ca = cos(a)
        val sa = sin(a)
        // The ribbon edges come from growing or shrinking both radii by half the width, which is
        // not an exact perpendicular offset. Each point is then rotated by rotDeg about the centre
        // and moved into place.
        var ex = (rx + half) * ca
        var ey = (ry + half) * sa
        outer.add(Offset(cx + (ex * cosR - ey * sinR), cy + (ex * sinR + ey * cosR)))
        ex = (rx - half) * ca
        ey = (ry - half) * sa
        inner.add(Offset(cx + (ex * cosR - ey * sinR), cy + (ex * sinR + ey * cosR)))
    }

    if (outer.isNotEmpty()) {
        // The outline walks along the outer edge and returns along the inner edge in reverse,
        // making one closed band that can be filled.
        path.moveTo(outer[0].x, outer[0].y)
        for (i in 1 until outer.size) path.lineTo(outer[i].x, outer[i].y)
        for (i in inner.indices.reversed()) path.lineTo(inner[i].x, inner[i].y)
        path.close()
    }
    return path
}

/**
 * Builds an open polyline along a rotated ellipse arc, meant to be drawn with a stroke.
 */
private fun buildArcStrokePath(
    cx: Float,
    cy: Float,
    rx: Float,
    ry: Float,
    rotDeg: Float,
    startDeg: Float,
    endDeg: Float,
    steps: Int = 24
): Path {
    val path = Path()
    val rotRad = Math.toRadians(rotDeg.toDouble()).toFloat()
    val cosR = cos(rotRad)
    val sinR = sin(rotRad)

    // This samples steps + 1 points at evenly spaced angles and rotates each one like the ribbon
    // helper. The path starts with moveTo and is left open, so callers must draw it with a stroke.
    for (i in 0..steps) {
        val a = Math.toRadians(((endDeg - startDeg) * (i.toFloat() / steps) + startDeg).toDouble()).toFloat()
        val lx = cos(a) * rx
        val ly = sin(a) * ry
        val x = lx * cosR - ly * sinR + cx
        val y = lx * sinR + ly * cosR + cy
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    return path
}
