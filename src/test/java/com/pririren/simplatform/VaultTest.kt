package com.pririren.simplatform

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
}
