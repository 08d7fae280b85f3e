/*
 * Drives MainActivity under Robolectric against the camera stubs, tapping controls by content
 * description through Launcher's helpers and checking the status line, control labels, preview
 * pixels and MediaStore inserts. Each test starts through launch, which grants permissions first
 * and runs the main looper, so camera binding and posted callbacks finish before any assertion.
 * Pixel checks compare against the solid colours the stub phone paints for each lens, sampled at
 * fixed points of its 300x400 frame. Saved files are captured by registering an output stream for
 * the first inserted row before the tap that saves, then decoding what was written.
 */
package org.valleria.camera

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.valleria.camera.Launcher.Companion.control
import org.valleria.camera.Launcher.Companion.root
import org.valleria.camera.Launcher.Companion.status
import org.valleria.camera.Launcher.Companion.tap
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The stub phone's rear lens colour, its colour with the torch on, and the front lens colour;
     * every pixel check compares against one of these.
     */
    private val back = 0xFF24527A.toInt()
    private val backTorch = 0xFF4A86B8.toInt()
    private val front = 0xFF6B2D5C.toInt()

    /**
     * Runs after every test, so a test that sets phone.concurrentCameras to false does not leave
     * the following tests on a phone without dual support.
     */
    @After
    fun phoneRunsBothLenses() {
        System.clearProperty("phone.concurrentCameras")
    }

    /**
     * Permissions are granted before the activity is built, so it finds them already held; with no
     * arguments both CAMERA and RECORD_AUDIO are granted, while launch(CAMERA) leaves the
     * microphone refused. Idling afterwards lets posted camera work run before the caller asserts.
     */
    private fun launch(vararg granted: String = arrayOf(CAMERA, RECORD_AUDIO)): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Launcher.idle() }
    }

    /**
     * Reads a control's label, such as ⚡ or A⚡ on the flash button; throws ClassCastException if
     * the control is not a TextView.
     */
    private fun text(activity: MainActivity, description: String) = (control(activity, description) as TextView).text.toString()

    /**
     * The preview is the root's first child; the !! fails the test if no frame has reached it yet.
     */
    private fun frame(activity: MainActivity): Bitmap = (root(activity).getChildAt(0) as PreviewView).bitmap!!

    /** What the app writes into the first MediaStore row of [collection]. */
    private fun firstRowOutput(activity: MainActivity, collection: Uri) =
        ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("$collection/1"), it) }

    /**
     * Collects every insert the content resolver saw, in order, as a triple of uri, display name
     * and mime type.
     */
    @Suppress("DEPRECATION")
    private fun rows(activity: MainActivity) = shadowOf(activity.contentResolver).statements.filterIsInstance<ShadowContentResolver.InsertStatement>().map {
        Triple(it.uri.toString(), it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), it.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    /** The one row the app inserted: into [collection], named [prefix]-yyyyMMdd-HHmmss, of [type]. */
    private fun assertOneRow(activity: MainActivity, collection: Uri, prefix: String, type: String) {
        // single() throws when nothing or more than one row was inserted, so a save that inserted
        // twice fails as well.
        val (uri, name, mime) = rows(activity).single()
        assertEquals(collection.toString() to type, uri to mime)
        // The name must be the prefix, a dash, eight digits, a dash and six digits; the assertion
        // message is the actual name, shown when it does not match.
        assertTrue(name, name.matches(Regex("$prefix-\\d{8}-\\d{6}")))
    }

    /**
     * Used both for photos and for videos, whose recorder stub writes the frames as JPEG images
     * into the row.
     */
    private fun decode(written: ByteArrayOutputStream): Bitmap = written.toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Compares red, green and blue only, allowing up to 8 per channel for lossy JPEG encoding: an
     * expected 0x24 passes against 0x2B on that channel and fails against 0x2D.
     */
    private fun assertNear(expected: Int, actual: Int) = assertTrue(
        "expected ${Integer.toHexString(expected)}, got ${Integer.toHexString(actual)}",
        listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) <= 8 }
    )

    @Test
    fun launchGrantedShowsTheRearCameraUnderTheAppTheme() {
        val activity = launch()
        assertEquals(R.style.Theme_ValleriaCamera, activity.applicationInfo.theme)
        assertNotNull((control(activity, "valleria camera") as ImageView).drawable)
        assertEquals("native rear camera", status(activity))
        // (150, 200) is the centre of the stub's 300x400 frame, well away from any edge.
        assertEquals(back, frame(activity).getPixel(150, 200))
    }

    @Test
    fun launchAsksForCameraAndMicrophoneAndSaysWhenRefused() {
        // Built without granting anything, so the activity asks; the test answers with two
        // denials, as a user tapping Deny would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), request.requestedPermissions)
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        Launcher.idle()
        assertEquals("camera permission needed", status(activity))
    }

    @Test
    fun topControlsAllFitOnAPhoneScreen() {
        val activity = launch()
        val settings = control(activity, "settings") as Button
        // getLocationInWindow fills x then y; the button's right edge must stay within the
        // window's width, and its width must hold the gear glyph plus its padding.
        val location = IntArray(2).also(settings::getLocationInWindow)
        assertTrue(location[0] + settings.width <= activity.window.decorView.width)
        assertTrue(settings.width >= settings.paddingLeft + settings.paddingRight + settings.paint.measureText("⚙"))
    }

    @Test
    fun torchTogglesOnTheRearLensAndIsOffOnTheFrontOne() {
        val activity = launch()
        // Each torch change makes the stub lens emit a fresh frame in its torch or normal colour,
        // so the preview pixel follows every toggle.
        tap(activity, "flash")
        assertEquals("native torch on" to "⚡", status(activity) to text(activity, "flash"))
        assertEquals(backTorch, frame(activity).getPixel(150, 200))
        tap(activity, "flash")
        assertEquals("native torch auto/off" to "A⚡", status(activity) to text(activity, "flash"))
        assertEquals(back, frame(activity).getPixel(150, 200))
    }

    @Test
    fun switchCameraFlipsToTheFrontLensWhichHasNoTorch() {
        val activity = launch()
        // The front lens has no flash unit, so the flash control is disabled, and tap, like a
        // finger, does nothing on it.
        tap(activity, "switch camera")
        assertEquals(front, frame(activity).getPixel(150, 200))
        assertEquals("native camera: no torch on this lens", status(activity))
        assertFalse(control(activity, "flash").isEnabled)
        tap(activity, "switch camera")
        assertEquals("native rear camera", status(activity))
    }

    @Test
    fun dualModesComposeBothCamerasAndSwitchSwapsThem() {
        val activity = launch()
        // Across the three taps in this test the toggle goes from single to split, then to
        // picture-in-picture, then back to single.
        tap(activity, "toggle single split")
        assertEquals("native dual split: one composed local capture", status(activity))
        // Side by side: rear on the left, front on the right, nothing above them.
        val split = frame(activity)
        // (10, 250) lies in the left half and (290, 250) in the right; (10, 50) is above both
        // halves and reads 0, fully transparent.
        assertEquals(listOf(back, front, 0), listOf(split.getPixel(10, 250), split.getPixel(290, 250), split.getPixel(10, 50)))
        tap(activity, "switch camera")
        // After the switch the front lens is primary and takes the left half.
        assertEquals(front, frame(activity).getPixel(10, 250))
        tap(activity, "toggle single split")
        // Picture-in-picture: the primary fills the frame, the other is inset top-right.
        val pip = frame(activity)
        // (50, 300) lies in the full-frame primary, now the front lens; (235, 87) falls inside the
        // rear inset near the top-right corner.
        assertEquals(listOf(front, back), listOf(pip.getPixel(50, 300), pip.getPixel(235, 87)))
        tap(activity, "toggle single split")
        assertEquals("native rear camera", status(activity))
    }

    @Test
    fun dualFallsBackToOneCameraWhenThePhoneCannotRunBoth() {
        // The stub then reports no groups of concurrent cameras, and binding both lenses at once
        // would fail its check.
        System.setProperty("phone.concurrentCameras", "false")
        val activity = launch()
        tap(activity, "toggle single split")
        assertEquals("dual unavailable on this phone", status(activity))
        assertEquals(back, frame(activity).getPixel(150, 200))
    }

    @Test
    fun aspectRatioCycles() {
        val activity = launch()
        tap(activity, "aspect ratio")
        // The first tap moves from the starting ratio to 3:4; four more taps come back to 3:4, so
        // the cycle has four entries.
        assertEquals("native view 3:4", status(activity))
        val labels = (1..4).map { tap(activity, "aspect ratio"); text(activity, "aspect ratio") }
        assertEquals(listOf("6:9", "full", "1:1", "3:4"), labels)
    }

    @Test
    fun timerCycles() {
        val activity = launch()
        // Three taps step through 8, 16 and 32 seconds; the fourth returns to the ◷ label.
        val labels = (1..4).map { tap(activity, "capture duration"); text(activity, "capture duration") }
        assertEquals(listOf("8", "16", "32", "◷"), labels)
    }

    @Test
    fun settingsPanelShowsTheCurrentSettingsAndHides() {
        val activity = launch()
        tap(activity, "aspect ratio")
        tap(activity, "capture duration")
        tap(activity, "toggle single split")
        tap(activity, "settings")
        // findViewsWithText matches any view whose text contains the phrase, ignoring case;
        // exactly one must match, the panel showing the ratio, timer and dual mode set by the
        // three taps above.
        val shown = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "ratio 3:4 · timer 8s", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, shown.size)
        assertTrue(shown[0].isShown)
        assertTrue((shown[0] as TextView).text.contains("dual split"))
        tap(activity, "settings")
        assertFalse(shown[0].isShown)
    }

    @Test
    fun galleryOpensTheImagePicker() {
        val activity = launch()
        tap(activity, "open gallery")
        // nextStartedActivity gives the intent the activity started, or null if it started none,
        // which then fails on the next line.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "image/*", intent.action to intent.type)
    }

    @Test
    fun photoSavesTheRearFrameAsJpeg() {
        val activity = launch()
        // Registered before the tap so the photo's bytes land in this buffer.
        val written = firstRowOutput(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        tap(activity, "take photo")
        assertEquals("photo saved locally", status(activity))
        assertOneRow(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "valleria-photo", "image/jpeg")
        assertNear(back, decode(written).getPixel(150, 200))
    }

    @Test
    fun dualPhotoSavesTheComposedPreviewOnceItHasAFrame() {
        // Built without granted permissions, so no camera frame is ever composed and the dual
        // photo has nothing to save.
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(refused, "toggle single split")
        tap(refused, "take photo")
        assertEquals("dual preview not ready", status(refused))

        val activity = launch()
        val written = firstRowOutput(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        tap(activity, "toggle single split")
        tap(activity, "take photo")
        assertEquals("dual composed photo saved locally", status(activity))
        assertOneRow(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "valleria-dual-photo", "image/jpeg")
        val photo = decode(written)
        // (75, 250) is the middle of the left half, where the rear frame sits, and (225, 250) the
        // middle of the right half, where the front one sits.
        assertNear(back, photo.getPixel(75, 250))
        assertNear(front, photo.getPixel(225, 250))
    }

    @Test
    fun videoRecordsWithoutTheMicrophonePermission() {
        // Only CAMERA is granted: recording must still start and save when audio cannot be
        // enabled.
        val activity = launch(CAMERA)
        val written = firstRowOutput(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        tap(activity, "record video")
        assertEquals("native video recording" to "■", status(activity) to text(activity, "record video"))
        tap(activity, "switch camera")
        assertEquals("stop video before switching cameras", status(activity))
        tap(activity, "record video")
        assertEquals("video saved locally" to "●", status(activity) to text(activity, "record video"))
        assertOneRow(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "valleria-video", "video/mp4")
        assertNear(back, decode(written).getPixel(150, 200))
        // Stopped and started again before the first file is finalized: the new one still stops.
        tap(activity, "record video")
        control(activity, "record video").performClick()
        tap(activity, "record video")
        tap(activity, "record video")
        assertEquals("video saved locally" to "●", status(activity) to text(activity, "record video"))
    }

    @Test
    fun dualVideoRecordsTheComposedStreamAndBlocksModeChanges() {
        val activity = launch()
        val written = firstRowOutput(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        tap(activity, "toggle single split")
        tap(activity, "record video")
        assertEquals("native dual composed video recording", status(activity))
        // While a dual recording runs, changing the dual mode is refused with a status message
        // instead.
        tap(activity, "toggle single split")
        assertEquals("stop video before changing dual cameras", status(activity))
        tap(activity, "record video")
        assertEquals("dual composed video saved locally", status(activity))
        assertOneRow(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "valleria-dual-video", "video/mp4")
        // The sampled pixel is in the right half, where split mode composes the front lens.
        assertNear(front, decode(written).getPixel(225, 250))
    }

    @Test
    fun timerStopsARecordingByItself() {
        val activity = launch()
        // One tap sets the timer to 8 seconds, as timerCycles shows.
        tap(activity, "capture duration")
        tap(activity, "record video")
        // idleFor advances the main looper's clock: at 7 seconds the recording is still running,
        // and one more second reaches the 8-second limit and saves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals("native video recording", status(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("video saved locally", status(activity))
    }
}
