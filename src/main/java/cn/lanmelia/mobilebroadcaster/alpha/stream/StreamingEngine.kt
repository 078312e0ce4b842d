package cn.lanmelia.mobilebroadcaster.alpha.stream

import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

/**
 * The camera-to-destination pipeline that the screen and the foreground service drive. Listener
 * callbacks may arrive on any thread.
 */
interface StreamingEngine {
    enum class State { IDLE, READY, PREPARING, CONNECTING, LIVE, RECONNECTING, FAILED }

    /**
     * Width and height are the encoder's landscape size; a rotation of 90 or 270 streams them
     * swapped. Bitrates are in bits per second.
     */
    data class VideoPreset(
        val label: String,
        val width: Int,
        val height: Int,
        val bitrate: Int,
        val fps: Int,
        val rotation: Int,
        val audioBitrate: Int,
    ) {
        companion object {
            val HD_720 = VideoPreset("720p 9:16", 1280, 720, 2_500_000, 30, 90, 128_000)
        }
    }

    interface Listener {
        fun onStateChanged(state: State, detail: String? = null)
        fun onAudioLevelChanged(level: Float) {}
        fun onBitrateChanged(bitrate: Long) {}
        fun onReconnectScheduled(attempt: Int, delayMs: Long) {}
    }

    val state: State
    val preset: VideoPreset
    val startedAtEpochMs: Long
    val isMicMuted: Boolean
    val isStreaming: Boolean

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun configure(preset: VideoPreset): Boolean
    fun attachPreview(surfaceView: SurfaceView)
    fun detachPreview()
    fun start(endpoint: String)
    fun stop()
    fun switchCamera(): Boolean
    fun toggleTorch(): Boolean?
    fun isTorchEnabled(): Boolean
    fun zoomByScale(scaleFactor: Float): Float?
    fun resetZoom(): Float?
    fun tapToFocus(view: View, event: MotionEvent): Boolean
    fun setMicMuted(muted: Boolean)
    fun release()
}
