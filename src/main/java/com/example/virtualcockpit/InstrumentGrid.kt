/*
 * Lays out eight instruments in a four-column, two-row grid that fills a BoxWithConstraints,
 * sizing everything from the box's current maximum width and height. Each composition derives cell
 * sizes and one square dial size. It packs them with the button metrics given to the constructor
 * into a PanelLayout. Each instrument cell is then placed centred inside its own grid cell by
 * absolute offset, and the shared state and callbacks go to the cell factories.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlin.math.min

internal class InstrumentGrid(
    private val btnColWidth: Float,
    private val btnWidth: Float,
    private val btnHeight: Float,
    private val btnFontSize: Float,
    private val btnSmallFontSize: Float,
    private val btnSpacer: Float,
    private val btnGroupSpacer: Float,
    private val btnPadding: Float,
    private val state: InstrumentState,
    private val callbacks: InstrumentCallbacks,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(boxScope: BoxWithConstraintsScope) {
    // Scale dial size to fill a 4×2 grid with a little spacing between dials.
    val panelWidthDp = boxScope.maxWidth.value
    val panelHeightDp = boxScope.maxHeight.value
    // For an 800×400 dp panel, each cell is 200×200 dp, each footprint is about 181.8 dp, and the
    // dial is the smaller footprint, about 181.8 dp. Dividing by 1.1 leaves the spacing between
    // dials.
    val cellW = panelWidthDp / 4f
    val cellH = panelHeightDp / 2f
    val footprintW = cellW / 1.1f
    val footprintH = cellH / 1.1f
    val dialSize = min(footprintW, footprintH)
    val layout = PanelLayout(
        panelWidthDp,
        panelHeightDp,
        cellW,
        cellH,
        dialSize,
        dialSize * 0.1f,
        0f,
        0f,
        bezelFootprintDp(dialSize),
        btnColWidth,
        btnWidth,
        btnHeight,
        btnFontSize,
        btnSmallFontSize,
        btnSpacer,
        btnGroupSpacer,
        btnPadding,
    )

    // A zero-sized box would give a dial size of 0, so the size is held at a minimum of 1.
    val size = layout.dialSizeDp.toInt().coerceAtLeast(1)
    androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize()) {
      // The first index is the column (0–3) and the second is the row (0–1).
      gridInstrument(layout, 0, 0, airspeedCell(size, state))
      gridInstrument(layout, 1, 0, attitudeCell(size, state))
      gridInstrument(layout, 2, 0, altimeterCell(size, callbacks, state))
      gridInstrument(layout, 3, 0, gMeterCell(size, state))

      gridInstrument(layout, 0, 1, turnCoordinatorCell(size, state, callbacks))
      gridInstrument(layout, 1, 1, headingCell(size, state, callbacks))
      gridInstrument(layout, 2, 1, verticalSpeedCell(size, state))
      gridInstrument(layout, 3, 1, clockCell(size, state))
    }
  }

  // Places one instrument centred in the grid cell at (col, row).
  @Composable
  private fun gridInstrument(
    layout: PanelLayout,
    col: Int,
    row: Int,
    content: @Composable () -> Unit,
  ) {
    // The offset is measured from the parent's top-left corner, so column 2 with 200 dp cells
    // starts at x = 400 dp.
    val modifier =
        Modifier
            .offset(x = Dp(col * layout.cellWidthDp), y = Dp(row * layout.cellHeightDp))
            .size(Dp(layout.cellWidthDp), Dp(layout.cellHeightDp))
    androidx.compose.foundation.layout.Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
      content()
    }
  }
}
