// Stand-in for the RootEncoder streaming library, which no registry here serves: what the two
// camera stand-ins share. No camera is opened; the state is kept as a camera would report it.
package com.pedro.encoder.input.sources.video

import android.view.MotionEvent
import android.view.View

abstract class VideoSource {
    private var frontCamera = false
    var isLanternEnabled = false
        private set

    fun switchCamera() {
        frontCamera = !frontCamera
    }

    fun enableLantern() {
        isLanternEnabled = true
    }

    fun disableLantern() {
        isLanternEnabled = false
    }

    /** Focus is taken only for a touch that falls inside the view. */
    fun tapToFocus(view: View, event: MotionEvent): Boolean =
        event.x >= 0f && event.y >= 0f && event.x <= view.width && event.y <= view.height
}
