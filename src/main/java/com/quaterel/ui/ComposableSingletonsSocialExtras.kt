/*
 * Holds three shared composables for report and access states, each created once when the object
 * initializes and then reused.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quaterel.core.Moderation

internal object ComposableSingletonsSocialExtrasKt {
  /**
   * Modifier.weight comes from RowScope, so this lambda must run inside a Row, where weight 1f
   * gives the text the leftover width.
   */
  internal val lambda1: @Composable RowScope.() -> Unit = {
    BodyText("Reports are switched off for now.", 13f, FontWeight.SemiBold, Pal.dim, Modifier.weight(1f))
  }

  internal val lambda2: @Composable RowScope.() -> Unit = {
    SettingLabel("Report sent", "Thank you. The developer will look at it.", "checkmark.circle.fill", Sys.green)
  }

  /**
   * Moderation.selfBanned is read on every invocation, so the title can change while the lambda
   * instance stays the same.
   */
  internal val lambda3: @Composable ColumnScope.() -> Unit = {
    StatusHeroCard("hand.raised.fill", Pal.bad, if (Moderation.selfBanned) "Access removed" else "Switched off for now", Moderation.friendsOffText())
  }
}
