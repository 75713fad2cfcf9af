/*
 * Resolves the launch intent from the package manager, builds that activity through a full
 * lifecycle at a fixed 360×640 dp screen and idles the main looper. It then draws the window's
 * decor view into an ARGB bitmap with native graphics and saves it as a PNG named after the
 * activity.
 */
package br.com.obretra.livestorro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): launches the app's launcher activity under Robolectric as Android
 * does, from the manifest's MAIN/LAUNCHER intent, and writes the screen it shows as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the !!
        // then fails the run.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get()
        ShadowLooper.idleMainLooper()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // mkdirs creates target/screenshots if it does not exist yet.
        val out = File("target/screenshots/${activityClass.simpleName}.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launch.component!!.className}; its screen is in ${out.absolutePath}")
    }
}
