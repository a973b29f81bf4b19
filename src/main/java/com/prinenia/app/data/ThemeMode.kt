package com.prinenia.app.data

/** Light / dark / follow the system. */
enum class ThemeMode(val key: String, val label: String) {
    /**
     * Each key is a lowercase identifier, kept apart from the display label.
     */
    System("system", "跟随系统"),
    Light("light", "亮色"),
    Dark("dark", "暗色"),
}
