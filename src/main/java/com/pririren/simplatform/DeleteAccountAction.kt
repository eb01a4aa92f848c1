/*
 * Records the account the user picked for deletion in shared state, without deleting anything
 * itself.
 */
package com.pririren.simplatform

import androidx.compose.runtime.MutableState

class DeleteAccountAction(
    private val acc: SavedPortalAccount,
    private val accountToDelete: MutableState<SavedPortalAccount?>
) : () -> Unit {
    override fun invoke() {
        accountToDelete.value = acc
    }
}
