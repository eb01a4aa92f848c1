/*
 * Draws a byte count as an odometer. formatBytesParts supplies a number string and a unit string,
 * and the number is split at its first non-digit into integer digits, one separator and fraction
 * digits. Each digit is an OdometerDrumDigit: a clipped window over a column of digit rows, moved
 * by an Animatable. The unit label slides and fades through AnimatedContent. triggerKey is part of
 * every digit's key and of the remembered flags, so changing it rebuilds the drums and replays the
 * entrance spin.
 */
package com.pririren.simplatform

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shows a byte count as rolling odometer drum digits with an animated unit label.
 * [isInline] places the unit beside the number instead of below it.
 */
@Composable
fun RollingOdometer(
    bytes: Long,
    triggerKey: Any,
    textStyle: TextStyle,
    unitStyle: TextStyle,
    gaugeColor: Color,
    isInline: Boolean = false,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val (valueStr, unitStr) = formatBytesParts(bytes, context)

    val density = LocalDensity.current
    // An unspecified font size falls back to 24.sp. Example: at 24sp the line height is 30sp and
    // each drum cell is 15.6sp wide, both converted to dp.
    val fontSize = if (textStyle.fontSize.isSpecified) textStyle.fontSize else 24.sp
    val lineHeight = fontSize * 1.25f
    val charHeight = with(density) { lineHeight.toDp() }
    val charWidth = with(density) { (fontSize * 0.65f).toDp() }

    // Fixing the resolved size and line height here keeps the digit glyphs sized to the charHeight
    // cells that the drum translation counts in.
    val drumTextStyle = textStyle.copy(fontSize = fontSize, lineHeight = lineHeight)

    // Because this is remembered with triggerKey, a new key resets it to false and opens a fresh
    // entrance window.
    var isInitialEntranceDone by remember(triggerKey) { mutableStateOf(false) }
    
    LaunchedEffect(triggerKey) {
        // After the entrance delay, later digit changes no longer use the initial spin.
        delay(750)
        // Digits that first appear after this point, such as a new leading place, snap into place
        // instead of spinning.
        isInitialEntranceDone = true
    }

    // Parse the value string: determine integer part, decimals part (if any), and separator.
    val sepIdx = valueStr.indexOfFirst { !it.isDigit() }
    // Example: "12.5" gives sepIdx 2, integer "12", separator '.', fraction "5". "512" gives
    // sepIdx -1, integer "512", no separator and an empty fraction. Only the first non-digit
    // counts as the separator.
    val intValStr = if (sepIdx >= 0) valueStr.substring(0, sepIdx) else valueStr
    val sepStr = if (sepIdx >= 0) valueStr[sepIdx] else null
    val decValStr = if (sepIdx >= 0) valueStr.substring(sepIdx + 1) else ""

    val integersDisplay = @Composable {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Integer digits are keyed by place counted from the right, so the units drum keeps
            // its key when the number gains a digit. In "9" to "10", the position-0 drum rolls 9
            // to 0 and a new drum appears for position 1.
            intValStr.forEachIndexed { i, char ->
                val digitPos = intValStr.length - 1 - i
                key("$triggerKey-int-$digitPos") {
                    if (char.isDigit()) {
                        OdometerDrumDigit(
                            targetDigit = char.digitToInt(),
                            digitPosition = digitPos,
                            triggerKey = triggerKey,
                            isInitialSpinEnabled = !isInitialEntranceDone,
                            textStyle = drumTextStyle,
                            charHeight = charHeight,
                            charWidth = charWidth
                        )
                    }
                }
            }
            if (sepStr != null) {
                key("$triggerKey-sep") {
                    Box(
                        modifier = Modifier
                            .height(charHeight)
                            .padding(horizontal = 1.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = sepStr.toString(),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = drumTextStyle
                        )
                    }
                }
            }
            // Fraction digits are keyed by index from the left, and any non-digit characters after
            // the separator are skipped by the isDigit check.
            decValStr.forEachIndexed { i, char ->
                key("$triggerKey-frac-$i") {
                    if (char.isDigit()) {
                        OdometerDrumDigit(
                            targetDigit = char.digitToInt(),
                            digitPosition = i,
                            triggerKey = triggerKey,
                            isInitialSpinEnabled = !isInitialEntranceDone,
                            textStyle = drumTextStyle,
                            charHeight = charHeight,
                            charWidth = charWidth
                        )
                    }
                }
            }
        }
    }

    val unitDisplay = @Composable {
        // The incoming unit enters from one full height below while the outgoing one leaves
        // upward. Slides run 450ms and fades 350ms, and an unchanged unit string starts no
        // transition.
        AnimatedContent(
            targetState = unitStr,
            transitionSpec = {
                (slideInVertically(
                    animationSpec = tween(450, easing = FastOutSlowInEasing)
                ) { height -> height } + fadeIn(animationSpec = tween(350)))
                    .togetherWith(
                        slideOutVertically(
                            animationSpec = tween(450, easing = FastOutSlowInEasing)
                        ) { height -> -height } + fadeOut(animationSpec = tween(350))
                    )
            },
            label = "unit_transition"
        ) { currentUnit ->
            Text(
                text = currentUnit,
                color = gaugeColor,
                fontWeight = FontWeight.Bold,
                style = unitStyle
            )
        }
    }

    // Inline mode puts the unit 4dp to the right of the number, end-aligned. Otherwise the unit is
    // centred 2dp below it.
    if (isInline) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            integersDisplay()
            Spacer(modifier = Modifier.width(4.dp))
            unitDisplay()
        }
    } else {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            integersDisplay()
            Spacer(modifier = Modifier.height(2.dp))
            unitDisplay()
        }
    }
}

/**
 * Renders a single digit character with a spinning drum wheel.
 */
@Composable
private fun OdometerDrumDigit(
    targetDigit: Int,
    digitPosition: Int,
    triggerKey: Any,
    isInitialSpinEnabled: Boolean,
    textStyle: TextStyle,
    charHeight: Dp,
    charWidth: Dp
) {
    val density = LocalDensity.current
    // Drum position measured in digit rows
    val drumOffset = remember { Animatable(0f) }
    val charHeightPx = with(density) { charHeight.toPx() }
    
    // This flag separates the first run, the entrance or snap, from later value changes within the
    // same triggerKey.
    var isInitialized by remember(triggerKey) { mutableStateOf(false) }

    // The effect restarts whenever the target digit changes, which cancels any spin still in
    // progress.
    LaunchedEffect(triggerKey, targetDigit) {
        if (!isInitialized) {
            if (isInitialSpinEnabled) {
                // Initial dropping loading entrance spin
                val launchDrop = ((digitPosition % 2) + 1) * 10 + targetDigit
                drumOffset.snapTo(0f)
                // Higher places spin longer, for example 650 + 3*60 = 830ms at position 3, so the
                // digits settle in a stagger.
                drumOffset.animateTo(
                    targetValue = launchDrop.toFloat(),
                    animationSpec = tween(
                        durationMillis = 650 + digitPosition * 60,
                        easing = FastOutSlowInEasing
                    )
                )
                // Row 17 and row 7 show the same glyph, so snapping back to 0..9 causes no visible
                // jump and keeps later arithmetic small.
                drumOffset.snapTo(targetDigit.toFloat())
            } else {
                drumOffset.snapTo(targetDigit.toFloat())
            }
            isInitialized = true
        } else {
            // Digit value changed dynamically.
            val currentPos = drumOffset.value.toInt() % 10
            if (currentPos != targetDigit) {
                // Forward distance modulo 10. Example: current 8 and target 2 give (2-8+10)%10 =
                // 4, so the drum animates to row 12 and then snaps to 2. Steps of 5 to 9, such as
                // 2 to 9 (7), skip the animation and only snap.
                val step = (targetDigit - currentPos + 10) % 10
                if (step in 1..4) {
                    // Spin forward through the intermediate digits
                    drumOffset.animateTo(
                        targetValue = (currentPos + step).toFloat(),
                        animationSpec = tween(280, easing = FastOutSlowInEasing)
                    )
                }
                // Snap back to modulo base range on completion
                drumOffset.snapTo(targetDigit.toFloat())
            }
        }
    }

    // The clipped box is one cell in size. The inner column is allowed to overflow it unbounded,
    // so only the row under the window is visible.
    Box(
        modifier = Modifier
            .height(charHeight)
            .width(charWidth)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        // Translate y-axis by negative offset to simulate scrolling Down into place
        Column(
            modifier = Modifier
                .wrapContentHeight(Alignment.Top, unbounded = true)
                .graphicsLayer {
                    // A negative shift moves row n into the window, for example offset 12 at 40px
                    // per row gives -480px. Reading the animated value inside the layer block
                    // updates each frame without recomposing.
                    translationY = -drumOffset.value * charHeightPx
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Three runs give 30 rows, where row n shows n % 10. This covers the entrance peak of
            // 29 and the forward spin maximum of 9+4 = 13.
            repeat(3) {
                for (digit in 0..9) {
                    Box(
                        modifier = Modifier
                            .height(charHeight)
                            .width(charWidth),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = digit.toString(),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = textStyle,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
