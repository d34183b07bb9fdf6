/*
 * Holds precomputed sizes for one panel: outer and cell dimensions, dial size and placement, bezel
 * footprint, and button column metrics.
 */
package com.example.virtualcockpit

/**
 * Values are plain Floats whose suffix gives the unit, dp or sp.
 */
data class PanelLayout(
    val panelWidthDp: Float,
    val panelHeightDp: Float,
    val cellWidthDp: Float,
    val cellHeightDp: Float,
    val dialSizeDp: Float,
    val dialGapDp: Float,
    val dialOffsetXDp: Float,
    val dialOffsetYDp: Float,
    val bezelFootprintDp: Float,
    val buttonColumnWidthDp: Float,
    val buttonWidthDp: Float,
    val buttonHeightDp: Float,
    val buttonFontSizeSp: Float,
    val buttonSmallFontSizeSp: Float,
    val buttonSpacerDp: Float,
    val buttonGroupSpacerDp: Float,
    val buttonPaddingDp: Float
)
