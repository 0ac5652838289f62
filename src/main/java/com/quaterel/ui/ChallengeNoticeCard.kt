/*
 * Wraps the challenge notice row for a notice and its rider group into a column-scoped card
 * section.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.ChallengeNotice
import com.quaterel.core.RiderGroup

internal fun challengeNoticeCard(notice: ChallengeNotice, group: RiderGroup): @Composable ColumnScope.() -> Unit = {
    SRow(content = challengeNoticeScene(notice, group))
}
