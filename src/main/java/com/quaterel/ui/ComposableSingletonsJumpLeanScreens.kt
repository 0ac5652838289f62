package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Singleton composable lambda instances shared by the jump and lean screens. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$JumpLeanScreensKt` {
    /**
     * Each instance is built once and shared, so it must capture no state. The integer is this
     * lambda's fixed key and should stay distinct across instances; false marks it untracked.
     */
    internal var lambda_1: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(-729397212, false, `ComposableSingletons$JumpLeanScreensKt$1`.INSTANCE)
            as (ColumnScope, Composer, Int) -> Unit

    internal var lambda_2: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(13412429, false, `ComposableSingletons$JumpLeanScreensKt$2`.INSTANCE)
            as (ColumnScope, Composer, Int) -> Unit

    internal var lambda_3: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(1177662628, false, `ComposableSingletons$JumpLeanScreensKt$3`.INSTANCE)
            as (ColumnScope, Composer, Int) -> Unit

    /**
     * Unlike the others, this one takes a RowScope receiver and is cast to match.
     */
    internal var lambda_4: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1526753247, false, `ComposableSingletons$JumpLeanScreensKt$4`.INSTANCE)
            as (RowScope, Composer, Int) -> Unit

    internal var lambda_5: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1538594786, false, `ComposableSingletons$JumpLeanScreensKt$5`.INSTANCE)
            as (ColumnScope, Composer, Int) -> Unit
}
