/*
 * Unit tests for two pure rules: BroadcastErrorMapper turning engine detail strings into codes and
 * retryability, and MediaPermissionRecoveryPolicy choosing what to do about camera and microphone
 * permissions.
 */
package cn.lanmelia.mobilebroadcaster.alpha.product

import cn.lanmelia.mobilebroadcaster.alpha.product.MediaPermissionRecoveryPolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProductRulesTest {
    @Test
    fun broadcastErrorMapperTakesTheFirstMatch() {
        fun code(detail: String?) = BroadcastErrorMapper.fromEngineDetail(detail).code
        assertEquals(BroadcastErrorCode.AUTHENTICATION, code("Auth timeout"))
        assertEquals(BroadcastErrorCode.TLS, code("SSL handshake failed"))
        assertEquals(BroadcastErrorCode.CAMERA_OR_ENCODER, code("Camera/encoder cannot prepare 720p"))
        assertEquals(BroadcastErrorCode.NETWORK_UNAVAILABLE, code("Disconnected"))
        assertEquals(BroadcastErrorCode.SERVER_UNREACHABLE, code("Connection refused"))
        assertEquals(BroadcastErrorCode.UNKNOWN, code(null))
        // An authentication failure is not retryable, while a missing detail maps to UNKNOWN and
        // stays retryable.
        assertFalse(BroadcastErrorMapper.fromEngineDetail("Authentication rejected").retryable)
        assertTrue(BroadcastErrorMapper.fromEngineDetail(null).retryable)
    }

    @Test
    fun mediaPermissionRecoveryPolicyDecidesInOrder() {
        fun decide(granted: Boolean, requested: Boolean, user: Boolean, rationale: Boolean) =
            MediaPermissionRecoveryPolicy.decide(granted, requested, user, rationale)
        // Granted wins whatever the other flags are; never requested means request; requested with
        // user false and rationale shown means the recovery panel; user with rationale asks again;
        // user without rationale sends to settings.
        assertEquals(Decision.PREPARE, decide(granted = true, requested = true, user = true, rationale = false))
        assertEquals(Decision.REQUEST, decide(granted = false, requested = false, user = false, rationale = false))
        assertEquals(Decision.SHOW_RECOVERY, decide(granted = false, requested = true, user = false, rationale = true))
        assertEquals(Decision.REQUEST, decide(granted = false, requested = true, user = true, rationale = true))
        assertEquals(Decision.OPEN_SETTINGS, decide(granted = false, requested = true, user = true, rationale = false))
    }
}
