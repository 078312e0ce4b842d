/*
 * Stateless helpers that rate upload against encoder bitrate, hide the last path segment of an
 * endpoint, and meter 16-bit little-endian PCM.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

import java.net.URI
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

object LiveTelemetry {
    enum class NetworkHealth { MEASURING, GOOD, LIMITED, POOR }

    fun classifyNetwork(uploadBitsPerSecond: Long, encodeBitsPerSecond: Long): NetworkHealth {
        if (uploadBitsPerSecond <= 0L || encodeBitsPerSecond <= 0L) return NetworkHealth.MEASURING
        // A 3 Mbps upload over a 4 Mbps encode gives 0.75, which is GOOD; 2 Mbps gives 0.5, which
        // is LIMITED. A non-positive rate on either side means not measured yet.
        val ratio = uploadBitsPerSecond.toDouble() / encodeBitsPerSecond.toDouble()
        return when {
            ratio >= 0.75 -> NetworkHealth.GOOD
            ratio >= 0.45 -> NetworkHealth.LIMITED
            else -> NetworkHealth.POOR
        }
    }

    fun maskEndpoint(raw: String): String {
        if (raw.isBlank()) return "—"
        return try {
            val uri = URI(raw)
            val scheme = uri.scheme ?: return "RTMP destination"
            val authority = uri.rawAuthority ?: return "$scheme://••••"
            // Only the last non-blank segment is masked, so the path /live/abc shows as
            // /live/••••. A URI with no scheme, or one that fails to parse, gets the generic
            // label.
            val segments = (uri.rawPath ?: "").split('/').filter { it.isNotBlank() }
            val path = when {
                segments.isEmpty() -> "/••••"
                segments.size == 1 -> "/••••"
                else -> "/" + segments.dropLast(1).joinToString("/") + "/••••"
            }
            "$scheme://$authority$path"
        } catch (_: Exception) {
            "RTMP destination"
        }
    }

    fun audioLevelFromPcm16Le(buffer: ByteArray): Float {
        if (buffer.size < 2) return 0f
        var sumSquares = 0.0
        var count = 0
        var index = 0
        while (index + 1 < buffer.size) {
            val low = buffer[index].toInt() and 0xff
            val high = buffer[index + 1].toInt()
            val sample = ((high shl 8) or low).toShort().toInt()
            sumSquares += sample.toDouble() * sample
            count++
            index += 4 // reads every other 16-bit sample
        }
        if (count == 0) return 0f
        // RMS is taken as a fraction of full scale, then mapped so that -60 dB gives 0 and 0 dB
        // gives 1. An RMS of 0.1 is -20 dB, which gives about 0.67.
        val rms = sqrt(sumSquares / count) / 32768.0
        if (rms <= 0.00001) return 0f
        val db = 20.0 * log10(max(rms, 0.00001))
        return ((db + 60.0) / 60.0).coerceIn(0.0, 1.0).toFloat()
    }
}
