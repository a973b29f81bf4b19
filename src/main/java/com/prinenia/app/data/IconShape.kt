/*
 * Enumerates icon border shapes, each pairing a lowercase key with a label that repeats the
 * constant name.
 */
package com.prinenia.app.data

/** 图标边框形态。 */
enum class IconShape(val key: String, val label: String) {
    Circle("circle", "Circle"),
    Sunny("sunny", "Sunny"),
    Fan("fan", "Fan"),
    Square("square", "Square"),
    Bun("bun", "Bun"),
    Arch("arch", "Arch"),
    Arrow("arrow", "Arrow"),
    Boom("boom", "Boom"),
    Burst("burst", "Burst"),
    ClamShell("clamshell", "ClamShell"),
    /**
     * The key here is shorter than the constant name, as it is for the next entry.
     */
    Clover4Leaf("clover4", "Clover4Leaf"),
    Cookie12Sided("cookie12", "Cookie12Sided"),
    Diamond("diamond", "Diamond"),
    Hexagon("hexagon", "Hexagon"),
    Leaf("leaf", "Leaf"),
    Petal("petal", "Petal"),
}
