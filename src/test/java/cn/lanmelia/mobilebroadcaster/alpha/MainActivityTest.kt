/*
 * Drives MainActivity under Robolectric from the outside: views are clicked and typed into, and
 * results are read back from view text, toasts, the clipboard, started intents and the
 * process-wide engine that StreamRuntime hands out. Live sessions go to an IngestServer on
 * loopback, and failing ones go to closedPortEndpoint, whose connection is refused. Because the
 * engine runs its own threads, checks poll with waitUntil, which pumps the main looper between
 * tries. resetEngine runs around every test because Robolectric keeps statics, so one test's
 * session would otherwise carry into the next.
 */
package cn.lanmelia.mobilebroadcaster.alpha

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastErrorMapper
import cn.lanmelia.mobilebroadcaster.alpha.profile.OutputOrientation
import cn.lanmelia.mobilebroadcaster.alpha.profile.ProfileStore
import cn.lanmelia.mobilebroadcaster.alpha.profile.StreamQuality
import cn.lanmelia.mobilebroadcaster.alpha.security.EndpointStore
import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamRuntime
import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamingEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetEngine()

    /**
     * Also reset afterwards, so a session that is still running or retrying stops before the next
     * test class shares the process.
     */
    @After
    fun tearDown() = resetEngine()

    /**
     * Permissions are granted before the activity is built; without them the activity asks for
     * permissions instead of preparing the engine, as the permissions test shows.
     */
    private fun startWithPermissions(): MainActivity {
        grantMediaPermissions()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Only types and clicks; it does not wait, so callers poll for the status they expect.
     */
    private fun MainActivity.goLive(endpoint: String) {
        requireViewById<EditText>(R.id.endpointInput).setText(endpoint)
        requireViewById<Button>(R.id.liveButton).performClick()
    }

    @Test
    fun startsWithTheInitialProfileAndReady() {
        // No permissions here, yet the screen still reads Ready and the first launch has stored
        // exactly one profile, "My Stream".
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val stored = ProfileStore(app, EndpointStore(app)).loadAll()
        assertEquals(listOf("My Stream"), stored.map { it.name })
        assertEquals("Ready", activity.text(R.id.statusText))
    }

    @Test
    fun goingLiveStreamsToTheServerShowsTelemetryAndStopReturnsToReady() {
        IngestServer().use { server ->
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                // Every recorded byte is 0x40, so the microphone sees a loud, constant, non-zero
                // signal that drives the level bar above 80.
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    data.fill(0x40, offset, offset + size)
                    return size
                }
            })
            val activity = startWithPermissions()
            activity.goLive(server.endpoint)

            // Waits for both the Live label and bytes really reaching the server, so the telemetry
            // checks that follow see a connected transport.
            waitUntil { activity.text(R.id.statusText) == "Live" && server.received.get() > 0 }
            waitUntil { activity.requireViewById<ProgressBar>(R.id.audioLevelBar).progress > 80 }
            // The expected port comes from the server's own endpoint, and the stream key is
            // replaced by the mask.
            assertEquals("Destination: rtmp://127.0.0.1:${server.endpoint.substringAfter("127.0.0.1:").substringBefore('/')}/live/••••",
                activity.text(R.id.maskedDestinationText))
            // Going live must also ask for the foreground StreamService.
            assertTrue(shadowOf(app).nextStartedService.component!!.className.endsWith("StreamService"))
            waitUntil { activity.text(R.id.networkHealthText) == "Network: good" }
            assertTrue(activity.text(R.id.networkRatesText).startsWith("Upload "))
            // Moves the looper clock three seconds so the live-time ticker has something to show;
            // "00:0" matches any time under ten seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(activity.text(R.id.metricsText).startsWith("Live time 00:0"))

            activity.requireViewById<Button>(R.id.stopLiveButton).performClick()
            waitUntil { activity.text(R.id.statusText) == "Ready" }
            // The engine itself, not only the label, must be back in READY after stop.
            assertEquals(StreamingEngine.State.READY, StreamRuntime.engine(app).state)

            activity.goLive(server.endpoint)
            // Checked right after the second start, before any sample arrives, so telemetry left
            // over from the first session would show here.
            assertEquals("Network: measuring" to "", activity.text(R.id.networkHealthText) to activity.text(R.id.networkRatesText))
            activity.click(R.id.diagnosticsButton)
            val report = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
            // The diagnostics report therefore reads an upload rate of 0 for the new session.
            assertTrue(report.lines().contains("Upload: 0 kbps"))
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun anInvalidDestinationStartsNothing() {
        val activity = startWithPermissions()
        activity.goLive("http://example.invalid/live")

        assertEquals(BroadcastErrorMapper.invalidDestination().message, activity.text(R.id.detailText))
        assertEquals(StreamingEngine.State.READY, StreamRuntime.engine(app).state)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aClosedPortRetriesOnTheBackoffUntilTheRetriesAreSpent() {
        val activity = startWithPermissions()
        activity.goLive(closedPortEndpoint())

        waitUntil { activity.text(R.id.statusText) == "Retrying" }
        // The first retry waits 3 s, the first delay of the reconnect backoff.
        assertEquals("Retry 1 in 3s", activity.text(R.id.detailText))
        waitUntil(30_000L) {
            // Each poll moves the looper clock 30 s, so every backoff timer fires without waiting
            // in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            activity.text(R.id.statusText) == "Failed"
        }
        assertEquals(BroadcastErrorMapper.fromEngineDetail("Connection refused").message, activity.text(R.id.detailText))
        // The history line records the error ending and that the session was never live.
        assertTrue(activity.text(R.id.lastSessionText).endsWith(", error, Never live"))
    }

    @Test
    fun qualityAndOrientationStayWhileASessionIsActive() {
        val activity = startWithPermissions()
        activity.goLive(closedPortEndpoint())
        waitUntil { activity.text(R.id.statusText) == "Retrying" }

        // Both clicks come while a retry is pending; a toast refuses the change and neither label
        // gains the brackets that mark a selected option.
        activity.requireViewById<Button>(R.id.presetLowButton).performClick()
        activity.requireViewById<Button>(R.id.orientationLandscapeButton).performClick()

        assertEquals(app.getString(R.string.stop_before_resolution), ShadowToast.getTextOfLatestToast())
        assertEquals("480p", activity.text(R.id.presetLowButton))
        assertEquals("Landscape", activity.text(R.id.orientationLandscapeButton))
    }

    private fun MainActivity.click(id: Int) = requireViewById<View>(id).performClick()

    /**
     * Down time and event time are the same, at a point inside the view, so ACTION_DOWN followed
     * later by ACTION_UP acts as a press held in between.
     */
    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    @Test
    fun profilesAreCreatedEditedDuplicatedSelectedAndDeleted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.newProfileButton)
        activity.requireViewById<EditText>(R.id.profileNameInput).setText("Studio")
        activity.requireViewById<EditText>(R.id.endpointInput).setText("rtmps://ingest.example/app/key")
        activity.click(R.id.preset1080Button)
        activity.click(R.id.orientationLandscapeButton)
        // A selected preset's label is wrapped in brackets.
        assertEquals("[1080p]", activity.text(R.id.preset1080Button))
        activity.click(R.id.saveProfileButton)
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.duplicateProfileButton)
        assertEquals("Profile duplicated", ShadowToast.getTextOfLatestToast())

        // Ids are cleared so the duplicate can be compared field by field with the profile it was
        // copied from.
        val studio = ProfileStore(app, EndpointStore(app)).loadAll().map { it.copy(id = "") }
        assertEquals(listOf("My Stream", "Studio", "Studio copy"), studio.map { it.name })
        assertEquals(studio[1].copy(name = "Studio copy"), studio[2])
        assertEquals("rtmps://ingest.example/app/key", studio[1].endpoint)
        assertEquals(StreamQuality.FHD_1080 to OutputOrientation.LANDSCAPE, studio[1].quality to studio[1].orientation)

        // The spinner's selection callback is posted, so the looper must idle before the form
        // shows the chosen profile.
        activity.requireViewById<Spinner>(R.id.profileSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Studio", activity.text(R.id.profileNameInput))
        activity.click(R.id.deleteProfileButton)
        assertEquals("Profile deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("My Stream", "Studio copy"), ProfileStore(app, EndpointStore(app)).loadAll().map { it.name })
        // Deleting the selected profile moves the form back to the first one left.
        assertEquals("My Stream", activity.text(R.id.profileNameInput))
    }

    @Test
    fun cameraAndMicrophoneControlsReachTheEngine() {
        val activity = startWithPermissions()
        val engine = StreamRuntime.engine(app)
        val zoomIn = activity.requireViewById<View>(R.id.zoomInButton)
        touch(zoomIn, MotionEvent.ACTION_DOWN)
        // Holding the button for 360 ms repeats the zoom step, so zoom goes well past 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(360))
        touch(zoomIn, MotionEvent.ACTION_UP)
        // A scale of 1 leaves zoom unchanged and returns the current value, which makes it a read.
        val held = engine.zoomByScale(1f)!!
        assertTrue(held > 1.3f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A second later the value is unchanged, so releasing the button stopped the repeat.
        assertEquals(held, engine.zoomByScale(1f))
        activity.click(R.id.zoomResetButton)
        assertEquals(1f, engine.zoomByScale(1f))
        // NaN and zero scales are refused with null instead of being applied.
        assertNull(engine.zoomByScale(Float.NaN))
        assertNull(engine.zoomByScale(0f))

        activity.click(R.id.switchCameraButton)
        // No toast means switching the camera did not report a failure.
        assertNull(ShadowToast.getLatestToast())
        activity.click(R.id.torchButton)
        assertEquals("Torch on", activity.text(R.id.torchButton))
        activity.click(R.id.torchButton)
        assertEquals("Torch", activity.text(R.id.torchButton))
        activity.click(R.id.micButton)
        assertEquals("Mic muted", activity.text(R.id.micButton))
        assertTrue(engine.isMicMuted)
    }

    @Test
    fun permissionsAreRequestedThenRecoveredThroughSettingsThenPrepared() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        // The first launch asks for both permissions in one request, camera first.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        // Both denied: the recovery panel appears and its button leads to the system's app-details
        // page for this package.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.permissionRecoveryPanel).visibility)
        assertEquals("Open app settings", activity.text(R.id.permissionRecoveryButton))
        activity.click(R.id.permissionRecoveryButton)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        grantMediaPermissions()
        // Pausing and resuming after the grant hides the panel and prepares the engine.
        controller.pause().resume()
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.permissionRecoveryPanel).visibility)
        assertEquals("Ready", activity.text(R.id.statusText))
        assertEquals(StreamingEngine.State.READY, StreamRuntime.engine(app).state)
    }

    @Test
    fun aStoppedSessionIsGradedInTheHistory() {
        IngestServer().use { server ->
            val activity = startWithPermissions()
            activity.goLive(server.endpoint)
            waitUntil { activity.text(R.id.statusText) == "Live" }
            // Gives the session a short real live span before stopping; it still shows as 00:00.
            Thread.sleep(100L)
            activity.click(R.id.stopLiveButton)
            waitUntil { activity.text(R.id.statusText) == "Ready" }

            val last = activity.text(R.id.lastSessionText)
            // With no reconnects, the stopped session is graded Stable and becomes the one history
            // row.
            assertTrue(last, last.startsWith("Last session: My Stream, ") && last.endsWith(", 00:00, stopped, Stable"))
            assertEquals(1, activity.requireViewById<LinearLayout>(R.id.historyPanel).childCount)
        }
    }

    @Test
    fun diagnosticsCopiesTheReportToTheClipboard() {
        val activity = startWithPermissions()
        activity.goLive(closedPortEndpoint())
        waitUntil { activity.text(R.id.statusText) == "Retrying" }
        activity.click(R.id.diagnosticsButton)

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The 720x1280 output is HD_720's landscape 1280x720 swapped by its 90 degree rotation.
        listOf("Profile: My Stream", "State: RECONNECTING", "Output: 720x1280 30 fps 9:16", "Detail: Retry 1 in 3s")
            .forEach { assertTrue(report, report.lines().contains(it)) }
        assertEquals("Diagnostics copied", ShadowToast.getTextOfLatestToast())
    }
}
