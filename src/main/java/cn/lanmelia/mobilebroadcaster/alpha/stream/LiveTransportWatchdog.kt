/*
 * Detects a stalled upload by remembering when the sent-byte counter last grew. sample re-arms on
 * a first reading or on a counter that went backwards, and resets on a negative count.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

class LiveTransportWatchdog(
    private val stallThresholdMs: Long,
) {
    data class Stall(val stalledForMs: Long)

    private var lastBytesSent = -1L
    private var lastProgressAtElapsedMs = -1L

    fun arm(nowElapsedMs: Long, bytesSent: Long) {
        lastBytesSent = bytesSent
        lastProgressAtElapsedMs = nowElapsedMs
    }

    fun sample(nowElapsedMs: Long, bytesSent: Long): Stall? {
        if (bytesSent < 0L) {
            reset()
            return null
        }
        if (lastBytesSent < 0L || lastProgressAtElapsedMs < 0L || bytesSent < lastBytesSent) {
            arm(nowElapsedMs, bytesSent)
            return null
        }
        if (bytesSent > lastBytesSent) {
            lastBytesSent = bytesSent
            lastProgressAtElapsedMs = nowElapsedMs
            return null
        }
        // With a 5000 ms threshold, last growth at 10000 ms and the same count at 16000 ms, the
        // result is Stall(6000). Clamping to zero covers a time earlier than the baseline.
        val stalledFor = (nowElapsedMs - lastProgressAtElapsedMs).coerceAtLeast(0L)
        return if (stalledFor >= stallThresholdMs) Stall(stalledFor) else null
    }

    fun reset() {
        lastBytesSent = -1L
        lastProgressAtElapsedMs = -1L
    }
}
