package cn.lanmelia.mobilebroadcaster.alpha.security

import cn.lanmelia.mobilebroadcaster.alpha.stream.LiveTelemetry

object SecretRedactor {
    private val ENDPOINT = Regex("rtmps?://\\S+", RegexOption.IGNORE_CASE)

    /**
     * Every rtmp:// or rtmps:// address becomes its masked form; the rest of the text stays.
     */
    fun sanitizeText(text: String): String =
        ENDPOINT.replace(text) { LiveTelemetry.maskEndpoint(it.value) }
}
