package com.prinenia.app.data

/** 评论 */
data class MusicComment(
    val id: String,
    val user: String,
    val avatar: String,
    val content: String,
    val likedCount: Int,
    val timeMs: Long,
    val replies: List<MusicComment> = emptyList(),
    val userId: String = "",
)
