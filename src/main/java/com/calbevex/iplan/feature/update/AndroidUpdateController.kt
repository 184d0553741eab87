package com.calbevex.iplan.feature.update

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calbevex.iplan.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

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

// Checks for, downloads, verifies and hands off app updates. The download ID
// is persisted, so a transfer in flight is picked up again after process death.
class AndroidUpdateController(
    private val application: Application,
) : AndroidViewModel(application) {
    private var staging: Boolean = false
    // <filesDir>/update-server.txt, when present, names the update server in place of the fixed one.
    private val origin: String = File(application.filesDir, "update-server.txt").takeIf { it.isFile }?.readText()?.trim()
        ?: if (staging) "https://api-staging.updates.example" else "https://api.updates.example"
    /**
     * Staging and production keep separate preferences, so a download ID from one is never
     * restored against the other.
     */
    private val preferences = application.getSharedPreferences("android_updates_$staging", Context.MODE_PRIVATE)
    internal val manager: DownloadManager? = application.getSystemService(DownloadManager::class.java)
    private val json = Json { ignoreUnknownKeys = true }
    private var checkJob: Job? = null
    private var currentDownload: UpdateDownload? = null
    private var foreground: Boolean = false
    private var installing: Job? = null
    private var observation: Job? = null
    private var restored: Boolean = false
    private var showOnCompletion: Boolean = false
    var candidate: LatestAndroidRelease? by mutableStateOf(null)
        private set
    var visibleDownload: LatestAndroidRelease? by mutableStateOf(null)
        private set
    var downloadState: DownloadUpdateState by mutableStateOf(DownloadUpdateState.Verifying)
        private set
    var installError: Boolean by mutableStateOf(false)
        private set

    // The APK's app-specific external directory. Null when external storage
    // is unavailable; there is no fallback to other storage.
    private fun getDestination(): File? = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    fun onForeground() {
        foreground = true
        if (!restored) restoreDownload()
        observeDownload()
        if (checkJob?.isActive == true) return
        // At most hourly; the timestamp is persisted, so a process restart
        // keeps the quiet window. Set before the check so a failed attempt
        // keeps the quiet window too.
        val now = System.currentTimeMillis()
        val last = preferences.getLong(LastCheckKey, 0)
        // After a check at time t, the next runs from t + 3,600,000 ms. A negative difference,
        // such as a clock set back, does not suppress the check.
        if (now - last in 0L until CheckIntervalMs) return
        preferences.edit().putLong(LastCheckKey, now).apply()
        checkJob = viewModelScope.launch {
            val release = withContext(Dispatchers.IO) { runCatching { fetchRelease() }.getOrNull() }
            // No candidate is offered while a download is on screen.
            candidate = release?.takeIf { isEligible(it) && visibleDownload == null }
        }
    }

    fun onBackground() {
        foreground = false
        observation?.cancel()
        observation = null
    }

    fun dismissCandidate() {
        candidate = null
    }

    // A transfer or verification still running goes on in the background and
    // brings the download back into view once it completes successfully.
    fun dismissDownload() {
        visibleDownload = null
        // Set only while transferring, or while the post-transfer verification runs. Any other state
        // clears it.
        showOnCompletion = downloadState is DownloadUpdateState.Progress
            || downloadState == DownloadUpdateState.Verifying && installing?.isActive != true
        installError = false
    }

    fun startDownload(release: LatestAndroidRelease) {
        if (!isEligible(release)) return
        candidate = null
        visibleDownload = release
        showOnCompletion = false
        installError = false
        // An equal release already in flight is observed again, not enqueued a second time.
        if (currentDownload?.release == release) {
            observeDownload()
            return
        }
        // Drops the previous transfer, its file and its persisted entry before the new one
        // replaces it.
        currentDownload?.let { forgetDownload(it) }
        downloadState = DownloadUpdateState.Progress(0, release.sizeBytes)
        // A leftover file at the target path is removed before the transfer
        // is enqueued.
        try {
            val overwritten = downloadFile(release)
            // A failed delete and a missing DownloadManager (checkNotNull below) both throw
            // IllegalStateException, which the catch turns into Failed.
            if (overwritten?.exists() == true && !overwritten.delete()) error("Check failed.")
            val source = Uri.parse(release.downloadUrl)
            val request = DownloadManager.Request(source)
                .setTitle(application.getString(R.string.android_update_version, release.versionName))
                .setMimeType(ApkMediaType)
                .setDestinationInExternalFilesDir(
                    application,
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName(release),
                )
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            val entry = UpdateDownload(checkNotNull(manager).enqueue(request), release)
            currentDownload = entry
            // Persisted right after enqueue so restoreDownload can resume this transfer in a new
            // process.
            preferences.edit().putString(DownloadKey, json.encodeToString(entry)).apply()
            observeDownload()
        } catch (_: RuntimeException) {
            downloadState = DownloadUpdateState.Failed
        }
    }

    // Without permission to install packages, the user is sent to the
    // unknown-sources settings first; otherwise the staged APK is re-verified
    // and handed to the system installer.
    fun install(context: Context) {
        val entry = currentDownload ?: return
        // Blocks a second handoff while a verification is still running.
        if (downloadState != DownloadUpdateState.Ready || installing?.isActive == true) return
        installError = false
        if (!application.packageManager.canRequestPackageInstalls()) {
            try {
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + application.packageName),
                )
                context.startActivity(settings)
            } catch (_: RuntimeException) {
                installError = true
            }
            return
        }
        // The staged file is re-verified before every handoff, since it may
        // have changed or vanished since the download finished.
        installing = viewModelScope.launch {
            downloadState = DownloadUpdateState.Verifying
            val uri = withContext(Dispatchers.IO) {
                // A failed check or any exception gives null, which forgets the download and marks
                // it Invalid.
                runCatching { if (verify(entry.release)) manager?.getUriForDownloadedFile(entry.id) else null }
                    .getOrNull()
            }
            // forgetDownload or a new startDownload during the IO step makes this result stale, so
            // it is dropped.
            if (entry != currentDownload) return@launch
            if (uri == null) {
                forgetDownload(entry)
                downloadState = DownloadUpdateState.Invalid
                return@launch
            }
            downloadState = DownloadUpdateState.Ready
            // The installer is only launched while the app is in the
            // foreground and the download is shown.
            if (foreground && visibleDownload != null) {
                try {
                    // The read grant lets the installer open the content URI returned by
                    // DownloadManager.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, ApkMediaType)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                } catch (_: RuntimeException) {
                    installError = true
                }
            }
        }
    }

    private fun restoreDownload() {
        restored = true
        val text = preferences.getString(DownloadKey, null) ?: return
        val entry = runCatching { json.decodeFromString<UpdateDownload>(text) }.getOrNull()
        // Only a positive ID counts as a real transfer. Progress(0, ...) is a placeholder until
        // the observation started in onForeground reads the actual status.
        if (entry?.id != null && entry.id > 0 && isEligible(entry.release)) {
            currentDownload = entry
            visibleDownload = entry.release
            downloadState = DownloadUpdateState.Progress(0, entry.release.sizeBytes)
        // An ineligible release is dropped together with its transfer and
        // file; an unreadable entry is simply removed.
        } else if (entry?.id != null && entry.id > 0) {
            forgetDownload(entry)
        } else {
            preferences.edit().remove(DownloadKey).apply()
        }
    }

    private fun observeDownload() {
        val entry = currentDownload ?: return
        if (observation?.isActive == true) return
        // A Ready download is already verified; install re-verifies on its own.
        if (downloadState == DownloadUpdateState.Ready) return
        observation = viewModelScope.launch {
            if (currentDownload != entry) return@launch
            while (true) {
                val state = withContext(Dispatchers.IO) {
                    // A query that throws counts as Failed, which forgets the download below.
                    runCatching { readDownloadState(entry) }.getOrDefault(DownloadUpdateState.Failed)
                }
                // Any await may outlast a forget or a newer download. Rechecking identity after
                // each one keeps a stale result from overwriting the state.
                if (currentDownload != entry) return@launch
                downloadState = state
                // A finished transfer is hashed and checked before it counts
                // as ready.
                if (state == DownloadUpdateState.Verifying) {
                    val verified = withContext(Dispatchers.IO) {
                        runCatching { verify(entry.release) }.getOrDefault(false)
                    }
                    if (currentDownload != entry) return@launch
                    if (!verified) forgetDownload(entry)
                    downloadState = if (verified) DownloadUpdateState.Ready else DownloadUpdateState.Invalid
                    if (verified && showOnCompletion) visibleDownload = entry.release
                    showOnCompletion = false
                    return@launch
                }
                if (state == DownloadUpdateState.Failed) {
                    forgetDownload(entry)
                    showOnCompletion = false
                    return@launch
                }
                // Polls every 750 ms while the app is in the foreground; onBackground cancels this
                // loop.
                delay(DownloadPollMs)
                if (currentDownload != entry) return@launch
            }
        }
    }

    internal fun readDownloadState(entry: UpdateDownload): DownloadUpdateState {
        val transfer = manager?.query(DownloadManager.Query().setFilterById(entry.id))
            ?: return DownloadUpdateState.Failed
        transfer.use {
            // No row means the transfer is gone, for example removed by the user. That counts as
            // failed and the download is forgotten.
            if (!it.moveToFirst()) return DownloadUpdateState.Failed
            return when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> DownloadUpdateState.Verifying
                DownloadManager.STATUS_FAILED -> DownloadUpdateState.Failed
                else -> {
                    // The total is the advertised release size, not the size DownloadManager
                    // reports.
                    val transferred = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    DownloadUpdateState.Progress(transferred, entry.release.sizeBytes)
                }
            }
        }
    }

    private fun forgetDownload(entry: UpdateDownload) {
        // This also runs from inside the observation itself. Cancellation is cooperative, so the
        // caller's statements up to its next suspension point still run, which is how Invalid is
        // still set after a failed verify.
        observation?.cancel()
        observation = null
        currentDownload = null
        preferences.edit().remove(DownloadKey).apply()
        // Cleanup is best effort; failures to remove the transfer or the file are ignored.
        runCatching { manager?.remove(entry.id) }
        runCatching { downloadFile(entry.release)?.delete() }
    }

    internal fun fetchRelease(): LatestAndroidRelease? {
        val connection = URI.create("$origin$ReleasesPath/latest").toURL()
            .openConnection() as HttpURLConnection
        try {
            // A redirect yields a non-200 code and so no release; it is never followed to another
            // host.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            if (connection.responseCode != 200) return null
            // The body is capped at 32 KiB; a longer response is rejected
            // without being decoded.
            val body = connection.inputStream.bufferedReader().use {
                // One slot more than the 32,768-character cap. If the loop fills all 32,769 slots,
                // the body is known to be longer and is dropped.
                val buffer = CharArray(32_769)
                var filled = 0
                while (filled < buffer.size) {
                    val read = it.read(buffer, filled, buffer.size - filled)
                    if (read < 0) break
                    filled += read
                }
                if (filled == buffer.size) return null
                String(buffer, 0, filled)
            }
            // Unknown keys are ignored. Malformed JSON throws, and onForeground's runCatching
            // turns that into no candidate.
            return json.decodeFromString(body)
        } finally {
            connection.disconnect()
        }
    }

    // Only releases served from this origin, within sane bounds and
    // installable on this device, are offered.
    private fun isEligible(release: LatestAndroidRelease): Boolean {
        val sdk = Build.VERSION.SDK_INT
        val installedCode = PackageInfoCompat.getLongVersionCode(application.packageManager.getPackageInfo(application.packageName, 0))
        // The upper bound 2^31 keeps versionCode within Int range. Sizes are capped at 200 MiB,
        // which is 209,715,200 bytes.
        return release.versionCode in 3L..<(1L shl 31)
            && release.versionCode > installedCode
            && release.minSdk in 1..sdk
            && release.sizeBytes in 1L..MaxApkBytes
            && SHA256.matches(release.sha256)
            && release.downloadUrl == "$origin$ReleasesPath/${release.versionCode}/apk"
    }

    // A constant per version: every reference to a staged file re-derives the
    // same path, so staging and cleanup always agree.
    private fun fileName(release: LatestAndroidRelease): String = "iplan-update-${release.versionCode}.apk"

    // The staged APK always lives in app-specific external storage.
    private fun downloadFile(release: LatestAndroidRelease): File? =
        getDestination()?.resolve(fileName(release))

    // Checks the staged APK's size, SHA-256, package name, version code and
    // signers against the release and the installed app.
    internal fun verify(release: LatestAndroidRelease): Boolean {
        val file = downloadFile(release) ?: return false
        // A size mismatch is rejected before any hashing.
        if (!file.isFile || file.length() != release.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(65_536)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The sha256 regex only admits lowercase hex, which matches %02x here. A negative byte
        // formats as unsigned, so -1 becomes "ff".
        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) return false
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archive = application.packageManager.getPackageArchiveInfo(file.absolutePath, signatures) ?: return false
        val installed = application.packageManager.getPackageInfo(application.packageName, signatures)
        @Suppress("DEPRECATION")
        val archiveCode = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()
        val signers = signers(installed)
        // The archive's signer set must equal the installed app's exactly. An empty installed set
        // rejects every archive.
        return archive.packageName == application.packageName
            && archiveCode == release.versionCode
            && signers.isNotEmpty()
            && signers(archive) == signers
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<Signature> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return signatures?.toSet().orEmpty()
    }

    private companion object {
        val SHA256 = Regex("[0-9a-f]{64}")
    }
}
