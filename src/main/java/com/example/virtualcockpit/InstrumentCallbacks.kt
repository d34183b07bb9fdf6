/*
 * Gathers the instrument panel's event handlers into one immutable value, so a screen can take a
 * single parameter instead of dozens. Each handler defaults to a no-op, so callers pass only the
 * ones they use, and isBetaExpired defaults to returning false.
 */
package com.example.virtualcockpit

/**
 * As a data class it supports copy, so one handler can be replaced with copy(onHelpTap = ...).
 * Equality compares lambdas by reference, so two instances built with fresh lambdas are not equal.
 */
data class InstrumentCallbacks(
    // Speed unit selection
    val onSpeedUnitChange: (Int) -> Unit = {},

    // FDR recording
    val onStartRecording: () -> Unit = {},
    val onStopRecording: () -> Unit = {},
    val onOpenFiles: () -> Unit = {},
    val onChangeFdrFolder: () -> Unit = {},

    // GPS panel callbacks
    val onToggleGpsHeading: () -> Unit = {},
    val onToggleGpsMotion: () -> Unit = {},

    // Kollsman panel callbacks
    val onKollsmanWindowTap: () -> Unit = {},
    val onKollsmanKnobTap: () -> Unit = {},
    val onKollsmanChange: (Float) -> Unit = {},
    val onKollsmanStd: () -> Unit = {},
    val onKollsmanUnitToggle: () -> Unit = {},
    val onKollsmanPopupDismiss: () -> Unit = {},

    // Popup callbacks
    val onMenuTap: () -> Unit = {},
    val onMenuDismiss: () -> Unit = {},
    val onInstructionsTap: () -> Unit = {},
    val onInstructionsDismiss: () -> Unit = {},
    val onTheoryTap: () -> Unit = {},
    val onTheoryDismiss: () -> Unit = {},
    val onHelpTap: () -> Unit = {},
    val onHelpDismiss: () -> Unit = {},
    val onCalibrateTap: () -> Unit = {},
    val onCalibrateDismiss: () -> Unit = {},
    val onCalibrateCal: (Float, Float, Float) -> Unit = { _, _, _ -> },
    val onDataTap: () -> Unit = {},
    val onDataDismiss: () -> Unit = {},
    val onCalStatusTap: () -> Unit = {},
    val onCalStatusDismiss: () -> Unit = {},
    val onCalStatusLongPress: () -> Unit = {},
    val onAboutTap: () -> Unit = {},
    val onAboutDismiss: () -> Unit = {},

    // Beta status check
    val isBetaExpired: () -> Boolean = { false }
)
