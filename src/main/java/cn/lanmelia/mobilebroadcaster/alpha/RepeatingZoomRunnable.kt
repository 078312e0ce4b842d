package cn.lanmelia.mobilebroadcaster.alpha

// Zooms by the scale factor, then reschedules itself every 120 ms.
class RepeatingZoomRunnable internal constructor(
    private val mainActivity: MainActivity,
    private val scaleFactor: Float
) : Runnable {
    override fun run() {
        mainActivity.ensureEngine()?.zoomByScale(scaleFactor)
        // Reposts even when ensureEngine returns null; it repeats until removed from the handler.
        mainActivity.handler.postDelayed(this, 120L)
    }
}
