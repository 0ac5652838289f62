/*
 * Lists the blocked riders in a column and offers an Unblock action on each row. The caller owns
 * the loaded flag, the rider list and the coroutine scope. The empty-state row appears only after
 * loading has finished with no riders. A successful unblock call writes a new list without that
 * rider back into the shared state, so the rows redraw.
 */
package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.MiniRider
import com.quaterel.app.SocialApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BlockedProfilesContent(
    private val loaded: MutableState<Boolean>,
    private val riders: MutableState<List<MiniRider>>,
    private val scope: CoroutineScope,
) {
    @Composable
    fun ColumnScope.Content() {
        if (loaded.value && riders.value.isEmpty()) SEmptyRow("hand.raised", "Nobody blocked.")
        riders.value.forEachIndexed { i, m ->
            if (i > 0) SDivider()
            SRow {
                RiderAvatar(m.handle, m.name, m.color, false, size = 34.dp)
                BodyText(m.shownName, size = 16f, modifier = Modifier.weight(1f))
                BodyText("Unblock", size = 14f, weight = FontWeight.Bold, color = Pal.accent,
                    modifier = Modifier.clickable { scope.launch {
                        // The rider stays in the list when the request fails.
                        try { SocialApi.block(m.handle, false) } catch (e: Exception) { return@launch }
                        // This reads riders.value after the request returns, so it filters the
                        // current list rather than the one shown at tap time, and it drops every
                        // entry with that handle.
                        riders.value = riders.value.filterNot { it.handle == m.handle }
                    } })
            }
        }
    }
}
