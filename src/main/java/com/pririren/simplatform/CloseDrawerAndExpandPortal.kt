/*
 * Closes the drawer, suspending until that is done, and only then sets the portal state to
 * expanded.
 */
package com.pririren.simplatform

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

suspend fun closeDrawerAndExpandPortal(drawerState: DrawerState, portalState: MutableState<PortalState>) {
    drawerState.close()
    portalState.value = PortalState.EXPANDED
}
