// Stand-in for RootEncoder's GL filters. Rendering is a device: a filter keeps the view it draws
// and its place on the frame, position and scale in percent of the frame.
package com.pedro.encoder.input.gl.render.filters

import android.graphics.PointF
import android.view.View

open class BaseFilterRender

class AndroidViewFilterRender : BaseFilterRender() {
    var view: View? = null
        private set
    private val scale = PointF(100f, 100f)
    private val position = PointF(0f, 0f)

    fun setView(view: View) {
        this.view = view
    }

    fun setScale(scaleX: Float, scaleY: Float) = scale.set(scaleX, scaleY)

    fun getScale(): PointF = PointF(scale.x, scale.y)

    fun setPosition(x: Float, y: Float) = position.set(x, y)

    fun getPosition(): PointF = PointF(position.x, position.y)
}
