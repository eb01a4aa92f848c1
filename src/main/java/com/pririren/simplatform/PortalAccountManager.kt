/*
 * Keeps saved portal logins, a master PIN hash and two flags for protection and biometrics in one
 * private SharedPreferences file, and mirrors that state into encrypted backup files. Each setter
 * edits prefs and then calls syncToPersistentVault, which bundles the stored values into a JSON
 * wrapper, encrypts it with AES-CBC under a PBKDF2 key, and writes the same text to every path
 * from getVaultFiles. When the singleton is built, checkAndRestoreFromPersistentVault reads the
 * first non-blank backup, decrypts it by trying four key tiers, and copies its values back into
 * prefs. Accounts are stored as one JSON array string and read back newest first.
 */
package com.pririren.simplatform

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so only getInstance builds it, and the restore in init runs once per
 * process.
 */
class PortalAccountManager private constructor(private val appContext: Context) {

    /**
     * Every read and write goes through this one prefs file, which is the live state that the
     * vault files copy.
     */
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // This relies on prefs being declared above, because property initializers and init blocks
        // run in source order, so prefs is ready before the restore reads it.
        checkAndRestoreFromPersistentVault()
    }

    companion object {

        @Volatile
        private var sharedInstance: PortalAccountManager? = null

        fun getInstance(context: Context): PortalAccountManager {
            return sharedInstance ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold on to the
                // caller's Context.
                sharedInstance ?: PortalAccountManager(context.applicationContext).also {
                    sharedInstance = it
                }
            }
        }

        private const val PREFS_NAME = "PririrenPortal_SavedAccounts"
        private const val KEY_ACCOUNTS_JSON = "saved_accounts_list"

        // OS Security & Authentication Controls Keys
        private const val KEY_MASTER_PIN_HASH = "portal_master_pin_hash"
        private const val KEY_PROTECTION_ENABLED = "portal_protection_enabled"
        private const val KEY_BIOMETRICS_ALLOWED = "portal_biometrics_allowed"

        // Persistent backup filenames
        private const val PERSISTENT_VAULT_FILENAME = "pririren_portal_vault.dat"
        private const val LEGACY_VAULT_FILENAME = ".pririren_portal_vault.dat"
        
        // Application salt
        private const val SALT = "SALT_PLACEHOLDER"

        // SHA-256 pin hasher helper; only checks PINs saved before saltedPinHash
        private fun hashPin(pin: String): String {
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            // "%02x" on a negative Byte prints its unsigned form, so -1 becomes "ff".
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(pin.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }

        // PBKDF2 with a random salt per PIN, saved as "salt:hash"
        private fun saltedPinHash(pin: String, salt: String = java.util.UUID.randomUUID().toString()): String {
            // Gives 256 bits, which is 32 bytes or 64 hex digits, from 100,000 iterations. A UUID
            // salt is 36 characters with hyphens but no colon, so the stored value is 36 + 1 + 64
            // = 101 characters, and substringBefore(':') gets the salt back exactly.
            val spec = javax.crypto.spec.PBEKeySpec(pin.toCharArray(), salt.toByteArray(Charsets.UTF_8), 100_000, 256)
            val bytes = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return salt + ":" + bytes.joinToString("") { "%02x".format(it) }
        }
    }

    // -------------------------------------------------------------
    // 1. System Authentication & Biometrics Configs
    // -------------------------------------------------------------

    fun isProtectionEnabled(): Boolean = prefs.getBoolean(KEY_PROTECTION_ENABLED, false)

    fun setProtectionEnabled(value: Boolean) {
        // apply() writes to disk in the background but updates the in-memory map at once, so the
        // sync call that follows already reads the new value.
        prefs.edit().putBoolean(KEY_PROTECTION_ENABLED, value).apply()
        syncToPersistentVault()
    }

    /**
     * Defaults to true when the flag was never written. clearMasterPin writes false explicitly.
     */
    fun isBiometricsAllowed(): Boolean = prefs.getBoolean(KEY_BIOMETRICS_ALLOWED, true)

    fun setBiometricsAllowed(value: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRICS_ALLOWED, value).apply()
        syncToPersistentVault()
    }

    fun hasMasterPin(): Boolean {
        val saved = prefs.getString(KEY_MASTER_PIN_HASH, null)
        // An empty or blank stored string counts as no PIN.
        return !saved.isNullOrBlank()
    }

    fun setMasterPin(pin: String) {
        val hashed = saltedPinHash(pin)
        // Storing the hash and turning protection on share one edit, so both land together.
        prefs.edit()
            .putString(KEY_MASTER_PIN_HASH, hashed)
            .putBoolean(KEY_PROTECTION_ENABLED, true)
            .apply()
        syncToPersistentVault()
    }

    fun clearMasterPin() {
        // Removing the PIN also turns off protection and biometrics, so there is no state where
        // protection is on without a PIN.
        prefs.edit()
            .remove(KEY_MASTER_PIN_HASH)
            .putBoolean(KEY_PROTECTION_ENABLED, false)
            .putBoolean(KEY_BIOMETRICS_ALLOWED, false)
            .apply()
        syncToPersistentVault()
    }

    /**
     * With no stored hash, every PIN is rejected.
     */
    fun verifyMasterPin(pin: String): Boolean {
        val saved = prefs.getString(KEY_MASTER_PIN_HASH, null) ?: return false
        // The format is chosen by the colon. Salted values are "salt:hash", while a plain SHA-256
        // hex string never contains ':'. The salted branch re-derives the hash with the stored
        // salt and compares the full "salt:hash" strings.
        if (':' in saved) return saved == saltedPinHash(pin, saved.substringBefore(':'))
        return saved == hashPin(pin)
    }

    // -------------------------------------------------------------
    // 2. Credential Vault Operations
    // -------------------------------------------------------------

    fun getSavedAccounts(): List<SavedPortalAccount> {
        // A missing key gives an empty list. Bad JSON gives whatever entries were parsed before
        // the exception.
        val json = prefs.getString(KEY_ACCOUNTS_JSON, null) ?: return emptyList()
        val accounts = mutableListOf<SavedPortalAccount>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val username = obj.optString("username", "")
                val password = obj.optString("password", "")
                val displayName = obj.optString("displayName", username)
                // Entries with no lastUsed get the current time, so they sort to the top.
                val lastUsed = obj.optLong("lastUsed", System.currentTimeMillis())
                // Entries with a blank username or password are dropped, and the next
                // persistAccounts rewrites the list without them.
                if (username.isNotBlank() && password.isNotBlank()) {
                    accounts.add(SavedPortalAccount(username, password, displayName.ifBlank { username }, lastUsed))
                }
            }
        } catch (_: Exception) {}
        // Newest first. For example, timestamps 300, 100 and 200 come back in the order 300, 200,
        // 100.
        return accounts.sortedByDescending { it.lastUsedTimestamp }
    }

    fun saveOrUpdateAccount(username: String, password: String, displayName: String = "") {
        // Only the username is trimmed. Usernames that differ only in case or in surrounding
        // spaces count as the same account.
        val trimmedUser = username.trim()
        // The password is kept as typed: spaces in it are part of it.
        if (trimmedUser.isBlank() || password.isBlank()) return

        val current = getSavedAccounts().toMutableList()
        val existingIndex = current.indexOfFirst { it.username.equals(trimmedUser, ignoreCase = true) }
        // A blank display name falls back to the trimmed username.
        val newName = displayName.ifBlank { trimmedUser }
        val updatedAccount = SavedPortalAccount(trimmedUser, password, newName, System.currentTimeMillis())

        if (existingIndex >= 0) {
            // The matched entry is replaced in full, including the new casing of the username, and
            // gets a fresh timestamp, so it sorts first on the next read.
            current[existingIndex] = updatedAccount
        } else {
            // New accounts go to the front, which matches the newest-first order.
            current.add(0, updatedAccount)
        }
        persistAccounts(current)
    }

    fun removeAccount(username: String) {
        val current = getSavedAccounts()
        // Matches ignoring case. If nothing matches, the same list is still rewritten and synced.
        val updated = current.filter { !it.username.equals(username, ignoreCase = true) }
        persistAccounts(updated)
    }

    fun clearAll() {
        // Only the account list is removed, and the PIN and flags stay. The sync that follows
        // stores the accounts as "[]".
        prefs.edit().remove(KEY_ACCOUNTS_JSON).apply()
        syncToPersistentVault()
    }

    /**
     * The key names written here must match the ones getSavedAccounts reads.
     */
    private fun persistAccounts(accounts: List<SavedPortalAccount>) {
        val array = JSONArray()
        for (acc in accounts) {
            val obj = JSONObject()
            obj.put("username", acc.username)
            obj.put("password", acc.password)
            obj.put("displayName", acc.displayName)
            obj.put("lastUsed", acc.lastUsedTimestamp)
            array.put(obj)
        }
        prefs.edit().putString(KEY_ACCOUNTS_JSON, array.toString()).apply()
        syncToPersistentVault()
    }

    // -------------------------------------------------------------
    // 3. Encrypted Persistent Vault Backup
    // -------------------------------------------------------------

    private fun getVaultFiles(): List<File> {
        // Gives up to six candidates, two names in each of three folders. The order matters: the
        // restore uses the first non-blank file in this order, while sync writes to all of them.
        val list = mutableListOf<File>()
        // All copies stay inside the app's private folder.
        // 1. Downloads directory
        try {
            // getDir returns, and creates if needed, a private app folder named after this
            // constant, not the shared Downloads folder.
            val dir = appContext.getDir(Environment.DIRECTORY_DOWNLOADS, Context.MODE_PRIVATE)
            if (dir != null) {
                if (!dir.exists()) dir.mkdirs()
                list.add(File(dir, PERSISTENT_VAULT_FILENAME))
                list.add(File(dir, LEGACY_VAULT_FILENAME))
            }
        } catch (_: Exception) {}

        // 2. Documents directory
        try {
            val dir = appContext.getDir(Environment.DIRECTORY_DOCUMENTS, Context.MODE_PRIVATE)
            if (dir != null) {
                if (!dir.exists()) dir.mkdirs()
                list.add(File(dir, PERSISTENT_VAULT_FILENAME))
                list.add(File(dir, LEGACY_VAULT_FILENAME))
            }
        } catch (_: Exception) {}

        // 3. Root of the app's data
        try {
            // Unlike the getDir folders, this one is not created here. It is only used if it
            // already exists.
            val dir = appContext.dataDir
            if (dir != null && dir.exists()) {
                list.add(File(dir, PERSISTENT_VAULT_FILENAME))
                list.add(File(dir, LEGACY_VAULT_FILENAME))
            }
        } catch (_: Exception) {}

        return list
    }

    /**
     * Tier 0 is the only key used for encrypting. Tiers 1 to 3 are only tried when decrypting.
     */
    private fun getDeviceSecret(tier: Int = 0): String {
        return when (tier) {
            0 -> {
                // V2 tier: the per-install secret
                AppVaultBackupManager.installSecret(appContext)
            }
            1 -> {
                // If ANDROID_ID cannot be read or is null, a fixed fallback string is used in its
                // place.
                val deviceId = try {
                    android.provider.Settings.Secure.getString(appContext.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "DefaultHardwareId"
                } catch (_: Exception) { "DefaultHardwareId" }
                "$deviceId#CREDENTIAL_KEY_PLACEHOLDER#${android.os.Build.MANUFACTURER}#${android.os.Build.MODEL}"
            }
            2 -> {
                val deviceId = try {
                    android.provider.Settings.Secure.getString(appContext.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "DefaultHardwareId"
                } catch (_: Exception) { "DefaultHardwareId" }
                "$deviceId#CREDENTIAL_KEY_PLACEHOLDER"
            }
            else -> {
                // Static tier
                "CREDENTIAL_KEY_PLACEHOLDER#SALT_PLACEHOLDER"
            }
        }
    }

    /**
     * Returns null if anything fails, and the sync then writes no files.
     */
    private fun encryptData(plainText: String): String? {
        return try {
            val passwordString = getDeviceSecret(0) // Encrypt only using the V2 tier
            val factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            // The AES key is derived with PBKDF2-HMAC-SHA1, 1000 iterations, a 256-bit output and
            // the fixed SALT.
            val spec = javax.crypto.spec.PBEKeySpec(passwordString.toCharArray(), SALT.toByteArray(), 1000, 256)
            val keyBytes = factory.generateSecret(spec).encoded
            val key = javax.crypto.spec.SecretKeySpec(keyBytes, "AES")

            val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
            // A fresh random 16-byte IV is made for each call, so encrypting the same wrapper
            // twice gives different output.
            val iv = ByteArray(16)
            java.security.SecureRandom().nextBytes(iv)
            val ivSpec = javax.crypto.spec.IvParameterSpec(iv)
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, ivSpec)
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

            // The layout is the IV followed by the ciphertext. For example, 100 bytes of plaintext
            // pad to 112, the combined array is 128 bytes, and NO_WRAP Base64 of that is 172
            // characters on a single line.
            val combined = ByteArray(iv.size + encrypted.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encrypted, 0, combined, iv.size, encrypted.size)
            android.util.Base64.encodeToString(combined, android.util.Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    private fun decryptData(cipherText: String): String? {
        val combined = try {
            android.util.Base64.decode(cipherText, android.util.Base64.NO_WRAP)
        } catch (_: Exception) {
            return null
        }
        // Anything shorter than the 16-byte IV cannot be split and is rejected.
        if (combined.size < 16) return null

        val iv = ByteArray(16)
        System.arraycopy(combined, 0, iv, 0, 16)
        val encrypted = ByteArray(combined.size - 16)
        System.arraycopy(combined, 16, encrypted, 0, encrypted.size)

        // Try decoding with each key tier in turn
        for (tier in 0..3) {
            try {
                val passwordString = getDeviceSecret(tier)
                val factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                val spec = javax.crypto.spec.PBEKeySpec(passwordString.toCharArray(), SALT.toByteArray(), 1000, 256)
                val keyBytes = factory.generateSecret(spec).encoded
                val key = javax.crypto.spec.SecretKeySpec(keyBytes, "AES")

                val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
                val ivSpec = javax.crypto.spec.IvParameterSpec(iv)
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec)
                val decrypted = cipher.doFinal(encrypted)

                val result = String(decrypted, Charsets.UTF_8)
                // Every wrapper written by syncToPersistentVault contains a "version" key.
                if (result.contains("\"version\"")) {
                    return result
                }
            } catch (_: Exception) {
                // Try next security tier
            }
        }
        return null
    }

    /**
     * Catches every error, so callers get no sign of failure, and a failing file does not stop the
     * others from being written.
     */
    fun syncToPersistentVault() {
        try {
            val accountsJson = prefs.getString(KEY_ACCOUNTS_JSON, null)
            val pinHash = prefs.getString(KEY_MASTER_PIN_HASH, null)
            val isProtected = prefs.getBoolean(KEY_PROTECTION_ENABLED, false)
            val biometrics = prefs.getBoolean(KEY_BIOMETRICS_ALLOWED, true)

            val wrapper = JSONObject()
            wrapper.put("version", 1)
            // The accounts are stored as a JSON string inside the wrapper, not as a nested array,
            // and the restore reads them back with optString.
            wrapper.put("accounts", accountsJson ?: "[]")
            wrapper.put("pinHash", pinHash ?: "")
            wrapper.put("protection", isProtected)
            wrapper.put("biometrics", biometrics)

            val encrypted = encryptData(wrapper.toString())
            if (encrypted != null) {
                for (file in getVaultFiles()) {
                    try {
                        val parent = file.parentFile
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs()
                        }
                        file.writeText(encrypted, Charsets.UTF_8)
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Accounts are restored only when prefs have none. A non-blank PIN hash in the backup
     * overwrites the current one, and both flags are always overwritten from the backup.
     */
    fun checkAndRestoreFromPersistentVault() {
        try {
            val currentAccountsJson = prefs.getString(KEY_ACCOUNTS_JSON, null)
            val isPrefsEmpty = currentAccountsJson.isNullOrBlank()

            // Read encrypted text from any of the private Downloads, Documents, or Root paths
            var encrypted: String? = null
            for (file in getVaultFiles()) {
                try {
                    if (file.exists() && file.length() > 0) {
                        // The loop stops at the first file that yields non-blank text, so a later
                        // copy is never read, even if the chosen one fails to decrypt.
                        val text = file.readText(Charsets.UTF_8).trim()
                        if (text.isNotBlank()) {
                            encrypted = text
                            break
                        }
                    }
                } catch (_: Exception) {}
            }

            if (!encrypted.isNullOrBlank()) {
                // If no tier can decrypt the backup, nothing is changed and no files are
                // rewritten.
                val decrypted = decryptData(encrypted) ?: return
                val wrapper = JSONObject(decrypted)

                val backupAccountsJson = wrapper.optString("accounts", "")
                val backupPinHash = wrapper.optString("pinHash", "")
                val backupProtection = wrapper.optBoolean("protection", false)
                val backupBiometrics = wrapper.optBoolean("biometrics", true)

                // Restore accounts if prefs are missing
                val editor = prefs.edit()
                if (isPrefsEmpty && backupAccountsJson.isNotBlank() && backupAccountsJson != "[]") {
                    editor.putString(KEY_ACCOUNTS_JSON, backupAccountsJson)
                }
                if (backupPinHash.isNotBlank()) {
                    editor.putString(KEY_MASTER_PIN_HASH, backupPinHash)
                }
                editor.putBoolean(KEY_PROTECTION_ENABLED, backupProtection)
                editor.putBoolean(KEY_BIOMETRICS_ALLOWED, backupBiometrics)
                editor.apply()

                // Rewrites every copy with the tier-0 key, so a backup decrypted with an older
                // tier is stored again under tier 0.
                syncToPersistentVault() // Ensure redundant backups are identical
            } else if (!isPrefsEmpty) {
                // SharedPreferences exist but persistent vaults are missing, so write the backups
                syncToPersistentVault()
            }
        } catch (_: Exception) {}
    }
}
