/*
 * Holds a saved broadcast profile: id, name, destination and output choice. The engine preset is
 * rebuilt from quality and orientation on each read.
 */
package cn.lanmelia.mobilebroadcaster.alpha.profile

import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamingEngine

data class StreamProfile(
    val id: String,
    val name: String,
    val endpoint: String,
    val quality: StreamQuality = StreamQuality.HD_720,
    val orientation: OutputOrientation = OutputOrientation.PORTRAIT
) {
    /**
     * Example: "  Show " becomes "Show", and a blank name becomes "My Stream".
     */
    fun normalizedName(): String = name.trim().ifBlank { "My Stream" }

    /**
     * The engine preset for this profile, labelled like "720p 9:16".
     */
    val videoPreset: StreamingEngine.VideoPreset
        get() = StreamingEngine.VideoPreset(
            label = "${quality.height}p ${orientation.aspectLabel}",
            width = quality.width,
            height = quality.height,
            bitrate = quality.bitrate,
            fps = quality.fps,
            rotation = orientation.rotation,
            audioBitrate = AUDIO_BITRATE
        )

    private companion object {
        // Every quality uses the same 128 kbps audio.
        const val AUDIO_BITRATE = 128_000
    }
}
