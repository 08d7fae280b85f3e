package org.valleria.camera

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: Robolectric is the host. Grants the permissions that MainActivity asks for as a user
 * tapping "Allow", taps the controls named in -Dtaps (content descriptions, comma-separated),
 * prints the status line after each and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null) {
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        }
        idle()
        println("start: ${status(activity)}")
        System.getProperty("taps", "").split(',').map(String::trim).filter(String::isNotEmpty).forEach {
            tap(activity, it)
            println("$it: ${status(activity)}")
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun root(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

        /** The first control whose content description holds [description]. */
        fun control(activity: MainActivity, description: String): View {
            val found = ArrayList<View>()
            activity.window.decorView.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            return found.firstOrNull() ?: throw IllegalArgumentException("no control \"$description\"")
        }

        /** Taps a control as a finger would: a disabled one takes no tap. */
        fun tap(activity: MainActivity, description: String) {
            val control = control(activity, description)
            if (control.isEnabled) control.performClick()
            idle()
        }

        /** The status line: the one plain TextView among the screen's top-level views. */
        fun status(activity: MainActivity): String {
            val root = root(activity)
            return (0 until root.childCount).map(root::getChildAt).filterIsInstance<TextView>().first().text.toString()
        }
    }
}
