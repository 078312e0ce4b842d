/*
 * Holds at most one pending failure; retryIfNoProgress clears it and returns it unless enough
 * bytes were sent after begin recorded it.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

class LiveFailureArbiter(
    private val minimumProgressBytes: Long = 16 * 1024L,
) {
    data class PendingFailure(
        val startedAtElapsedMs: Long,
        val bytesSentAtStart: Long,
        val reason: String,
    )

    private var pendingFailure: PendingFailure? = null

    fun begin(nowElapsedMs: Long, bytesSent: Long, reason: String): Boolean {
        if (pendingFailure != null) return false
        pendingFailure = PendingFailure(
            startedAtElapsedMs = nowElapsedMs,
            bytesSentAtStart = bytesSent,
            reason = reason,
        )
        return true
    }

    fun retryIfNoProgress(currentBytesSent: Long): PendingFailure? {
        val failure = pendingFailure ?: return null
        // With the 16 KiB default, a start of 100000 and a current count of 110000 give 10000 <
        // 16384, so the failure is returned. A negative start or a shrinking counter also counts
        // as no progress.
        val madeProgress = failure.bytesSentAtStart >= 0L &&
            currentBytesSent >= failure.bytesSentAtStart &&
            (currentBytesSent - failure.bytesSentAtStart) >= minimumProgressBytes
        clear()
        return if (madeProgress) null else failure
    }

    fun clear() {
        pendingFailure = null
    }
}
