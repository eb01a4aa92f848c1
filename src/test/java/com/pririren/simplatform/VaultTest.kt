package com.pririren.simplatform

import android.content.Context
import android.os.Environment
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The encrypted vaults that bring back preferences lost with the app's data. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val ctx get() = TestDevice.ctx
    private val portalPrefs get() = ctx.getSharedPreferences("PririrenPortal_SavedAccounts", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        TestDevice.resetPortalAccounts()
    }

    @Test
    fun appVaultRestoresOnlyMissingKeysOfEveryType() {
        TestDevice.prefs.edit().putString("lang", "ru").putBoolean("show_speed", false).putInt("ui_scale_pct", 110)
            .putLong("daily_limit", 5_000_000_000L).putFloat("scale", 1.25f).putStringSet("tabs", setOf("a", "b")).commit()
        PortalAccountManager.getInstance(ctx).saveOrUpdateAccount("alice", "pw1")
        AppVaultBackupManager.backupAll(ctx)

        // Data lost: some keys gone, one changed since the backup, the portal accounts cleared.
        TestDevice.prefs.edit().clear().putBoolean("show_speed", true).commit()
        portalPrefs.edit().clear().commit()
        AppVaultBackupManager.restoreIfNeeded(ctx)

        with(TestDevice.prefs) {
            assertEquals("ru", getString("lang", null))
            assertTrue(getBoolean("show_speed", false))
            assertEquals(110, getInt("ui_scale_pct", 0))
            assertEquals(5_000_000_000L, getLong("daily_limit", 0))
            assertEquals(1.25f, getFloat("scale", 0f))
            assertEquals(setOf("a", "b"), getStringSet("tabs", null))
        }
        assertTrue(portalPrefs.getString("saved_accounts_list", "")!!.contains("alice"))
    }

    @Test
    fun portalVaultRestoresMissingAccountsAndPinButKeepsCurrentAccounts() {
        PortalAccountManager.getInstance(ctx).apply {
            saveOrUpdateAccount("alice", "pw1", "Alice")
            setMasterPin("2468")
        }
        portalPrefs.edit().clear().commit()
        TestDevice.resetPortalAccounts()
        PortalAccountManager.getInstance(ctx).run {
            assertEquals(listOf("alice" to "pw1"), getSavedAccounts().map { it.username to it.password })
            assertTrue(verifyMasterPin("2468"))
            assertFalse(verifyMasterPin("1357"))
            assertTrue(isProtectionEnabled())
        }

        portalPrefs.edit().putString("saved_accounts_list", """[{"username":"bob","password":"pw2"}]""").commit()
        TestDevice.resetPortalAccounts()
        assertEquals(listOf("bob"), PortalAccountManager.getInstance(ctx).getSavedAccounts().map { it.username })
    }

    @Test
    fun vaultsStayInTheAppsOwnFoldersAndOpenOnlyWithThisInstallsSecret() {
        TestDevice.prefs.edit().putString("lang", "ru").commit()
        PortalAccountManager.getInstance(ctx).saveOrUpdateAccount("alice", "pw1")
        AppVaultBackupManager.backupAll(ctx)
        val shared = listOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            Environment.getExternalStorageDirectory(), ctx.getExternalFilesDir(null))
        assertEquals(emptyList<String>(), shared.flatMap { dir -> dir?.list().orEmpty().filter { "vault" in it } })

        // Another install draws another secret: the vaults it finds do not open.
        File(ctx.noBackupFilesDir, "pririren_vault_secret.dat").delete()
        TestDevice.prefs.edit().clear().commit()
        portalPrefs.edit().clear().commit()
        AppVaultBackupManager.restoreIfNeeded(ctx)
        TestDevice.resetPortalAccounts()
        assertNull(TestDevice.prefs.getString("lang", null))
        assertEquals(emptyList<SavedPortalAccount>(), PortalAccountManager.getInstance(ctx).getSavedAccounts())
    }

    @Test
    fun masterPinIsSavedSaltedAndAPinSavedAsPlainSha256StillVerifies() {
        val sha256 = { pin: String -> MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) } }
        val accounts = PortalAccountManager.getInstance(ctx)
        accounts.setMasterPin("2468")
        assertNotEquals(sha256("2468"), portalPrefs.getString("portal_master_pin_hash", null))
        assertTrue(accounts.verifyMasterPin("2468"))
        assertFalse(accounts.verifyMasterPin("2469"))
        portalPrefs.edit().putString("portal_master_pin_hash", sha256("1357")).commit()
        assertTrue(accounts.verifyMasterPin("1357"))
    }
}
