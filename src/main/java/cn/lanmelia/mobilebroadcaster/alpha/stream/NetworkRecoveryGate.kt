/*
 * onLost and onValidated raise the flags, and the connection-lifecycle callbacks clear them; the
 * query methods only read them. A transport restart needs a loss, a later validation, and the
 * expected disconnect to be consumed first.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

/**
 * Decides when a network callback is allowed to affect the live transport.
 */
class NetworkRecoveryGate {
    enum class LossAction {
        IGNORE,
        WAIT_FOR_NETWORK,
        STOP_TRANSPORT,
    }

    private var networkWasLost = false
    private var validatedAfterLoss = false
    private var transportRestartPending = false
    private var expectedDisconnectPending = false

    fun onLost(sessionActive: Boolean, transportActive: Boolean): LossAction {
        if (!sessionActive) return LossAction.IGNORE
        networkWasLost = true
        validatedAfterLoss = false
        transportRestartPending = true
        // STOP_TRANSPORT marks the resulting disconnect as expected. Until
        // consumeExpectedDisconnect clears that mark, shouldRestartTransport stays false.
        return if (transportActive) {
            expectedDisconnectPending = true
            LossAction.STOP_TRANSPORT
        } else {
            LossAction.WAIT_FOR_NETWORK
        }
    }

    fun onValidated(sessionActive: Boolean): Boolean {
        // Validation counts only after a loss, so a validation with nothing lost returns false and
        // changes no state.
        if (!sessionActive || !networkWasLost) return false
        validatedAfterLoss = true
        return true
    }

    fun shouldAccelerateRetry(sessionActive: Boolean): Boolean =
        sessionActive && networkWasLost && validatedAfterLoss

    fun shouldRestartTransport(sessionActive: Boolean): Boolean =
        sessionActive && networkWasLost && validatedAfterLoss && transportRestartPending && !expectedDisconnectPending

    fun consumeExpectedDisconnect(): Boolean {
        if (!expectedDisconnectPending) return false
        expectedDisconnectPending = false
        return true
    }

    fun onTransportRestartStarted() {
        transportRestartPending = false
        networkWasLost = false
        validatedAfterLoss = false
    }

    /**
     * Clears the same three flags as onTransportRestartStarted and onConnectionSuccess. Only reset
     * also drops a pending expected disconnect.
     */
    fun onRecoveryAttemptStarted() {
        networkWasLost = false
        validatedAfterLoss = false
        transportRestartPending = false
    }

    fun onConnectionSuccess() {
        networkWasLost = false
        validatedAfterLoss = false
        transportRestartPending = false
    }

    fun onTerminalFailure() = onConnectionSuccess()

    fun reset() {
        networkWasLost = false
        validatedAfterLoss = false
        transportRestartPending = false
        expectedDisconnectPending = false
    }
}
