/*
 * Remembers whether the user wants to stay live and whether a retry is already scheduled, so
 * onDisconnect picks one action: ready when stopped, ignore while a retry waits, otherwise retry.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

class ReconnectSessionGuard {
    enum class DisconnectAction {
        IGNORE_RETRY_PENDING,
        RETRY,
        SET_READY,
    }

    var shouldKeepStreaming = false
        private set
    private var retryPending = false

    fun onUserStart() {
        shouldKeepStreaming = true
        retryPending = false
    }

    fun onUserStop() {
        shouldKeepStreaming = false
        retryPending = false
    }

    fun onTerminalFailure() = onUserStop()

    /**
     * Scheduling and success are ignored once streaming is no longer wanted, which leaves
     * retryPending false after a stop.
     */
    fun onRetryScheduled() {
        if (!shouldKeepStreaming) return
        retryPending = true
    }

    fun onConnectionSuccess() {
        if (!shouldKeepStreaming) return
        retryPending = false
    }

    fun onDisconnect(): DisconnectAction = when {
        !shouldKeepStreaming -> DisconnectAction.SET_READY
        retryPending -> DisconnectAction.IGNORE_RETRY_PENDING
        else -> DisconnectAction.RETRY
    }
}
