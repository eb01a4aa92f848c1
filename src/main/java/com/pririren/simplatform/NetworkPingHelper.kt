package com.pririren.simplatform

import android.content.Context
import java.net.InetSocketAddress
import java.net.URI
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
     * target failed or timed out. With ServerSettings' server set, that server is the one target.
     */
    suspend fun measurePingMs(context: Context): Int = withContext(Dispatchers.IO) {
        val targets = ServerSettings.baseUrl(context)?.let { URI(it) }?.let { listOf(it.host to (it.port.takeIf { p -> p > 0 } ?: 80)) }
            ?: PING_TARGETS
        for ((host, port) in targets) {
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
