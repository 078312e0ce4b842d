/*
 * Helpers shared by the Robolectric tests: resetting the process-wide engine through reflection,
 * granting camera and microphone, polling while the main looper runs, reading view text, and
 * loopback sockets that act as an ingest server or a refused destination.
 */
package cn.lanmelia.mobilebroadcaster.alpha

import android.Manifest
import android.os.Looper
import android.widget.TextView
import cn.lanmelia.mobilebroadcaster.alpha.stream.RootEncoderEngine
import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamRuntime
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** The engine is process-wide, and Robolectric keeps statics between tests: each test starts anew. */
fun resetEngine() {
    // The engine lives in a private static field; stop and release failures are swallowed so the
    // field is always cleared.
    val field = StreamRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as RootEncoderEngine?)?.let { runCatching { it.stop(); it.release() } }
    field.set(null, null)
}

fun grantMediaPermissions() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
}

/** Runs the main looper's due work until the condition holds; background threads run meanwhile. */
fun waitUntil(timeoutMs: Long = 10_000L, condition: () -> Boolean) {
    // The deadline uses real time, not the looper's clock, because the engine's threads run in
    // real time.
    val deadline = System.nanoTime() + timeoutMs * 1_000_000L
    while (System.nanoTime() < deadline) {
        // Runs only the tasks due now; the sleep below lets background threads move on between
        // polls.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20L)
    }
    throw AssertionError("condition not met in $timeoutMs ms")
}

fun MainActivity.text(id: Int): String = requireViewById<TextView>(id).text.toString()

/** An ingest server on 127.0.0.1 that counts the bytes it receives. */
class IngestServer : Closeable {
    // Port 0 takes any free port; binding to loopback keeps the server local.
    private val server = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
    val received = AtomicLong()
    val endpoint = "rtmp://127.0.0.1:${server.localPort}/live/stream-key"

    init {
        // Accepting runs on a daemon thread; close() makes accept throw, which ends the loop
        // through runCatching.
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val socket = server.accept()
                    // One reader per connection counts bytes until the stream ends or fails.
                    thread(isDaemon = true) {
                        runCatching {
                            val buffer = ByteArray(16 * 1024)
                            socket.getInputStream().use { input ->
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    received.addAndGet(read.toLong())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun close() = server.close()
}

/** An endpoint whose port nothing listens on. */
fun closedPortEndpoint(): String = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    .use { "rtmp://127.0.0.1:${it.localPort}/live/stream-key" }
