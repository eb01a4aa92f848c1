/*
 * Suspends while the given drawer state closes.
 */
package com.pririren.simplatform

import androidx.compose.material3.DrawerState

suspend fun closeNestedDrawer(drawerState: DrawerState) {
    drawerState.close()
}
