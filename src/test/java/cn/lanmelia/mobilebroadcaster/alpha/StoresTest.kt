/*
 * Checks the stores and helpers that persist or format data: ProfileStore with EndpointStore,
 * SessionStore's capacity and eviction, diagnostics masking, and the crash handler that the
 * application installs. Some tests write raw SharedPreferences keys directly to stand for stale or
 * invalid stored data and check that loading tolerates it.
 */
package cn.lanmelia.mobilebroadcaster.alpha

import android.content.Context
import cn.lanmelia.mobilebroadcaster.alpha.diagnostics.DiagnosticsReportBuilder
import cn.lanmelia.mobilebroadcaster.alpha.diagnostics.DiagnosticsSnapshot
import cn.lanmelia.mobilebroadcaster.alpha.profile.OutputOrientation
import cn.lanmelia.mobilebroadcaster.alpha.profile.ProfileStore
import cn.lanmelia.mobilebroadcaster.alpha.profile.StreamQuality
import cn.lanmelia.mobilebroadcaster.alpha.security.EndpointStore
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionEndReason
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionRecord
import cn.lanmelia.mobilebroadcaster.alpha.session.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun profileStoreSelectsSkipsAndFallsBack() {
        val endpoints = EndpointStore(app)
        val store = ProfileStore(app, endpoints)
        val a = store.create("A")
        val b = store.create("B")
        val c = store.create("C")
        store.save(a.copy(endpoint = "rtmp://host/live/a"))
        store.select(a.id)
        // Deleting the selected profile moves the selection to the next one, b, and also removes
        // a's endpoint from EndpointStore.
        store.delete(a.id)
        assertEquals(b.id, store.loadSelected()?.id)
        assertNull(endpoints.loadForProfile(a.id))
        // An unknown id leaves the current selection as it was.
        store.select("unknown")
        assertEquals(b.id, store.loadSelected()?.id)

        // The order lists an id with no profile, and c gets enum names that don't exist: loadAll
        // skips the ghost and c falls back to HD_720 and PORTRAIT.
        app.getSharedPreferences("stream_profiles_v1", Context.MODE_PRIVATE).edit()
            .putString("profile_order", "${b.id},ghost,${c.id}")
            .putString("profile_${c.id}_quality", "ULTRA")
            .putString("profile_${c.id}_orientation", "DIAGONAL")
            .commit()
        assertEquals(listOf("B", "C"), store.loadAll().map { it.name })
        assertEquals(StreamQuality.HD_720 to OutputOrientation.PORTRAIT, store.load(c.id)!!.let { it.quality to it.orientation })
    }

    @Test
    fun sessionStoreKeepsTheNewestFiftyAndRemovesTheEvicted() {
        val store = SessionStore(app)
        fun record(id: String) = SessionRecord(id, "p", "Studio", 1L, 2L, 720, 1280, 30, 0, true, SessionEndReason.USER_STOP)
        // Saving a again keeps a single entry; loadAll lists newest first, so after a, b, a it
        // returns a then b.
        listOf("a", "b", "a").forEach { store.save(record(it)) }
        assertEquals(listOf("a", "b"), store.loadAll().map { it.id })

        (1..49).forEach { store.save(record("n$it")) }
        assertEquals(50, store.loadAll().size)
        assertEquals("n49", store.latest()?.id)
        val keys = app.getSharedPreferences("stream_sessions_v1", Context.MODE_PRIVATE).all.keys
        assertFalse(keys.any { it.startsWith("session_b_") })
        assertTrue(keys.any { it.startsWith("session_a_") })
    }

    @Test
    fun diagnosticsReportMasksDestinations() {
        val report = DiagnosticsReportBuilder.build(
            DiagnosticsSnapshot(
                "0.1.0", "Maker Model", "15", "ERROR", "Studio", "720x1280 30 fps 9:16", "2500 kbps", "0 kbps",
                2, 5_000L, "none", "Failed to reach rtmp://127.0.0.1/live/secret-key now"
            )
        )
        // The last path segment of the URL inside the detail text is masked, and the key appears
        // nowhere in the report.
        assertTrue(report, report.endsWith("\nDetail: Failed to reach rtmp://127.0.0.1/live/•••• now"))
        assertFalse(report.contains("secret-key"))
    }

    @Test
    fun anUncaughtExceptionWritesTheCrashReportAndReachesThePreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        try {
            var reached: Throwable? = null
            // A handler set before onCreate stands for the previous one, which the application's
            // handler must still call.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> reached = error }
            app.onCreate()
            val error = IllegalStateException("boom")
            // Called directly on the installed handler, with a named thread, so the report's first
            // line can be checked.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("capture"), error)

            val report = File(app.filesDir, BroadcasterApplication.LAST_CRASH_FILE).readText()
            assertTrue(report, report.startsWith("thread=capture\n"))
            assertTrue(report, report.contains("java.lang.IllegalStateException: boom\n\tat "))
            assertSame(error, reached)
        } finally {
            // Restored in finally, so the test's handler never outlives the test.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
