/*
 * Turns a DiagnosticsSnapshot into a plain-text report with one labelled field per line, then
 * sends the finished text through SecretRedactor.
 */
package cn.lanmelia.mobilebroadcaster.alpha.diagnostics

import cn.lanmelia.mobilebroadcaster.alpha.security.SecretRedactor

object DiagnosticsReportBuilder {
    fun build(snapshot: DiagnosticsSnapshot): String {
        val report = buildString {
            appendLine("Mobile Broadcaster diagnostics")
            appendLine("App: ${snapshot.appVersion}")
            appendLine("Device: ${snapshot.device}")
            appendLine("Android: ${snapshot.androidVersion}")
            appendLine("State: ${snapshot.state}")
            appendLine("Profile: ${snapshot.profileName}")
            appendLine("Output: ${snapshot.output}")
            appendLine("Encode: ${snapshot.encodeBitrate}")
            appendLine("Upload: ${snapshot.uploadBitrate}")
            appendLine("Reconnect: attempt ${snapshot.reconnectAttempt}, delay ${snapshot.reconnectDelayMs} ms")
            appendLine("Last session: ${snapshot.lastSession}")
            // Uses append rather than appendLine, so the report ends without a trailing newline.
            append("Detail: ${snapshot.detail}")
        }
        // Sanitizing the assembled text sends every field, free-form detail included, through one
        // redaction step.
        return SecretRedactor.sanitizeText(report)
    }
}
