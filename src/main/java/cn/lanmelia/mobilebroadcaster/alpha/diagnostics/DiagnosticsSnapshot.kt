/*
 * Holds the values DiagnosticsReportBuilder prints. The strings are preformatted and are inserted
 * as they are before redaction.
 */
package cn.lanmelia.mobilebroadcaster.alpha.diagnostics

data class DiagnosticsSnapshot(
    val appVersion: String,
    val device: String,
    val androidVersion: String,
    val state: String,
    val profileName: String,
    val output: String,
    val encodeBitrate: String,
    val uploadBitrate: String,
    val reconnectAttempt: Int,
    val reconnectDelayMs: Long,
    val lastSession: String,
    val detail: String
)
