/*
 * Picks the next step for camera and microphone permissions, checking conditions in order. For
 * example, with permissions missing, an earlier request, a user-initiated action and no rationale,
 * the result is OPEN_SETTINGS.
 */
package cn.lanmelia.mobilebroadcaster.alpha.product

object MediaPermissionRecoveryPolicy {
    enum class Decision {
        PREPARE,
        REQUEST,
        SHOW_RECOVERY,
        OPEN_SETTINGS
    }

    fun decide(
        hasAllPermissions: Boolean,
        hasRequestedBefore: Boolean,
        userInitiated: Boolean,
        rationaleAvailable: Boolean
    ): Decision = when {
        hasAllPermissions -> Decision.PREPARE
        !hasRequestedBefore -> Decision.REQUEST
        !userInitiated -> Decision.SHOW_RECOVERY
        rationaleAvailable -> Decision.REQUEST
        else -> Decision.OPEN_SETTINGS
    }
}
