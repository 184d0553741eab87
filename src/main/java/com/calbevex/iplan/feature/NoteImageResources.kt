/*
 * Loads downscaled previews of a note's image attachments and imports picked images into local
 * storage. rememberNoteImages gives each distinct attachment reference a preview state, which an
 * effect fills by resolving the stored file and decoding it through decodePreview. decodePreview
 * uses ImageDecoder on API 28 and up, and otherwise BitmapFactory with manual EXIF orientation;
 * both paths share the same power-of-two sampling. importNoteImage copies a content Uri into a
 * cache temp file under a size cap, checks that it decodes as an image, passes it to the
 * repository, and deletes the temp file once it exists, whatever the outcome.
 */
package com.calbevex.iplan.feature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.calbevex.iplan.data.LocalDataStore

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The cap is 4 × 1024³ = 4,294,967,296 bytes, which is beyond Int range, so Long arithmetic is
 * needed.
 */
private const val MaximumImageBytes: Long = 4L * 1024L * 1024L * 1024L
private const val PreviewSidePixels: Int = 1_600
/**
 * At most two preview decodes run at the same time; other decodes wait for a free slot.
 */
private val NoteImageDecoder = Dispatchers.IO.limitedParallelism(2)

@Composable
internal fun rememberNoteImages(
    document: NoteDocument,
    store: LocalDataStore,
): Map<String, NoteImagePreview> {
    val space = store.cloudState.space.id
    val blobRevision = store.cloudState.images.received_revision
    val blobPort = store.cloudState.images.port
    // References are recomputed only when the document changes, and duplicates collapse into one
    // entry.
    val references = remember(document) {
        document.attachments.mapNotNull { it.reference }.distinct()
    }
    return references.associateWith { reference ->
        key(space, reference) {
            var loaded by remember { mutableStateOf(NoteImagePreview()) }
            LaunchedEffect(blobRevision, blobPort) {
                // Only a loaded bitmap stops retries, so a failed or not-yet-present image is
                // tried again whenever the blob revision or port changes.
                if (loaded.bitmap != null || space.isEmpty()) return@LaunchedEffect
                try {
                    // A null path leaves the empty preview in place until a later revision
                    // restarts the effect.
                    val path = store.repository.noteImagePath(space, reference) ?: return@LaunchedEffect
                    val bitmap = withContext(NoteImageDecoder) { decodePreview(path) }
                    loaded = NoteImagePreview(bitmap = bitmap, failed = bitmap == null)
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so that leaving composition or restarting the
                    // effect does not mark the image as failed.
                    throw exception
                } catch (exception: Exception) {
                    loaded = NoteImagePreview(failed = true)
                }
            }
            loaded
        }
    }
}

internal fun decodePreview(path: String): Bitmap? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(File(path))) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetSampleSize(noteImageSampleSize(info.size.width, info.size.height))
        }
    } else {
        val bounds = noteImageBounds(path)
        // Non-positive bounds mean the header could not be read, and the resulting null shows as a
        // failed preview.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
            val sampleSize = noteImageSampleSize(bounds.outWidth, bounds.outHeight)
            val bitmap = BitmapFactory.decodeFile(
                path,
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            ) ?: return null
            val orientation = runCatching {
                ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val transform = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180f)
                // A 270° rotation is applied as −90°.
                ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1f, -1f)
                // Transpose is a 90° rotation followed by a horizontal mirror; transverse uses
                // −90° with the same mirror.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    transform.setRotate(90f)
                    transform.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    transform.setRotate(-90f)
                    transform.postScale(-1f, 1f)
                }
            }
            // Filtering is on for the copy; with no orientation change, the decoded bitmap is
            // returned unchanged.
            if (transform.isIdentity) bitmap else Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                transform,
                true,
            )
        }
    }
}

private fun noteImageBounds(path: String): BitmapFactory.Options =
    BitmapFactory.Options().apply {
        // With this flag, decodeFile returns no pixels and only fills outWidth, outHeight and
        // outMimeType, which stay non-positive for unreadable files.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, this)
    }

private fun noteImageSampleSize(width: Int, height: Int): Int {
    var sampleSize = 1
    // Example: a 4000×3000 image gives 4000, then 2000, then 1000 along the longest side, so the
    // sample size is 4.
    while (maxOf(width, height) / sampleSize > PreviewSidePixels) sampleSize *= 2
    return sampleSize
}

internal suspend fun importNoteImage(
    context: Context,
    store: LocalDataStore,
    space: String,
    uri: Uri,
): String {
    val temporary = withContext(Dispatchers.IO) {
        File.createTempFile("note-image-", ".tmp", context.cacheDir)
    }
    return try {
        val mediaType = withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val declaredType = resolver.getType(uri)?.takeIf { it.startsWith("image/") }
            checkNotNull(resolver.openInputStream(uri)) { "无法读取所选图片" }.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        // Cancellation is checked before each chunk so that a large copy stops
                        // promptly.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The check runs before the write, so the temp file never exceeds the cap.
                        require(copied <= MaximumImageBytes) { "图片超过大小限制" }
                        output.write(buffer, 0, read)
                    }
                }
            }
            val bounds = noteImageBounds(temporary.absolutePath)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法识别图片格式" }
            declaredType ?: bounds.outMimeType?.takeIf { it.startsWith("image/") }
                ?: error("无法识别图片格式")
        }
        // The repository must finish with the temp file within this call, because the finally
        // block deletes it right afterward.
        store.repository.inSpace(space) {
            importNoteImage(temporary, mediaType, Build.MODEL)
        }
    } finally {
        temporary.delete()
    }
}
