/*
 * Builds the row that announces an active lap challenge and offers a tap target that cancels it
 * through the rider group.
 */
package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.ChallengeNotice
import com.quaterel.core.RiderGroup
import com.quaterel.core.fmtLap

/**
 * An empty name gives the title "Beat the" and then the formatted lap, and an empty track drops
 * the "On …" sentence from the subtitle. Clip comes before clickable so the ripple stays inside
 * the rounded corners. Padding comes after clickable, so the padded area is part of the tap
 * target.
 */
internal fun challengeNoticeScene(notice: ChallengeNotice, group: RiderGroup): @Composable RowScope.() -> Unit = {
    SettingLabel(
        "Beat " + (if (notice.name.isEmpty()) "the" else "${notice.name}'s") +
                " " + fmtLap(notice.seconds),
        if (notice.track.isEmpty()) "It's your target lap now"
        else "On ${notice.track}. It's your target lap now",
        "flag.checkered.2.crossed",
        Sys.purple
    )
    BodyText(
        text = "Drop it", size = 13f, weight = FontWeight.Bold, color = Pal.bad,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { group.cancelChallenge() }
            .padding(4.dp)
    )
}
