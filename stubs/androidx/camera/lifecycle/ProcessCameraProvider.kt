// Stand-in for CameraX's ProcessCameraProvider (not served by any registry here): binds use cases
// to the stand-in phone's lenses, one lens or several composed into one stream.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CompositionSettings
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.Lens
import androidx.camera.core.Phone
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /** The groups of cameras that can run at once. */
    val availableConcurrentCameraInfos: List<List<CameraInfo>>
        get() = if (Phone.concurrent) listOf(Phone.lenses.map(::CameraInfo)) else emptyList()

    /**
     * The lifecycle owner is ignored: the lens opens at once and stays open until unbindAll,
     * whereas CameraX follows the owner's lifecycle.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val lens = Phone.lens(cameraSelector)
        bound += useCases
        lens.open { frame -> useCases.forEach { it.onFrame(frame) } }
        return Camera(lens)
    }

    /** Opens each config's lens; their use cases receive one frame composed from all of them. */
    fun bindToLifecycle(configs: List<ConcurrentCamera.SingleCameraConfig>): ConcurrentCamera {
        check(Phone.concurrent) { "this phone cannot run these cameras at once" }
        val lenses = configs.map { Phone.lens(it.cameraSelector) }
        val useCases = configs.flatMap { it.useCaseGroup.useCases }.distinct()
        val frames = arrayOfNulls<Bitmap>(configs.size)
        bound += useCases
        lenses.forEachIndexed { i, lens ->
            lens.open { frame ->
                frames[i] = frame
                if (frames.all { it != null }) {
                    val composed = compose(frames.map { it!! }, configs.map { it.compositionSettings })
                    useCases.forEach { it.onFrame(composed) }
                }
            }
        }
        return ConcurrentCamera(lenses.map { Camera(it) })
    }

    fun unbindAll() {
        Phone.lenses.forEach(Lens::close)
        bound.forEach { it.frame = null }
        bound.clear()
    }

    private fun compose(frames: List<Bitmap>, settings: List<CompositionSettings>): Bitmap {
        val width = Phone.FRAME_WIDTH
        val height = Phone.FRAME_HEIGHT
        val composed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(composed)
        frames.zip(settings).forEach { (frame, at) ->
            val centerX = (1 + at.offsetX) / 2 * width
            val centerY = (1 + at.offsetY) / 2 * height
            val halfWidth = at.scaleX * width / 2
            val halfHeight = at.scaleY * height / 2
            val paint = Paint().apply { alpha = (at.alpha * 255).toInt() }
            canvas.drawBitmap(frame, null, RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight), paint)
        }
        return composed
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /**
         * The context is ignored and the future is already resolved with one shared instance,
         * whereas CameraX initializes asynchronously.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
