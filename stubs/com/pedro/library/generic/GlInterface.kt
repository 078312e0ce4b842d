// Stand-in for the RootEncoder streaming library, which no registry here serves: the renderer's
// settings are kept, and nothing is drawn.
package com.pedro.library.generic

class GlInterface {
    var autoHandleOrientation = false
        private set
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set

    fun setAutoHandleOrientation(enabled: Boolean) {
        autoHandleOrientation = enabled
    }

    fun setPreviewResolution(width: Int, height: Int) {
        previewWidth = width
        previewHeight = height
    }
}
