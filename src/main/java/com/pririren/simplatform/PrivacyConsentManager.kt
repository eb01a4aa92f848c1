package com.pririren.simplatform

import android.content.Context

/**
 * The user's privacy choice, kept in prefs `pririren_privacy_consent_vault`: granted (diagnostics
 * and audit may be sent) or declined (offline). Until decided, nothing counts as granted.
 */
object PrivacyConsentManager {
    private const val PREFS_NAME = "pririren_privacy_consent_vault"
    private const val KEY_DECIDED = "consent_decided"
    private const val KEY_GRANTED = "consent_granted"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isConsentGranted(context: Context): Boolean {
        val p = prefs(context)
        return p.getBoolean(KEY_DECIDED, false) && p.getBoolean(KEY_GRANTED, false)
    }

    fun isConsentDecided(context: Context): Boolean = prefs(context).getBoolean(KEY_DECIDED, false)

    fun setConsent(context: Context, granted: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_DECIDED, true)
            .putBoolean(KEY_GRANTED, granted)
            .apply()
    }
}
