package cn.lanmelia.mobilebroadcaster.alpha.stream

import kotlin.math.roundToInt

object ZoomScaleMath {
    fun target(current: Float, min: Float, max: Float, scaleFactor: Float): Float =
        (current * scaleFactor).coerceIn(min, max)

    /**
     * Integer zoom steps: a scale other than 1 moves at least one step its way, so zooming in from
     * 0 (where any product stays 0) still moves.
     */
    fun targetInt(current: Int, min: Int, max: Int, scaleFactor: Float): Int {
        val scaled = (current * scaleFactor).roundToInt()
        val moved = when {
            scaleFactor > 1f && scaled <= current -> current + 1
            scaleFactor < 1f && scaled >= current -> current - 1
            else -> scaled
        }
        return moved.coerceIn(min, max)
    }
}
