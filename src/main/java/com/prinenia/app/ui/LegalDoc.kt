/*
 * Enumerates three legal documents, each holding its display title string.
 */
package com.prinenia.app.ui

enum class LegalDoc(val title: String) {
    Privacy("隐私政策"),
    Terms("用户协议"),
    Permissions("权限说明")
}
