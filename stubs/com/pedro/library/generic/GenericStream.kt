// Stand-in for the RootEncoder streaming library, which no registry here serves. It stands in for
// the camera, the encoders and the renderer (nothing is captured, encoded or drawn); the transport
// in StreamClient is real.
package com.pedro.library.generic

import android.content.Context
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.VideoSource

class GenericStream(context: Context, private val connectChecker: ConnectChecker) {
    val glInterface = GlInterface()
    val streamClient = StreamClient(connectChecker)
    val audioSource = MicrophoneSource()
    val videoSource: VideoSource = Camera2Source()

    @Volatile
    var isStreaming = false
        private set
    var isOnPreview = false
        private set
    private var videoBitrate = 0
    private var audioBitrate = 0

    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, rotation: Int): Boolean {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) return false
        videoBitrate = bitrate
        return true
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean {
        if (bitrate <= 0 || !audioSource.prepare(sampleRate, isStereo)) return false
        audioBitrate = bitrate
        return true
    }

    fun startPreview(surfaceView: SurfaceView) {
        isOnPreview = true
    }

    fun stopPreview() {
        isOnPreview = false
    }

    /** Connects on a background thread; the result arrives through the ConnectChecker. */
    fun startStream(url: String) {
        isStreaming = true
        streamClient.connect(url, videoBitrate + audioBitrate)
        audioSource.start()
    }

    fun stopStream(): Boolean {
        isStreaming = false
        streamClient.disconnect()
        audioSource.stop()
        connectChecker.onDisconnect()
        return true
    }

    fun release() {
        if (isStreaming) stopStream()
        stopPreview()
    }
}
