/*
 * Asks for shutdown at once on FAILED. It also asks for shutdown on READY while not streaming, but
 * only after CONNECTING, LIVE or RECONNECTING has been seen; READY before that keeps the service
 * running.
 */
package cn.lanmelia.mobilebroadcaster.alpha.stream

class StreamServiceSession {
    private var streamSessionObserved = false

    fun shouldShutdown(state: StreamingEngine.State, isStreaming: Boolean): Boolean {
        if (
            state == StreamingEngine.State.CONNECTING ||
            state == StreamingEngine.State.LIVE ||
            state == StreamingEngine.State.RECONNECTING
        ) {
            streamSessionObserved = true
        }
        return state == StreamingEngine.State.FAILED ||
            (state == StreamingEngine.State.READY && streamSessionObserved && !isStreaming)
    }
}
