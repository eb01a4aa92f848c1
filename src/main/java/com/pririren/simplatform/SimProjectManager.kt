/*
 * Keeps per-SIM settings in one private SharedPreferences file and checks whether a carrier fits
 * the project chosen for a SIM. Every value sits under a fixed prefix plus the SIM id, so
 * accessors and applyCloudProfile read and write the same entries. Setters trim text and write
 * with apply, so reads see the change at once while the disk write happens later. isNetworkAllowed
 * reads the stored project to decide which carrier names pass.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences

class SimProjectManager(context: Context) {

    /**
     * getInstance passes the application context, so the shared instance holds no shorter-lived
     * context.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Available projects
    companion object {
        private const val PREFS_NAME       = "PririrenSimPlatform_Project"
        const val PROJECT_ANY              = "Any Network"
        const val PROJECT_UCELL            = "Ucell"
        const val PROJECT_UZ_MOBILE        = "Uz Mobile"

        // Display order & labels
        val ALL_PROJECTS = listOf(PROJECT_ANY, PROJECT_UCELL, PROJECT_UZ_MOBILE)

        @Volatile private var INSTANCE: SimProjectManager? = null

        // Double-checked: the second null test inside the lock stops two racing callers from each
        // building an instance.
        fun getInstance(context: Context): SimProjectManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SimProjectManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    // ═══════════════════════════════════════════════════════════════
    // CORE ACCESSORS
    // ═══════════════════════════════════════════════════════════════

    fun getProject(simId: String): String =
        prefs.getString(keyProject(simId), PROJECT_ANY) ?: PROJECT_ANY

    /**
     * The project string is stored as given; isNetworkAllowed lets any value other than the two
     * named projects through.
     */
    fun setProject(simId: String, project: String) {
        prefs.edit().putString(keyProject(simId), project).apply()
    }

    /**
     * Returns an empty string when nothing is stored, as do the other text getters below.
     */
    fun getPrivateKey(simId: String): String =
        prefs.getString(keyPrivateKey(simId), "") ?: ""

    fun setPrivateKey(simId: String, key: String) {
        prefs.edit().putString(keyPrivateKey(simId), key.trim()).apply()
    }

    fun getSimName(simId: String): String =
        prefs.getString(keySimName(simId), "") ?: ""

    fun setSimName(simId: String, name: String) {
        prefs.edit().putString(keySimName(simId), name.trim()).apply()
    }

    fun getTesterName(simId: String): String =
        prefs.getString(keyTesterName(simId), "") ?: ""

    fun setTesterName(simId: String, name: String) {
        prefs.edit().putString(keyTesterName(simId), name.trim()).apply()
    }

    fun getPhoneNumber(simId: String): String =
        prefs.getString(keyPhoneNumber(simId), "") ?: ""

    fun setPhoneNumber(simId: String, phone: String) {
        prefs.edit().putString(keyPhoneNumber(simId), phone.trim()).apply()
    }

    /**
     * Returns 0 when no sync time is stored under this id.
     */
    fun getLastSyncTime(simId: String): Long =
        prefs.getLong(keyLastSync(simId), 0L)

    // ═══════════════════════════════════════════════════════════════
    // CLOUD SYNC INTEGRATION
    // ═══════════════════════════════════════════════════════════════

    /**
     * Apply a SimProfileCloudData result into local prefs, keyed by its private key.
     * Profiles with a blank private key are ignored.
     */
    fun applyCloudProfile(profile: SimProfileCloudData) {
        // The private key doubles as the SIM id here, so the profile lands under keys built from
        // that key; a blank key ends the call with nothing written.
        val simId = profile.privateKey.takeIf { it.isNotBlank() } ?: return
        // All six puts share one editor and are committed by the single apply after the block, so
        // the profile's fields change together in memory.
        prefs.edit().apply {
            putString(keyPrivateKey(simId),   profile.privateKey)
            putString(keySimName(simId),      profile.simName)
            putString(keyTesterName(simId),   profile.testerName)
            putString(keyPhoneNumber(simId),  profile.phoneNumber)
            putString(keyProject(simId),      profile.assignedProject)
            putLong(  keyLastSync(simId),     profile.lastSyncTime)
        }.apply()
    }

    /**
     * Checks if the given carrier name satisfies the selected project routing rules.
     * Returns a Pair: (is_allowed, error_message_if_blocked)
     */
    fun isNetworkAllowed(simId: String, currentCarrier: String, currentNetType: String): Pair<Boolean, String?> {
        val project = getProject(simId)
        // With no restriction every carrier passes and no message is returned.
        if (project == PROJECT_ANY) return true to null
        
        // Lowercasing makes the substring checks case-insensitive, e.g. carrier 'UCELL' becomes
        // 'ucell' and passes under the Ucell project.
        val carrierLower = currentCarrier.lowercase()
        // Ucell matches 'ucell', 'coscom' or operator code 43405
        // Uz Mobile matches 'uzmobile', 'uz mobile', 'uztelecom', 'uzbektelekom' or operator code 43404
        
        return when (project) {
            PROJECT_UCELL -> {
                val isUcell = carrierLower.contains("ucell") || carrierLower.contains("coscom") || carrierLower.contains("43405")
                // When blocked, the second value names the network the SIM is expected on.
                if (isUcell) true to null else false to PROJECT_UCELL
            }
            PROJECT_UZ_MOBILE -> {
                val isUzMob = carrierLower.contains("uzmobile") || carrierLower.contains("uz mobile") || 
                              carrierLower.contains("uztelecom") || carrierLower.contains("uzbektelekom") || 
                              carrierLower.contains("43404")
                if (isUzMob) true to null else false to "Uz Mobile / UzTelecom"
            }
            else -> true to null
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // KEY HELPERS
    // ═══════════════════════════════════════════════════════════════

    private fun keyProject(simId: String)      = "sim_project_$simId"
    /**
     * The SIM id is appended unchanged after each field's own prefix, e.g. id 'abc' gives
     * 'sim_private_key_abc'.
     */
    private fun keyPrivateKey(simId: String)   = "sim_private_key_$simId"
    private fun keySimName(simId: String)      = "sim_name_$simId"
    private fun keyTesterName(simId: String)   = "sim_tester_$simId"
    private fun keyPhoneNumber(simId: String)  = "sim_phone_$simId"
    private fun keyLastSync(simId: String)     = "sim_last_sync_$simId"
}
