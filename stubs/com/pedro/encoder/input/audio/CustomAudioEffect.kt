// Stand-in for the RootEncoder streaming library, which no registry here serves: an effect that
// the microphone source passes every PCM buffer through.
package com.pedro.encoder.input.audio

abstract class CustomAudioEffect {
    abstract fun process(pcmBuffer: ByteArray): ByteArray
}
