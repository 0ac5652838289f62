/*
 * Draws a 12 dp lock icon that reads TestLock.unlocked: an open lock in Pal.good when unlocked,
 * otherwise a closed lock in Pal.dim.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.quaterel.core.TestLock

internal object SettingsHomeLambda1 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Ico(
            if (TestLock.unlocked) "lock.open.fill" else "lock.fill",
            12.dp,
            if (TestLock.unlocked) Pal.good else Pal.dim
        )
    }
}
