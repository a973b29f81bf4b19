package com.prinenia.app.data

/** 一条公告。 */
data class Announcement(
    val id: String, val title: String, val date: String,
    val summary: String, val content: String, val pinned: Boolean = false,
    val cover: String = "",
    val images: List<String> = emptyList(),
)
