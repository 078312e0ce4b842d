// Stand-in for the RootEncoder streaming library, which no registry here serves: the callbacks
// that the stand-in transport in com.pedro.library.generic reports to.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
