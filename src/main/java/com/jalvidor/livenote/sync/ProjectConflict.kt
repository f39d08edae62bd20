package com.jalvidor.livenote.sync

/**
 * 单个项目的冲突信息
 */
data class ProjectConflict(
    val projectId: String,
    val projectName: String,
    val localUpdatedAt: Long,
    val remoteUpdatedAt: Long,
    val localHash: String,
    val remoteHash: String,
    /** 用户选择的处理方式，null 表示尚未处理 */
    val resolvedAs: ConflictResolution? = null
)
