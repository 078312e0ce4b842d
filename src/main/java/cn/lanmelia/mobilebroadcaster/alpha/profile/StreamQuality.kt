package cn.lanmelia.mobilebroadcaster.alpha.profile

/**
 * Width and height are the landscape encoder size; bitrate is in bits per second.
 */
enum class StreamQuality(val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
    LOW(854, 480, 30, 1_200_000),
    HD_720(1280, 720, 30, 2_500_000),
    FHD_1080(1920, 1080, 30, 4_500_000)
}
