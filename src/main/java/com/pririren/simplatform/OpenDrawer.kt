/*
 * Suspends until the given drawer has opened.
 */
package com.pririren.simplatform

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
