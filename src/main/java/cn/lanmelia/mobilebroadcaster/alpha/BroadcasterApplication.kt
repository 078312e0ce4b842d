/*
 * Installs a process-wide handler for uncaught exceptions. It writes the crashing thread's name,
 * the epoch-millis time and the stack trace to last_crash.txt in app-private storage, then passes
 * the crash on to whatever handler was installed before.
 */
package cn.lanmelia.mobilebroadcaster.alpha

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class BroadcasterApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Captured before the replacement, so the platform's usual crash handling still runs after
        // the file is written.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val writer = StringWriter()
                throwable.printStackTrace(PrintWriter(writer))
                // writeText overwrites the file, so only the most recent crash is kept.
                File(filesDir, LAST_CRASH_FILE).writeText(
                    buildString {
                        appendLine("thread=${thread.name}")
                        appendLine("time=${System.currentTimeMillis()}")
                        append(writer.toString())
                    }
                )
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            }
        }
    }

    companion object {
        const val LAST_CRASH_FILE = "last_crash.txt"
    }
}
