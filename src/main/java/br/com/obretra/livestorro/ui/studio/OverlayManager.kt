/*
 * Draws overlays onto the live stream: WebViews loaded with HTML or a URL, and an image logo. Each
 * one is sized off-screen, wrapped in an AndroidViewFilterRender and handed to StreamManager as a
 * filter. Adding and removing are posted to the main looper, where activeOverlays, keyed by id,
 * records what is on screen. One overlay at a time is selected: touch drags it through
 * SpriteGestureController, and pinches resize it through scaleSelected, which derives its Y scale
 * from X to keep the content's aspect. Forced rendering on the GL view is switched on when an
 * overlay is added and off once the last one is removed.
 */
package br.com.obretra.livestorro.ui.studio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView

import br.com.obretra.livestorro.R
import br.com.obretra.livestorro.stream.StreamManager

import com.pedro.encoder.input.gl.SpriteGestureController
import com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender
import com.pedro.library.view.OpenGlView

import kotlin.math.sqrt

@Suppress("DEPRECATION")
class OverlayManager(
    private val context: Context,
    private val glView: OpenGlView,
    private val streamManager: StreamManager,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * mutableMapOf keeps insertion order, so after a removal its last key is the most recently
     * added overlay still present; the posted blocks read and write it on the main thread.
     */
    private val activeOverlays = mutableMapOf<String, WebOverlay>()
    private val gestureController = SpriteGestureController()
    private var selectedOverlayId: String? = null
    /**
     * Finger spacing at the previous pinch event; 0 means there is no baseline yet, so the next
     * MOVE only records a distance.
     */
    private var lastPinchDistance = 0f

    fun addCustomOverlay(id: String, html: String, width: Int, height: Int) {
        addHtmlOverlay(id, html, width, height)
    }

    fun toggleHtmlOverlay(id: String, html: String, width: Int, height: Int) {
        if (activeOverlays.containsKey(id)) removeOverlay(id) else addHtmlOverlay(id, html, width, height)
    }

    fun addOrReplaceWidgetUrl(url: String) {
        // Fixed 720x960 content; a new URL replaces the old widget because addWebViewOverlay first
        // removes the same id.
        addWebViewOverlay(WIDGET_ID, 720, 960) { it.loadUrl(url) }
    }
    fun removeWidget() = removeOverlay(WIDGET_ID)
    fun isWidgetVisible(): Boolean = activeOverlays.containsKey(WIDGET_ID)

    fun toggleLogo() {
        if (activeOverlays.containsKey(LOGO_ID)) {
            removeOverlay(LOGO_ID)
            return
        }
        mainHandler.post {
            val iv = ImageView(context).apply {
                setImageResource(R.drawable.logo_lives_obretra)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.TRANSPARENT)
                // Measuring and laying out at exactly 420x420 gives the view a real size
                // off-screen, so iv.width and iv.height are 420 below, and the Y scale is 0.5625 *
                // 20 * 1 = 11.25.
                measure(
                    View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY),
                )
                layout(0, 0, 420, 420)
            }
            val filter = AndroidViewFilterRender().apply {
                setView(iv)
                setScale(20f, scaleYFor(iv.width, iv.height, 20f))
                setPosition(76f, 3f)
            }
            activeOverlays[LOGO_ID] = WebOverlay(LOGO_ID, iv, filter, iv.width, iv.height)
            streamManager.addFilter(filter)
            selectOverlay(LOGO_ID)
            glView.setForceRender(true, 30)
        }
    }

    fun handleTouch(event: MotionEvent): Boolean {
        // With no selection the event is not consumed, so the caller can pass it on.
        if (selectedOverlayId == null) return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastPinchDistance = 0f
                gestureController.spriteTouched(glView, event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount > 1) {
                    val distance = fingerSpacing(event)
                    if (lastPinchDistance > 0f) {
                        // Only the direction counts: each MOVE steps the X scale by 2 up or down,
                        // however much the spacing changed.
                        scaleSelected(if (distance > lastPinchDistance) 2f else -2f)
                    }
                    lastPinchDistance = distance
                } else {
                    gestureController.moveSprite(glView, event)
                }
                true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger sets the baseline that the next MOVE compares against.
                lastPinchDistance = fingerSpacing(event)
                true
            }
            else -> false
        }
    }

    fun scaleSelected(delta: Float) {
        activeOverlays[selectedOverlayId]?.let { overlay ->
            val scale = overlay.filter.getScale()
            // X is clamped to 8..100, then Y is recomputed from it and clamped to 4.5..100 on its
            // own; for example, at X 8 a 420x420 logo gets Y 4.5 and 720x960 content gets Y 6.0.
            val newScaleX = (scale.x + delta).coerceIn(8f, 100f)
            overlay.filter.setScale(
                newScaleX,
                scaleYFor(overlay.contentWidth, overlay.contentHeight, newScaleX).coerceIn(4.5f, 100f),
            )
        }
    }

    private fun addHtmlOverlay(id: String, html: String, width: Int, height: Int) {
        addWebViewOverlay(id, width, height) {
            it.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    private fun addWebViewOverlay(id: String, width: Int, height: Int, configure: (WebView) -> Unit) {
        mainHandler.post {
            // Clears any overlay with the same id first, so each id maps to a single filter; the
            // Now variant leaves forced rendering as it is.
            removeOverlayNow(id)
            val webView = createWebView(width, height)
            configure(webView)
            val filter = AndroidViewFilterRender().apply {
                setView(webView)
                val scaleX = 42f
                setScale(scaleX, scaleYFor(width, height, scaleX))
                // With 720x960 content, Y is 0.5625 * 42 * 1.333 = 31.5, and the X position is 100
                // - 42 - 5 = 53, putting the overlay toward the right.
                setPosition((100f - scaleX - 5f).coerceAtLeast(0f), 9f)
            }
            activeOverlays[id] = WebOverlay(id, webView, filter, width, height)
            streamManager.addFilter(filter)
            selectOverlay(id)
            glView.setForceRender(true, 30)
        }
    }

    fun removeOverlay(id: String) {
        mainHandler.post {
            removeOverlayNow(id)
            // Forced rendering is turned off only once no overlay remains.
            if (activeOverlays.isEmpty()) glView.setForceRender(false)
        }
    }

    private fun removeOverlayNow(id: String) {
        activeOverlays.remove(id)?.let {
            streamManager.removeFilter(it.filter)
            (it.view as? WebView)?.destroy()
            if (selectedOverlayId == id) {
                // Falls back to the most recently added remaining overlay, or to null when none is
                // left.
                selectedOverlayId = activeOverlays.keys.lastOrNull()
                selectedOverlayId?.let(::selectOverlay)
            }
        }
    }

    private fun selectOverlay(id: String) {
        val overlay = activeOverlays[id] ?: return
        selectedOverlayId = id
        // Binds the gesture controller to this filter, so drags move the selected overlay and
        // cannot take it outside the frame.
        gestureController.setBaseObjectFilterRender(overlay.filter)
        gestureController.setPreventMoveOutside(true)
    }

    // Height scale that keeps the content's aspect ratio on the 9:16 preview.
    private fun scaleYFor(contentWidth: Int, contentHeight: Int, scaleX: Float): Float {
        val sourceAspect = contentHeight.toFloat() / contentWidth.toFloat()
        return TARGET_ASPECT * scaleX * sourceAspect
    }

    private fun fingerSpacing(event: MotionEvent): Float {
        // Fewer than two pointers yields 0, which handleTouch treats as having no baseline.
        if (event.pointerCount < 2) return 0f
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(width: Int, height: Int): WebView {
        return WebView(context).apply {
            settings.apply {
                javaScriptEnabled = true; mediaPlaybackRequiresUserGesture = false; allowFileAccess = false
                domStorageEnabled = true; databaseEnabled = true; cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false; setBackgroundColor(Color.TRANSPARENT)
            // Exact measure and layout give the WebView its content size without being attached to
            // a layout, matching the width and height passed to scaleYFor.
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(0, 0, width, height)
        }
    }

    fun release() {
        // Runs directly on the calling thread, not through mainHandler, removing every filter and
        // destroying every WebView at once.
        activeOverlays.values.forEach { streamManager.removeFilter(it.filter); (it.view as? WebView)?.destroy() }
        activeOverlays.clear()
        glView.setForceRender(false)
    }

    companion object {
        private const val TARGET_ASPECT = 9f / 16f
        private const val PREVIEW_WIDTH = 1080f
        private const val PREVIEW_HEIGHT = 1920f
        private const val LOGO_ID = "logo_overlay"
        private const val WIDGET_ID = "widget_url"
    }
}
