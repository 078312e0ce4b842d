/*
 * Runs the broadcast screen. It edits stream profiles kept by ProfileStore, fetches the
 * StreamingEngine from StreamRuntime only after camera and microphone are granted, and starts and
 * stops sessions on it. Engine callbacks arrive through the Listener methods and are moved to the
 * UI thread. In renderState they update BroadcastStateMachine for the status label and
 * SessionTracker, whose finished records SessionStore saves and the history panel lists. While the
 * engine is LIVE, liveTick re-posts itself every second to refresh the elapsed time and feed the
 * tracker. Every resume and every permission result re-runs MediaPermissionRecoveryPolicy.
 */
package cn.lanmelia.mobilebroadcaster.alpha

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import cn.lanmelia.mobilebroadcaster.alpha.diagnostics.DiagnosticsReportBuilder
import cn.lanmelia.mobilebroadcaster.alpha.diagnostics.DiagnosticsSnapshot
import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastErrorCode
import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastErrorMapper
import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastState
import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastStateMachine
import cn.lanmelia.mobilebroadcaster.alpha.product.MediaPermissionRecoveryPolicy
import cn.lanmelia.mobilebroadcaster.alpha.profile.OutputOrientation
import cn.lanmelia.mobilebroadcaster.alpha.profile.ProfileStore
import cn.lanmelia.mobilebroadcaster.alpha.profile.StreamProfile
import cn.lanmelia.mobilebroadcaster.alpha.profile.StreamQuality
import cn.lanmelia.mobilebroadcaster.alpha.security.EndpointStore
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionEndReason
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionRecord
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionReliabilityAssessment
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionSnapshot
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionStore
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionThermalLevel
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionTracker
import cn.lanmelia.mobilebroadcaster.alpha.stream.LiveTelemetry
import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamRuntime
import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamService
import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamingEngine
import java.net.URI
import java.text.DateFormat
import java.util.Date

class MainActivity : Activity(), StreamingEngine.Listener {
    /**
     * Public so RepeatingZoomRunnable can post on it. It is bound to the main looper, so every
     * runnable posted here runs on the UI thread, and onDestroy clears all of them at once.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Both stores are created in onCreate; touching either before that throws.
     */
    private lateinit var profileStore: ProfileStore
    private lateinit var sessionStore: SessionStore
    /**
     * One tracker and one state machine per activity instance, so their session state is lost if
     * the activity is recreated.
     */
    private val sessionTracker = SessionTracker()
    private val stateMachine = BroadcastStateMachine()
    /**
     * Stays null until ensureEngine succeeds. Any code that must not create the engine reads this
     * field directly.
     */
    private var engine: StreamingEngine? = null

    /** The profile shown in the editor; name and endpoint are read from their inputs. */
    private lateinit var profile: StreamProfile
    /**
     * Same order as the spinner entries, so a spinner position indexes straight into this list.
     */
    private var profiles: List<StreamProfile> = emptyList()
    /**
     * Last upload rate reported by onBitrateChanged, in bits per second. goLive resets it to 0,
     * and it stays 0 until the first report of a session.
     */
    private var uploadBitrate = 0L
    /**
     * Keeps the last non-null engine detail for the diagnostics report. A null detail leaves it
     * unchanged.
     */
    private var lastDetail = ""
    /**
     * Both reconnect values hold only the latest schedule, are never reset here and are read only
     * by copyDiagnostics.
     */
    private var reconnectAttempt = 0
    private var reconnectDelayMs = 0L
    /**
     * Tells a READY that follows a user stop apart from the READY the engine reports after
     * configuring.
     */
    private var userStopped = false
    /**
     * Chooses USER_STOP over CANCELLED when a user-stopped session ends.
     */
    private var sessionReachedLive = false
    /**
     * At most one zoom repeat is pending; it is replaced on each touch down and cleared on
     * release.
     */
    private var zoomRunnable: RepeatingZoomRunnable? = null

    private lateinit var statusText: TextView
    private lateinit var detailText: TextView
    private lateinit var maskedDestinationText: TextView
    private lateinit var broadcastProfileText: TextView
    private lateinit var metricsText: TextView
    private lateinit var networkHealthText: TextView
    private lateinit var networkRatesText: TextView
    private lateinit var audioLevelBar: ProgressBar
    private lateinit var permissionRecoveryPanel: View
    private lateinit var permissionRecoveryText: TextView
    private lateinit var permissionRecoveryButton: Button
    private lateinit var profileSpinner: Spinner
    private lateinit var profileNameInput: EditText
    private lateinit var endpointInput: EditText
    private lateinit var torchButton: Button
    private lateinit var micButton: Button
    private lateinit var lastSessionText: TextView
    private lateinit var historyPanel: LinearLayout
    private lateinit var spinnerAdapter: ArrayAdapter<String>

    /**
     * Each Triple holds the button, its plain label and its selected label. The map is lazy
     * because requireViewById only works after setContentView; bindControls is its first reader.
     */
    private val qualityButtons by lazy {
        mapOf(
            StreamQuality.LOW to Triple(requireViewById<Button>(R.id.presetLowButton), R.string.preset_low, R.string.preset_low_selected),
            StreamQuality.HD_720 to Triple(requireViewById<Button>(R.id.preset720Button), R.string.preset_720, R.string.preset_720_selected),
            StreamQuality.FHD_1080 to Triple(requireViewById<Button>(R.id.preset1080Button), R.string.preset_1080, R.string.preset_1080_selected)
        )
    }
    /**
     * Same layout as qualityButtons: button, plain label, selected label.
     */
    private val orientationButtons by lazy {
        mapOf(
            OutputOrientation.PORTRAIT to Triple(requireViewById<Button>(R.id.orientationPortraitButton), R.string.orientation_portrait, R.string.orientation_portrait_selected),
            OutputOrientation.LANDSCAPE to Triple(requireViewById<Button>(R.id.orientationLandscapeButton), R.string.orientation_landscape, R.string.orientation_landscape_selected)
        )
    }

    /** Refreshes the live time and samples the session once a second while LIVE. */
    private val liveTick = object : Runnable {
        override fun run() {
            // The loop ends by not re-posting when the engine is gone or no longer LIVE. A later
            // LIVE state in renderState starts it again.
            val activeEngine = engine ?: return
            if (activeEngine.state != StreamingEngine.State.LIVE) return
            // coerceAtLeast keeps the time from going negative if the clock is behind the start
            // stamp. Example: 90,500 ms elapsed gives 90 s, formatted as 01:30.
            val liveSeconds = (System.currentTimeMillis() - activeEngine.startedAtEpochMs).coerceAtLeast(0L) / 1_000L
            metricsText.text = getString(R.string.metrics_format, DateUtils.formatElapsedTime(liveSeconds))
            // Compares the measured upload rate with the preset's encode rate; the sample below
            // records the LIMITED and POOR outcomes as flags.
            val health = LiveTelemetry.classifyNetwork(uploadBitrate, activeEngine.preset.bitrate.toLong())
            sessionTracker.observe(
                encodeBitrateBps = activeEngine.preset.bitrate.toLong(),
                uploadBitrateBps = uploadBitrate,
                limitedNetwork = health == LiveTelemetry.NetworkHealth.LIMITED,
                poorNetwork = health == LiveTelemetry.NetworkHealth.POOR,
                batteryPercent = getSystemService(BatteryManager::class.java)
                    ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1,
                thermalLevel = thermalLevel()
            )
            // Re-posts itself one second later; onDestroy's removeCallbacksAndMessages is what
            // stops it when the activity goes away.
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * The order matters here. Views are bound before anything writes to them. The adapter and
     * selection listener are set before showProfile, because showProfile fills the adapter and
     * calls setSelection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = requireViewById(R.id.statusText)
        detailText = requireViewById(R.id.detailText)
        maskedDestinationText = requireViewById(R.id.maskedDestinationText)
        broadcastProfileText = requireViewById(R.id.broadcastProfileText)
        metricsText = requireViewById(R.id.metricsText)
        networkHealthText = requireViewById(R.id.networkHealthText)
        networkRatesText = requireViewById(R.id.networkRatesText)
        audioLevelBar = requireViewById(R.id.audioLevelBar)
        permissionRecoveryPanel = requireViewById(R.id.permissionRecoveryPanel)
        permissionRecoveryText = requireViewById(R.id.permissionRecoveryText)
        permissionRecoveryButton = requireViewById(R.id.permissionRecoveryButton)
        profileSpinner = requireViewById(R.id.profileSpinner)
        profileNameInput = requireViewById(R.id.profileNameInput)
        endpointInput = requireViewById(R.id.endpointInput)
        torchButton = requireViewById(R.id.torchButton)
        micButton = requireViewById(R.id.micButton)
        lastSessionText = requireViewById(R.id.lastSessionText)
        historyPanel = requireViewById(R.id.historyPanel)

        profileStore = ProfileStore(this, EndpointStore(this))
        sessionStore = SessionStore(this)
        // The label starts from the state machine's initial state, before any engine callback
        // arrives.
        statusText.setText(statusTextRes(stateMachine.state))

        spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mutableListOf<String>())
        profileSpinner.adapter = spinnerAdapter
        profileSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull ignores a position outside the current list.
                val chosen = profiles.getOrNull(position) ?: return
                // showProfile sets profile before calling setSelection. When that selection echoes
                // back here, the ids match and nothing is saved or reconfigured again.
                if (chosen.id == profile.id) return
                profileStore.select(chosen.id)
                showProfile(chosen)
                // The preset is applied only when the engine can be fetched; without permissions
                // the choice is just shown.
                ensureEngine()?.configure(chosen.videoPreset)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Whatever profile ensureInitial returns becomes the one shown in the editor.
        showProfile(profileStore.ensureInitial(null))
        bindControls()
        refreshHistory()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a grant made in system settings is picked up when the user
        // comes back.
        runPermissionFlow(userInitiated = false)
    }

    override fun onDestroy() {
        // Drops the pending liveTick and zoom repeats, and stops engine callbacks from reaching
        // this activity. The engine itself is not stopped here.
        handler.removeCallbacksAndMessages(null)
        engine?.removeListener(this)
        super.onDestroy()
    }

    /** The shared engine, once camera and microphone may be used; null before that. */
    fun ensureEngine(): StreamingEngine? {
        // Without both permissions every caller's safe call is skipped, so no control touches the
        // engine.
        if (!hasMediaPermissions()) return null
        // The listener is added only on the first fetch, when the field is still null, so
        // callbacks are never registered twice.
        return engine ?: StreamRuntime.engine(this).also {
            engine = it
            it.addListener(this)
        }
    }

    private fun bindControls() {
        requireViewById<Button>(R.id.liveButton).setOnClickListener { goLive() }
        requireViewById<Button>(R.id.stopLiveButton).setOnClickListener { stopLive() }
        permissionRecoveryButton.setOnClickListener { runPermissionFlow(userInitiated = true) }
        qualityButtons.forEach { (quality, button) ->
            button.first.setOnClickListener { changeOutput(profile.copy(quality = quality)) }
        }
        orientationButtons.forEach { (orientation, button) ->
            button.first.setOnClickListener { changeOutput(profile.copy(orientation = orientation)) }
        }
        requireViewById<Button>(R.id.saveProfileButton).setOnClickListener {
            // Saves the name and endpoint as typed. The reload then shows what the store kept, and
            // falls back to the in-memory profile if load returns null.
            profileStore.save(editedProfile())
            showProfile(profileStore.load(profile.id) ?: profile)
            toast(R.string.profile_saved)
        }
        requireViewById<Button>(R.id.newProfileButton).setOnClickListener {
            showProfile(profileStore.create())
        }
        requireViewById<Button>(R.id.duplicateProfileButton).setOnClickListener {
            // The copy's name comes from the edited name after normalizing. For example, a blank
            // name gives "My Stream copy".
            val copy = profileStore.duplicate(profile.id, "${editedProfile().normalizedName()} copy")
            if (copy != null) {
                showProfile(copy)
                toast(R.string.profile_duplicated)
            }
        }
        requireViewById<Button>(R.id.deleteProfileButton).setOnClickListener {
            if (profileStore.delete(profile.id)) {
                // After a delete, shows the stored selection, or the profile ensureInitial returns
                // when nothing is selected.
                showProfile(profileStore.loadSelected() ?: profileStore.ensureInitial(null))
                toast(R.string.profile_deleted)
            }
        }
        requireViewById<Button>(R.id.switchCameraButton).setOnClickListener {
            val activeEngine = ensureEngine() ?: return@setOnClickListener
            if (!activeEngine.switchCamera()) toast(R.string.camera_switch_unavailable)
        }
        torchButton.setOnClickListener {
            val activeEngine = ensureEngine() ?: return@setOnClickListener
            // A null result means the torch cannot be used; otherwise it is the torch's new state,
            // which picks the label.
            val torchOn = activeEngine.toggleTorch()
            if (torchOn == null) toast(R.string.torch_unavailable)
            else torchButton.setText(if (torchOn) R.string.torch_on else R.string.torch)
        }
        micButton.setOnClickListener {
            val activeEngine = ensureEngine() ?: return@setOnClickListener
            // The label is read back from isMicMuted after the toggle, so it shows the engine's
            // state rather than the value requested.
            activeEngine.setMicMuted(!activeEngine.isMicMuted)
            micButton.setText(if (activeEngine.isMicMuted) R.string.mic_muted else R.string.mic_on)
        }
        bindZoomButton(requireViewById(R.id.zoomInButton), ZOOM_IN_SCALE)
        // The zoom-out factor is the inverse of zoom-in: 1 / 1.1 ≈ 0.909. One step in and one step
        // out cancel each other.
        bindZoomButton(requireViewById(R.id.zoomOutButton), 1f / ZOOM_IN_SCALE)
        requireViewById<Button>(R.id.zoomResetButton).setOnClickListener { ensureEngine()?.resetZoom() }
        requireViewById<Button>(R.id.diagnosticsButton).setOnClickListener { copyDiagnostics() }

        val previewSurface = requireViewById<SurfaceView>(R.id.previewSurface)
        // Returning true consumes the whole gesture. Only ACTION_UP is forwarded, so one tap
        // focuses once.
        previewSurface.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) ensureEngine()?.tapToFocus(view, event)
            true
        }
        previewSurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Attaches only if the engine can be fetched; without permissions the surface
                // comes up with nothing drawn on it.
                ensureEngine()?.attachPreview(previewSurface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Reads the field directly, so tearing down the surface never creates an engine.
                engine?.detachPreview()
            }
        })
    }

    /** Zoom repeats while the button is held: posted on touch down, removed on up or cancel. */
    private fun bindZoomButton(button: Button, scaleFactor: Float) {
        // Returning true consumes the touch, so these buttons get no click events and act only
        // through the repeat loop.
        button.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Removes any earlier loop before starting a new one, so two fingers or a
                    // missed UP cannot leave two loops zooming.
                    zoomRunnable?.let(handler::removeCallbacks)
                    // Posted with no delay, so the first zoom step happens at touch down.
                    // RepeatingZoomRunnable then repeats every 120 ms.
                    zoomRunnable = RepeatingZoomRunnable(this, scaleFactor).also { handler.post(it) }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    zoomRunnable?.let(handler::removeCallbacks)
                    zoomRunnable = null
                }
            }
            true
        }
    }

    private fun runPermissionFlow(userInitiated: Boolean) {
        // The policy decides from four inputs: whether both permissions are held, whether a
        // request was made before, whether the user asked, and whether the system would show a
        // rationale.
        val decision = MediaPermissionRecoveryPolicy.decide(
            hasAllPermissions = hasMediaPermissions(),
            hasRequestedBefore = preferences().getBoolean(KEY_PERMISSIONS_REQUESTED, false),
            userInitiated = userInitiated,
            rationaleAvailable = rationaleAvailable()
        )
        when (decision) {
            MediaPermissionRecoveryPolicy.Decision.PREPARE -> {
                permissionRecoveryPanel.visibility = View.GONE
                // PREPARE hides the recovery panel and applies the shown profile's preset to the
                // engine, creating the engine on first use.
                ensureEngine()?.configure(profile.videoPreset)
            }
            MediaPermissionRecoveryPolicy.Decision.REQUEST -> {
                // The flag is stored before the dialog opens, so later decisions know the system
                // prompt has already been shown once.
                preferences().edit().putBoolean(KEY_PERMISSIONS_REQUESTED, true).apply()
                requestPermissions(MEDIA_PERMISSIONS, REQUEST_MEDIA_PERMISSIONS)
            }
            MediaPermissionRecoveryPolicy.Decision.SHOW_RECOVERY -> {
                permissionRecoveryPanel.visibility = View.VISIBLE
                permissionRecoveryText.setText(R.string.permission_recovery_message)
                // The button asks again when a rationale is available; otherwise it leads to the
                // app's settings page.
                permissionRecoveryButton.setText(
                    if (rationaleAvailable()) R.string.permission_allow_action else R.string.permission_settings_action
                )
            }
            MediaPermissionRecoveryPolicy.Decision.OPEN_SETTINGS -> startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-runs the flow whether or not the grants succeeded; the policy decides between PREPARE
        // and SHOW_RECOVERY.
        if (requestCode == REQUEST_MEDIA_PERMISSIONS) runPermissionFlow(userInitiated = false)
    }

    /**
     * Checks run in order: destination, then permissions, then the engine. Only when all three
     * pass are the tracker, engine and service started.
     */
    private fun goLive() {
        // Uses the typed name and endpoint even when they have not been saved.
        val current = editedProfile()
        if (!isValidDestination(current.endpoint)) {
            detailText.text = BroadcastErrorMapper.invalidDestination().message
            return
        }
        if (!hasMediaPermissions()) {
            detailText.text = BroadcastErrorMapper.permissionRequired().message
            runPermissionFlow(userInitiated = true)
            return
        }
        val activeEngine = ensureEngine() ?: return
        val preset = current.videoPreset
        // Reconfigures only when the engine's preset is not equal to the profile's, so an already
        // configured preset is kept.
        if (activeEngine.preset != preset) activeEngine.configure(preset)
        // Example: a 1280×720 preset with rotation 90 is recorded as 720 wide and 1280 high.
        val (width, height) = streamedSize(preset)
        // The tracker session begins before start, so the LIVE and RECONNECTING callbacks that
        // follow have a session to update.
        sessionTracker.begin(SessionSnapshot(current.id, current.normalizedName(), width, height, preset.fps))
        userStopped = false
        sessionReachedLive = false
        uploadBitrate = 0L
        networkHealthText.setText(R.string.network_measuring)
        networkRatesText.text = ""
        showDestination(current.endpoint)
        // The engine is started first, then the foreground service, which registers its own
        // listener when it is created.
        activeEngine.start(current.endpoint)
        startForegroundService(Intent(this, StreamService::class.java))
    }

    private fun stopLive() {
        // Does nothing if the engine was never fetched.
        val activeEngine = engine ?: return
        // The status changes right away from the state machine; engine callbacks then move it on.
        statusText.setText(statusTextRes(stateMachine.onUserStop()))
        // Set before stop so the READY that stop produces is seen as a user stop by renderState.
        userStopped = true
        activeEngine.stop()
    }

    /** Quality and orientation stay fixed while a session is active. */
    private fun changeOutput(changed: StreamProfile) {
        // isSessionActive is the state machine's view, so the lock also covers the time before the
        // engine reports CONNECTING.
        if (stateMachine.isSessionActive) {
            toast(R.string.stop_before_resolution)
            return
        }
        profile = changed
        showOutputChoice()
    }

    override fun onStateChanged(state: StreamingEngine.State, detail: String?) {
        // Engine callbacks may arrive on another thread; all view and field updates are moved to
        // the UI thread.
        runOnUiThread { renderState(state, detail) }
    }

    override fun onAudioLevelChanged(level: Float) {
        // The level is clamped to 0–1 and scaled to the bar's maximum. Example: 0.42 with max 100
        // gives 42, and 1.3 gives 100.
        runOnUiThread { audioLevelBar.progress = (level.coerceIn(0f, 1f) * audioLevelBar.max).toInt() }
    }

    override fun onBitrateChanged(bitrate: Long) {
        runOnUiThread {
            // Written on the UI thread, where liveTick reads it.
            uploadBitrate = bitrate
            // Falls back to 0 when no engine has been fetched.
            val encodeBitrate = engine?.preset?.bitrate?.toLong() ?: 0L
            networkHealthText.setText(
                when (LiveTelemetry.classifyNetwork(bitrate, encodeBitrate)) {
                    LiveTelemetry.NetworkHealth.MEASURING -> R.string.network_measuring
                    LiveTelemetry.NetworkHealth.GOOD -> R.string.network_good
                    LiveTelemetry.NetworkHealth.LIMITED -> R.string.network_limited
                    LiveTelemetry.NetworkHealth.POOR -> R.string.network_poor
                }
            )
            // Both rates are shown in kbps with integer division. Example: 2,345,678 bps shows as
            // 2345.
            networkRatesText.text = getString(R.string.network_rates_format, bitrate / 1_000L, encodeBitrate / 1_000L)
        }
    }

    override fun onReconnectScheduled(attempt: Int, delayMs: Long) {
        runOnUiThread {
            // Stored only for the diagnostics report.
            reconnectAttempt = attempt
            reconnectDelayMs = delayMs
        }
    }

    private fun renderState(state: StreamingEngine.State, detail: String?) {
        // The state machine turns each engine state into the BroadcastState that picks the label.
        statusText.setText(statusTextRes(stateMachine.onEngineState(state)))
        // A null detail keeps lastDetail but still clears the detail text below.
        if (detail != null) lastDetail = detail
        // Only FAILED is mapped to a user-facing error, and its code goes into the session record.
        val error = if (state == StreamingEngine.State.FAILED) BroadcastErrorMapper.fromEngineDetail(detail) else null
        detailText.text = error?.message ?: detail.orEmpty()
        when (state) {
            StreamingEngine.State.LIVE -> {
                sessionReachedLive = true
                sessionTracker.onLive()
                // Removing before posting keeps a repeated LIVE callback from starting a second
                // one-second loop.
                handler.removeCallbacks(liveTick)
                handler.post(liveTick)
            }
            StreamingEngine.State.RECONNECTING -> sessionTracker.onReconnecting()
            StreamingEngine.State.FAILED -> finishSession(SessionEndReason.ERROR, error?.code)
            // READY ends a session only after stopLive. The READY that follows configure leaves
            // the tracker alone.
            StreamingEngine.State.READY -> if (userStopped) {
                finishSession(if (sessionReachedLive) SessionEndReason.USER_STOP else SessionEndReason.CANCELLED, null)
            }
            else -> Unit
        }
    }

    private fun finishSession(reason: SessionEndReason, errorCode: BroadcastErrorCode?) {
        // When the tracker returns null there is no record, so nothing is saved and the history is
        // not redrawn.
        val record = sessionTracker.finish(reason, errorCode) ?: return
        sessionStore.save(record)
        refreshHistory()
    }

    private fun refreshHistory() {
        // Shows the latest stored record, or the "none" text when the store is empty.
        lastSessionText.text = sessionStore.latest()
            ?.let { getString(R.string.last_session_format, sessionSummary(it)) }
            ?: getString(R.string.last_session_none)
        // The panel is rebuilt from scratch on each call, with one TextView per record in the
        // order loadAll returns.
        historyPanel.removeAllViews()
        sessionStore.loadAll().forEach { record ->
            historyPanel.addView(TextView(this).apply { text = sessionSummary(record) })
        }
    }

    /**
     * Example: a record lasting 3,725,000 ms shows a duration of 3725 s, formatted as 1:02:05,
     * next to the short start date-time, end reason and health.
     */
    private fun sessionSummary(record: SessionRecord): String = getString(
        R.string.recent_session_format,
        record.profileName,
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(record.startedAtEpochMs)),
        DateUtils.formatElapsedTime(record.durationMs / 1_000L),
        getString(
            when (record.endReason) {
                SessionEndReason.USER_STOP -> R.string.session_end_user
                SessionEndReason.ERROR -> R.string.session_end_error
                SessionEndReason.CANCELLED -> R.string.session_end_cancelled
            }
        ),
        getString(
            when (SessionReliabilityAssessment.assess(record).status) {
                SessionReliabilityAssessment.Status.STABLE -> R.string.session_health_stable
                SessionReliabilityAssessment.Status.RECOVERED -> R.string.session_health_recovered
                SessionReliabilityAssessment.Status.NETWORK_LIMITED -> R.string.session_health_network_limited
                SessionReliabilityAssessment.Status.NETWORK_POOR -> R.string.session_health_network_poor
                SessionReliabilityAssessment.Status.THERMAL_WARNING -> R.string.session_health_thermal
                SessionReliabilityAssessment.Status.FAILED -> R.string.session_health_failed
                SessionReliabilityAssessment.Status.NOT_LIVE -> R.string.session_health_not_live
            }
        )
    )

    /**
     * Describes the edited profile and the last telemetry seen by this activity; the endpoint is
     * not part of the snapshot.
     */
    private fun copyDiagnostics() {
        val current = editedProfile()
        val preset = current.videoPreset
        val (width, height) = streamedSize(preset)
        val report = DiagnosticsReportBuilder.build(
            DiagnosticsSnapshot(
                appVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
                device = "${Build.MANUFACTURER} ${Build.MODEL}",
                androidVersion = Build.VERSION.RELEASE,
                state = stateMachine.state.name,
                profileName = current.normalizedName(),
                output = "${width}x$height ${preset.fps} fps ${current.orientation.aspectLabel}",
                encodeBitrate = "${preset.bitrate / 1_000} kbps",
                uploadBitrate = "${uploadBitrate / 1_000L} kbps",
                reconnectAttempt = reconnectAttempt,
                reconnectDelayMs = reconnectDelayMs,
                lastSession = sessionStore.latest()?.let(::sessionSummary) ?: getString(R.string.last_session_none),
                detail = lastDetail
            )
        )
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("diagnostics", report))
        // The report goes to the clipboard as plain text labelled "diagnostics".
        toast(R.string.diagnostics_copied)
    }

    private fun showProfile(shown: StreamProfile) {
        // profile is set before setSelection so the spinner listener's id check matches the shown
        // profile.
        profile = shown
        profileNameInput.setText(shown.name)
        endpointInput.setText(shown.endpoint)
        profiles = profileStore.loadAll()
        spinnerAdapter.clear()
        spinnerAdapter.addAll(profiles.map { it.name })
        // If the shown id is not in the stored list, indexOfFirst gives -1, which becomes 0, and
        // the first entry is highlighted.
        profileSpinner.setSelection(profiles.indexOfFirst { it.id == shown.id }.coerceAtLeast(0))
        showDestination(shown.endpoint)
        showOutputChoice()
    }

    private fun showOutputChoice() {
        // The selected label (third) marks the profile's current choice; every other button gets
        // its plain label (second).
        qualityButtons.forEach { (quality, button) ->
            button.first.setText(if (quality == profile.quality) button.third else button.second)
        }
        orientationButtons.forEach { (orientation, button) ->
            button.first.setText(if (orientation == profile.orientation) button.third else button.second)
        }
        broadcastProfileText.text = getString(R.string.broadcast_profile_format, profile.normalizedName(), profile.videoPreset.label)
    }

    private fun showDestination(endpoint: String) {
        // A blank endpoint shows the "not set" text; any other endpoint is shown only in masked
        // form.
        maskedDestinationText.text = if (endpoint.isBlank()) getString(R.string.destination_not_set)
        else getString(R.string.destination_format, LiveTelemetry.maskEndpoint(endpoint))
    }

    /**
     * The name is kept raw and normalized later; the endpoint is trimmed. Quality and orientation
     * come from profile.
     */
    private fun editedProfile(): StreamProfile = profile.copy(
        name = profileNameInput.text.toString(),
        endpoint = endpointInput.text.toString().trim()
    )

    /**
     * Parse errors and a null scheme both end as false. The scheme check ignores case, and a host
     * is required, so an address without a host fails.
     */
    private fun isValidDestination(endpoint: String): Boolean = runCatching {
        val uri = URI(endpoint)
        (uri.scheme.equals("rtmp", true) || uri.scheme.equals("rtmps", true)) && !uri.host.isNullOrBlank()
    }.getOrDefault(false)

    /** A rotation of 90 or 270 streams the preset's size turned on its side. */
    private fun streamedSize(preset: StreamingEngine.VideoPreset): Pair<Int, Int> =
        if (preset.rotation % 180 == 0) preset.width to preset.height else preset.height to preset.width

    /**
     * A missing PowerManager or an unlisted status both become UNKNOWN. The seven known statuses
     * fall into four levels.
     */
    private fun thermalLevel(): SessionThermalLevel = when (getSystemService(PowerManager::class.java)?.currentThermalStatus) {
        PowerManager.THERMAL_STATUS_NONE -> SessionThermalLevel.NORMAL
        PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE -> SessionThermalLevel.WARM
        PowerManager.THERMAL_STATUS_SEVERE -> SessionThermalLevel.HOT
        PowerManager.THERMAL_STATUS_CRITICAL,
        PowerManager.THERMAL_STATUS_EMERGENCY,
        PowerManager.THERMAL_STATUS_SHUTDOWN -> SessionThermalLevel.CRITICAL
        else -> SessionThermalLevel.UNKNOWN
    }

    /**
     * RECONNECTING is shown with the "retrying" text and ERROR with the "failed" text.
     */
    private fun statusTextRes(state: BroadcastState): Int = when (state) {
        BroadcastState.READY -> R.string.status_ready
        BroadcastState.PREPARING -> R.string.status_preparing
        BroadcastState.CONNECTING -> R.string.status_connecting
        BroadcastState.LIVE -> R.string.status_live
        BroadcastState.RECONNECTING -> R.string.status_retrying
        BroadcastState.STOPPING -> R.string.status_stopping
        BroadcastState.ERROR -> R.string.status_failed
    }

    /**
     * Both permissions must be granted; with either one missing, ensureEngine returns null.
     */
    private fun hasMediaPermissions(): Boolean =
        MEDIA_PERMISSIONS.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * True if the system would show a rationale for either permission.
     */
    private fun rationaleAvailable(): Boolean = MEDIA_PERMISSIONS.any { shouldShowRequestPermissionRationale(it) }

    /**
     * Holds only the requested-before flag, in a private file of its own.
     */
    private fun preferences() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun toast(messageRes: Int) = Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()

    /**
     * The request code is matched in onRequestPermissionsResult, and ZOOM_IN_SCALE is the zoom
     * step per repeat.
     */
    private companion object {
        val MEDIA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        const val REQUEST_MEDIA_PERMISSIONS = 1
        const val PREFS_NAME = "main_activity"
        const val KEY_PERMISSIONS_REQUESTED = "media_permissions_requested"
        const val ZOOM_IN_SCALE = 1.1f
    }
}
