/*
 * Saves the contents of a fixed list of SharedPreferences files into an AES-encrypted vault file,
 * and later puts missing entries back from it. backupAll turns every entry into type-tagged JSON,
 * encrypts it with a key derived from installSecret, and writes the same text to each path from
 * getVaultFiles. restoreIfNeeded reads the first non-blank vault among those paths and decrypts it
 * with the install key, or else with the built-in password key. It fills in only absent keys and
 * then calls backupAll to rewrite the vault. All three public entry points lock the same object
 * monitor, so within one process a restore, a backup and secret creation never run at the same
 * time.
 */
package com.pririren.simplatform

import android.content.Context
import android.os.Environment
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object AppVaultBackupManager {
    private const val VAULT_FILENAME = "pririren_app_data_vault.dat"
    private const val SALT = "Pririren_Secured_SimPlatform_Universal_Salt_8891"
    private const val SECRET_FILENAME = "pririren_vault_secret.dat"

    /**
     * Only these preference files are saved and restored; any other preferences file is ignored.
     */
    private val PERSISTENT_PREFS = listOf(
        "PririrenSimPlatformPrefs",
        "pririren_autodl_memory_prefs",
        "pririren_autodl_active_session",
        "pririren_live_speed_graph_prefs",
        "PririrenSimPlatform_TrafficProfiles",
        "PririrenSimPlatform_Isolation",
        "pririren_projects_memory",
        "pririren_portal_api_prefs",
        "PririrenPortal_SavedAccounts",
        "PririrenSimPlatform_Telemetry",
        "Pririren_Activity_Audit_Vault",
        "pririren_privacy_consent_vault"
    )

    /**
     * Candidate paths are checked in a fixed order: filesDir, noBackupFilesDir, two getDir
     * folders, then dataDir if it exists. restoreIfNeeded takes the first readable one, so this
     * order decides which copy wins. Each step has its own try, so a failing location just drops
     * out of the list.
     */
    private fun getVaultFiles(context: Context): List<File> {
        val files = mutableListOf<File>()
        try { files.add(File(context.filesDir, VAULT_FILENAME)) } catch (_: Exception) {}
        try {
            context.noBackupFilesDir?.let { files.add(File(it, VAULT_FILENAME)) }
        } catch (_: Exception) {}
        try {
            // getDir with these names gives private folders inside the app's data directory, not
            // the shared Downloads or Documents folders.
            context.getDir(Environment.DIRECTORY_DOWNLOADS, Context.MODE_PRIVATE)?.let {
                if (!it.exists()) it.mkdirs()
                files.add(File(it, VAULT_FILENAME))
            }
        } catch (_: Exception) {}
        try {
            context.getDir(Environment.DIRECTORY_DOCUMENTS, Context.MODE_PRIVATE)?.let {
                if (!it.exists()) it.mkdirs()
                files.add(File(it, VAULT_FILENAME))
            }
        } catch (_: Exception) {}
        try {
            context.dataDir?.let {
                if (it.exists()) files.add(File(it, VAULT_FILENAME))
            }
        } catch (_: Exception) {}
        return files
    }

    /** A random secret drawn once per install and kept in the app's private folder; the vaults' keys derive from it. */
    @Synchronized
    internal fun installSecret(context: Context): String {
        // If this file is lost, a new secret is drawn on the next call. Vaults written under the
        // old secret then fail both keys in restoreIfNeeded, and nothing is restored.
        val file = File(context.noBackupFilesDir, SECRET_FILENAME)
        if (!file.exists()) file.writeText(Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP))
        return file.readText()
    }

    // The built-in password only opens vaults written before the per-install secret.
    private fun getSecretKey(password: String = "VAULT_PASSWORD_PLACEHOLDER"): SecretKeySpec {
        val passChars = password.toCharArray()
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // The same password always derives the same 256-bit AES key through 1000 PBKDF2 rounds
        // with the fixed salt, so decrypt can rebuild the key without storing it.
        val spec = PBEKeySpec(passChars, SALT.toByteArray(Charsets.UTF_8), 1000, 256)
        val tmp = factory.generateSecret(spec)
        return SecretKeySpec(tmp.encoded, "AES")
    }

    // Output is Base64 of the 16-byte IV followed by the ciphertext.
    private fun encrypt(context: Context, plainText: String): String? {
        try {
            val key = getSecretKey(installSecret(context))
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // A fresh random IV makes identical preferences encrypt to different text each time.
            // The IV is stored unencrypted in front of the ciphertext so decrypt can read it back.
            val ivBytes = ByteArray(16)
            val secureRandom = SecureRandom()
            secureRandom.nextBytes(ivBytes)
            val ivSpec = IvParameterSpec(ivBytes)
            
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            
            val combined = ByteArray(16 + encryptedBytes.size)
            System.arraycopy(ivBytes, 0, combined, 0, 16)
            System.arraycopy(encryptedBytes, 0, combined, 16, encryptedBytes.size)
            
            return Base64.encodeToString(combined, Base64.NO_WRAP)
        } catch (_: Exception) {
            return null
        }
    }

    private fun decrypt(cipherText: String, key: SecretKeySpec): String? {
        try {
            val combined = Base64.decode(cipherText, Base64.NO_WRAP)
            // Fewer than 16 bytes cannot even hold the IV. A wrong key usually fails the padding
            // check and returns null, which lets restoreIfNeeded try its other key.
            if (combined.size < 16) return null
            
            val ivBytes = ByteArray(16)
            System.arraycopy(combined, 0, ivBytes, 0, 16)
            
            // For example, 48 decoded bytes split into 16 IV bytes and 32 ciphertext bytes, which
            // is two AES blocks.
            val encryptedBytes = ByteArray(combined.size - 16)
            System.arraycopy(combined, 16, encryptedBytes, 0, encryptedBytes.size)
            
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val ivSpec = IvParameterSpec(ivBytes)
            
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
            val decryptedBytes = cipher.doFinal(encryptedBytes)
            
            return String(decryptedBytes, Charsets.UTF_8)
        } catch (_: Exception) {
            return null
        }
    }

    @Synchronized
    fun backupAll(context: Context) {
        try {
            val rootJson = JSONObject()
            // "version" and "timestamp" are written, but restoreIfNeeded reads only "prefs".
            rootJson.put("version", 1)
            rootJson.put("timestamp", System.currentTimeMillis())
            
            val prefsJson = JSONObject()
            for (prefFile in PERSISTENT_PREFS) {
                val sp = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE)
                val all = sp.all
                // Empty preference files are left out, so restore skips them through
                // optJSONObject.
                if (all.isNotEmpty()) {
                    val fileJson = JSONObject()
                    for ((key, value) in all) {
                        // Each value becomes {"t": tag, "v": value}, and restoreIfNeeded uses the
                        // tag to pick the putter. Float is stored as a double and turned back into
                        // a float on restore. Values of other types are dropped, and so are
                        // non-String items inside sets.
                        when (value) {
                            is Boolean -> fileJson.put(key, JSONObject().apply { put("t", "b"); put("v", value) })
                            is Int -> fileJson.put(key, JSONObject().apply { put("t", "i"); put("v", value) })
                            is Long -> fileJson.put(key, JSONObject().apply { put("t", "l"); put("v", value) })
                            is Float -> fileJson.put(key, JSONObject().apply { put("t", "f"); put("v", value.toDouble()) })
                            is String -> fileJson.put(key, JSONObject().apply { put("t", "s"); put("v", value) })
                            is Set<*> -> {
                                val arr = JSONArray()
                                for (item in value) if (item is String) arr.put(item)
                                fileJson.put(key, JSONObject().apply { put("t", "set"); put("v", arr) })
                            }
                        }
                    }
                    prefsJson.put(prefFile, fileJson)
                }
            }
            rootJson.put("prefs", prefsJson)
            val plainText = rootJson.toString()
            val encrypted = encrypt(context, plainText) ?: return
            
            // Every location gets the same ciphertext, and a location that throws is skipped
            // without stopping the others.
            for (vFile in getVaultFiles(context)) {
                try {
                    val parent = vFile.parentFile
                    if (parent != null && !parent.exists()) parent.mkdirs()
                    vFile.writeText(encrypted, Charsets.UTF_8)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    // Restores only keys missing from the current preferences, then rewrites the vault.
    @Synchronized
    fun restoreIfNeeded(context: Context) {
        try {
            var encryptedText: String? = null
            // The first existing non-blank file wins, and later copies are never compared with it.
            for (vFile in getVaultFiles(context)) {
                try {
                    if (vFile.exists() && vFile.length() > 0) {
                        val text = vFile.readText(Charsets.UTF_8).trim()
                        if (text.isNotBlank()) {
                            encryptedText = text
                            break
                        }
                    }
                } catch (_: Exception) {}
            }
            
            if (!encryptedText.isNullOrBlank()) {
                // The per-install key is tried first, then the built-in password key. If both
                // fail, the method returns before backupAll, so the old vault stays as it is.
                val plainText = decrypt(encryptedText, getSecretKey(installSecret(context)))
                    ?: decrypt(encryptedText, getSecretKey()) ?: return
                val rootJson = JSONObject(plainText)
                val prefsJson = rootJson.optJSONObject("prefs") ?: return
                
                for (prefFile in PERSISTENT_PREFS) {
                    val fileJson = prefsJson.optJSONObject(prefFile) ?: continue
                    val sp = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE)
                    val editor = sp.edit()
                    val keys = fileJson.keys()
                    var modified = false
                    
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Existing keys keep their current values; for example, a current "lang"
                        // of "en" is not replaced by a vault value of "ru".
                        if (sp.contains(key)) continue
                        
                        val itemObj = fileJson.optJSONObject(key) ?: continue
                        // A missing "v" makes optBoolean, optInt and optLong yield false or 0, and
                        // makes optString yield an empty string.
                        when (itemObj.optString("t")) {
                            "b" -> editor.putBoolean(key, itemObj.optBoolean("v"))
                            "i" -> editor.putInt(key, itemObj.optInt("v"))
                            "l" -> editor.putLong(key, itemObj.optLong("v"))
                            "f" -> editor.putFloat(key, itemObj.optDouble("v").toFloat())
                            "s" -> editor.putString(key, itemObj.optString("v"))
                            "set" -> {
                                val arr = itemObj.optJSONArray("v")
                                if (arr != null) {
                                    val items = mutableSetOf<String>()
                                    for (j in 0 until arr.length()) items.add(arr.getString(j))
                                    editor.putStringSet(key, items)
                                }
                            }
                        }
                        modified = true
                    }
                    // apply writes asynchronously, and the editor is applied only when at least
                    // one key was handled.
                    if (modified) editor.apply()
                }
            }
            // This also runs when no vault was found, so the first launch creates one. A vault
            // that opened only with the built-in password key is rewritten under the install
            // secret.
            backupAll(context)
        } catch (_: Exception) {}
    }
}
