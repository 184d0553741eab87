package com.calbevex.iplan.feature.update

private const val ReleasesPath = "/v1/apps/iplan/android/releases"

private const val CheckIntervalMs = 60L * 60 * 1000 // 1h

private const val MaxApkBytes = 200L * 1024 * 1024 // upper bound for a downloaded APK

private const val DownloadPollMs = 750L

/**
 * Standard MIME type that Android uses to recognize a file as an installable APK.
 */
private const val ApkMediaType = "application/vnd.android.package-archive"

private const val DownloadKey = "download"

private const val LastCheckKey = "lastCheck"
