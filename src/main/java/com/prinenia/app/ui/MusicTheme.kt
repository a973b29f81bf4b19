/*
 * Turns the theme settings in LocalStore into app-wide colors, shapes and fonts. MuseTheme writes
 * the device's dark mode and, from Android 12, its dynamic primary color into two snapshot states,
 * which darkTheme and seedOf read along with the stored mode and palette. paletteState and
 * extrasState are derived states over those reads, and every color getter reads through them. As a
 * result, composables using musicBlue or its siblings recompose when a setting or the system theme
 * changes. Until MuseTheme runs, System mode counts as light and Dynamic uses its fallback color.
 */
package com.prinenia.app.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.prinenia.app.R
import com.prinenia.app.data.AppFontStyle
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.PaletteId
import com.prinenia.app.data.ThemeMode

import java.io.File

// 全局配色：由 LocalStore 的主题模式、色板与自定义色算出，设置变化时（uiVersion）随之刷新。

/** 系统是否暗色，由 MuseTheme 写入。 */
private var systemDark by mutableStateOf(false)
/** 系统动态取色的主色（Android 12+），由 MuseTheme 写入。 */
private var dynamicSeed by mutableStateOf<Color?>(null)

/**
 * uiVersion is read only so a settings change is recorded as a dependency, and its value is
 * discarded. The stored mode decides the result, with System deferring to systemDark.
 */
internal val darkTheme: Boolean
    get() = when (LocalStore.uiVersion.let { LocalStore.getThemeMode() }) {
        ThemeMode.System -> systemDark
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }

/** 各色板的主色。 */
private fun seedOf(id: PaletteId): Color = when (id) {
    // Uses the fallback while dynamicSeed is null, which is the case below Android 12 or when
    // reading the dynamic scheme failed.
    PaletteId.Dynamic -> dynamicSeed ?: Color(0xFF4D5E8E)
    PaletteId.Violet -> Color(0xFF6B4FA8)
    PaletteId.Jade -> Color(0xFF2E7D5B)
    PaletteId.Rose -> Color(0xFFC04A72)
    PaletteId.Sky -> Color(0xFF2F7BC4)
    // The stored Int is taken as packed ARGB, the form the custom color dialog saves.
    PaletteId.Custom -> Color(LocalStore.getCustomColor())
}

/**
 * Each lerp fraction is how far the seed moves toward the second color: 0 keeps the seed and 1
 * reaches the target. Dark mode lifts the primary toward white and sinks the container toward the
 * background. Light mode keeps the seed as primary and whitens the container. The neutral colors
 * ignore the seed.
 */
internal fun appPaletteOf(seed: Color, dark: Boolean): AppPalette = if (dark) AppPalette(
    primary = lerp(seed, Color.White, .35f),
    container = lerp(seed, Color(0xFF121317), .62f),
    onContainer = lerp(seed, Color.White, .8f),
    bg = Color(0xFF121317),
    surface = Color(0xFF1C1D22),
    ink = Color(0xFFECEDF2),
    muted = Color(0xFF9A9EAA),
    line = Color(0xFF2C2E36),
) else AppPalette(
    primary = seed,
    container = lerp(seed, Color.White, .72f),
    onContainer = lerp(seed, Color.Black, .45f),
    bg = Color(0xFFF6F7FB),
    surface = Color.White,
    ink = Color(0xFF20222B),
    muted = Color(0xFF7D818C),
    line = Color(0xFFE6E8EF),
)

internal fun appExtrasOf(dark: Boolean): AppExtras = if (dark) AppExtras(
    ok = Color(0xFF5CC48C), okSoft = Color(0xFF1F3A2C), bad = Color(0xFFE5706B), badSoft = Color(0xFF3F2323), soft = Color(0xFF24262C),
) else AppExtras(
    ok = Color(0xFF2E9D63), okSoft = Color(0xFFE2F4EA), bad = Color(0xFFD14343), badSoft = Color(0xFFFBE5E5), soft = Color(0xFFF4F5F9),
)

/**
 * Shared for the process and recalculated only when a state it read changes: uiVersion, systemDark
 * through darkTheme, or dynamicSeed under the Dynamic palette.
 */
private val paletteState = derivedStateOf { LocalStore.uiVersion; appPaletteOf(seedOf(LocalStore.getPalette()), darkTheme) }
private val extrasState = derivedStateOf { appExtrasOf(darkTheme) }

/** 当前色板与补充色（Compose 状态，读到的界面会随设置重组）。 */
internal val appPalette: AppPalette get() = paletteState.value
internal val appExtras: AppExtras get() = extrasState.value

/**
 * Several names resolve to one role: musicBlue and brand to primary, musicTitle and ink to ink,
 * inkMuted and musicGray to muted, and softGray and MusicPanelBg to soft.
 */
val appBg: Color get() = appPalette.bg
val musicBlue: Color get() = appPalette.primary
val musicSoftBlue: Color get() = appPalette.container
val musicTitle: Color get() = appPalette.ink
val ink: Color get() = appPalette.ink
val inkMuted: Color get() = appPalette.muted
val musicGray: Color get() = appPalette.muted
val brand: Color get() = appPalette.primary
val cardWhite: Color get() = appPalette.surface
val softGray: Color get() = appExtras.soft
val MusicPanelBg: Color get() = appExtras.soft
// 部分页面用的大写写法（JVM 名与小写版相同，故另起名）
@get:JvmName("getMusicBlueAlias") val MusicBlue: Color get() = musicBlue
@get:JvmName("getMusicTitleAlias") val MusicTitle: Color get() = musicTitle
@get:JvmName("getInkMutedAlias") val InkMuted: Color get() = inkMuted

/** 字体样式对应的字体；Josefin 用内置字体，Custom 用选中的字体文件（读不到时用默认）。 */
fun museFontFamily(style: AppFontStyle, path: String): FontFamily = when (style) {
    AppFontStyle.Default -> FontFamily.Default
    AppFontStyle.Serif -> FontFamily.Serif
    AppFontStyle.Monospace -> FontFamily.Monospace
    AppFontStyle.Handwriting -> FontFamily.Cursive
    AppFontStyle.Josefin -> FontFamily(Font(R.font.josefin_sans))
    // The path is checked on every call. A blank path, or one that is not an existing file, falls
    // back to the default family.
    AppFontStyle.Custom -> if (path.isNotBlank() && File(path).isFile) FontFamily(Font(File(path))) else FontFamily.Default
}

/**
 * Copies all fifteen text styles and changes only the font family, so sizes, weights and line
 * heights stay those of the receiver.
 */
private fun Typography.withFamily(f: FontFamily) = Typography(
    displayLarge.copy(fontFamily = f), displayMedium.copy(fontFamily = f), displaySmall.copy(fontFamily = f),
    headlineLarge.copy(fontFamily = f), headlineMedium.copy(fontFamily = f), headlineSmall.copy(fontFamily = f),
    titleLarge.copy(fontFamily = f), titleMedium.copy(fontFamily = f), titleSmall.copy(fontFamily = f),
    bodyLarge.copy(fontFamily = f), bodyMedium.copy(fontFamily = f), bodySmall.copy(fontFamily = f),
    labelLarge.copy(fontFamily = f), labelMedium.copy(fontFamily = f), labelSmall.copy(fontFamily = f),
)

/** AppRoot 外层主题：配色、暗色、圆角、字体与字号缩放都取自 LocalStore。 */
@Composable
fun MuseTheme(content: @Composable () -> Unit) {
    val sysDark = isSystemInDarkTheme()
    // Written only on a change, so recomposing with the same system mode does not invalidate
    // readers of systemDark.
    if (systemDark != sysDark) systemDark = sysDark
    val context = LocalContext.current
    // Fetched once. If the call throws, dynamicSeed stays null and the fetch is tried again on the
    // next composition.
    if (dynamicSeed == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        dynamicSeed = runCatching { dynamicLightColorScheme(context).primary }.getOrNull()
    }
    // Read so MuseTheme itself recomposes after a settings change and picks up the corner, font
    // and scale values read below.
    LocalStore.uiVersion
    val p = appPalette
    val dark = darkTheme
    // Starts from the Material scheme for the mode and overrides the listed roles. onPrimary is
    // black in dark mode because the primary there is lightened toward white.
    val colors = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = p.primary, onPrimary = if (dark) Color.Black else Color.White,
        primaryContainer = p.container, onPrimaryContainer = p.onContainer,
        secondaryContainer = p.container, onSecondaryContainer = p.onContainer,
        background = p.bg, onBackground = p.ink, surface = p.surface, onSurface = p.ink,
        surfaceContainerLow = p.surface, surfaceContainer = p.surface, surfaceContainerHigh = p.surface,
        onSurfaceVariant = p.muted, outline = p.muted, outlineVariant = p.line, error = appExtras.bad,
    )
    val corner = LocalStore.getCornerDp()
    // Every shape derives from one radius. A stored corner of 16 dp gives 4, 8, 12, 16 and 20 dp,
    // and a corner of 0 makes all shapes square.
    val shapes = Shapes(
        extraSmall = RoundedCornerShape((corner / 4).dp), small = RoundedCornerShape((corner / 2).dp),
        medium = RoundedCornerShape((corner * .75f).dp), large = RoundedCornerShape(corner.dp),
        extraLarge = RoundedCornerShape((corner * 1.25f).dp),
    )
    val family = museFontFamily(LocalStore.getFontStyle(), LocalStore.getCustomFontPath())
    val density = LocalDensity.current
    // Multiplies the system font scale by the app's scale while keeping the screen density, so
    // only sp text grows. For example, a system scale of 1.0 with an app scale of 1.15 gives 1.15,
    // and dp sizes stay unchanged.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * LocalStore.getFontScale())) {
        MaterialTheme(colorScheme = colors, shapes = shapes, typography = Typography().withFamily(family), content = content)
    }
}
