/*
 * Built by ReconnectPolicy.nextRetry; attempt counts from 1.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

data class RetryPlan(
    val attempt: Int,
    val delayMs: Long,
)
