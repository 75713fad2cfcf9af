// Stand-in for RootEncoder's OpenGL preview view. The renderer is a device: this view draws
// nothing; it keeps the filters it is given and whether forced rendering is on.
package com.pedro.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender

interface GlInterface {
    fun setFilter(filter: BaseFilterRender)
    fun addFilter(filter: BaseFilterRender)
    fun removeFilter(filter: BaseFilterRender)
}

class OpenGlView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), GlInterface {

    val filters = mutableListOf<BaseFilterRender>()
    var forceRenderFps = 0
        private set

    override fun setFilter(filter: BaseFilterRender) {
        filters.clear()
        filters.add(filter)
    }

    override fun addFilter(filter: BaseFilterRender) {
        filters.add(filter)
    }

    override fun removeFilter(filter: BaseFilterRender) {
        filters.remove(filter)
    }

    fun setForceRender(enabled: Boolean, fps: Int) {
        forceRenderFps = if (enabled) fps else 0
    }

    fun setForceRender(enabled: Boolean) = setForceRender(enabled, 5)
}
