package com.pririren.simplatform

/**
 * A portal login kept by PortalAccountManager; lastUsedTimestamp orders the saved list.
 */
data class SavedPortalAccount(
    val username: String,
    val password: String,
    val displayName: String,
    val lastUsedTimestamp: Long
)
