/*
 * Immutable result pairing an error category, a user-facing message and whether retrying makes
 * sense.
 */
package cn.lanmelia.mobilebroadcaster.alpha.product

data class BroadcastError(
    val code: BroadcastErrorCode,
    val message: String,
    val retryable: Boolean
)
