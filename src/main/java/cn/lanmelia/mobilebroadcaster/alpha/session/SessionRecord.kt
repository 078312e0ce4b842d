/*
 * Holds a finished session's summary, which SessionReliabilityAssessment reads to pick a
 * reliability status from its live, network, reconnect and thermal figures.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastErrorCode

/**
 * The assessment clamps the network durations to liveDurationMs, so a larger value counts as the
 * whole live time.
 */
data class SessionRecord(
    val id: String,
    val profileId: String,
    val profileName: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long,
    val outputWidth: Int,
    val outputHeight: Int,
    val fps: Int,
    val reconnectCount: Int,
    val reachedLive: Boolean,
    val endReason: SessionEndReason,
    val errorCode: BroadcastErrorCode? = null,
    val liveDurationMs: Long = 0L,
    val averageEncodeBitrateBps: Long = 0L,
    val averageUploadBitrateBps: Long = 0L,
    val limitedNetworkDurationMs: Long = 0L,
    val poorNetworkDurationMs: Long = 0L,
    val lowestBatteryPercent: Int = -1,
    val peakThermalLevel: SessionThermalLevel = SessionThermalLevel.UNKNOWN
) {
    /**
     * A reversed pair, such as start 5000 and end 4000, gives 0 rather than -1000.
     */
    val durationMs: Long
        get() = (endedAtEpochMs - startedAtEpochMs).coerceAtLeast(0L)
}
