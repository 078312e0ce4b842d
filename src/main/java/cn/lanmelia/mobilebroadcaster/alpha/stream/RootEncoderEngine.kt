/*
 * Drives a camera-and-microphone live stream through a GenericStream and reports state, bitrate,
 * microphone level and reconnect plans to registered listeners. The engine is its own
 * ConnectChecker, so the stream's connection callbacks move it through CONNECTING, LIVE,
 * RECONNECTING, READY, IDLE or FAILED. Failures and network events feed a set of helper gates and
 * policies, and the resulting delayed work runs on the main looper. Each delayed task is kept in a
 * pending field so it can be cancelled. Shared fields are guarded by the engine's monitor, and
 * each posted Runnable takes that monitor again before acting. configure must leave the engine
 * prepared before start can connect, and start calls configure itself when needed.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.audio.CustomAudioEffect
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera1Source
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.generic.GenericStream

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs

class RootEncoderEngine(context: Context) : StreamingEngine, ConnectChecker {
  private val appContext = context.applicationContext
  private val listeners = CopyOnWriteArraySet<StreamingEngine.Listener>()
  /**
   * Every delayed task (retries, live failure checks, watchdog ticks, network restarts) is posted
   * here, so each runs on the main thread.
   */
  private val retryHandler = Handler(Looper.getMainLooper())

  /**
   * Volatile because onConnectionFailed and the getters read it without taking the engine lock.
   */
  @Volatile
  override var state: StreamingEngine.State = StreamingEngine.State.IDLE
    private set

  @Volatile
  override var preset: StreamingEngine.VideoPreset = StreamingEngine.VideoPreset.HD_720
    private set

  /**
   * Wall-clock time of the last connection success; set back to 0 whenever the session stops being
   * live.
   */
  @Volatile
  override var startedAtEpochMs: Long = 0L
    private set

  /**
   * Kept apart from the audio source so that a stream rebuilt by newStream can inherit the mute
   * state.
   */
  @Volatile
  private var micMuted = false
  override val isMicMuted: Boolean
    get() = micMuted

  /**
   * Reads whichever stream instance is current, and configure replaces that instance.
   */
  override val isStreaming: Boolean
    get() = stream.isStreaming

  private var stream: GenericStream = newStream()
  /**
   * Weak so the engine never keeps a view alive; configure uses it to attach the rebuilt stream to
   * the same surface.
   */
  private var preview: WeakReference<SurfaceView?> = WeakReference(null)
  /**
   * True only after both prepareVideo and prepareAudio succeeded on the current stream; cleared
   * when stopStream reports failure and on release.
   */
  private var prepared = false
  /**
   * Endpoint of the user session, needed to restart the transport after a network change; null
   * outside a session.
   */
  private var activeEndpoint: String? = null
  private val reconnectGuard = ReconnectSessionGuard()
  private val reconnectPolicy = ReconnectPolicy()
  private val reconnectAttemptGate = ReconnectAttemptGate()
  private val networkRecoveryGate = NetworkRecoveryGate()
  private val liveFailureArbiter = LiveFailureArbiter()
  /**
   * A stall is judged over an 8 s window of byte counts sampled by armLiveTransportWatchdog.
   */
  private val liveTransportWatchdog = LiveTransportWatchdog(LIVE_STALL_DETECT_MS)
  private var pendingRetry: Runnable? = null
  private var pendingLiveFailureCheck: Runnable? = null
  private var pendingLiveWatchdog: Runnable? = null
  private var pendingNetworkRestart: Runnable? = null
  /**
   * Written only from the audio effect, which throttles the level reports.
   */
  private var lastAudioMeterAtMs = 0L

  /**
   * Builds a fresh stream that reports connection events to this engine, with automatic
   * orientation, a 60-retry budget, the RTMP socket timeout and incremental timestamps, and
   * installs a metering effect on the microphone.
   */
  private fun newStream(): GenericStream {
    return GenericStream(appContext, this).also { created ->
      created.glInterface.setAutoHandleOrientation(true)
      created.streamClient.setReTries(60)
      created.streamClient.setSocketTimeout(RTMP_SOCKET_TIMEOUT_MS)
      created.streamClient.forceIncrementalTs(true)
      // Report the microphone level to listeners at most every 100 ms.
      (created.audioSource as? MicrophoneSource)?.let { source ->
        source.setAudioEffect(object : CustomAudioEffect() {
          // Passes the PCM through unchanged, so the effect only measures. With calls at 1000,
          // 1050 and 1100 ms, levels are sent at 1000 and 1100.
          override fun process(pcmBuffer: ByteArray): ByteArray {
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - lastAudioMeterAtMs >= 100L) {
              lastAudioMeterAtMs = nowMs
              val level = LiveTelemetry.audioLevelFromPcm16Le(pcmBuffer)
              listeners.forEach { it.onAudioLevelChanged(level) }
            }
            return pcmBuffer
          }
        })
        // Reapplies the current mute flag, because a rebuilt source starts unmuted.
        if (isMicMuted) {
          source.mute()
        }
      }
    }
  }

  /**
   * Replays the current state at once, so a new listener does not wait for the next transition.
   */
  override fun addListener(listener: StreamingEngine.Listener) {
    listeners += listener
    listener.onStateChanged(state)
  }

  override fun removeListener(listener: StreamingEngine.Listener) {
    listeners -= listener
  }

  /**
   * Refuses while streaming. If the same preset is already prepared it only emits PREPARING then
   * READY. Otherwise it releases the old stream, ignoring errors, builds and prepares a new one,
   * and reattaches the previous preview.
   */
  @Synchronized
  override fun configure(preset: StreamingEngine.VideoPreset): Boolean {
    if (isStreaming) return false
    setState(StreamingEngine.State.PREPARING, "Preparing ${preset.label}")
    if (prepared && this.preset == preset) {
      setState(StreamingEngine.State.READY)
      return true
    }

    // Captured before release so the rebuilt stream can render into the same surface.
    val oldPreview = preview.get()
    try {
      if (stream.isOnPreview) stream.stopPreview()
      stream.release()
    } catch (_: Exception) {
    }

    stream = newStream()
    this.preset = preset
    prepared = prepareCurrentStream()
    if (!prepared) {
      setState(StreamingEngine.State.FAILED, "Camera/encoder cannot prepare ${preset.label}")
      return false
    }

    setState(StreamingEngine.State.READY)
    // Done after prepared is set, since attachPreview returns early on an unprepared stream.
    oldPreview?.let { attachPreview(it) }
    return true
  }

  @Synchronized
  override fun attachPreview(surfaceView: SurfaceView) {
    preview = WeakReference(surfaceView)
    if (!prepared || !surfaceView.holder.surface.isValid) return
    try {
      if (!stream.isOnPreview) stream.startPreview(surfaceView)
      stream.glInterface.setPreviewResolution(surfaceView.width, surfaceView.height)
    } catch (_: Exception) {
    }
  }

  @Synchronized
  override fun detachPreview() {
    preview.clear()
    try {
      if (stream.isOnPreview) stream.stopPreview()
    } catch (_: Exception) {
    }
  }

  @Synchronized
  override fun start(endpoint: String) {
    if (isStreaming) return
    if (!prepared && !configure(preset)) return
    cancelReconnectWork()
    networkRecoveryGate.reset()
    reconnectGuard.onUserStart()
    reconnectPolicy.onSessionStart()
    activeEndpoint = endpoint
    setState(StreamingEngine.State.CONNECTING, "Connecting")
    try {
      stream.startStream(endpoint)
    } catch (e: Exception) {
      reconnectGuard.onTerminalFailure()
      reconnectPolicy.onSessionStop()
      setState(StreamingEngine.State.FAILED, e.message ?: "Unable to start stream")
    }
  }

  @Synchronized
  override fun stop() {
    cancelReconnectWork()
    cancelPendingNetworkRestart()
    networkRecoveryGate.reset()
    reconnectGuard.onUserStop()
    reconnectPolicy.onSessionStop()
    activeEndpoint = null
    try {
      if (stream.isStreaming && !stream.stopStream()) prepared = false
    } catch (_: Exception) {
    }
    startedAtEpochMs = 0L
    setState(if (prepared) StreamingEngine.State.READY else StreamingEngine.State.IDLE)
  }

  @Synchronized
  override fun switchCamera(): Boolean {
    return try {
      when (val source = stream.videoSource) {
        is Camera1Source -> source.switchCamera()
        is Camera2Source -> source.switchCamera()
        else -> return false
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  @Synchronized
  override fun toggleTorch(): Boolean? {
    return try {
      when (val source = stream.videoSource) {
        is Camera1Source -> {
          if (source.isLanternEnabled) source.disableLantern() else source.enableLantern()
          source.isLanternEnabled
        }
        is Camera2Source -> {
          if (source.isLanternEnabled) source.disableLantern() else source.enableLantern()
          source.isLanternEnabled
        }
        else -> null
      }
    } catch (_: Exception) {
      null
    }
  }

  @Synchronized
  override fun isTorchEnabled(): Boolean {
    return try {
      when (val source = stream.videoSource) {
        is Camera1Source -> source.isLanternEnabled
        is Camera2Source -> source.isLanternEnabled
        else -> false
      }
    } catch (_: Exception) {
      false
    }
  }

  @Synchronized
  override fun zoomByScale(scaleFactor: Float): Float? {
    if (!scaleFactor.isFinite() || scaleFactor <= 0f) return null
    return try {
      when (val source = stream.videoSource) {
        is Camera2Source -> {
          val range = source.zoomRange
          val current = source.zoom
          val target = ZoomScaleMath.target(
            current = current,
            min = range.lower,
            max = range.upper,
            scaleFactor = scaleFactor,
          )
          if (abs(target - current) >= 0.005f) source.setZoom(target)
          target
        }

        is Camera1Source -> {
          val range = source.zoomRange
          val current = source.zoom
          val target = ZoomScaleMath.targetInt(
            current = current,
            min = range.lower,
            max = range.upper,
            scaleFactor = scaleFactor,
          )
          if (target != current) source.zoom = target
          target.toFloat()
        }

        else -> null
      }
    } catch (_: Exception) {
      null
    }
  }

  @Synchronized
  override fun resetZoom(): Float? {
    return try {
      when (val source = stream.videoSource) {
        is Camera2Source -> {
          val range = source.zoomRange
          val target = 1f.coerceIn(range.lower, range.upper)
          source.setZoom(target)
          target
        }

        is Camera1Source -> {
          val range = source.zoomRange
          val target = range.lower
          source.zoom = target
          target.toFloat()
        }

        else -> null
      }
    } catch (_: Exception) {
      null
    }
  }

  @Synchronized
  override fun tapToFocus(view: View, event: MotionEvent): Boolean {
    return try {
      when (val source = stream.videoSource) {
        is Camera1Source -> source.tapToFocus(view, event)
        is Camera2Source -> source.tapToFocus(view, event)
        else -> false
      }
    } catch (_: Exception) {
      false
    }
  }

  @Synchronized
  override fun setMicMuted(muted: Boolean) {
    micMuted = muted
    (stream.audioSource as? MicrophoneSource)?.let { source ->
      if (muted) source.mute() else source.unMute()
    }
    if (muted) listeners.forEach { it.onAudioLevelChanged(0f) }
  }

  @Synchronized
  override fun release() {
    cancelReconnectWork()
    cancelPendingNetworkRestart()
    networkRecoveryGate.reset()
    reconnectGuard.onUserStop()
    reconnectPolicy.onSessionStop()
    activeEndpoint = null
    startedAtEpochMs = 0L
    prepared = false
    preview.clear()
    try {
      stream.release()
    } finally {
      setState(StreamingEngine.State.IDLE)
    }
  }

  override fun onConnectionStarted(url: String) {
    setState(StreamingEngine.State.CONNECTING, "Handshake")
  }

  @Synchronized
  override fun onConnectionSuccess() {
    if (!reconnectGuard.shouldKeepStreaming) {
      try {
        if (stream.isStreaming && !stream.stopStream()) prepared = false
      } catch (_: Exception) {
      }
      return
    }
    cancelReconnectWork()
    cancelPendingNetworkRestart()
    networkRecoveryGate.onConnectionSuccess()
    val successAtElapsedMs = SystemClock.elapsedRealtime()
    reconnectGuard.onConnectionSuccess()
    reconnectPolicy.onConnectionSuccess(successAtElapsedMs)
    startedAtEpochMs = System.currentTimeMillis()
    setState(StreamingEngine.State.LIVE, "Connected")
    armLiveTransportWatchdog(successAtElapsedMs)
  }

  /**
   * A failure while LIVE is not retried at once: a live failure check first confirms, after 2.4 s,
   * that no bytes were sent. Any other failure goes straight to scheduleRetry.
   */
  override fun onConnectionFailed(reason: String) {
    if (!reconnectGuard.shouldKeepStreaming) return
    val failureAtElapsedMs = SystemClock.elapsedRealtime()
    if (state == StreamingEngine.State.LIVE) {
      scheduleLiveFailureCheck(reason = reason, failureAtElapsedMs = failureAtElapsedMs)
    } else {
      scheduleRetry(
        reason = reason,
        failureAtElapsedMs = failureAtElapsedMs,
      )
    }
  }

  override fun onNewBitrate(bitrate: Long) {
    listeners.forEach { it.onBitrateChanged(bitrate) }
  }

  @Synchronized
  override fun onDisconnect() {
    if (networkRecoveryGate.consumeExpectedDisconnect()) {
      scheduleNetworkRestartIfReady()
      return
    }

    when (reconnectGuard.onDisconnect()) {
      ReconnectSessionGuard.DisconnectAction.IGNORE_RETRY_PENDING -> return
      ReconnectSessionGuard.DisconnectAction.RETRY -> {
        cancelPendingLiveFailureCheck()
        scheduleRetry(
          reason = "Disconnected",
          failureAtElapsedMs = SystemClock.elapsedRealtime(),
        )
      }
      ReconnectSessionGuard.DisconnectAction.SET_READY -> {
        startedAtEpochMs = 0L
        setState(if (prepared) StreamingEngine.State.READY else StreamingEngine.State.IDLE, "Disconnected")
      }
    }
  }

  /**
   * Treated as terminal: pending retries are cancelled and the guard is told the session failed,
   * so no reconnect follows.
   */
  override fun onAuthError() {
    cancelReconnectWork()
    reconnectGuard.onTerminalFailure()
    reconnectPolicy.onSessionStop()
    try {
      if (stream.isStreaming && !stream.stopStream()) prepared = false
    } catch (_: Exception) {
    }
    startedAtEpochMs = 0L
    setState(StreamingEngine.State.FAILED, "Authentication rejected")
  }

  override fun onAuthSuccess() {}

  @Synchronized
  fun onNetworkLost() {
    val action = networkRecoveryGate.onLost(
      sessionActive = reconnectGuard.shouldKeepStreaming,
      transportActive = stream.isStreaming,
    )
    if (action == NetworkRecoveryGate.LossAction.IGNORE) return

    cancelPendingLiveFailureCheck()
    cancelReconnectWork()
    cancelPendingNetworkRestart()
    startedAtEpochMs = 0L
    setState(StreamingEngine.State.RECONNECTING, "Waiting for network")
    if (action == NetworkRecoveryGate.LossAction.STOP_TRANSPORT) {
      val stopped = try {
        stream.stopStream()
      } catch (_: Exception) {
        false
      }
      // The encoder counts as still prepared only if it was prepared and the stop succeeded.
      // Without it there is nothing to restart, so the session fails.
      prepared = prepared && stopped
      if (!prepared) failSession("Unable to prepare encoder after network loss")
    }
  }

  @Synchronized
  fun onNetworkValidated() {
    if (!networkRecoveryGate.onValidated(reconnectGuard.shouldKeepStreaming)) return
    if (scheduleNetworkRestartIfReady()) return

    pendingRetry?.let { runnable ->
      retryHandler.removeCallbacks(runnable)
      retryHandler.postDelayed(runnable, NETWORK_RECOVERY_GRACE_MS)
      startedAtEpochMs = 0L
      setState(StreamingEngine.State.RECONNECTING, "Network restored")
    }
  }

  @Synchronized
  private fun scheduleRetry(
    reason: String,
    failureAtElapsedMs: Long,
  ) {
    if (!reconnectGuard.shouldKeepStreaming) return
    cancelPendingLiveFailureCheck()
    // When the attempt gate turns the failure down, no timer is posted.
    if (!reconnectAttemptGate.onFailure()) return
    val plan = reconnectPolicy.nextRetry(failureAtElapsedMs)
    val elapsedSinceFailureMs = (SystemClock.elapsedRealtime() - failureAtElapsedMs)
      .coerceAtLeast(0L)
    val normalRemainingDelayMs = (plan.delayMs - elapsedSinceFailureMs).coerceAtLeast(0L)
    // While the network is recovering, the backoff is capped at the recovery grace period.
    val accelerated = networkRecoveryGate.shouldAccelerateRetry(reconnectGuard.shouldKeepStreaming)
    val remainingDelayMs = if (accelerated) {
      normalRemainingDelayMs.coerceAtMost(NETWORK_RECOVERY_GRACE_MS)
    } else {
      normalRemainingDelayMs
    }
    reconnectGuard.onRetryScheduled()
    startedAtEpochMs = 0L
    listeners.forEach { it.onReconnectScheduled(plan.attempt, plan.delayMs) }
    setState(
      StreamingEngine.State.RECONNECTING,
      "Retry ${plan.attempt} in ${(remainingDelayMs + 999) / 1_000}s",
    )
    // Takes the lock again and re-checks the guard, because the user may have stopped after the
    // task was posted. reTry with a delay of 0 reconnects immediately, and a false result or an
    // exception ends the session.
    val runnable = Runnable {
      synchronized(this@RootEncoderEngine) {
        pendingRetry = null
        if (!reconnectAttemptGate.onTimerFired()) return@Runnable
        if (!reconnectGuard.shouldKeepStreaming) {
          reconnectAttemptGate.reset()
          return@Runnable
        }
        val reTried = try {
          if (networkRecoveryGate.shouldAccelerateRetry(reconnectGuard.shouldKeepStreaming)) {
            networkRecoveryGate.onRecoveryAttemptStarted()
          }
          stream.streamClient.reTry(0, reason, null)
        } catch (_: Exception) {
          false
        }
        if (!reTried) failSession(reason)
      }
    }
    pendingRetry = runnable
    retryHandler.postDelayed(runnable, remainingDelayMs)
  }

  /**
   * Video is prepared from the preset, then audio at 32 kHz stereo. The && skips audio when video
   * fails.
   */
  private fun prepareCurrentStream(): Boolean {
    return try {
      stream.prepareVideo(
        width = preset.width,
        height = preset.height,
        bitrate = preset.bitrate,
        fps = preset.fps,
        rotation = preset.rotation,
      ) && stream.prepareAudio(
        sampleRate = 32_000,
        isStereo = true,
        bitrate = preset.audioBitrate,
      )
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Listeners run on the calling thread, often while the engine lock is held.
   */
  private fun setState(newState: StreamingEngine.State, detail: String? = null) {
    state = newState
    listeners.forEach { it.onStateChanged(newState, detail) }
  }

  /**
   * Returns -1 when the client throws, and the arbiter and watchdog receive that value as it is.
   */
  private fun currentBytesSent(): Long = try {
    stream.streamClient.bytesSend
  } catch (_: Exception) {
    -1L
  }

  @Synchronized
  private fun scheduleLiveFailureCheck(reason: String, failureAtElapsedMs: Long) {
    if (!reconnectGuard.shouldKeepStreaming) return
    if (!liveFailureArbiter.begin(failureAtElapsedMs, currentBytesSent(), reason)) return
    val runnable = Runnable {
      synchronized(this@RootEncoderEngine) {
        pendingLiveFailureCheck = null
        val retry = liveFailureArbiter.retryIfNoProgress(currentBytesSent())
        if (
          retry != null &&
          reconnectGuard.shouldKeepStreaming &&
          state == StreamingEngine.State.LIVE
        ) {
          scheduleRetry(retry.reason, retry.startedAtElapsedMs)
        }
      }
    }
    pendingLiveFailureCheck = runnable
    retryHandler.postDelayed(runnable, LIVE_FAILURE_CONFIRM_MS)
  }

  @Synchronized
  private fun armLiveTransportWatchdog(nowElapsedMs: Long = SystemClock.elapsedRealtime()) {
    cancelLiveTransportWatchdog()
    liveTransportWatchdog.arm(nowElapsedMs, currentBytesSent())
    lateinit var runnable: Runnable
    runnable = object : Runnable {
      override fun run() {
        synchronized(this@RootEncoderEngine) {
          if (!reconnectGuard.shouldKeepStreaming || state != StreamingEngine.State.LIVE) {
            pendingLiveWatchdog = null
            liveTransportWatchdog.reset()
            return
          }
          val nowElapsedMs = SystemClock.elapsedRealtime()
          liveTransportWatchdog.sample(nowElapsedMs, currentBytesSent())?.let {
            scheduleLiveFailureCheck("Outbound stream stalled", nowElapsedMs)
          }
          retryHandler.postDelayed(runnable, LIVE_WATCHDOG_INTERVAL_MS)
        }
      }
    }
    pendingLiveWatchdog = runnable
    retryHandler.postDelayed(runnable, LIVE_WATCHDOG_INTERVAL_MS)
  }

  @Synchronized
  private fun cancelLiveTransportWatchdog() {
    pendingLiveWatchdog?.let(retryHandler::removeCallbacks)
    pendingLiveWatchdog = null
    liveTransportWatchdog.reset()
  }

  @Synchronized
  private fun cancelPendingLiveFailureCheck() {
    pendingLiveFailureCheck?.let(retryHandler::removeCallbacks)
    pendingLiveFailureCheck = null
    liveFailureArbiter.clear()
  }

  @Synchronized
  private fun cancelReconnectWork() {
    cancelPendingLiveFailureCheck()
    cancelLiveTransportWatchdog()
    pendingRetry?.let(retryHandler::removeCallbacks)
    pendingRetry = null
    reconnectAttemptGate.reset()
  }

  @Synchronized
  private fun cancelPendingNetworkRestart() {
    pendingNetworkRestart?.let(retryHandler::removeCallbacks)
    pendingNetworkRestart = null
  }

  @Synchronized
  private fun scheduleNetworkRestartIfReady(): Boolean {
    if (!networkRecoveryGate.shouldRestartTransport(reconnectGuard.shouldKeepStreaming)) return false
    val endpoint = activeEndpoint ?: return false
    if (!prepared || stream.isStreaming) return false

    val runnable = Runnable {
      synchronized(this@RootEncoderEngine) {
        pendingNetworkRestart = null
        if (
          !networkRecoveryGate.shouldRestartTransport(reconnectGuard.shouldKeepStreaming) ||
          !prepared ||
          stream.isStreaming
        ) {
          return@Runnable
        }
        networkRecoveryGate.onTransportRestartStarted()
        startedAtEpochMs = 0L
        setState(StreamingEngine.State.CONNECTING, "Network restored")
        try {
          stream.startStream(endpoint)
        } catch (e: Exception) {
          scheduleRetry(
            reason = e.message ?: "Network restart failed",
            failureAtElapsedMs = SystemClock.elapsedRealtime(),
          )
        }
      }
    }
    pendingNetworkRestart?.let(retryHandler::removeCallbacks)
    pendingNetworkRestart = runnable
    retryHandler.postDelayed(runnable, NETWORK_RECOVERY_GRACE_MS)
    return true
  }

  /**
   * Every caller already holds the engine lock.
   */
  private fun failSession(reason: String) {
    // Puts the engine in FAILED and resets the guard, policy and gates, so later callbacks find no
    // active session.
    cancelReconnectWork()
    cancelPendingNetworkRestart()
    networkRecoveryGate.onTerminalFailure()
    reconnectGuard.onTerminalFailure()
    reconnectPolicy.onSessionStop()
    activeEndpoint = null
    startedAtEpochMs = 0L
    setState(StreamingEngine.State.FAILED, reason)
  }

  /**
   * All values are milliseconds. The 750 ms grace both delays network restarts and caps retries
   * while the network recovers.
   */
  private companion object {
    const val LIVE_FAILURE_CONFIRM_MS = 2_400L
    const val LIVE_WATCHDOG_INTERVAL_MS = 2_000L
    const val LIVE_STALL_DETECT_MS = 8_000L
    const val RTMP_SOCKET_TIMEOUT_MS = 2_500L
    const val NETWORK_RECOVERY_GRACE_MS = 750L
  }
}
