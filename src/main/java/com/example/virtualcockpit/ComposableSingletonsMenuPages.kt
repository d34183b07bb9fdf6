package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the menu pages
object ComposableSingletonsMenuPages {
    internal var lambda_1: @Composable ColumnScope.() -> Unit =
        composableLambdaInstance(-863471485, false, ComposableSingletonsMenuPagesKtClosure) as @Composable ColumnScope.() -> Unit

    internal var lambda_2: @Composable ColumnScope.() -> Unit =
        composableLambdaInstance(2015889411, false, ComposableSingletonsMenuPagesKtClosure2) as @Composable ColumnScope.() -> Unit

    internal var lambda_3: @Composable ColumnScope.() -> Unit =
        composableLambdaInstance(-213582049, false, ComposableSingletonsMenuPagesKtClosure3) as @Composable ColumnScope.() -> Unit
}
