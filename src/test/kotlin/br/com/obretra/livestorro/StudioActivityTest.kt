/*
 * Robolectric tests of StudioActivity. Every studio is opened through openStudioFrom, by tapping a
 * LoginActivity button and launching the intent it started, so each mode comes from a real intent.
 * They cover offline recording and its timer, a manual live against a local socket, a refused
 * connection, an empty address, logo and widget overlays on the GL view, and the mic and camera
 * buttons. advance moves the main looper clock so the timer ticks without real waiting.
 */
package br.com.obretra.livestorro

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import br.com.obretra.livestorro.ui.studio.StudioActivity
import com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender
import com.pedro.library.view.OpenGlView
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StudioActivityTest {

    /**
     * Non-null shortcuts so the asserts read directly. text returns a TextView's current text as a
     * String.
     */
    private fun StudioActivity.view(id: Int): View = findViewById(id)!!
    private fun StudioActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun offlineRecordingWritesAFileAndRunsTheTimer() {
        val studio = openStudioFrom(R.id.btn_offline_studio)
        assertEquals(View.GONE, studio.view(R.id.layout_stream_controls).visibility)
        assertEquals(View.VISIBLE, studio.view(R.id.layout_record_controls).visibility)

        click(studio, R.id.btn_record)
        assertEquals(View.VISIBLE, studio.view(R.id.btn_stop_record).visibility)
        // Three one-second steps of the looper clock give "00:03". Stopping the recording resets
        // the timer to "00:00".
        advance(3)
        assertEquals("00:03", studio.text(R.id.tv_timer))

        click(studio, R.id.btn_stop_record)
        assertEquals(View.VISIBLE, studio.view(R.id.btn_record).visibility)
        assertEquals("00:00", studio.text(R.id.tv_timer))
        // Exactly one file is expected in the movies folder. Its contents are checked for the
        // video size and the recorded marker.
        val videos = studio.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES)!!.listFiles()!!
        assertEquals(1, videos.size)
        assertTrue(videos[0].readText().contains("video 1920x1080"))
        assertTrue(videos[0].readText().contains("recorded"))
    }

    @Test
    fun manualModeAsksForTheAddressAndGoesLiveToIt() {
        // Port 0 binds a free local port so the RTMP client has something to connect to. use
        // closes the socket when the block ends.
        ServerSocket(0).use { listener ->
            val studio = openStudioFrom(R.id.btn_manual_stream)
            click(studio, R.id.btn_go_live)
            // The trailing slash on the server is trimmed by goLive before the key is appended.
            answerDialog("rtmp://127.0.0.1:${listener.localPort}/live2/", "minha-chave")
            waitUntil { studio.view(R.id.tv_live_indicator).visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, studio.view(R.id.btn_end_live).visibility)
            advance(2)
            assertEquals("00:02", studio.text(R.id.tv_timer))
            // Manual mode is not YouTube mode, so the chat status always shows the not-available
            // text.
            assertEquals("Chat disponivel apenas em lives do YouTube.", studio.text(R.id.tv_chat_status))

            click(studio, R.id.btn_end_live)
            waitUntil { studio.view(R.id.tv_live_indicator).visibility == View.GONE }
            assertEquals(View.VISIBLE, studio.view(R.id.btn_go_live).visibility)
        }
    }

    @Test
    fun aFailedConnectionShowsItsErrorAndAnEmptyAddressIsRefused() {
        val studio = openStudioFrom(R.id.btn_manual_stream)
        click(studio, R.id.btn_go_live)
        // Two blank fields are refused with a toast, and no connection is attempted.
        answerDialog("", "")
        assertEquals("Informe URL RTMP e chave da live.", ShadowToast.getTextOfLatestToast())

        // The port is bound and closed at once, so connecting to it is refused and the
        // connection-error toast follows.
        val closedPort = ServerSocket(0).use { it.localPort }
        click(studio, R.id.btn_go_live)
        answerDialog("rtmp://127.0.0.1:$closedPort/live2", "chave")
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Erro de conexão:") == true }
        assertEquals(View.GONE, studio.view(R.id.tv_live_indicator).visibility)
    }

    @Test
    fun logoAndWidgetOverlaysReachTheStreamAndCanBeResizedAndDragged() {
        val studio = openStudioFrom(R.id.btn_offline_studio)
        val glView = studio.findViewById<OpenGlView>(R.id.open_gl_view)!!
        click(studio, R.id.btn_overlays)
        assertEquals(View.VISIBLE, studio.view(R.id.panel_overlays).visibility)

        click(studio, R.id.btn_logo_overlay)
        // The logo adds one filter, and forcing 30 fps keeps frames rendering while overlays are
        // present.
        assertEquals(1, glView.filters.size)
        assertEquals(30, glView.forceRenderFps)

        click(studio, R.id.btn_widget_url)
        answerDialog("")
        assertEquals("Informe a URL do widget.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, glView.filters.size)
        click(studio, R.id.btn_widget_url)
        answerDialog("https://example.org/widget")
        click(studio, R.id.btn_widget_url)
        answerDialog("https://example.org/other")
        // The second URL replaces the first widget, so only the logo and one widget remain.
        assertEquals(2, glView.filters.size)
        val widget = glView.filters.last() as AndroidViewFilterRender
        assertEquals(42f, widget.getScale().x)

        click(studio, R.id.btn_overlay_bigger)
        assertEquals(46f, widget.getScale().x)
        click(studio, R.id.btn_overlay_smaller)
        click(studio, R.id.btn_overlay_smaller)
        assertEquals(38f, widget.getScale().x)

        // The drag goes from 70%/30% to 30%/50% of the view in pixels. The widget's position must
        // change.
        val before = widget.getPosition()
        val time = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, glView.width * 0.7f, glView.height * 0.3f, 0)
        val move = MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, glView.width * 0.3f, glView.height * 0.5f, 0)
        glView.dispatchTouchEvent(down)
        glView.dispatchTouchEvent(move)
        assertNotEquals(before, widget.getPosition())

        click(studio, R.id.btn_widget_remove)
        assertEquals(1, glView.filters.size)
        click(studio, R.id.btn_logo_overlay)
        // Removing the widget and toggling the logo off leaves no filters, and the forced frame
        // rate returns to 0.
        assertEquals(0, glView.filters.size)
        assertEquals(0, glView.forceRenderFps)
    }

    @Test
    fun micTogglesItsIconAndCameraSwitches() {
        val studio = openStudioFrom(R.id.btn_offline_studio)
        val mic = studio.findViewById<ImageButton>(R.id.btn_mic)!!
        assertEquals(R.drawable.ic_mic, shadowOf(mic.drawable).createdFromResId)
        click(studio, R.id.btn_mic)
        assertEquals(R.drawable.ic_mic_off, shadowOf(mic.drawable).createdFromResId)
        click(studio, R.id.btn_mic)
        assertEquals(R.drawable.ic_mic, shadowOf(mic.drawable).createdFromResId)
        click(studio, R.id.btn_switch_camera)
        // Switching camera must not change the mic icon.
        assertEquals(R.drawable.ic_mic, shadowOf(mic.drawable).createdFromResId)
    }
}
