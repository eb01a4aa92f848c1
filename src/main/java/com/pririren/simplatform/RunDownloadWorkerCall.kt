package com.pririren.simplatform

import okhttp3.Call
import okhttp3.Response

/**
 * Executes the blocking HTTP call from a coroutine.
 */
internal suspend fun runDownloadWorkerCall(call: Call): Response {
    // call.execute() blocks the calling thread despite suspend, so callers must be on an IO
    // dispatcher; cancelling the coroutine does not abort the request.
    return call.execute()
}
