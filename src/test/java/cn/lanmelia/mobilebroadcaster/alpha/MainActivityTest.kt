package cn.lanmelia.mobilebroadcaster.alpha

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastErrorMapper
import cn.lanmelia.mobilebroadcaster.alpha.profile.ProfileStore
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetEngine()

    @After
    fun tearDown() = resetEngine()

    private fun startWithPermissions(): MainActivity {
        grantMediaPermissions()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.goLive(endpoint: String) {
        requireViewById<EditText>(R.id.endpointInput).setText(endpoint)
        requireViewById<Button>(R.id.liveButton).performClick()
    }

    @Test
    fun startsWithTheInitialProfileAndReady() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val stored = ProfileStore(app, EndpointStore(app)).loadAll()
        assertEquals(listOf("My Stream"), stored.map { it.name })
        assertEquals("Ready", activity.text(R.id.statusText))
    }

    @Test
    fun goingLiveStreamsToTheServerShowsTelemetryAndStopReturnsToReady() {
        IngestServer().use { server ->
            val activity = startWithPermissions()
            activity.goLive(server.endpoint)

            waitUntil { activity.text(R.id.statusText) == "Live" && server.received.get() > 0 }
            assertEquals("Destination: rtmp://127.0.0.1:${server.endpoint.substringAfter("127.0.0.1:").substringBefore('/')}/live/••••",
                activity.text(R.id.maskedDestinationText))
            assertTrue(shadowOf(app).nextStartedService.component!!.className.endsWith("StreamService"))
            waitUntil { activity.text(R.id.networkHealthText) == "Network: good" }
            assertTrue(activity.text(R.id.networkRatesText).startsWith("Upload "))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(activity.text(R.id.metricsText).startsWith("Live time 00:0"))

            activity.requireViewById<Button>(R.id.stopLiveButton).performClick()
            waitUntil { activity.text(R.id.statusText) == "Ready" }
            assertEquals(StreamingEngine.State.READY, StreamRuntime.engine(app).state)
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
    fun aClosedPortRetriesAfterTheFirstBackoffDelay() {
        val activity = startWithPermissions()
        activity.goLive(closedPortEndpoint())

        waitUntil { activity.text(R.id.statusText) == "Retrying" }
        assertEquals("Retry 1 in 3s", activity.text(R.id.detailText))
    }

    @Test
    fun qualityAndOrientationStayWhileASessionIsActive() {
        val activity = startWithPermissions()
        activity.goLive(closedPortEndpoint())
        waitUntil { activity.text(R.id.statusText) == "Retrying" }

        activity.requireViewById<Button>(R.id.presetLowButton).performClick()
        activity.requireViewById<Button>(R.id.orientationLandscapeButton).performClick()

        assertEquals(app.getString(R.string.stop_before_resolution), ShadowToast.getTextOfLatestToast())
        assertEquals("480p", activity.text(R.id.presetLowButton))
        assertEquals("Landscape", activity.text(R.id.orientationLandscapeButton))
    }
}
