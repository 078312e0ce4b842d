/*
 * Categories used to classify broadcast failures shown to the user.
 */
package cn.lanmelia.mobilebroadcaster.alpha.product

enum class BroadcastErrorCode {
    INVALID_DESTINATION,
    AUTHENTICATION,
    NETWORK_UNAVAILABLE,
    SERVER_UNREACHABLE,
    TLS,
    CAMERA_OR_ENCODER,
    PERMISSION,
    UNKNOWN
}
