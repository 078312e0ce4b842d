/*
 * Unit tests for session bookkeeping: SessionTracker accumulating live time, reconnects and
 * samples into a SessionRecord, and SessionReliabilityAssessment picking one status for a record.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

import cn.lanmelia.mobilebroadcaster.alpha.session.SessionReliabilityAssessment.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionRulesTest {
    @Test
    fun sessionTrackerCountsLiveTimeSamplesAndReconnects() {
        val tracker = SessionTracker()
        tracker.begin(SessionSnapshot("p", "Studio", 720, 1280, 30), nowEpochMs = 0L)
        // Taken before onLive, so its critical temperature and rates never reach the record.
        tracker.observe(9_000_000L, 9_000_000L, true, true, 5, SessionThermalLevel.CRITICAL)
        tracker.onLive(1_000L)
        tracker.observe(2_000_000L, 1_000_000L, true, false, 80, SessionThermalLevel.NORMAL)
        tracker.onReconnecting(3_000L)
        // Two reconnecting calls with no live between count as one reconnect.
        tracker.onReconnecting(3_500L)
        tracker.observe(9_000_000L, 9_000_000L, true, true, 5, SessionThermalLevel.CRITICAL)
        tracker.onLive(5_000L)
        tracker.observe(4_000_000L, 3_000_000L, false, true, 70, SessionThermalLevel.HOT)
        tracker.observe(0L, 0L, false, false, 150, SessionThermalLevel.UNKNOWN)
        // Live time is 1000 to 3000 and 5000 to 6000, which gives 3000 ms; the averages 3 Mbps and
        // 2 Mbps come from the two live samples with rates, leaving out the one with zero rates.
        val record = tracker.finish(SessionEndReason.USER_STOP, nowEpochMs = 6_000L)!!

        assertEquals(1, record.reconnectCount)
        assertEquals(3_000L, record.liveDurationMs)
        assertEquals(3_000_000L to 2_000_000L, record.averageEncodeBitrateBps to record.averageUploadBitrateBps)
        assertEquals(1_000L to 1_000L, record.limitedNetworkDurationMs to record.poorNetworkDurationMs)
        assertEquals(70, record.lowestBatteryPercent)
        assertEquals(SessionThermalLevel.HOT, record.peakThermalLevel)
        assertEquals("Studio", record.profileName)
        // A second finish after the session has ended returns null.
        assertNull(tracker.finish(SessionEndReason.USER_STOP))
    }

    @Test
    fun sessionReliabilityAssessmentRanksBySeverity() {
        // One reconnect, a live session and a user stop are the base; each case below adds
        // conditions to show which status wins.
        val base = SessionRecord(
            "s", "p", "Studio", 0L, 100_000L, 720, 1280, 30,
            reconnectCount = 1, reachedLive = true, endReason = SessionEndReason.USER_STOP, liveDurationMs = 100_000L
        )
        fun status(record: SessionRecord) = SessionReliabilityAssessment.assess(record).status
        assertEquals(Status.NOT_LIVE, status(base.copy(reachedLive = false, endReason = SessionEndReason.ERROR)))
        assertEquals(Status.FAILED, status(base.copy(endReason = SessionEndReason.ERROR, peakThermalLevel = SessionThermalLevel.CRITICAL)))
        // Heat outranks even 50 s of poor network out of 100 s.
        assertEquals(Status.THERMAL_WARNING, status(base.copy(peakThermalLevel = SessionThermalLevel.HOT, poorNetworkDurationMs = 50_000L)))
        assertEquals(Status.NETWORK_POOR, status(base.copy(poorNetworkDurationMs = 10_000L)))
        // 20 s limited with 6 s poor ranks as limited, while 10 s poor alone ranks as poor.
        assertEquals(Status.NETWORK_LIMITED, status(base.copy(limitedNetworkDurationMs = 20_000L, poorNetworkDurationMs = 6_000L)))
        assertEquals(Status.RECOVERED, status(base))
        assertEquals(Status.STABLE, status(base.copy(reconnectCount = 0)))
    }
}
