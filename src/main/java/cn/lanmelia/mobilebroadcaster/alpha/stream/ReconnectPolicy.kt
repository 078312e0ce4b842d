package cn.lanmelia.mobilebroadcaster.alpha.stream

/**
 * Jitter-free reconnect backoff.
 *
 * The policy tracks elapsed time supplied by the caller and never uses
 * wall-clock time. A connection that stayed up for [stableResetMs] resets the
 * failure history.
 */
internal class ReconnectPolicy(
    private val delaysMs: LongArray = longArrayOf(
        3_000L,
        5_000L,
        10_000L,
        15_000L,
        30_000L,
    ),
    private val stableResetMs: Long = 60_000L,
) {
    private var failures = 0
    private var connectedAtElapsedMs: Long? = null

    fun onSessionStart() {
        failures = 0
        connectedAtElapsedMs = null
    }

    fun onSessionStop() = onSessionStart()

    fun onConnectionSuccess(nowElapsedMs: Long) {
        connectedAtElapsedMs = nowElapsedMs
    }

    /**
     * A recorded success is used once. It clears the history only if it lasted stableResetMs, so
     * failing after 70 s restarts at 3 s. A clock that went backwards never resets.
     */
    fun nextRetry(nowElapsedMs: Long): RetryPlan {
        val connectedAt = connectedAtElapsedMs
        if (connectedAt != null &&
            nowElapsedMs >= connectedAt &&
            nowElapsedMs - connectedAt >= stableResetMs
        ) {
            failures = 0
        }
        connectedAtElapsedMs = null

        val attempt = failures + 1
        // The delays step 3, 5, 10 and 15 s, then stay at 30 s from the fifth attempt on.
        val delay = delaysMs[failures.coerceAtMost(delaysMs.lastIndex)]
        failures++
        return RetryPlan(attempt = attempt, delayMs = delay)
    }
}
