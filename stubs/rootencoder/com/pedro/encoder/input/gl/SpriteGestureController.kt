// Stand-in for RootEncoder's sprite drag helper: maps touches on the preview to the bound
// filter's position, in percent of the view.
package com.pedro.encoder.input.gl

import android.view.MotionEvent
import android.view.View
import com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender

class SpriteGestureController {
    private var filter: AndroidViewFilterRender? = null
    private var preventMoveOutside = true

    fun setBaseObjectFilterRender(filter: AndroidViewFilterRender) {
        this.filter = filter
    }

    fun setPreventMoveOutside(prevent: Boolean) {
        preventMoveOutside = prevent
    }

    /** True when the touch falls inside the bound filter's box. */
    fun spriteTouched(view: View, event: MotionEvent): Boolean {
        val sprite = filter ?: return false
        val x = event.x * 100f / view.width
        val y = event.y * 100f / view.height
        val pos = sprite.getPosition()
        val scale = sprite.getScale()
        return x >= pos.x && x <= pos.x + scale.x && y >= pos.y && y <= pos.y + scale.y
    }

    /** Centres the bound filter on the finger. */
    fun moveSprite(view: View, event: MotionEvent) {
        val sprite = filter ?: return
        val scale = sprite.getScale()
        var x = event.x * 100f / view.width - scale.x / 2f
        var y = event.y * 100f / view.height - scale.y / 2f
        if (preventMoveOutside) {
            x = x.coerceIn(0f, (100f - scale.x).coerceAtLeast(0f))
            y = y.coerceIn(0f, (100f - scale.y).coerceAtLeast(0f))
        }
        sprite.setPosition(x, y)
    }
}
