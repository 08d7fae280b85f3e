// Stand-in for CameraX's androidx.camera.core (not served by any registry here): a small working
// replacement with only the members that the app calls.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner

class CameraSelector internal constructor(internal val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

class CameraInfo internal constructor(private val lens: Lens) {
    val lensFacing: Int get() = lens.facing
    val cameraSelector: CameraSelector get() = CameraSelector(lens.facing)
    fun hasFlashUnit(): Boolean = lens.hasFlash
}

class CameraControl internal constructor(private val lens: Lens) {
    fun enableTorch(torch: Boolean) {
        if (lens.hasFlash) lens.torch = torch
    }
}

class Camera internal constructor(lens: Lens) {
    val cameraInfo = CameraInfo(lens)
    val cameraControl = CameraControl(lens)
}

/** Receives the frames of the camera, or the composed stream, that it is bound to. */
abstract class UseCase {
    internal var frame: Bitmap? = null

    internal open fun onFrame(frame: Bitmap) {
        this.frame = frame
    }
}

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider) {
        this.surfaceProvider = surfaceProvider
        frame?.let(surfaceProvider::onFrame)
    }

    override fun onFrame(frame: Bitmap) {
        super.onFrame(frame)
        surfaceProvider?.onFrame(frame)
    }

    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun build() = Preview()
    }
}

class UseCaseGroup internal constructor(internal val useCases: List<UseCase>) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()
        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }
        fun build() = UseCaseGroup(useCases.toList())
    }
}

/**
 * Where a camera is drawn in a composed stream, in normalized units where the frame spans -1 to
 * 1 on each axis and a negative y is up.
 */
class CompositionSettings internal constructor(
    internal val alpha: Float,
    internal val offsetX: Float,
    internal val offsetY: Float,
    internal val scaleX: Float,
    internal val scaleY: Float
) {
    class Builder {
        private var alpha = 1f
        private var offset = 0f to 0f
        private var scale = 1f to 1f
        fun setAlpha(alpha: Float) = apply { this.alpha = alpha }
        fun setOffset(x: Float, y: Float) = apply { offset = x to y }
        fun setScale(x: Float, y: Float) = apply { scale = x to y }
        fun build() = CompositionSettings(alpha, offset.first, offset.second, scale.first, scale.second)
    }
}

class ConcurrentCamera internal constructor(val cameras: List<Camera>) {
    class SingleCameraConfig(
        internal val cameraSelector: CameraSelector,
        internal val useCaseGroup: UseCaseGroup,
        internal val compositionSettings: CompositionSettings,
        internal val lifecycleOwner: LifecycleOwner
    )
}
