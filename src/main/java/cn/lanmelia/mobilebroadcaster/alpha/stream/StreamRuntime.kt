package cn.lanmelia.mobilebroadcaster.alpha.stream

import android.content.Context

/**
 * Process-scoped owner for the one [RootEncoderEngine]. All callers resolve
 * the same instance through [engine].
 */
object StreamRuntime {
    @Volatile
    private var instance: RootEncoderEngine? = null

    /**
     * Double-checked locking. Only the application context is held, so the shared engine keeps no
     * activity alive.
     */
    fun engine(context: Context): RootEncoderEngine =
        instance ?: synchronized(this) {
            instance ?: RootEncoderEngine(context.applicationContext).also { instance = it }
        }
}
