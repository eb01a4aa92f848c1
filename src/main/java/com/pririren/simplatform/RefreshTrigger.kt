package com.pririren.simplatform

import androidx.compose.runtime.mutableIntStateOf

/**
 * Bumped by MainActivity on a language change; MainScreenContainer reads it so its texts are
 * rebuilt in the new language.
 */
val refreshTrigger = mutableIntStateOf(0)
