// Stand-in for CameraX's PreviewView (not served by any registry here): shows the latest frame
// given through its surfaceProvider.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_CENTER }
    enum class ImplementationMode { COMPATIBLE }

    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.COMPATIBLE

    /** The latest frame, null before the first one. */
    var bitmap: Bitmap? = null
        private set

    val surfaceProvider = Preview.SurfaceProvider { frame ->
        bitmap = frame
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val frame = bitmap ?: return
        // FILL_CENTER: scaled to cover the whole view, centred, what overflows cropped.
        val scale = maxOf(width.toFloat() / frame.width, height.toFloat() / frame.height)
        val frameWidth = frame.width * scale
        val frameHeight = frame.height * scale
        canvas.drawBitmap(frame, null, RectF((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2), null)
    }
}
