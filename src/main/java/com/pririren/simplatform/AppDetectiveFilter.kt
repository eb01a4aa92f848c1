package com.pririren.simplatform

/**
 * Chooses which apps are listed by their background traffic.
 */
enum class AppDetectiveFilter {
    ALL,           // Вообще все приложения
    BACKGROUND_HOGS, // Только фоновики
    FOREGROUND_ONLY  // Исключаем фоновики
}
