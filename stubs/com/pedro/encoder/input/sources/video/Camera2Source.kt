// Stand-in for the RootEncoder streaming library, which no registry here serves: a Camera2
// camera with a fractional zoom, clamped into its range.
package com.pedro.encoder.input.sources.video

import android.util.Range

class Camera2Source : VideoSource() {
    val zoomRange: Range<Float> = Range(1f, 8f)
    private var level = zoomRange.lower
    val zoom: Float
        get() = level

    fun setZoom(level: Float) {
        this.level = zoomRange.clamp(level)
    }
}
