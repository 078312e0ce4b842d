// Stand-in for the RootEncoder streaming library, which no registry here serves: reads 16-bit PCM
// from AudioRecord while streaming and hands it to the audio effect; nothing is encoded.
package com.pedro.encoder.input.sources.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.pedro.encoder.input.audio.CustomAudioEffect

class MicrophoneSource {
    @Volatile
    private var effect: CustomAudioEffect? = null
    @Volatile
    private var muted = false
    @Volatile
    private var reader: Thread? = null
    private var sampleRate = 0
    private var isStereo = false

    fun setAudioEffect(effect: CustomAudioEffect) {
        this.effect = effect
    }

    fun mute() {
        muted = true
    }

    fun unMute() {
        muted = false
    }

    internal fun prepare(sampleRate: Int, isStereo: Boolean): Boolean {
        if (sampleRate <= 0) return false
        this.sampleRate = sampleRate
        this.isStereo = isStereo
        return true
    }

    internal fun start() {
        if (reader != null || sampleRate <= 0) return
        val channels = if (isStereo) 2 else 1
        val channelConfig = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        // One buffer holds 20 ms of audio; reads are paced so a source that answers at once does
        // not spin.
        val buffer = ByteArray(sampleRate / 50 * channels * 2)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(buffer.size, AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)),
        )
        val thread = Thread({
            record.startRecording()
            var nextAtNs = System.nanoTime()
            while (reader === Thread.currentThread()) {
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) {
                    val pcm = if (muted) ByteArray(read) else buffer.copyOf(read)
                    effect?.process(pcm)
                }
                nextAtNs += 20_000_000L
                val waitMs = (nextAtNs - System.nanoTime()) / 1_000_000L
                if (waitMs > 0) Thread.sleep(waitMs) else nextAtNs = System.nanoTime()
            }
            record.stop()
            record.release()
        }, "microphone")
        reader = thread
        thread.start()
    }

    internal fun stop() {
        reader = null
    }
}
