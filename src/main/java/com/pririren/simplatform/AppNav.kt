/*
 * Names the app's top-level navigation destinations.
 */
package com.pririren.simplatform

enum class AppNav {
    Platform,
    AutoDownload,
    Traffic,
    History,
    SimConfig,
    Settings,
    Support
}
