/*
 * Defines a fixed dark Material 3 palette: the named colors feed one private dark color scheme,
 * and BrimstoneTheme wraps its content in MaterialTheme with that scheme.
 */
package uk.zalnoria.corecontrol.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is ARGB hex, and the leading FF alpha makes every color fully opaque.
 */
val BrimstonePurple = Color(0xFF9A69FF)
val BrimstonePurpleBright = Color(0xFFC7AAFF)
val BrimstoneBlack = Color(0xFF08080B)
val BrimstoneCharcoal = Color(0xFF121218)
val BrimstonePanel = Color(0xFF1A1A22)
val BrimstoneLine = Color(0xFF343440)
val BrimstoneText = Color(0xFFF5F2FA) // very light lavender-white
val BrimstoneMuted = Color(0xFFAAA6B2)

/**
 * The container and error roles use literal colors with no public name, and any role left unset
 * keeps darkColorScheme's default.
 */
private val BrimstoneColors =
    darkColorScheme(
        primary = BrimstonePurple,
        onPrimary = Color.White,
        primaryContainer = Color(0xFF3B2167),
        onPrimaryContainer = Color(0xFFE9DCFF),
        secondary = BrimstonePurpleBright,
        onSecondary = Color(0xFF26163F),
        background = BrimstoneBlack,
        onBackground = BrimstoneText,
        surface = BrimstoneCharcoal,
        onSurface = BrimstoneText,
        surfaceVariant = BrimstonePanel,
        onSurfaceVariant = BrimstoneMuted,
        outline = BrimstoneLine,
        error = Color(0xFFFF7F8F),
        onError = Color.Black,
    )

/**
 * Callers always get this same dark scheme, whatever the system light or dark setting.
 */
@Composable
fun BrimstoneTheme(content: @Composable () -> Unit) =
    MaterialTheme(
        colorScheme = BrimstoneColors,
        content = content,
    )
