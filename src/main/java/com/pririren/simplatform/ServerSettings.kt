package com.pririren.simplatform

import android.content.Context
import java.net.URI

/**
 * The one setting that points every server address of the app (audit, telemetry portal and its
 * profile lookup, update feed, download source, portal page, ping) at another server, e.g. the
 * stand-in in stubs/ on this machine: pref `server_base_url` in PririrenSimPlatformPrefs, such as
 * "http://127.0.0.1:8089". Unset, each address keeps its built-in default.
 */
object ServerSettings {
    const val PREF_KEY = "server_base_url"

    fun baseUrl(context: Context): String? =
        context.getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE)
            .getString(PREF_KEY, null)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** The default address with its scheme, host and port replaced by the setting's; the path stays. */
    fun resolve(context: Context, defaultUrl: String): String {
        val base = baseUrl(context) ?: return defaultUrl
        val uri = URI(defaultUrl)
        return base + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
