// Stand-in for CameraX's androidx.camera.video (not served by any registry here). A recording
// writes the frames of its VideoCapture's camera into a new MediaStore row as a Motion-JPEG
// stream, standing in for the phone's hardware video encoder; the stand-in phone has no
// microphone, so audio adds no track.
package androidx.camera.video

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.UseCase
import java.io.OutputStream
import java.util.concurrent.Executor

class Quality private constructor() {
    companion object {
        @JvmField val SD = Quality()
        @JvmField val HD = Quality()
        @JvmField val FHD = Quality()
    }
}

class QualitySelector private constructor(internal val qualities: List<Quality>) {
    companion object {
        @JvmStatic
        fun fromOrderedList(qualities: List<Quality>) = QualitySelector(qualities)
    }
}

class MediaStoreOutputOptions internal constructor(
    internal val contentResolver: ContentResolver,
    internal val collectionUri: Uri,
    internal val contentValues: ContentValues
) {
    class Builder(private val contentResolver: ContentResolver, private val collectionUri: Uri) {
        private var contentValues = ContentValues()
        fun setContentValues(contentValues: ContentValues) = apply { this.contentValues = contentValues }
        fun build() = MediaStoreOutputOptions(contentResolver, collectionUri, contentValues)
    }
}

/**
 * The quality selector is only stored; frames are written at the stub phone's fixed size whatever
 * quality is asked for.
 */
class Recorder private constructor(internal val qualitySelector: QualitySelector?) {
    internal var source: UseCase? = null
    internal var active: Recording? = null

    fun prepareRecording(context: Context, outputOptions: MediaStoreOutputOptions) = PendingRecording(context, this, outputOptions)

    class Builder {
        private var qualitySelector: QualitySelector? = null
        fun setQualitySelector(qualitySelector: QualitySelector) = apply { this.qualitySelector = qualitySelector }
        fun build() = Recorder(qualitySelector)
    }
}

class PendingRecording internal constructor(
    private val context: Context,
    private val recorder: Recorder,
    private val outputOptions: MediaStoreOutputOptions
) {
    fun withAudioEnabled() = apply {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("audio needs the RECORD_AUDIO permission")
        }
    }

    fun start(executor: Executor, listener: (VideoRecordEvent) -> Unit) = Recording(recorder, outputOptions, executor, listener)
}

class Recording internal constructor(
    private val recorder: Recorder,
    options: MediaStoreOutputOptions,
    private val executor: Executor,
    private val listener: (VideoRecordEvent) -> Unit
) {
    private val output: OutputStream? = try {
        options.contentResolver.insert(options.collectionUri, options.contentValues)
            ?.let(options.contentResolver::openOutputStream)
    } catch (e: Exception) {
        null
    }
    private var failed = output == null
    private var stopped = false

    init {
        // Starting while another recording is active just replaces it here, whereas CameraX's
        // Recorder throws IllegalStateException.
        recorder.active = this
        executor.execute { listener(VideoRecordEvent.Start()) }
        recorder.source?.frame?.let(::write)
    }

    internal fun write(frame: Bitmap) {
        val stream = output ?: return
        try {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 80, stream)) failed = true
        } catch (e: Exception) {
            failed = true
        }
    }

    fun stop() {
        if (stopped) return
        stopped = true
        recorder.active = null
        try {
            output?.close()
        } catch (e: Exception) {
            failed = true
        }
        executor.execute { listener(VideoRecordEvent.Finalize(failed)) }
    }
}

open class VideoRecordEvent internal constructor() {
    class Start internal constructor() : VideoRecordEvent()

    /**
     * Holds only an error flag; CameraX's Finalize also gives an error code, a cause and output
     * results.
     */
    class Finalize internal constructor(private val error: Boolean) : VideoRecordEvent() {
        fun hasError(): Boolean = error
    }
}

@Suppress("FINAL_UPPER_BOUND")
class VideoCapture<T : Recorder> private constructor(val output: T) : UseCase() {
    init {
        output.source = this
    }

    override fun onFrame(frame: Bitmap) {
        super.onFrame(frame)
        output.active?.write(frame)
    }

    companion object {
        @JvmStatic
        fun <T : Recorder> withOutput(output: T) = VideoCapture(output)
    }
}
