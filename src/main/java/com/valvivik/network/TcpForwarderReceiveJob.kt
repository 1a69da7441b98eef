package com.valvivik.network

/**
 * Runs receiveLoop in the caller's coroutine and returns only when receiveLoop returns.
 */
internal suspend fun TcpForwarder.receiveJob() {
    receiveLoop()
}
