/*
 * Loads a song's comments by first resolving the id used by the comment endpoint. It then merges
 * hot comments ahead of the latest ones into a single list with duplicates removed. It returns an
 * empty list when no id resolves, the request fails, or the body is not JSON.
 */
package com.prinenia.app.data

import org.json.JSONObject

/**
 * 获取音乐——歌曲评论网络主体。
 */
suspend fun fetchCommentsBody(song: MusicSong, limit: Int): List<MusicComment> {
            val neId = MusicRepo.resolveNeteaseIdForComments(song) ?: return emptyList()
            // The limit is sent as the page size with offset 0, so only the first page is read.
            val url = "https://music.163.com/api/v1/resource/comments/R_SO_4_$neId?limit=$limit&offset=0"
            val body = MusicRepo.httpGet(url, mapOf("Referer" to "https://music.163.com/")) ?: return emptyList()
            val r = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
            // Insertion order is preserved here. Because putIfAbsent is used, a comment found in
            // both arrays keeps its hot-comment entry and its earlier position.
            val out = LinkedHashMap<String, MusicComment>()
            // 合并热评 + 最新评论，按 commentId 去重
            for (key in listOf("hotComments", "comments")) {
                val arr = r.optJSONArray(key) ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val user = o.optJSONObject("user")
                    val content = o.optString("content").trim()
                    // Comments that are empty or whitespace-only after trimming are dropped.
                    if (content.isBlank()) continue
                    // Without a commentId, a positional key such as "comments-3" keeps the entry
                    // distinct within its array.
                    val cid = o.optString("commentId", "$key-$i")
                    out.putIfAbsent(
                        cid,
                        MusicComment(
                            id = cid,
                            user = (user?.optString("nickname") ?: "").ifBlank { "网易云用户" },
                            avatar = user?.optString("avatarUrl") ?: "",
                            content = content,
                            likedCount = o.optInt("likedCount", 0),
                            timeMs = o.optLong("time", 0L),
                            replies = MusicRepo.parseReplies(o.optJSONArray("beReplied")),
                            userId = user?.optString("userId") ?: ""
                        )
                    )
                }
            }
            return out.values.toList()
        }
