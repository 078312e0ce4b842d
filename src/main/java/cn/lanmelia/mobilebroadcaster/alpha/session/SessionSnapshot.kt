/*
 * Holds a profile's identity and output format, the same fields SessionRecord carries.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

data class SessionSnapshot(
    val profileId: String,
    val profileName: String,
    val outputWidth: Int,
    val outputHeight: Int,
    val fps: Int
)
