package br.com.obretra.livestorro.ui.studio

import android.view.View
import com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender

/**
 * One overlay on the stream: the off-screen view, the filter that draws it and its content size.
 */
data class WebOverlay(
    val id: String,
    val view: View,
    val filter: AndroidViewFilterRender,
    val contentWidth: Int,
    val contentHeight: Int
)
