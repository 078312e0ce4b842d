/*
 * Ways a session can end; the assessment maps ERROR to FAILED once live.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

enum class SessionEndReason {
    USER_STOP,
    ERROR,
    CANCELLED
}
