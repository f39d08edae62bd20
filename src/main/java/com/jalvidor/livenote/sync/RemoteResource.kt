package com.jalvidor.livenote.sync

/**
 * 远程资源信息
 */
data class RemoteResource(
    val path: String,
    val etag: String? = null,
    val lastModified: String? = null,
    val contentLength: Long = -1L,
    val isCollection: Boolean = false
)
