package com.prinenia.app.data

/**
 * A listing entry whose time stays an unparsed string, while size is numeric.
 */
data class MusicSourceEntry(
    val name: String,       // 显示名称
    val version: String,    // 版本号
    val category: String,   // 分类目录
    val time: String,       // 更新时间
    val size: Long,         // 文件大小
    val url: String         // 直链地址
)
