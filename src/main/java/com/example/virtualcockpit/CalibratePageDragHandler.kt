/*
 * Lets the user drag the calibration panel by adding each drag delta to the shared offset states,
 * clamping both axes so the estimated panel stays fully on screen.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

internal class CalibratePageDragHandler(
    private val screenWidthPx: Int,
    private val panelEstWidthPx: Int,
    private val screenHeightPx: Int,
    private val panelEstHeightPx: Int,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Maximum X is screen minus panel width: 1080 − 400 = 680, so 650 plus a 50 px drag clamps
        // to 680. If the estimate exceeds the screen, coerceIn throws on the empty range.
        detectDragGestures { _, dragAmount ->
            offsetX.value = (offsetX.value + dragAmount.x)
                .coerceIn(0f, (screenWidthPx - panelEstWidthPx).toFloat())
            offsetY.value = (offsetY.value + dragAmount.y)
                .coerceIn(0f, (screenHeightPx - panelEstHeightPx).toFloat())
        }
    }
}
