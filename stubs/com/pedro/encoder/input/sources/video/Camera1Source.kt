// Stand-in for the RootEncoder streaming library, which no registry here serves: a Camera1
// camera with integer zoom steps, clamped into its range.
package com.pedro.encoder.input.sources.video

import android.util.Range

class Camera1Source : VideoSource() {
    val zoomRange: Range<Int> = Range(0, 30)
    var zoom: Int = zoomRange.lower
        set(value) {
            field = zoomRange.clamp(value)
        }
}
