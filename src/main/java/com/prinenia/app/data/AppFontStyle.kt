/*
 * Lists the selectable font styles, each pairing a lowercase key with a display label.
 */
package com.prinenia.app.data

enum class AppFontStyle(val key: String, val label: String) {
    Default("default", "默认"),
    Serif("serif", "衬线"),
    Monospace("monospace", "等宽"),
    Handwriting("handwriting", "手写"),
    Josefin("josefin", "Josefin Sans"),
    Custom("custom", "自定义"),
}
