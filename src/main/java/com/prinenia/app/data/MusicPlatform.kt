/*
 * Enumerates two music platforms, each with a full label and shorter display name.
 */
package com.prinenia.app.data

/** 平台 */
enum class MusicPlatform(val label: String, val short: String) {
    QQ("QQ 音乐", "QQ音乐"),
    NETEASE("网易云音乐", "网易云"),
}
