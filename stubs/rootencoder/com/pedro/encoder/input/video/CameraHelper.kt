// Stand-in for RootEncoder's camera helper: the encoder rotation for the display's rotation.
package com.pedro.encoder.input.video

import android.content.Context
import android.view.Surface
import android.view.WindowManager

object CameraHelper {
    @Suppress("DEPRECATION")
    fun getCameraOrientation(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 0
            Surface.ROTATION_180 -> 270
            Surface.ROTATION_270 -> 180
            else -> 90
        }
    }
}
