/*
 * Classifies a finished session record into one reliability status, plus the network percentages
 * behind it. assess clamps the live and network durations, turns them into whole percentages of
 * live time, and then takes the first status that matches in severity order.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

object SessionReliabilityAssessment {
    /**
     * The combined limited-plus-poor share of live time at which NETWORK_LIMITED applies.
     */
    private const val DEGRADED_NETWORK_PERCENT = 25
    /**
     * The poor-only share that triggers NETWORK_POOR, which is tested before the combined
     * threshold.
     */
    private const val POOR_NETWORK_PERCENT = 10

    data class Result(
        val status: Status,
        val degradedNetworkPercent: Int,
        val poorNetworkPercent: Int,
        val reconnectCount: Int
    )

    enum class Status {
        STABLE,
        RECOVERED,
        NETWORK_LIMITED,
        NETWORK_POOR,
        THERMAL_WARNING,
        FAILED,
        NOT_LIVE
    }

    fun assess(record: SessionRecord): Result {
        val liveDuration = record.liveDurationMs.coerceAtLeast(0L)
        val limitedDuration =
            record.limitedNetworkDurationMs.coerceIn(0L, liveDuration)
        val poorDuration = record.poorNetworkDurationMs.coerceIn(0L, liveDuration)
        // The sum is capped, so live 10000, limited 7000 and poor 5000 give 10000, or 100%.
        val degradedDuration = (limitedDuration + poorDuration).coerceAtMost(liveDuration)
        val degradedPercent = degradedDuration.percentOf(liveDuration)
        val poorPercent = poorDuration.percentOf(liveDuration)
        // Checks are ordered by severity; the first match wins.
        val status = when {
            // A record with no positive live time is NOT_LIVE even if it ended with ERROR.
            !record.reachedLive || liveDuration <= 0L -> {
                Status.NOT_LIVE
            }
            record.endReason == SessionEndReason.ERROR -> Status.FAILED
            record.peakThermalLevel == SessionThermalLevel.HOT ||
                record.peakThermalLevel == SessionThermalLevel.CRITICAL -> {
                Status.THERMAL_WARNING
            }
            poorPercent >= POOR_NETWORK_PERCENT -> Status.NETWORK_POOR
            degradedPercent >= DEGRADED_NETWORK_PERCENT -> Status.NETWORK_LIMITED
            record.reconnectCount > 0 -> Status.RECOVERED
            else -> Status.STABLE
        }
        return Result(
            status = status,
            degradedNetworkPercent = degradedPercent,
            poorNetworkPercent = poorPercent,
            reconnectCount = record.reconnectCount
        )
    }

    // Whole-number share of [total] clamped to 0..100; 0 when total is not positive.
    private fun Long.percentOf(total: Long): Int {
        if (total <= 0L) return 0
        // Integer division truncates, so 2499 out of 10000 gives 24 and stays below the 25
        // threshold.
        return ((this * 100L) / total).toInt().coerceIn(0, 100)
    }
}
