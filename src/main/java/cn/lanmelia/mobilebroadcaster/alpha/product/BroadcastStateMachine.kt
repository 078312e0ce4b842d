/*
 * Holds the current product broadcast state, which changes on engine state reports or a user stop.
 * It also reports whether a session is in progress.
 */
package cn.lanmelia.mobilebroadcaster.alpha.product

import cn.lanmelia.mobilebroadcaster.alpha.stream.StreamingEngine

class BroadcastStateMachine {
    var state: BroadcastState = BroadcastState.READY
        private set

    /**
     * IDLE and READY both collapse to READY, and FAILED becomes ERROR; each call replaces the
     * stored state.
     */
    fun onEngineState(engineState: StreamingEngine.State): BroadcastState {
        state = when (engineState) {
            StreamingEngine.State.IDLE,
            StreamingEngine.State.READY -> BroadcastState.READY
            StreamingEngine.State.PREPARING -> BroadcastState.PREPARING
            StreamingEngine.State.CONNECTING -> BroadcastState.CONNECTING
            StreamingEngine.State.LIVE -> BroadcastState.LIVE
            StreamingEngine.State.RECONNECTING -> BroadcastState.RECONNECTING
            StreamingEngine.State.FAILED -> BroadcastState.ERROR
        }
        return state
    }

    /**
     * STOPPING can only be set here, and the next engine report overwrites it.
     */
    fun onUserStop(): BroadcastState {
        state = BroadcastState.STOPPING
        return state
    }

    /**
     * READY, PREPARING and ERROR count as inactive.
     */
    val isSessionActive: Boolean
        get() = state == BroadcastState.CONNECTING || state == BroadcastState.LIVE || state == BroadcastState.RECONNECTING || state == BroadcastState.STOPPING
}
