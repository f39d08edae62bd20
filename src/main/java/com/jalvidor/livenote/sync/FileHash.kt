/*
 * Streams a file through SHA-256 in 8 KB chunks, so memory use stays fixed, and returns the digest
 * as lowercase hex.
 */
package com.jalvidor.livenote.sync

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object FileHash {
    /**
     * 计算文件的 SHA-256 哈希值（hex 字符串）
     */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Two hex digits per byte give 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
