/*
 * Parses JSON tolerantly. objectOrNull and arrayOrNull strip any code fence and BOM, try the text
 * as it stands, then try a repaired copy, and return the first that parses, or null. The repair
 * scans the text while tracking string, escape and bracket depth. It escapes raw line breaks
 * inside strings, drops noise before the first bracket and after the first closed top-level
 * bracket, then removes trailing commas.
 */
package com.prinenia.app.data

import org.json.JSONArray
import org.json.JSONObject

/** 容错的 JSON 解析：先严格解析；失败再「修一下」再解析一次。 */
object LenientJson {

    /**
     * Any Throwable from the constructor moves on to the next candidate; blank input yields no
     * candidates, so the result is null.
     */
    fun objectOrNull(raw: String): JSONObject? {
        for (text in candidates(raw)) {
            try {
                return JSONObject(text)
            } catch (_: Throwable) { /* 试下一个 */ }
        }
        return null
    }

    fun arrayOrNull(raw: String): JSONArray? {
        for (text in candidates(raw)) {
            try {
                return JSONArray(text)
            } catch (_: Throwable) { /* 试下一个 */ }
        }
        return null
    }

    /** 人能看懂的解析失败说明。 */
    fun describe(raw: String, target: String): String {
        // Blankness is judged after fence and BOM removal, so a fence with nothing inside counts
        // as empty.
        val core = stripFence(raw)
        return if (core.isBlank()) "$target 内容为空"
        else "$target 格式有误（请检查引号、逗号和多出来的括号）"
    }

    /**
     * 清理链接里看不见的字符：去掉所有空白（含全角空格等空白分隔符）、
     * 零宽字符和 BOM，再去掉首尾空白。
     */
    fun cleanUrl(raw: String): String {
        val sb = StringBuilder()
        for (c in raw) {
            if (isInvisible(c)) continue
            sb.append(c)
        }
        return sb.toString().trim()
    }

    /**
     * Shared by cleanUrl, which drops these characters, and by repair, which turns them into
     * spaces between tokens.
     */
    private fun isInvisible(c: Char): Boolean =
        c.isWhitespace() ||                       // 半角空格 + 制表/换行等
            Character.isSpaceChar(c) ||           // 全角空格等各类空白分隔符
            c == '\u200B' || c == '\u200C' || c == '\u200D' || c == '\uFEFF'   // 零宽空格 / ZWNJ / ZWJ / BOM

    // ------------------------------------------------------------------

    private fun candidates(raw: String): List<String> {
        val core = stripFence(raw)
        if (core.isBlank()) return emptyList()
        val fixed = repair(core)
        // The repaired copy is added only when it differs, so unchanged text is parsed just once.
        return if (fixed == core) listOf(core) else listOf(core, fixed)
    }

    /** 去掉 ```json … ``` 围栏和 BOM，并去掉首尾空白。 */
    private fun stripFence(raw: String): String {
        var s = raw.replace("\uFEFF", "").trim()
        if (s.startsWith("```")) {
            // Drops the opening fence line, including any language tag; a fence with no newline
            // leaves nothing.
            s = s.substringAfter('\n', "")
            val end = s.lastIndexOf("```")
            if (end >= 0) s = s.substring(0, end)
        }
        return s.trim()
    }

    /**
     * 修一下常见坏字串：
     *  - JSON 字串里的真实换行、制表符转义，回车去掉，不间断空格换成普通空格，零宽字符删掉；
     *  - 第一个 [ 或 { 之前的噪声跳过；
     *  - 第一组顶层括号闭合后的内容（多出来的 ] } 等）丢掉；
     *  - 去掉 `,]` `,}` 这类末尾逗号。
     */
    private fun repair(text: String): String {
        val out = StringBuilder(text.length + 32)
        val n = text.length
        var i = 0
        var started = false     // 是否已经遇到第一个 [ 或 {
        var closed = false      // 顶层 JSON 是否已经读完一组 ]/}
        var inStr = false
        var esc = false
        var depth = 0
        while (i < n) {
            val c = text[i]
            if (closed) break   // 修完第一组就收手，剩下的多出来的括号一律丢掉
            if (inStr) {
                when {
                    // The character after a backslash is copied unchanged, so an escaped quote
                    // does not end the string.
                    esc -> { out.append(c); esc = false }
                    c == '\\' -> { out.append(c); esc = true }
                    c == '"' -> { out.append(c); inStr = false }
                    c == '\n' -> out.append("\\n")  // 已转义的 \ 不会走到这里，所以这里都是段落换行
                    c == '\r' -> { /* 丢掉段落回车 */ }
                    c == '\t' -> out.append("\\t")
                    c == '\u00A0' || c == '\u2007' || c == '\u202F' || c == '\u3000' -> out.append(' ')
                    c == '\u200B' || c == '\u200C' || c == '\u200D' -> { /* 零宽字符直接删 */ }
                    else -> out.append(c)
                }
            } else {
                when (c) {
                    '"' -> if (started) { out.append(c); inStr = true }
                    '[', '{' -> { started = true; depth++; out.append(c) }
                    ']', '}' -> {
                        if (!started) { i++; continue }     // 开头有噪声，跳过
                        if (depth > 0) { depth--; out.append(c) }
                        // Example: for {"a":1}} the first } brings depth to 0 and sets closed, so
                        // the second } is never copied.
                        if (depth == 0) closed = true
                    }
                    else -> {
                        // Before the first bracket every other character is discarded, which
                        // removes leading prose.
                        if (started) {
                            // 结构层的不可见字符换成空格
                            out.append(if (isInvisible(c)) ' ' else c)
                        }
                    }
                }
            }
            i++
        }
        // 末尾多余逗号：,] -> ]
        val s = out.toString()
        // Example: [1, 2, ] becomes [1, 2]; the lookahead keeps the bracket while the comma and
        // the whitespace after it are removed.
        return s.replace(Regex(",\\s*(?=[}\\]])"), "").trim()
    }
}
