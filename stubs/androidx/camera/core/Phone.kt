// Stand-in for the phone's camera hardware, which no machine here has (not the CameraX library):
// a back lens with a flash unit and a front lens without, each giving plain solid-colour frames,
// a new one whenever its torch changes. Both lenses can run at once unless the system property
// phone.concurrentCameras is "false".
package androidx.camera.core

import android.graphics.Bitmap

internal class Lens(val facing: Int, val hasFlash: Boolean, private val colour: Int, private val torchColour: Int) {
    private val sinks = mutableListOf<(Bitmap) -> Unit>()
    var torch = false
        set(on) {
            field = on
            val frame = frame()
            sinks.forEach { it(frame) }
        }

    fun frame(): Bitmap = Bitmap.createBitmap(Phone.FRAME_WIDTH, Phone.FRAME_HEIGHT, Bitmap.Config.ARGB_8888)
        .apply { eraseColor(if (torch) torchColour else colour) }

    fun open(sink: (Bitmap) -> Unit) {
        sinks += sink
        sink(frame())
    }

    fun close() {
        sinks.clear()
        torch = false
    }
}

internal object Phone {
    const val FRAME_WIDTH = 300
    const val FRAME_HEIGHT = 400
    val lenses = listOf(
        Lens(CameraSelector.LENS_FACING_BACK, true, 0xFF24527A.toInt(), 0xFF4A86B8.toInt()),
        Lens(CameraSelector.LENS_FACING_FRONT, false, 0xFF6B2D5C.toInt(), 0xFF6B2D5C.toInt())
    )
    val concurrent: Boolean get() = System.getProperty("phone.concurrentCameras") != "false"

    fun lens(selector: CameraSelector): Lens = lenses.firstOrNull { it.facing == selector.lensFacing }
        ?: throw IllegalArgumentException("no camera with lens facing ${selector.lensFacing}")
}
