/*
 * Holds three composable lambdas as shared objects. Each is wrapped by composableLambdaInstance
 * under a fixed key with tracking off, then cast to the Function3 shape Compose calls: the
 * receiver or parameter, the Composer, then an Int of change flags.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
object SpeedScreenSingletons {
    /**
     * This one takes a Float, where the other two take a layout scope.
     */
    internal var lambda1: Function3<Float, Composer, Int, Unit> =
        composableLambdaInstance(1714996618, false, SpeedScreenLambda1.lambda1) as Function3<Float, Composer, Int, Unit>
    internal var lambda2: Function3<BoxWithConstraintsScope, Composer, Int, Unit> =
        composableLambdaInstance(-797966293, false, SpeedScreenLambda2) as Function3<BoxWithConstraintsScope, Composer, Int, Unit>
    internal var lambda3: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1634434271, false, SpeedScreenLambda3) as Function3<ColumnScope, Composer, Int, Unit>
}
