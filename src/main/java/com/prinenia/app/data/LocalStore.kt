/*
 * LocalStore keeps app UI preferences in a private SharedPreferences file and signals changes to
 * Compose through the uiVersion counter. init must run before any other call: until then prefs is
 * null, so getters return their defaults and setters write nothing. Enum settings are stored as
 * their key strings and matched back against entries, falling back to a default. Most setters
 * write with apply() and then bump uiVersion, so any composable that reads uiVersion recomposes
 * and re-reads the values.
 */
package com.prinenia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 本机 UI 偏好存储（响应式，写入后通过 uiVersion 通知界面刷新） */
object LocalStore {
    private var prefs: SharedPreferences? = null
    fun init(context: Context) {
        // Repeat calls return early, so the first context wins and hideBadgeNumbers is not
        // reloaded.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences("muse_store", Context.MODE_PRIVATE)
        // hideBadgeNumbers is a cached state rather than read on demand, so it has to be loaded
        // here.
        hideBadgeNumbers = prefs?.getBoolean("hide_badge_numbers", true) ?: true
    }

    /**
     * Only changes to this value matter; its number carries no meaning.
     */
    var uiVersion by mutableIntStateOf(0)
        private set

    /**
     * Any stored key that matches no entry, such as one for a removed mode, yields System.
     */
    fun getThemeMode(): ThemeMode = ThemeMode.entries.firstOrNull { it.key == str("theme_mode", ThemeMode.System.key) } ?: ThemeMode.System
    fun setThemeMode(mode: ThemeMode) { prefs?.edit()?.putString("theme_mode", mode.key)?.apply(); uiVersion++ }

    fun getPalette(): PaletteId = PaletteId.entries.firstOrNull { it.key == str("palette", PaletteId.Dynamic.key) } ?: PaletteId.Dynamic
    fun setPalette(palette: PaletteId) { prefs?.edit()?.putString("palette", palette.key)?.apply(); uiVersion++ }

    /** 自定义主题色（ARGB）；仅当前为 Custom 方案时刷新界面 */
    fun getCustomColor(): Int = prefs?.getInt("custom_color", 0xFFB14FA0.toInt()) ?: 0xFFB14FA0.toInt()
    /**
     * The color only matters while the Custom palette is active, so other palettes skip the
     * refresh.
     */
    fun setCustomColor(color: Int) { prefs?.edit()?.putInt("custom_color", color)?.apply(); if (getPalette() == PaletteId.Custom) uiVersion++ }

    /** 全局圆角强度(dp)，范围 0–32 */
    fun getCornerDp(): Float = prefs?.getFloat("corner_dp", 24f) ?: 24f
    /**
     * The value is clamped on write, so 40f is stored as 32f. The getter does not clamp.
     */
    fun setCornerDp(value: Float) { prefs?.edit()?.putFloat("corner_dp", value.coerceIn(0f, 32f))?.apply(); uiVersion++ }

    fun getFontStyle(): AppFontStyle =
        AppFontStyle.entries.firstOrNull { it.key == str("font_style", AppFontStyle.Default.key) } ?: AppFontStyle.Default
    fun setFontStyle(style: AppFontStyle) { prefs?.edit()?.putString("font_style", style.key)?.apply(); uiVersion++ }

    /** 全局字号缩放:85%–130% */
    fun getFontScale(): Float = (prefs?.getFloat("font_scale", 1.0f) ?: 1.0f).coerceIn(0.85f, 1.3f)
    fun setFontScale(value: Float) { prefs?.edit()?.putFloat("font_scale", value.coerceIn(0.85f, 1.3f))?.apply(); uiVersion++ }
    /** 自定义字体文件路径 */
    fun getCustomFontPath(): String = prefs?.getString("custom_font_path", "") ?: ""
    fun setCustomFontPath(path: String) { prefs?.edit()?.putString("custom_font_path", path)?.apply(); uiVersion++ }

    /**
     * Returns d when prefs is null or the key is absent.
     */
    private fun str(k: String, d: String): String = prefs?.getString(k, d) ?: d

    /** 是否隐藏角标数字（响应式状态） */
    var hideBadgeNumbers by mutableStateOf(true)
        private set

    fun setBadgeNumbersHidden(enabled: Boolean) {
        prefs?.edit()?.putBoolean("hide_badge_numbers", enabled)?.apply()
        // The state updates even when prefs is null, so the value can differ from what is stored.
        hideBadgeNumbers = enabled
        uiVersion++
    }

    /** 更新检查使用的镜像地址 */
    fun getUpdateMirror(): String = prefs?.getString("update_mirror", "https://gh-proxy.org/") ?: "https://gh-proxy.org/"
    /**
     * No uiVersion bump, so readers see the new value only on their next read.
     */
    fun setUpdateMirror(value: String) { prefs?.edit()?.putString("update_mirror", value.trim())?.apply() }

    /** 自动检查更新（默认开） */
    fun getAutoCheckUpdate(): Boolean = prefs?.getBoolean("auto_check_update", true) ?: true
    fun setAutoCheckUpdate(enabled: Boolean) { prefs?.edit()?.putBoolean("auto_check_update", enabled)?.apply() }
    /**
     * The JvmName annotations give Java callers accessor names that do not clash with
     * getAutoCheckUpdate and setAutoCheckUpdate.
     */
    var autoCheckUpdate: Boolean
        @JvmName("autoCheckUpdate") get() = getAutoCheckUpdate()
        @JvmName("putAutoCheckUpdate") set(enabled) = setAutoCheckUpdate(enabled)

    /** App 图标形态 */
    fun getIconShape(): IconShape = IconShape.entries.firstOrNull { it.key == str("icon_shape", IconShape.Sunny.key) } ?: IconShape.Sunny
    fun setIconShape(shape: IconShape) { prefs?.edit()?.putString("icon_shape", shape.key)?.apply(); uiVersion++ }

    /** 预测性返回手势动画（默认开） */
    fun getPredictiveBack(): Boolean = prefs?.getBoolean("predictive_back", true) ?: true
    fun setPredictiveBack(enabled: Boolean) { prefs?.edit()?.putBoolean("predictive_back", enabled)?.apply(); uiVersion++ }
    /** Reads uiVersion, so a composable reading it recomposes after the setter. */
    val predictiveBack: Boolean @JvmName("predictiveBack") get() = uiVersion.let { getPredictiveBack() }

    /** 页面切换动效（默认 Fade） */
    fun getPageTransition(): PageTransition =
        PageTransition.entries.firstOrNull { it.key == str("page_transition", PageTransition.Fade.key) } ?: PageTransition.Fade
    fun setPageTransition(transition: PageTransition) { prefs?.edit()?.putString("page_transition", transition.key)?.apply(); uiVersion++ }
    /**
     * Reads uiVersion in the same way as predictiveBack.
     */
    val pageTransition: PageTransition @JvmName("pageTransition") get() = uiVersion.let { getPageTransition() }

    /** 播放器样式（默认 Card） */
    fun getPlayerStyle(): PlayerStyle =
        PlayerStyle.entries.firstOrNull { it.key == str("player_style", PlayerStyle.Card.key) } ?: PlayerStyle.Card
    /**
     * An unknown stored key reads back as Card.
     */
    fun setPlayerStyle(style: PlayerStyle) { prefs?.edit()?.putString("player_style", style.key)?.apply(); uiVersion++ }
}
