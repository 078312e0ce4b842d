/*
 * Output framing, pairing a rotation in degrees with an aspect label.
 */
package cn.lanmelia.mobilebroadcaster.alpha.profile

enum class OutputOrientation(val rotation: Int, val aspectLabel: String) {
    PORTRAIT(90, "9:16"), LANDSCAPE(0, "16:9")
}
