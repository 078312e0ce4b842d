// Stand-in for the RootEncoder streaming library, which no registry here serves: a real TCP (or,
// for rtmps, TLS) connection to the destination that carries placeholder media bytes paced at the
// prepared bitrate. No RTMP handshake is made and nothing is encoded.
package com.pedro.library.generic

import com.pedro.common.ConnectChecker
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class StreamClient internal constructor(private val connectChecker: ConnectChecker) {
    private val sent = AtomicLong()
    @Volatile
    private var reTries = 0
    @Volatile
    private var socketTimeoutMs = 5_000L
    @Volatile
    private var url: String? = null
    @Volatile
    private var bitrateBps = 0
    /** The thread of the current connection; a thread that is no longer it reports nothing. */
    @Volatile
    private var transport: Thread? = null
    @Volatile
    private var socket: Socket? = null

    val bytesSend: Long
        get() = sent.get()

    fun setReTries(reTries: Int) {
        this.reTries = reTries
    }

    fun setSocketTimeout(timeoutMs: Long) {
        socketTimeoutMs = timeoutMs
    }

    /** The placeholder media carries no timestamps, so there is nothing to make incremental. */
    fun forceIncrementalTs(enabled: Boolean) {}

    /** Reconnects after the delay while retries remain; false once they are spent. */
    fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
        val target = backupUrl ?: url ?: return false
        if (reTries <= 0) return false
        reTries--
        disconnect()
        connect(target, bitrateBps, delay)
        return true
    }

    internal fun connect(url: String, bitrateBps: Int, delayMs: Long = 0L) {
        this.url = url
        this.bitrateBps = bitrateBps
        val thread = Thread({ run(url, delayMs) }, "stream-transport")
        transport = thread
        thread.start()
    }

    internal fun disconnect() {
        transport = null
        runCatching { socket?.close() }
        socket = null
    }

    private fun run(url: String, delayMs: Long) {
        val self = Thread.currentThread()
        try {
            if (delayMs > 0L) Thread.sleep(delayMs)
            if (transport !== self) return
            connectChecker.onConnectionStarted(url)
            val uri = URI(url)
            val secure = uri.scheme.equals("rtmps", ignoreCase = true)
            val port = if (uri.port > 0) uri.port else if (secure) 443 else 1935
            val timeoutMs = socketTimeoutMs.toInt()
            val plain = Socket()
            socket = plain
            plain.connect(InetSocketAddress(uri.host, port), timeoutMs)
            plain.soTimeout = timeoutMs
            val open = if (secure) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                (factory.createSocket(plain, uri.host, port, true) as SSLSocket).also { it.startHandshake() }
            } else {
                plain
            }
            socket = open
            if (transport !== self) {
                open.close()
                return
            }
            connectChecker.onConnectionSuccess()
            send(open.getOutputStream(), self)
        } catch (e: Exception) {
            if (transport === self) connectChecker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Writes 100 ms of placeholder media per step and reports the bits of each second. */
    private fun send(output: OutputStream, self: Thread) {
        val chunk = ByteArray((bitrateBps / 8 / 10).coerceAtLeast(1))
        var windowStartNs = System.nanoTime()
        var windowBytes = 0L
        var nextNs = windowStartNs
        while (transport === self) {
            output.write(chunk)
            output.flush()
            sent.addAndGet(chunk.size.toLong())
            windowBytes += chunk.size
            val nowNs = System.nanoTime()
            if (nowNs - windowStartNs >= 1_000_000_000L) {
                connectChecker.onNewBitrate(windowBytes * 8)
                windowBytes = 0L
                windowStartNs = nowNs
            }
            nextNs += 100_000_000L
            val waitMs = (nextNs - System.nanoTime()) / 1_000_000L
            if (waitMs > 0L) Thread.sleep(waitMs)
        }
    }
}
