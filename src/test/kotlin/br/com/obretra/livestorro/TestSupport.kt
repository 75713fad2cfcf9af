package br.com.obretra.livestorro

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import br.com.obretra.livestorro.ui.login.LoginActivity
import br.com.obretra.livestorro.ui.studio.StudioActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

fun launchLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

/** Taps a LoginActivity button and opens the studio with the intent it started, as Android would. */
fun openStudioFrom(buttonId: Int): StudioActivity {
    // lifecycle 2.3.1 keeps its first Application in a static factory; Robolectric makes one per test
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val login = launchLogin()
    login.findViewById<View>(buttonId)!!.performClick()
    waitUntil { shadowOf(login).peekNextStartedActivity() != null }
    val intent = shadowOf(login).nextStartedActivity
    val studio = Robolectric.buildActivity(StudioActivity::class.java, intent).setup().get()
    ShadowLooper.idleMainLooper()
    return studio
}

fun click(activity: Activity, id: Int) {
    activity.findViewById<View>(id)!!.performClick()
    ShadowLooper.idleMainLooper()
}

/** Idles the main looper until the condition holds, for work that comes back from other threads. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in $seconds s")
}

/** Types the values into the latest dialog's fields and presses its positive button. */
fun answerDialog(vararg values: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val fields = mutableListOf<EditText>()
    fun collect(view: View) {
        if (view is EditText) fields += view
        if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
    }
    collect(dialog.window!!.decorView)
    values.forEachIndexed { i, value -> fields[i].setText(value) }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Moves the main looper's clock on a second at a time, running what each second posted. */
fun advance(seconds: Int) = repeat(seconds) {
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    ShadowLooper.idleMainLooper()
}
