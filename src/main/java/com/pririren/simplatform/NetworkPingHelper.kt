package com.pririren.simplatform

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkPingHelper {

    private val PING_TARGETS = listOf(
        "8.8.8.8" to 53,
        "1.1.1.1" to 53,
        "77.88.8.8" to 53
    )

    /**
     * The value is TCP connect time in milliseconds to the first reachable target; -1 means every
     * target failed or timed out.
     */
    suspend fun measurePingMs(): Int = withContext(Dispatchers.IO) {
        for ((host, port) in PING_TARGETS) {
            try {
                val start = System.currentTimeMillis()
                // Timeout is 2000 ms per target, so the worst case is about 6 seconds.
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 2000)
                }
                val latency = (System.currentTimeMillis() - start).toInt()
                // A negative gap only occurs if the wall clock moves backwards during the connect,
                // so that sample is discarded and the next target is tried.
                if (latency >= 0) return@withContext latency
            } catch (e: Exception) {
                // Try next target
            }
        }
        -1
    }
}
