package com.jalvidor.livenote.sync

/**
 * 清单文件中单文件的记录。
 * @param sha256  文件的 SHA-256 哈希
 * @param etag    服务端返回的 ETag
 * @param lastModified 最后修改时间戳
 * @param size    文件大小（字节）
 */
data class ManifestEntry(
    val sha256: String,
    val etag: String? = null,
    val lastModified: Long = 0L,
    val size: Long = 0L
)
