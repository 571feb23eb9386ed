/*
 * Sets up the app's Material 3 theme: a fixed light palette and a fixed dark one, a type scale
 * adjusted from the Material defaults, and an amber pair of colours that ColorScheme has no role
 * for. Tema chooses the palette from isSystemInDarkTheme() and wraps the content in MaterialTheme.
 * ambra() makes the same check separately, so it must be called from composable code. Because both
 * read the same system setting, the amber colours always match the palette in use.
 */
package it.lanlelia.crm

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** I colori dell'app: chiaro e scuro seguono il tema di sistema. I ruoli non
 *  indicati restano quelli di Material 3. */
private val Chiaro = lightColorScheme(
    primary = Color(0xFF1E40AF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = Color(0xFF475569),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE2E8F0),
    onSecondaryContainer = Color(0xFF0F172A),
    tertiary = Color(0xFF15803D),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFDCFCE7),
    onTertiaryContainer = Color(0xFF14532D),
    error = Color(0xFFB91C1C),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),
    background = Color(0xFFF8FAFC),
    onBackground = Color(0xFF0F172A),
    surface = Color(0xFFF8FAFC),
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFE2E8F0),
    onSurfaceVariant = Color(0xFF475569),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF1F5F9),
    surfaceContainer = Color(0xFFEEF2F7),
    surfaceContainerHigh = Color(0xFFE2E8F0),
    surfaceContainerHighest = Color(0xFFCBD5E1),
    outline = Color(0xFF94A3B8),
    outlineVariant = Color(0xFFCBD5E1),
)

/**
 * The container roles mirror the light palette: Chiaro's primaryContainer and onPrimaryContainer
 * are Scuro's onPrimaryContainer and primaryContainer, and the tertiary and error containers are
 * swapped the same way. To keep the two themes consistent, change these values in pairs.
 */
private val Scuro = darkColorScheme(
    primary = Color(0xFF93C5FD),
    onPrimary = Color(0xFF0B2A6B),
    primaryContainer = Color(0xFF1E3A8A),
    onPrimaryContainer = Color(0xFFDBEAFE),
    secondary = Color(0xFF94A3B8),
    onSecondary = Color(0xFF0F172A),
    secondaryContainer = Color(0xFF1E293B),
    onSecondaryContainer = Color(0xFFE2E8F0),
    tertiary = Color(0xFF86EFAC),
    onTertiary = Color(0xFF052E16),
    tertiaryContainer = Color(0xFF14532D),
    onTertiaryContainer = Color(0xFFDCFCE7),
    error = Color(0xFFFCA5A5),
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFEE2E2),
    background = Color(0xFF0B1220),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF0B1220),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF1E293B),
    onSurfaceVariant = Color(0xFF94A3B8),
    surfaceContainerLowest = Color(0xFF070D18),
    surfaceContainerLow = Color(0xFF111A2B),
    surfaceContainer = Color(0xFF16213A),
    surfaceContainerHigh = Color(0xFF1E2A44),
    surfaceContainerHighest = Color(0xFF293650),
    outline = Color(0xFF64748B),
    outlineVariant = Color(0xFF334155),
)

/** La scala tipografica di Material 3, con pesi e misure ritoccati dove serve. */
private val Caratteri = Typography().run {
    // copy() on the default Typography replaces only the styles named here, and each style's
    // copy() overrides only the fields given. For example, displaySmall keeps its default size and
    // line height and gets only the SemiBold weight. The body styles keep a line height of about
    // 1.5 times the font size: 18/27, 16/24 and 14/20 sp.
    copy(
        displaySmall = displaySmall.copy(fontWeight = FontWeight.SemiBold),

        headlineMedium = headlineMedium.copy(
            fontSize = 30.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 38.sp,
        ),

        headlineSmall = headlineSmall.copy(fontWeight = FontWeight.SemiBold),

        titleLarge = titleLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),

        titleMedium = titleMedium.copy(fontSize = 18.sp, lineHeight = 26.sp),

        bodyLarge = bodyLarge.copy(fontSize = 18.sp, lineHeight = 27.sp),

        bodyMedium = bodyMedium.copy(fontSize = 16.sp, lineHeight = 24.sp),

        bodySmall = bodySmall.copy(fontSize = 14.sp, lineHeight = 20.sp),

        labelLarge = labelLarge.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** I colori ambra, che non stanno nel ColorScheme: seguono anch'essi il tema
 *  chiaro o scuro del sistema. */
@Composable
fun ambra(): Ambra = if (isSystemInDarkTheme()) Ambra(
    fondo = Color(0xFF451A03),
    testo = Color(0xFFFDE68A),
) else Ambra(
    fondo = Color(0xFFFEF3C7),
    testo = Color(0xFF78350F),
)

/**
 * Screens are expected to sit inside this wrapper so they pick up Chiaro or Scuro and Caratteri
 * through MaterialTheme.
 */
@Composable
fun Tema(contenuto: @Composable () -> Unit) {
    // isSystemInDarkTheme() is read on every composition, so switching the system theme recomposes
    // with the other palette. The same Caratteri is used in both modes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Scuro else Chiaro,
        typography = Caratteri,
        content = contenuto,
    )
}
