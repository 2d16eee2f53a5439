package com.selrovo.app.update

// 更新信息
data class AppUpdateInfo(
    val appType: String,
    val hasUpdate: Boolean,
    val currentVersionCode: Int,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val apkSize: Long
)
