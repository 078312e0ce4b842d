// Stand-in for the RootEncoder streaming library, which no registry here serves: the renderer's
// settings are kept, and nothing is drawn.
package com.pedro.library.generic

class GlInterface {
    private var autoHandleOrientation = false
    private var previewWidth = 0
    private var previewHeight = 0

    fun setAutoHandleOrientation(enabled: Boolean) {
        autoHandleOrientation = enabled
    }

    fun setPreviewResolution(width: Int, height: Int) {
        previewWidth = width
        previewHeight = height
    }
}
