package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances used by the menu pages
object ComposableSingletonsMenuPages {
    internal var lambda_1: @Composable ColumnScope.() -> Unit =
        { with(ComposableSingletonsMenuPagesKtClosure) { invoke() } }

    internal var lambda_2: @Composable ColumnScope.() -> Unit =
        { with(ComposableSingletonsMenuPagesKtClosure2) { invoke() } }

    internal var lambda_3: @Composable ColumnScope.() -> Unit =
        { with(ComposableSingletonsMenuPagesKtClosure3) { invoke() } }
}
