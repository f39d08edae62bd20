package com.jalvidor.livenote.sync

/**
 * 用户在冲突面板中选择的处理方式
 */
enum class ConflictResolution {
    /** 保留本地版本 */
    KEEP_LOCAL,
    /** 保留远程版本 */
    KEEP_REMOTE,
    /** 本地与远程两个版本都保留 */
    KEEP_BOTH
}
