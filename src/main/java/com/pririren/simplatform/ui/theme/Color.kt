package com.pririren.simplatform.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Colores base pero vivos
val BlueAccent = Color(0xFF38BDF8)
val CyanElectric = Color(0xFF00F5FF)

// Degradados para crear engine visual
val BlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF38BDF8), Color(0xFF0284C7))
)

/**
 * Runs left to right from CyanElectric to BlueAccent.
 */
val CyanGradient = Brush.horizontalGradient(
    colors = listOf(Color(0xFF00F5FF), Color(0xFF38BDF8))
)
val SurfaceGradient = Brush.verticalGradient(
        colors = listOf(Color(0xFFFFFFFF), Color(0xFFF8FAFC))
)

// Dark theme — Premium Cyberpunk Glass
val DarkBackground = Color(0xFF111726)     // Más profundo, casi negro con matiz azul oscuro
val DarkCard = Color(0xFF1A2438)           // Base para glassmorphism
/**
 * Same RGB as DarkCard with alpha 0xEA (234/255, about 92%), so content behind shows through
 * slightly.
 */
val DarkCardGlass = Color(0xEA1A2438)      // Card con glass highlight
val DarkCardElevated = Color(0xFF232F4A)   // Más elevado y vivo
val DarkTextPrimary = Color(0xFFF8FAFC)    // Blanco brillante
val DarkTextSecondary = Color(0xFF94A3B8)  // Gris azulado

// Otros
val DarkBorder = Color(0x3338BDF8)         // Borde sutil cian-translúcido
/**
 * Alpha 0x1F is about 12%, versus 0x33 (20%) for DarkBorder, so dividers read fainter than borders
 * of the same hue.
 */
val DarkDividerColor = Color(0x1F38BDF8)   // Divider casi subliminal

// Light theme — Clean & Fresh
val LightBackground = Color(0xFFEFF3F8)     // Neutro claro
val LightCard = Color(0xFFFFFFFF)           // Blanco puro
val LightSurfaceVariant = Color(0xFFE2E8F0) // Sutil diferenciación
val LightTextPrimary = Color(0xFF0F172A)    // Casi negro
val LightTextSecondary = Color(0xFF475569)  // Gris moderado
val LightBorder = Color(0xFFCBD5E1)         // Borde sutil
val DividerColor = Color(0xFFCBD5E1)

// Accent colors
val RoamingOrange = Color(0xFFD97706)       // Naranja cálido para roaming
/**
 * Darker than RoamingOrange even though named Light; the Light suffix marks the light-mode
 * variant, which needs more contrast on pale backgrounds.
 */
val RoamingOrangeLight = Color(0xFFB45309)  // Naranja profundo para light mode
val SuccessGreen = Color(0xFF16A34A)        // Verde fresco
val SuccessGreenLight = Color(0xFF15803D)   // Verde oscuro para light mode
val ErrorRed = Color(0xFFDC2626)            // Rojo vibrante

// ═══ Neon Accents (Cyberpunk UI) ═══
val NeonCyan = Color(0xFF0284C7)
val NeonGreen = Color(0xFF16A34A)
val NeonPurple = Color(0xFF9333EA)
val NeonPink = Color(0xFFE11D48)
val NeonAmber = Color(0xFFD97706)

// ═══ Frosted Glass Colors ═══
val FrostedGlassBg = Color(0x1AFFFFFF)            // Glass BG: ~10% Alpha → muy transparente para notar el difuminado
val FrostedGlassBorder = Color(0x33FFFFFF)         // Borde claro
val FrostedMenuButtonBg = Color(0x1FFFFFFF)        // Fondo frosted
val FrostedMenuButtonBorder = Color(0x33FFFFFF)
/**
 * DarkBackground RGB at alpha 0xEB (235/255, about 92%).
 */
val FrostedTopBarBg = Color(0xEB111726)          // 92% Alpha - Top Bar más transparente pero legible para no tapar tanto

// ═══ Glass Card Colors ═══
val GlassCardDark = Color(0x1AFFFFFF)               // ~10% Alpha
val GlassBorderDark = Color(0x33FFFFFF)
/**
 * Alpha 0x99 is 60%, far more opaque than the 10% dark glass, since white over a light background
 * needs less see-through to stay visible.
 */
val GlassCardLight = Color(0x99FFFFFF)               // Glass muy sutil en light mode
val GlassBorderLight = Color(0x4D3B82F6)
