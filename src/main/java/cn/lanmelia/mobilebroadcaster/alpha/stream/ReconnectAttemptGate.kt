package cn.lanmelia.mobilebroadcaster.alpha.stream

/**
 * Serializes delayed reconnect attempts: only one retry timer may be pending
 * at a time.
 */
internal class ReconnectAttemptGate {
    private var timerPending = false
    private var attemptInFlight = false

    /**
     * Returns false while a timer is already pending, so the caller must not schedule a second
     * one.
     */
    fun onFailure(): Boolean {
        attemptInFlight = false
        if (timerPending) return false
        timerPending = true
        return true
    }

    /**
     * A stale or duplicate timer callback returns false and starts no attempt.
     */
    fun onTimerFired(): Boolean {
        if (!timerPending) return false
        timerPending = false
        attemptInFlight = true
        return true
    }

    fun reset() {
        timerPending = false
        attemptInFlight = false
    }
}
