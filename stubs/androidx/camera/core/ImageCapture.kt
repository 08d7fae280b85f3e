// Stand-in for CameraX's ImageCapture (not served by any registry here): JPEG-encodes the bound
// camera's current frame into a new MediaStore row.
package androidx.camera.core

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import java.util.concurrent.Executor

/**
 * Unlike CameraX's ImageCaptureException, this one holds no image-capture error code, only a
 * message and a cause.
 */
class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor(captureMode: Int) : UseCase() {
    private val jpegQuality = if (captureMode == CAPTURE_MODE_MINIMIZE_LATENCY) 85 else 95

    /**
     * Inserts and encodes synchronously on the caller's thread; only the callback goes to the
     * executor.
     */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val result = try {
            val frame = frame ?: throw ImageCaptureException("not bound to a camera")
            val uri = options.resolver.insert(options.collection, options.values)
                ?: throw ImageCaptureException("MediaStore gave no uri")
            try {
                options.resolver.openOutputStream(uri)!!.use { check(frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it)) }
            } catch (e: Exception) {
                throw ImageCaptureException("writing the photo failed", e)
            }
            Result.success(OutputFileResults(uri))
        } catch (e: ImageCaptureException) {
            Result.failure(e)
        }
        executor.execute {
            result.fold(callback::onImageSaved) { callback.onError(it as ImageCaptureException) }
        }
    }

    class OutputFileOptions internal constructor(
        internal val resolver: ContentResolver,
        internal val collection: Uri,
        internal val values: ContentValues
    ) {
        class Builder(private val resolver: ContentResolver, private val collection: Uri, private val values: ContentValues) {
            fun build() = OutputFileOptions(resolver, collection, values)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var captureMode = CAPTURE_MODE_MAXIMIZE_QUALITY
        fun setCaptureMode(captureMode: Int) = apply { this.captureMode = captureMode }
        fun build() = ImageCapture(captureMode)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
