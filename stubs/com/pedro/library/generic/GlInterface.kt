// Stand-in for the RootEncoder streaming library, which no registry here serves: the renderer.
// Nothing is drawn, so its settings have nothing to act on.
package com.pedro.library.generic

class GlInterface {
    fun setAutoHandleOrientation(enabled: Boolean) {}

    fun setPreviewResolution(width: Int, height: Int) {}
}
