package com.jalvidor.livenote.sync

/**
 * 清单文件中单文件的记录。
 * @param sha256  文件的 SHA-256 哈希
 * @param etag    服务端返回的 ETag
 * @param lastModifiedUtc 最后修改时间戳
 * @param sizeBytes    文件大小（字节）
 */
data class ManifestEntry(
    val sha256: String,
    val etag: String? = null,
    val lastModifiedUtc: Long = 0L,
    val sizeBytes: Long = 0L
)
