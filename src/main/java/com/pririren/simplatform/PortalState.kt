package com.pririren.simplatform

/**
 * The portal overlay: not shown, shrunk to a badge on the Platform page, or covering the pages.
 */
enum class PortalState { HIDDEN, MINIMIZED, EXPANDED }
