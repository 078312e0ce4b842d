/*
 * Runs as a foreground service for the engine from StreamRuntime. onCreate goes to the foreground
 * before anything else, then registers a default-network callback and an engine listener, which
 * onDestroy removes. Engine state changes are posted to the main thread. There they rewrite the
 * notification, and StreamServiceSession decides whether the service stops itself.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import cn.lanmelia.mobilebroadcaster.alpha.R

/**
 * Keeps a broadcast in the foreground while a session runs, hands network loss and validation to
 * the engine, and ends itself when StreamServiceSession says so.
 */
class StreamService : Service(), StreamingEngine.Listener {
    /**
     * Moves listener callbacks to the main thread, so notification updates and shutdown checks run
     * in order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Decides when the service should stop, based on each engine state and whether the engine is
     * still streaming.
     */
    private val session = StreamServiceSession()
    private lateinit var engine: RootEncoderEngine
    private lateinit var notificationManager: NotificationManager
    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Follows the default network. A loss is passed on at once, and each capability change that
     * includes VALIDATED is passed on as well, which can happen more than once per network.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            engine.onNetworkLost()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) engine.onNetworkValidated()
        }
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notification_channel_description) }
        )
        // Called first in onCreate, because a service started with startForegroundService must
        // enter the foreground promptly. The camera and microphone types are combined into one
        // flag.
        startForeground(
            NOTIFICATION_ID,
            notification(R.string.notification_starting),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
        // The engine is obtained after startForeground; the network callback set up next uses this
        // field.
        engine = StreamRuntime.engine(this)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // The listener is added last, so a state change cannot reach onStateChanged before
        // notificationManager is set.
        engine.addListener(this)
    }

    /**
     * The system does not restart the service on its own after its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStateChanged(state: StreamingEngine.State, detail: String?) {
        mainHandler.post {
            // Only these four states change the notification text; any other state leaves the last
            // text in place.
            when (state) {
                StreamingEngine.State.CONNECTING -> R.string.notification_connecting
                StreamingEngine.State.LIVE -> R.string.notification_live
                StreamingEngine.State.RECONNECTING -> R.string.notification_reconnecting
                StreamingEngine.State.FAILED -> R.string.notification_failed
                else -> null
            }?.let { notificationManager.notify(NOTIFICATION_ID, notification(it)) }
            if (session.shouldShutdown(state, engine.isStreaming)) {
                // A failure detaches the notification so the failed message stays visible after
                // the service stops. Any other shutdown removes it.
                stopForeground(if (state == StreamingEngine.State.FAILED) STOP_FOREGROUND_DETACH else STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        // The network callback and engine listener are removed before pending posts are dropped,
        // so neither can trigger more work here.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        engine.removeListener(this)
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun notification(textRes: Int): Notification = Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_broadcast)
        .setContentTitle(getString(R.string.notification_title))
        .setContentText(getString(textRes))
        .setOngoing(textRes != R.string.notification_failed)
        .build()

    private companion object {
        const val CHANNEL_ID = "broadcast"
        // One id is reused throughout, so each notify replaces the foreground notification.
        const val NOTIFICATION_ID = 1
    }
}
