/*
 * Tests that a streaming foreground service, run under Robolectric, follows the shared engine's
 * session from start to stop and passes network changes to that engine. One engine from
 * StreamRuntime is driven against a local IngestServer, and the test checks the notification text
 * the service shows at each stage. It then triggers the service's registered network callback to
 * force a reconnect. After a normal stop, it checks that the service stops itself and cleans up. A
 * second service is then sent a FAILED state to check what it leaves behind. resetEngine runs
 * before and after so no engine state carries between tests.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import cn.lanmelia.mobilebroadcaster.alpha.IngestServer
import cn.lanmelia.mobilebroadcaster.alpha.resetEngine
import cn.lanmelia.mobilebroadcaster.alpha.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StreamServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetEngine()

    @After
    fun tearDown() = resetEngine()

    @Test
    fun theServiceFollowsTheSessionAndHandsNetworkChangesToTheEngine() {
        IngestServer().use { server ->
            val engine = StreamRuntime.engine(app)
            engine.configure(StreamingEngine.VideoPreset.HD_720)
            val controller = Robolectric.buildService(StreamService::class.java).create()
            val service = shadowOf(controller.get())
            // Runs the work posted to the main looper while the service was created, before its
            // first notification is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(service.isStoppedBySelf)
            assertEquals("Starting", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

            engine.start(server.endpoint)
            waitUntil { engine.state == StreamingEngine.State.LIVE }
            val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            waitUntil { shadowOf(notifications).allNotifications.last().extras.getString(Notification.EXTRA_TEXT) == "Live" }

            val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            // single() fails unless the service registered exactly one network callback.
            val callback = connectivity.networkCallbacks.single()
            val network = ShadowNetwork.newInstance(1)
            val states = CopyOnWriteArrayList<StreamingEngine.State>()
            engine.addListener(object : StreamingEngine.Listener {
                override fun onStateChanged(state: StreamingEngine.State, detail: String?) {
                    states += state
                }
            })
            callback.onLost(network)
            // This is checked right after onLost with no wait, so the test expects the engine's
            // state to change on the calling thread.
            assertEquals(StreamingEngine.State.RECONNECTING, engine.state)
            val validated = ShadowNetworkCapabilities.newInstance()
            shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            callback.onCapabilitiesChanged(network, validated)
            // Moves the main looper's clock forward by 750 ms, so main-thread work posted with a
            // delay up to that length runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
            waitUntil { engine.state == StreamingEngine.State.LIVE }
            assertEquals(
                listOf(StreamingEngine.State.RECONNECTING, StreamingEngine.State.CONNECTING),
                states.drop(1).distinct().take(2)
            )
            assertFalse(service.isStoppedBySelf)

            engine.stop()
            waitUntil { service.isStoppedBySelf }
            controller.destroy()
            // Destroying the service must unregister its network callback and remove its
            // notifications.
            assertTrue(connectivity.networkCallbacks.isEmpty())
            assertTrue(shadowOf(notifications).allNotifications.isEmpty())

            val failed = Robolectric.buildService(StreamService::class.java).create()
            failed.get().onStateChanged(StreamingEngine.State.FAILED, "Connection refused")
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shadowOf(failed.get()).isStoppedBySelf)
            // After the earlier cleanup, the failed service must leave exactly one notification: a
            // non-ongoing one the user can dismiss.
            val left = shadowOf(notifications).allNotifications.single()
            assertEquals("Broadcast failed", left.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(0, left.flags and Notification.FLAG_ONGOING_EVENT)
        }
    }
}
