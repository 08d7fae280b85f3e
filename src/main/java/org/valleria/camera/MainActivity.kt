/*
 * Builds a camera screen in code and records photos and videos to the shared MediaStore
 * collections. onCreate lays out the views with makeScreen, then gets camera permission before
 * startCamera binds CameraX. startCamera calls bindSingle or bindDual depending on dualMode. Each
 * bind replaces imageCapture, videoCapture and camera, which the photo, video and torch handlers
 * read later. Single mode saves stills through ImageCapture. Dual mode draws two concurrent
 * cameras into one preview and one video stream, and saves stills from the preview bitmap.
 * recording holds the one active video, and camera switches are refused while it is set.
 */
package org.valleria.camera

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CompositionSettings
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor

/**
 * Every callback here runs on the main thread, because cameraExecutor is the main executor and
 * timerHandler uses the main looper. The fields below are therefore read and written without
 * locking.
 */
class MainActivity : AppCompatActivity() {
    /**
     * All view fields are assigned in makeScreen. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var root: FrameLayout
    private lateinit var previewView: PreviewView
    private lateinit var status: TextView
    private lateinit var shutter: Button
    private lateinit var galleryButton: Button
    private lateinit var timerButton: Button
    private lateinit var aspectButton: Button
    private lateinit var dualButton: Button
    private lateinit var flashButton: Button
    private lateinit var settingsButton: Button
    private lateinit var settingsPanel: LinearLayout
    private lateinit var settingsText: TextView
    private lateinit var topControls: LinearLayout

    /**
     * CameraX provider listeners, image-saved callbacks and recording events arrive on the main
     * thread through this executor, so they can update views directly.
     */
    private val cameraExecutor: Executor by lazy { ContextCompat.getMainExecutor(this) }
    /**
     * Only auto-stop runnables are posted here, so removeCallbacksAndMessages(null) cancels just
     * the pending timed stop.
     */
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Set to null in dual mode, where takePhoto reads the preview bitmap instead.
     */
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null from the moment a recording is started until it is stopped or finalized.
     * cycleDualMode and swapCamera check it before rebinding.
     */
    private var recording: Recording? = null
    private var camera: Camera? = null
    /**
     * Read only by bindSingle. Dual mode chooses its lenses through concurrentSelectors.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Mirrors the last enableTorch request. bindSingle resets it so the toggle matches the label
     * it sets.
     */
    private var torchEnabled = false
    /**
     * 0 means no timer; otherwise it is 8, 16 or 32 seconds, as set by cycleTimer.
     */
    private var takeSeconds = 0
    /**
     * Index into the label list in cycleAspect. 0 matches the "1:1" label the aspect button starts
     * with.
     */
    private var aspectIndex = 0
    /**
     * Always one of DUAL_MODES. bindDual sets it back to "single" whenever dual binding is not
     * possible.
     */
    private var dualMode = "single"
    /**
     * Chooses which camera of the concurrent pair gets the primary layout. swapCamera flips it
     * only when dualMode is not "single".
     */
    private var dualSwap = false

    /**
     * Registered as a property initializer so it exists before the activity starts. Only the
     * camera grant decides the outcome: a refused microphone still allows silent video, because
     * beginRecording checks audio permission on each start.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it[CAMERA_PERMISSION] == true) startCamera() else say("camera permission needed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must exist before startCamera, because binding writes to previewView,
        // flashButton and status.
        setContentView(makeScreen())
        // If camera access is already granted, microphone access is not requested here, and videos
        // record without sound until it is granted.
        if (hasCameraPermission()) startCamera() else permissionRequest.launch(arrayOf(CAMERA_PERMISSION, AUDIO_PERMISSION))
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(11) = 30.25, which
     * gives 30 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Every control uses this button style: a translucent rounded capsule with a thin border, and
     * text at the given size in sp.
     */
    private fun capsule(label: String, size: Float = 18f): Button {
        val button = Button(this)
        button.text = label
        button.textSize = size
        button.setTextColor(Color.rgb(0xF4, 0xEF, 0xE5))
        button.isAllCaps = false
        button.minWidth = 0
        button.minHeight = 0
        // The Button style also sets the View's own minimum size (88 x 48 dp).
        button.minimumWidth = 0
        button.minimumHeight = 0
        button.setPadding(dp(11), dp(7), dp(11), dp(7))
        button.background = GradientDrawable().apply {
            setColor(0xCC171814.toInt())
            cornerRadius = dp(22).toFloat()
            setStroke(dp(1), 0xFF3D4038.toInt())
        }
        return button
    }

    /**
     * A fixed-width gap, 1 px tall, placed between the top capsules.
     */
    private fun spacer(width: Int): View =
        View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(width), 1) }

    /**
     * A single shared status line, so each message replaces the previous one.
     */
    private fun say(text: String) {
        status.text = text
    }

    /**
     * Views are added in drawing order. The preview goes first and every later overlay is drawn
     * above it.
     */
    private fun makeScreen(): FrameLayout {
        root = FrameLayout(this).apply { setBackgroundColor(0xFF10110F.toInt()) }

        previewView = PreviewView(this).apply {
            // FILL_CENTER scales the preview to cover the whole view and crops the overflow.
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        root.addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(4))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.valleria_camera_icon)
                contentDescription = "valleria camera"
            }, LinearLayout.LayoutParams(dp(34), dp(34)))
            addView(TextView(context).apply {
                text = "valleria camera"
                setTextColor(0xFFF4EFE5.toInt())
                textSize = 18f
                setPadding(dp(9), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = "local only"
                setTextColor(0xFFC8F2A2.toInt())
                textSize = 12f
            })
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        topControls = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
        }
        flashButton = capsule("A⚡").apply { contentDescription = "flash auto"; setOnClickListener { toggleTorch() } }
        dualButton = capsule("◉◉").apply {
            contentDescription = "toggle single split picture-in-picture cameras"
            setOnClickListener { cycleDualMode() }
        }
        aspectButton = capsule("1:1", 15f).apply { contentDescription = "change aspect ratio"; setOnClickListener { cycleAspect() } }
        timerButton = capsule("◷").apply { contentDescription = "capture duration"; setOnClickListener { cycleTimer() } }
        settingsButton = capsule("⚙").apply {
            contentDescription = "settings"
            setOnClickListener {
                settingsText.text = settingsSummary()
                // The summary text is refreshed on every tap, including the tap that hides the
                // panel.
                settingsPanel.visibility = if (settingsPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        listOf(flashButton, dualButton, aspectButton, timerButton, settingsButton).forEachIndexed { i, b ->
            topControls.addView(b)
            // Adds a spacer after each of the first four buttons, so there are four gaps between
            // the five buttons and none after the last one.
            if (i < 4) topControls.addView(spacer(7))
        }
        root.addView(topControls, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            // The top margins of 51, 102 and 143 dp stack the controls, the status line and the
            // settings panel below the title row.
            topMargin = dp(51)
        })

        status = TextView(this).apply {
            text = "native camera ready"
            setTextColor(0xFFF4EFE5.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(7), dp(16), dp(7))
            background = GradientDrawable().apply { setColor(0x9910110F.toInt()); cornerRadius = dp(14).toFloat() }
        }
        root.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(102)
        })

        settingsPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dp(18), dp(14), dp(18), dp(14))
            background = GradientDrawable().apply {
                setColor(0xEE171814.toInt())
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), 0xFF3D4038.toInt())
            }
            settingsText = TextView(context).apply {
                setTextColor(0xFFF4EFE5.toInt())
                textSize = 14f
            }
            addView(settingsText)
        }
        root.addView(settingsPanel, FrameLayout.LayoutParams(dp(286), WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(143)
        })

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(34))
            background = GradientDrawable().apply { setColor(0xAA10110F.toInt()) }
            galleryButton = capsule("▧", 24f).apply { contentDescription = "open gallery"; setOnClickListener { openGallery() } }
            // The hollow circle takes a still photo and the filled circle starts or stops a video,
            // both in the current mode.
            val take = capsule("○", 32f).apply { contentDescription = "take photo"; setOnClickListener { takePhoto() } }
            shutter = capsule("●", 36f).apply { contentDescription = "record video"; setOnClickListener { toggleVideo() } }
            val flip = capsule("↻", 28f).apply { contentDescription = "switch camera or dual position"; setOnClickListener { swapCamera() } }
            addView(galleryButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(take, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The weights add up to 4.25, so the shutter gets 1.25 / 4.25, about 29 % of the bar
            // width, and each other button gets about 23.5 %.
            addView(shutter, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.25f))
            addView(flip, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        return root
    }

    /**
     * Reads aspectButton, so the top controls must be built first. Computed each time the panel
     * opens, so it shows the current settings.
     */
    private fun settingsSummary(): String {
        val ratio = aspectButton.text
        // For example, with takeSeconds 16 this reads "timer 16s".
        val dur = if (takeSeconds == 0) "off" else "${takeSeconds}s"
        return "native camera · local files\nratio $ratio · timer $dur\ndual $dualMode; spirits + fupl editor follows in this same shell"
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED
    private fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED
    /**
     * Pattern: date, then a dash, then 24-hour time to the second. Locale.US keeps the digits
     * ASCII for file names. Two captures in the same second get the same display name.
     */
    private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(System.currentTimeMillis())

    private fun cycleTimer() {
        // Steps 0 → 8 → 16 → 32 → 0. Any unexpected value also resets to 0.
        takeSeconds = when (takeSeconds) { 0 -> 8; 8 -> 16; 16 -> 32; else -> 0 }
        timerButton.text = if (takeSeconds == 0) "◷" else takeSeconds.toString()
        say(if (takeSeconds == 0) "timer off" else "native take timer $takeSeconds s")
    }

    private fun cycleAspect() {
        val values = listOf("1:1", "3:4", "6:9", "full")
        // Wraps around: from index 3 ("full"), (3 + 1) % 4 = 0 gives "1:1". Only the button label
        // and the status line change.
        aspectIndex = (aspectIndex + 1) % values.size
        aspectButton.text = values[aspectIndex]
        say("native view ${aspectButton.text}")
    }

    private fun cycleDualMode() {
        if (recording != null) {
            say("stop video before changing dual cameras")
            return
        }
        // Cycles single → split → pip → single. An unknown value gives an indexOf of -1, and (-1 +
        // 1) % 3 = 0 falls back to "single".
        dualMode = DUAL_MODES[(DUAL_MODES.indexOf(dualMode) + 1) % DUAL_MODES.size]
        // Rebinds everything, so the new mode takes effect through bindSingle or bindDual.
        startCamera()
    }

    private fun swapCamera() {
        // Rebinding would end a live recording, as in cycleDualMode.
        if (recording != null) {
            say("stop video before switching cameras")
            return
        }
        // Single mode flips between the rear and front lenses. The dual modes keep both lenses and
        // only swap which one is primary.
        if (dualMode == "single") {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK)
                CameraSelector.LENS_FACING_FRONT
            else CameraSelector.LENS_FACING_BACK
        } else {
            dualSwap = !dualSwap
        }
        startCamera()
    }

    private fun openGallery() {
        // Opens the system document picker filtered to images. The chosen file is not read back,
        // because this uses startActivity rather than a result contract.
        startActivity(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        })
    }

    private fun startCamera() {
        // Returns without a message. After the user grants access, the permission callback calls
        // this again.
        if (!hasCameraPermission()) return
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // get() does not block, because the listener runs only after the future has completed.
            val provider = providerFuture.get()
            if (dualMode == "single") bindSingle(provider) else bindDual(provider)
        }, cameraExecutor)
    }

    private fun preview(): Preview = Preview.Builder().build()
    private fun still(): ImageCapture =
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    /**
     * The recorder tries Full HD first, then HD, then SD, and uses the first quality the camera
     * supports.
     */
    private fun video(): VideoCapture<Recorder> = VideoCapture.withOutput(
        Recorder.Builder().setQualitySelector(QualitySelector.fromOrderedList(listOf(Quality.FHD, Quality.HD, Quality.SD))).build()
    )

    /**
     * Creates fresh preview, still and video use cases on each call, so the old use cases from a
     * previous bind are not reused.
     */
    private fun bindSingle(provider: ProcessCameraProvider) {
        val previewCase = preview().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        imageCapture = still()
        videoCapture = video()
        try {
            // Releases the previous binding, single or dual, before the new selector and use cases
            // are attached.
            provider.unbindAll()
            camera = provider.bindToLifecycle(
                this,
                CameraSelector.Builder().requireLensFacing(lensFacing).build(),
                previewCase,
                imageCapture!!,
                videoCapture!!
            )
            layoutDual("single")
            torchEnabled = false
            // The torch toggle is enabled only when the bound lens reports a flash unit. Front
            // lenses often do not have one.
            flashButton.isEnabled = camera?.cameraInfo?.hasFlashUnit() == true
            flashButton.text = if (flashButton.isEnabled) "A⚡" else "⚡̸"
            dualButton.text = "◉◉"
            say(if (flashButton.isEnabled) "native ${if (lensFacing == CameraSelector.LENS_FACING_BACK) "rear" else "front"} camera" else "native camera: no torch on this lens")
        } catch (e: Exception) {
            // Any bind failure, such as no camera with the required facing, is shown by its
            // exception class name. The old binding stays released.
            say("native camera failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Looks through the combinations that can run concurrently and takes the first one holding
     * both a back and a front camera. For example, a pair [back, front] with dualSwap false
     * returns (back, front); with dualSwap true it returns (front, back).
     */
    private fun concurrentSelectors(provider: ProcessCameraProvider): Pair<CameraSelector,CameraSelector>? {
        provider.availableConcurrentCameraInfos.forEach { pair ->
            val back = pair.firstOrNull { it.lensFacing == CameraSelector.LENS_FACING_BACK }?.cameraSelector
            val front = pair.firstOrNull { it.lensFacing == CameraSelector.LENS_FACING_FRONT }?.cameraSelector
            if (back != null && front != null) return if (dualSwap) front to back else back to front
        }
        // Null means no concurrent combination has both facings, and bindDual treats that as dual
        // being unavailable.
        return null
    }

    private fun bindDual(provider: ProcessCameraProvider) {
        val selectors = concurrentSelectors(provider)
        // Falling back also sets dualMode to "single", so the next cycleDualMode tap goes to
        // "split" again.
        if (selectors == null) {
            dualMode = "single"
            bindSingle(provider)
            // Overwrites the camera status that bindSingle just showed.
            say("dual unavailable on this phone")
            return
        }
        val primary = preview().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // Dual mode has no ImageCapture, so takePhoto goes to captureDualPhoto.
        imageCapture = null
        videoCapture = video()
        // Both camera configs share this one group, so CameraX blends the two cameras into a
        // single preview and a single video stream.
        val group = UseCaseGroup.Builder().addUseCase(primary).addUseCase(videoCapture!!).build()
        // In split mode the primary camera is drawn at half size in the left half, with a vertical
        // offset of 0.25 matching the second camera's.
        val primaryScale = if (dualMode == "split") 0.5f else 1f
        val pipScale = 1f / 3f
        val firstLayout = CompositionSettings.Builder().setAlpha(1f)
            .setOffset(if (dualMode == "split") -0.5f else 0f, if (dualMode == "split") 0.25f else 0f)
            .setScale(primaryScale, primaryScale).build()
        // second camera: right half in split mode, small top-right inset in picture-in-picture
        val secondLayout = if (dualMode == "split") {
            CompositionSettings.Builder().setAlpha(1f).setOffset(0.5f, 0.25f).setScale(0.5f, 0.5f).build()
        } else {
            CompositionSettings.Builder().setAlpha(1f).setOffset(0.56666666f, -0.56666666f).setScale(pipScale, pipScale).build()
        }
        val configs = listOf(
            ConcurrentCamera.SingleCameraConfig(selectors.first, group, firstLayout, this),
            ConcurrentCamera.SingleCameraConfig(selectors.second, group, secondLayout, this)
        )
        try {
            provider.unbindAll()
            // Only the first camera of the bound pair is kept, for the torch check and later
            // binds.
            camera = provider.bindToLifecycle(configs).cameras.firstOrNull()
            layoutDual(dualMode)
            // The torch stays disabled for the whole dual session.
            flashButton.isEnabled = false
            flashButton.text = "⚡̸"
            dualButton.text = if (dualMode == "split") "◫" else "◉◉"
            say("native dual $dualMode: one composed local capture")
        } catch (_: Exception) {
            // Any binding exception gets the same fallback as a missing camera pair.
            dualMode = "single"
            bindSingle(provider)
            say("dual unavailable on this phone")
        }
    }

    /**
     * Every mode gets the full-screen preview. In dual mode the two cameras are arranged inside
     * that one stream by the composition settings.
     */
    private fun layoutDual(mode: String) {
        previewView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    }

    private fun toggleTorch() {
        val activeCamera = camera
        // This also covers the time before the first bind, when camera is still null.
        if (activeCamera?.cameraInfo?.hasFlashUnit() != true) {
            say(if (dualMode == "single") "native torch unavailable on this lens" else "dual torch unavailable; return to one camera")
            flashButton.text = "⚡̸"
            return
        }
        // The state flips before the request is sent, and the label and status follow the new
        // value.
        torchEnabled = !torchEnabled
        activeCamera.cameraControl.enableTorch(torchEnabled)
        flashButton.text = if (torchEnabled) "⚡" else "A⚡"
        say(if (torchEnabled) "native torch on" else "native torch auto/off")
    }

    /**
     * ImageCapture inserts the row into the shared images collection itself, with the given
     * display name and JPEG type.
     */
    private fun photoOutput(name: String): ImageCapture.OutputFileOptions = ImageCapture.OutputFileOptions.Builder(
        contentResolver,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
    ).build()

    /**
     * The callbacks arrive on the main executor, so onDone can update the status line directly.
     */
    private fun savePhoto(capture: ImageCapture, name: String, onDone: (Boolean) -> Unit) = capture.takePicture(
        photoOutput(name),
        cameraExecutor,
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(result: ImageCapture.OutputFileResults) = onDone(true)
            override fun onError(exception: ImageCaptureException) = onDone(false)
        }
    )

    private fun takePhoto() {
        if (dualMode != "single") {
            captureDualPhoto()
            return
        }
        // Does nothing until a single-mode bind has created imageCapture.
        val capture = imageCapture ?: return
        savePhoto(capture, "valleria-photo-${stamp()}") { ok -> say(if (ok) "photo saved locally" else "photo failed") }
    }

    private fun captureDualPhoto() {
        // The bitmap is the composed preview as shown on screen. It is null until the preview has
        // produced a frame.
        val bitmap = previewView.bitmap
        if (bitmap == null) {
            say("dual preview not ready")
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "valleria-dual-photo-${stamp()}")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        // The MediaStore row is created first and the JPEG is written into it afterwards. A null
        // URI means the insert was refused.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri == null) {
            say("dual photo failed")
            return
        }
        try {
            contentResolver.openOutputStream(uri)?.use {
                // Saved as JPEG at quality 94.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 94, it)
            }
            say("dual composed photo saved locally")
        } catch (_: Exception) {
            // Removes the half-written row, so a failed write leaves no empty entry in the
            // gallery.
            contentResolver.delete(uri, null, null)
            say("dual photo failed")
        }
    }

    private fun videoOutput(name: String): MediaStoreOutputOptions = MediaStoreOutputOptions.Builder(
        contentResolver,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    ).setContentValues(ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
    }).build()

    private fun beginRecording(
        capture: VideoCapture<Recorder>,
        name: String,
        onStart: () -> Unit,
        onFinal: (Boolean) -> Unit
    ): Recording {
        val ready = capture.output.prepareRecording(this, videoOutput(name))
        // Audio permission is checked at the start of each recording, so a permission granted
        // later applies to the next video.
        val preparedRecording = if (hasAudioPermission()) ready.withAudioEnabled() else ready
        // Only Start and Finalize are handled; progress and other events are ignored. Finalize
        // reports success when the event has no error.
        return preparedRecording.start(cameraExecutor) { event ->
            when (event) {
                is VideoRecordEvent.Start -> onStart()
                is VideoRecordEvent.Finalize -> onFinal(!event.hasError())
            }
        }
    }

    private fun toggleVideo() {
        if (dualMode != "single") {
            recordDualVideo()
            return
        }
        val active = recording
        if (active != null) {
            // Cancels any pending timed stop, so it cannot later stop a newer recording.
            timerHandler.removeCallbacksAndMessages(null)
            active.stop()
            // Cleared right away so a second tap starts a new recording; the Finalize callback
            // clears it only while it still holds this recording, not a newer one.
            recording = null
            shutter.text = "●"
            return
        }
        val capture = videoCapture ?: return
        // Declared before the call so the Finalize lambda can compare against the Recording that
        // start returns.
        var started: Recording? = null
        started = beginRecording(capture, "valleria-video-${stamp()}", {
            shutter.text = "■"
            say("native video recording")
            // The delay is computed in Long milliseconds: 8 s gives 8000 ms. When it fires, it
            // stops whatever recording is current.
            if (takeSeconds > 0) timerHandler.postDelayed({ recording?.stop() }, takeSeconds * 1000L)
        }) { ok ->
            if (recording === started) {
                timerHandler.removeCallbacksAndMessages(null)
                recording = null
                shutter.text = "●"
            }
            say(if (ok) "video saved locally" else "video failed")
        }
        // Assigned before any event can run, because events arrive on the main thread after this
        // method returns.
        recording = started
    }

    /**
     * Same start, stop and timer flow as toggleVideo, but with dual file names and messages. It
     * records the shared composed video use case created in bindDual.
     */
    private fun recordDualVideo() {
        val active = recording
        if (active != null) {
            timerHandler.removeCallbacksAndMessages(null)
            active.stop()
            recording = null
            shutter.text = "●"
            return
        }
        val capture = videoCapture ?: return
        var started: Recording? = null
        started = beginRecording(capture, "valleria-dual-video-${stamp()}", {
            shutter.text = "■"
            say("native dual composed video recording")
            if (takeSeconds > 0) timerHandler.postDelayed({ recording?.stop() }, takeSeconds * 1000L)
        }) { ok ->
            if (recording === started) {
                timerHandler.removeCallbacksAndMessages(null)
                recording = null
                shutter.text = "●"
            }
            say(if (ok) "dual composed video saved locally" else "dual video failed")
        }
        recording = started
    }

    companion object {
        /**
         * These strings equal the platform's CAMERA and RECORD_AUDIO permission names.
         */
        private const val CAMERA_PERMISSION = "android.permission.CAMERA"
        private const val AUDIO_PERMISSION = "android.permission.RECORD_AUDIO"
        /**
         * The list order defines the cycle order used by cycleDualMode.
         */
        private val DUAL_MODES = listOf("single", "split", "pip")
    }
}
