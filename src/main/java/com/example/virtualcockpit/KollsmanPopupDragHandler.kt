/*
 * Moves a popup by drag deltas and writes the new position into two MutableState values owned by
 * the caller, so whatever reads them recomposes at the new spot. The position is clamped so that
 * the panel's estimated size stays inside the screen, measured in pixels.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class KollsmanPopupDragHandler(
  private val screenWidthPx: Int,
  private val panelEstWidthPx: Int,
  private val screenHeightPx: Int,
  private val panelEstHeightPx: Int,
  private val offsetXDelegate: MutableState<Float>,
  private val offsetYDelegate: MutableState<Float>,
) : PointerInputEventHandler {
  /**
   * Reads and writes pass through the shared state objects, so updates made here are seen by the
   * caller.
   */
  private var offsetX by offsetXDelegate

  private var offsetY by offsetYDelegate

  override suspend fun PointerInputScope.invoke() {
    // Keep the popup within the screen bounds while it is dragged.
    detectDragGestures(onDrag = { _, dragAmount ->
      offsetX =
          (offsetX + dragAmount.x).coerceIn(
              0f,
              (screenWidthPx - panelEstWidthPx).toFloat(),
          )
      offsetY =
          (offsetY + dragAmount.y).coerceIn(
              0f,
              (screenHeightPx - panelEstHeightPx).toFloat(),
          )
    })
  }
}
