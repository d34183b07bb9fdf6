/*
 * Hands the Instructions, Theory and Help pages column-scoped composable lambdas that call invoke
 * on InstructionsText, TheoryText and HelpText.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// The contents of the Instructions, Theory and Help pages
object MenuPageTexts {
    internal val instructions: @Composable ColumnScope.() -> Unit =
        { with(InstructionsText) { invoke() } }

    internal val theory: @Composable ColumnScope.() -> Unit =
        { with(TheoryText) { invoke() } }

    internal val help: @Composable ColumnScope.() -> Unit =
        { with(HelpText) { invoke() } }
}
