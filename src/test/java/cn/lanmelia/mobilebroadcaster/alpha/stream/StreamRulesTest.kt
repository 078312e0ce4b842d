/*
 * Unit tests for the stream rules that sit around the engine: zoom math, reconnect backoff and its
 * guards, failure and stall detection from byte counts, telemetry bands and masks, network-loss
 * recovery, and when the foreground service ends.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamRulesTest {
    @Test
    fun zoomScaleMathClampsAndMovesIntegerZoomAtLeastOneStep() {
        assertEquals(2f, ZoomScaleMath.target(1f, 1f, 8f, 2f))
        assertEquals(8f, ZoomScaleMath.target(6f, 1f, 8f, 2f))
        // 6 times 2 clamps to the 8 maximum; 1.2 times 0.5 gives 0.6, which clamps up to 1.
        assertEquals(1f, ZoomScaleMath.target(1.2f, 1f, 8f, 0.5f))
        assertEquals(1, ZoomScaleMath.targetInt(0, 0, 30, 1.1f))
        assertEquals(15, ZoomScaleMath.targetInt(10, 0, 30, 1.5f))
        // 5 times 0.9 is 4.5, which roundToInt makes 5, no move, so the step rule gives 4; 30
        // times 1.5 clamps to 30, and 0 times 0.5 steps to -1, which clamps back to 0.
        assertEquals(4, ZoomScaleMath.targetInt(5, 0, 30, 0.9f))
        assertEquals(10, ZoomScaleMath.targetInt(10, 0, 30, 1f))
        assertEquals(30, ZoomScaleMath.targetInt(30, 0, 30, 1.5f))
        assertEquals(0, ZoomScaleMath.targetInt(0, 0, 30, 0.5f))
    }

    @Test
    fun reconnectPolicyBacksOffAndResetsOnlyAfterAStableConnection() {
        val policy = ReconnectPolicy()
        policy.onSessionStart()
        // The delays grow 3, 5, 10, 15 s and then stay at 30 s.
        assertEquals(listOf(3_000L, 5_000L, 10_000L, 15_000L, 30_000L, 30_000L), (1..6).map { policy.nextRetry(0L).delayMs })
        policy.onConnectionSuccess(1_000L)
        // Failing 60 s after a success starts over at attempt 1.
        assertEquals(RetryPlan(1, 3_000L), policy.nextRetry(61_000L))
        policy.onConnectionSuccess(100_000L)
        // 59.999 s of stability is not enough, so attempts continue at 2.
        assertEquals(RetryPlan(2, 5_000L), policy.nextRetry(159_999L))
        policy.onConnectionSuccess(500_000L)
        // A failure timed before the success does not reset the count either.
        assertEquals(RetryPlan(3, 10_000L), policy.nextRetry(400_000L))
    }

    @Test
    fun reconnectSessionGuardRetriesOnlyWhileWantedAndNothingIsPending() {
        val guard = ReconnectSessionGuard()
        // Without a user start a disconnect only sets Ready; once started it retries, a pending
        // retry makes later disconnects ignored, and success clears the pending flag.
        assertEquals(ReconnectSessionGuard.DisconnectAction.SET_READY, guard.onDisconnect())
        guard.onUserStart()
        assertEquals(ReconnectSessionGuard.DisconnectAction.RETRY, guard.onDisconnect())
        guard.onRetryScheduled()
        assertEquals(ReconnectSessionGuard.DisconnectAction.IGNORE_RETRY_PENDING, guard.onDisconnect())
        guard.onConnectionSuccess()
        assertEquals(ReconnectSessionGuard.DisconnectAction.RETRY, guard.onDisconnect())
        guard.onTerminalFailure()
        guard.onRetryScheduled()
        // After a terminal failure, even a scheduled retry leads to Ready.
        assertEquals(ReconnectSessionGuard.DisconnectAction.SET_READY, guard.onDisconnect())
    }

    @Test
    fun reconnectAttemptGateAllowsOneTimerAndIgnoresStaleOnes() {
        val gate = ReconnectAttemptGate()
        // A timer with no failure before it is ignored; the first failure arms one timer, a second
        // failure while armed is refused, and the timer is honoured once.
        assertFalse(gate.onTimerFired())
        assertTrue(gate.onFailure())
        assertFalse(gate.onFailure())
        assertTrue(gate.onTimerFired())
        assertFalse(gate.onTimerFired())
        assertTrue(gate.onFailure())
        gate.reset()
        // reset drops the armed timer, so a late one is stale.
        assertFalse(gate.onTimerFired())
    }

    @Test
    fun liveFailureArbiterRetriesOnlyWithoutByteProgress() {
        val arbiter = LiveFailureArbiter(minimumProgressBytes = 100L)
        // Only the first failure is held; a second one while it is pending is refused.
        assertTrue(arbiter.begin(10L, 1_000L, "first"))
        assertFalse(arbiter.begin(20L, 1_000L, "second"))
        // 100 bytes past the 1000 baseline meets the minimum, so nothing is retried; after that
        // nothing is pending, so 0 returns null too.
        assertNull(arbiter.retryIfNoProgress(1_100L))
        assertNull(arbiter.retryIfNoProgress(0L))
        arbiter.begin(30L, 1_000L, "stalled")
        // 99 bytes of progress falls short, so the held failure comes back to be retried.
        assertEquals(LiveFailureArbiter.PendingFailure(30L, 1_000L, "stalled"), arbiter.retryIfNoProgress(1_099L))
        arbiter.begin(40L, 1_000L, "counter went back")
        // A count below the baseline and a baseline of -1 both count as no progress.
        assertNotNull(arbiter.retryIfNoProgress(900L))
        arbiter.begin(50L, -1L, "count unknown")
        assertNotNull(arbiter.retryIfNoProgress(5_000L))
    }

    @Test
    fun liveTransportWatchdogReportsFlatBytesAfterTheThreshold() {
        val watchdog = LiveTransportWatchdog(8_000L)
        // The first sample sets the baseline; a count flat for 8 s reports a stall whose length is
        // the time since the last change.
        assertNull(watchdog.sample(0L, 100L))
        assertNull(watchdog.sample(7_999L, 100L))
        assertEquals(LiveTransportWatchdog.Stall(8_000L), watchdog.sample(8_000L, 100L))
        assertEquals(LiveTransportWatchdog.Stall(9_000L), watchdog.sample(9_000L, 100L))
        // Growth resets the timer, and a drop to 50 starts a new baseline at 20 s, so 28 s is the
        // next stall.
        assertNull(watchdog.sample(9_500L, 200L))
        assertNull(watchdog.sample(20_000L, 50L))
        assertEquals(LiveTransportWatchdog.Stall(8_000L), watchdog.sample(28_000L, 50L))
        // -1 reports nothing, and the sample after it starts afresh.
        assertNull(watchdog.sample(40_000L, -1L))
        assertNull(watchdog.sample(50_000L, 50L))
    }

    @Test
    fun liveTelemetryBandsMasksAndMeasures() {
        val encode = 4_000_000L
        // A zero upload or zero encode rate means no verdict yet; 3 of 4 Mbps is good, and 45
        // percent, 1.8 of 4, is the lowest rate still limited.
        assertEquals(LiveTelemetry.NetworkHealth.MEASURING, LiveTelemetry.classifyNetwork(0L, encode))
        assertEquals(LiveTelemetry.NetworkHealth.MEASURING, LiveTelemetry.classifyNetwork(1_000L, 0L))
        assertEquals(LiveTelemetry.NetworkHealth.GOOD, LiveTelemetry.classifyNetwork(3_000_000L, encode))
        assertEquals(LiveTelemetry.NetworkHealth.LIMITED, LiveTelemetry.classifyNetwork(1_800_000L, encode))
        assertEquals(LiveTelemetry.NetworkHealth.POOR, LiveTelemetry.classifyNetwork(1_799_999L, encode))

        // The last path segment is masked; a blank value gives a dash, and a string without a
        // scheme or with a bad host gives a generic label.
        assertEquals("rtmp://host:1935/live/••••", LiveTelemetry.maskEndpoint("rtmp://host:1935/live/key"))
        assertEquals("rtmps://host/••••", LiveTelemetry.maskEndpoint("rtmps://host/key"))
        assertEquals("—", LiveTelemetry.maskEndpoint(" "))
        assertEquals("RTMP destination", LiveTelemetry.maskEndpoint("host/live/key"))
        assertEquals("RTMP destination", LiveTelemetry.maskEndpoint("rtmp://bad host/live/key"))

        // Builds 16-bit little-endian samples, low byte first.
        fun pcm(vararg samples: Int) = samples.flatMap { listOf((it and 0xff).toByte(), (it shr 8).toByte()) }.toByteArray()
        assertEquals(0f, LiveTelemetry.audioLevelFromPcm16Le(pcm(0, 0, 0, 0)))
        // A single byte holds no whole sample and gives 0; a full-scale negative sample gives 1.
        assertEquals(0f, LiveTelemetry.audioLevelFromPcm16Le(byteArrayOf(1)))
        assertEquals(1f, LiveTelemetry.audioLevelFromPcm16Le(pcm(-32768, 0)), 0.001f)
        // Only every other sample is read, so the zeros between do not lower the level.
        assertEquals(0.667f, LiveTelemetry.audioLevelFromPcm16Le(pcm(3277, 0, -3277, 0)), 0.001f)
    }

    @Test
    fun networkRecoveryGateRestartsOnlyAfterLossValidationAndTheExpectedDisconnect() {
        val gate = NetworkRecoveryGate()
        // A loss outside a session is ignored, and validation with no loss before it restarts
        // nothing.
        assertEquals(NetworkRecoveryGate.LossAction.IGNORE, gate.onLost(sessionActive = false, transportActive = true))
        assertFalse(gate.onValidated(true))
        // A loss during a live transport stops it; only after validation does the retry speed up.
        assertEquals(NetworkRecoveryGate.LossAction.STOP_TRANSPORT, gate.onLost(sessionActive = true, transportActive = true))
        assertFalse(gate.shouldAccelerateRetry(true))
        assertTrue(gate.onValidated(true))
        assertTrue(gate.shouldAccelerateRetry(true))
        assertFalse(gate.shouldRestartTransport(true))
        // The disconnect caused by that stop is consumed once, and only then may the transport
        // restart, and only while the network is available.
        assertTrue(gate.consumeExpectedDisconnect())
        assertFalse(gate.consumeExpectedDisconnect())
        assertTrue(gate.shouldRestartTransport(true))
        assertFalse(gate.shouldRestartTransport(false))
        gate.onTransportRestartStarted()
        // Once a restart has begun, another is refused; a loss with no transport waits for the
        // network, and validation then allows a restart.
        assertFalse(gate.shouldRestartTransport(true))
        assertEquals(NetworkRecoveryGate.LossAction.WAIT_FOR_NETWORK, gate.onLost(sessionActive = true, transportActive = false))
        gate.onValidated(true)
        assertTrue(gate.shouldRestartTransport(true))
    }

    @Test
    fun streamServiceSessionKeepsTheInitialReadyAndEndsAfterASession() {
        val session = StreamServiceSession()
        // The Ready state before any session keeps the service; Ready after an active session ends
        // it.
        assertFalse(session.shouldShutdown(StreamingEngine.State.READY, false))
        assertFalse(session.shouldShutdown(StreamingEngine.State.CONNECTING, true))
        assertFalse(session.shouldShutdown(StreamingEngine.State.READY, true))
        assertTrue(session.shouldShutdown(StreamingEngine.State.READY, false))
        // FAILED ends a fresh session at once.
        assertTrue(StreamServiceSession().shouldShutdown(StreamingEngine.State.FAILED, false))
    }
}
