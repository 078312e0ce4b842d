/*
 * Turns a free-form engine failure detail into a user-facing BroadcastError by lowercase keyword
 * matching. It also builds the fixed errors for invalid destinations and missing permissions.
 */
package cn.lanmelia.mobilebroadcaster.alpha.product

object BroadcastErrorMapper {
    fun fromEngineDetail(detail: String?): BroadcastError {
        // A null detail becomes an empty string, which matches no keyword and falls through to
        // UNKNOWN; lowercasing makes matching case-insensitive.
        val text = detail.orEmpty().lowercase()
        // Branches are tested top to bottom and the first match wins, so the order settles
        // overlaps: "disconnected" also contains "connect" but lands in NETWORK_UNAVAILABLE, and
        // "auth failed on host" maps to AUTHENTICATION, not SERVER_UNREACHABLE. Only the network,
        // unreachable-server and unknown results are marked retryable.
        return when {
            "authentication" in text || "auth" in text -> BroadcastError(
                BroadcastErrorCode.AUTHENTICATION,
                "The server rejected this stream. Check the stream key or credentials.",
                false
            )
            "certificate" in text || "ssl" in text || "tls" in text -> BroadcastError(
                BroadcastErrorCode.TLS,
                "A secure connection could not be established with the server.",
                false
            )
            "camera" in text || "encoder" in text || "prepare" in text -> BroadcastError(
                BroadcastErrorCode.CAMERA_OR_ENCODER,
                "This camera or quality setting could not be prepared on this device.",
                false
            )
            "network" in text || "disconnected" in text || "socket" in text -> BroadcastError(
                BroadcastErrorCode.NETWORK_UNAVAILABLE,
                "The network connection was lost. Check Wi‑Fi or mobile data and try again.",
                true
            )
            "connect" in text || "timeout" in text || "host" in text -> BroadcastError(
                BroadcastErrorCode.SERVER_UNREACHABLE,
                "The streaming server could not be reached. Check the destination and network.",
                true
            )
            else -> BroadcastError(
                BroadcastErrorCode.UNKNOWN,
                "The stream could not continue. Check the destination and network, then try again.",
                true
            )
        }
    }

    /**
     * Not retryable, because resending to the same destination gives the same result.
     */
    fun invalidDestination(): BroadcastError = BroadcastError(
        BroadcastErrorCode.INVALID_DESTINATION,
        "Enter a valid RTMP or RTMPS destination.",
        false
    )

    fun permissionRequired(): BroadcastError = BroadcastError(
        BroadcastErrorCode.PERMISSION,
        "Camera and microphone permissions are required to broadcast.",
        false
    )
}
