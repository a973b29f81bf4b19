/*
 * Holds one music platform account's login, profile and membership state, with empty-string
 * defaults for absent details.
 */
package com.prinenia.app.data

data class MusicAccountProfile(
    val platform: MusicPlatform,
    val loggedIn: Boolean,
    val nickname: String = "",
    val avatar: String = "",
    val vip: Boolean = false,
    val vipLabel: String = "",
    val error: String = "",
    /** 会员状态说明，如「未登录」 */
    val status: String = ""
)
