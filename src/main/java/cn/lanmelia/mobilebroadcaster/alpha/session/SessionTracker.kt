/*
 * Tracks at most one broadcast session at a time and turns its activity into a SessionRecord when
 * it ends. begin starts the session. onLive and onReconnecting open and close live segments.
 * observe adds samples only while a segment is open. finish closes any open segment, clears the
 * state and returns the summary. onLive, onReconnecting and observe do nothing when no session is
 * active, and finish then returns null.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastErrorCode
import java.util.UUID

class SessionTracker {

    private var active: Active? = null

    /**
     * Replaces any session that is already active without producing a record for it, and starts a
     * new one with a fresh random id.
     */
    fun begin(snapshot: SessionSnapshot, nowEpochMs: Long = System.currentTimeMillis()) {
        active = Active(
            id = UUID.randomUUID().toString(),
            snapshot = snapshot,
            startedAtEpochMs = nowEpochMs,
        )
    }

    fun onLive(nowEpochMs: Long = System.currentTimeMillis()) {
        val session = active ?: return
        session.reachedLive = true
        session.reconnecting = false
        // Keeps the existing segment start when onLive repeats, so duplicate live events neither
        // restart the segment nor lose the time already elapsed.
        if (session.liveSegmentStartedAtEpochMs == null) {
            session.liveSegmentStartedAtEpochMs = nowEpochMs
        }
    }

    fun onReconnecting(nowEpochMs: Long = System.currentTimeMillis()) {
        val session = active ?: return
        // Counts a reconnect only on the transition into reconnecting. Repeated calls before the
        // next onLive add nothing.
        if (!session.reconnecting) {
            session.reconnectCount += 1
        }
        session.reconnecting = true
        // Closing the segment pauses live-time accounting and observe sampling until onLive opens
        // a new segment.
        closeLiveSegment(session, nowEpochMs)
    }

    fun observe(
        encodeBitrateBps: Long,
        uploadBitrateBps: Long,
        limitedNetwork: Boolean,
        poorNetwork: Boolean,
        batteryPercent: Int,
        thermalLevel: SessionThermalLevel,
        sampleDurationMs: Long = 1_000L,
    ) {
        val session = active ?: return
        // Samples taken outside a live segment, such as before the first live event or while
        // reconnecting, are ignored entirely.
        if (session.liveSegmentStartedAtEpochMs == null) return

        // Zero or negative bitrates are skipped so they don't drag the averages down. For example,
        // samples of 2000 and 0 average 2000, not 1000.
        if (encodeBitrateBps > 0L) {
            session.encodeBitrateTotal += encodeBitrateBps
            session.encodeBitrateSamples += 1
        }
        if (uploadBitrateBps > 0L) {
            session.uploadBitrateTotal += uploadBitrateBps
            session.uploadBitrateSamples += 1
        }
        // Each call adds one sample length to the network durations, clamped so a negative
        // duration cannot subtract time.
        val safeDurationMs = sampleDurationMs.coerceAtLeast(0L)
        if (limitedNetwork) session.limitedNetworkDurationMs += safeDurationMs
        if (poorNetwork) session.poorNetworkDurationMs += safeDurationMs
        // Readings outside 0..100 are ignored, and the first valid reading replaces the -1
        // sentinel.
        if (batteryPercent in 0..100 && (session.lowestBatteryPercent < 0 || batteryPercent < session.lowestBatteryPercent)) {
            session.lowestBatteryPercent = batteryPercent
        }
        // Treats the enum's declaration order as severity and keeps the highest ordinal seen.
        if (thermalLevel.ordinal > session.peakThermalLevel.ordinal) {
            session.peakThermalLevel = thermalLevel
        }
    }

    fun finish(
        endReason: SessionEndReason,
        errorCode: BroadcastErrorCode? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): SessionRecord? {
        val session = active ?: return null
        // Closing before clearing counts the final open segment in liveDurationMs. For example,
        // live at 10_000 and finish at 25_000 adds 15_000.
        closeLiveSegment(session, nowEpochMs)
        active = null
        return SessionRecord(
            id = session.id,
            profileId = session.snapshot.profileId,
            profileName = session.snapshot.profileName,
            startedAtEpochMs = session.startedAtEpochMs,
            endedAtEpochMs = nowEpochMs,
            outputWidth = session.snapshot.outputWidth,
            outputHeight = session.snapshot.outputHeight,
            fps = session.snapshot.fps,
            reconnectCount = session.reconnectCount,
            reachedLive = session.reachedLive,
            endReason = endReason,
            errorCode = errorCode,
            liveDurationMs = session.accumulatedLiveMs,
            averageEncodeBitrateBps = average(session.encodeBitrateTotal, session.encodeBitrateSamples),
            averageUploadBitrateBps = average(session.uploadBitrateTotal, session.uploadBitrateSamples),
            limitedNetworkDurationMs = session.limitedNetworkDurationMs,
            poorNetworkDurationMs = session.poorNetworkDurationMs,
            lowestBatteryPercent = session.lowestBatteryPercent,
            peakThermalLevel = session.peakThermalLevel,
        )
    }

    fun hasActiveSession(): Boolean = active != null

    /**
     * Adds the open segment's elapsed time, clamped to zero if nowEpochMs precedes its start, then
     * marks no segment as open. It does nothing when no segment is open.
     */
    private fun closeLiveSegment(session: Active, nowEpochMs: Long) {
        val startedAt = session.liveSegmentStartedAtEpochMs ?: return
        session.accumulatedLiveMs += (nowEpochMs - startedAt).coerceAtLeast(0L)
        session.liveSegmentStartedAtEpochMs = null
    }

    /**
     * Integer division truncates, so a total of 2999 over 2 samples gives 1499. With no samples it
     * returns 0 instead of dividing by zero.
     */
    private fun average(total: Long, samples: Int): Long {
        return if (samples > 0) total / samples else 0L
    }

    /**
     * Mutable state for the current session, held only in active and discarded by finish or by the
     * next begin.
     */
    private data class Active(
        val id: String,
        val snapshot: SessionSnapshot,
        val startedAtEpochMs: Long,
        var reconnectCount: Int = 0,
        var reachedLive: Boolean = false,
        var reconnecting: Boolean = false,
        var liveSegmentStartedAtEpochMs: Long? = null,
        var accumulatedLiveMs: Long = 0L,
        var encodeBitrateTotal: Long = 0L,
        var encodeBitrateSamples: Int = 0,
        var uploadBitrateTotal: Long = 0L,
        var uploadBitrateSamples: Int = 0,
        var limitedNetworkDurationMs: Long = 0L,
        var poorNetworkDurationMs: Long = 0L,
        // -1 until a valid battery reading has been observed
        var lowestBatteryPercent: Int = -1,
        var peakThermalLevel: SessionThermalLevel = SessionThermalLevel.UNKNOWN,
    )
}
