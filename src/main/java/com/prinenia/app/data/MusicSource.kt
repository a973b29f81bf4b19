package com.prinenia.app.data

/**
 * Whether url is a file path or an online address depends on local; verifiedAt defaults to 0 and
 * enabled to true.
 */
data class MusicSource(
    val id: String,                   // 唯一标识
    val name: String,                 // 显示名称
    val url: String,                  // 在线地址 或 本地文件路径
    val local: Boolean = false,       // 是否为本地文件
    val version: String = "",         // 声明版本
    val author: String = "",          // 作者
    val platforms: List<String> = emptyList(),  // 支持的平台
    val qualities: List<String> = emptyList(),  // 支持的音质
    val verifiedAt: Long = 0L,        // 校验时间戳
    val enabled: Boolean = true       // 是否启用
)
