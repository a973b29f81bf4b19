/*
 * Player layout choices, each with a key and a Chinese display label.
 */
package com.prinenia.app.data

enum class PlayerStyle(val key: String, val label: String) {
    Card("card", "卡片式封面"),
    Full("full", "全屏封面"),
}
