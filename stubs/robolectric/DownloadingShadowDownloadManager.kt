// Stand-in for the system download service under Robolectric (tests only): Robolectric's own
// ShadowDownloadManager only records requests, so this one really fetches each enqueued URL into
// the request's destination file and then reports the transfer successful (or failed), the way
// the system's DownloadManager does for the app.
package com.calbevex.iplan.stubs

import android.app.DownloadManager
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadingShadowDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val transfer = Shadow.extract<ShadowRequest>(request)
        transfer.status = try {
            val target = File(checkNotNull(transfer.destination.path))
            target.parentFile?.mkdirs()
            val bytes = URI.create(transfer.uri.toString()).toURL().openStream()
                .use { Files.copy(it, target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            transfer.bytesSoFar = bytes
            transfer.totalSize = bytes
            DownloadManager.STATUS_SUCCESSFUL
        } catch (_: IOException) {
            DownloadManager.STATUS_FAILED
        }
        return id
    }
}
