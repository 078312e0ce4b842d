/*
 * Product-level phases of a broadcast, as shown to the user.
 */
package cn.lanmelia.mobilebroadcaster.alpha.product

enum class BroadcastState {
    READY,
    PREPARING,
    CONNECTING,
    LIVE,
    RECONNECTING,
    STOPPING,
    ERROR
}
