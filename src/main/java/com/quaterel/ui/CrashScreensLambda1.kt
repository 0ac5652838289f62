/*
 * Builds the crash-alert explainer card: four labelled steps joined by arrows, with a caption
 * giving the total delay before the text goes out. Every figure is read from CrashCfg each time
 * the card composes, so the card follows its current values.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.CrashCfg
import com.quaterel.core.fmtNum

// Card explaining the crash alert flow: hit, stillness, siren, text.
internal val crashFlowCard: @Composable ColumnScope.() -> Unit = {
	Column(
		Modifier.padding(14.dp),
		Arrangement.spacedBy(14.dp)
	) {
		// Each step has weight(1f), so the four share the width the arrows leave equally; top
		// alignment keeps steps lined up when their texts wrap to different heights.
		Row(Modifier, verticalAlignment = Alignment.Top) {
			FlowStep(
				"bolt.fill",
				"Hard hit",
				"${fmtNum(CrashCfg.thresholdG)} g+",
				Sys.orange,
				Modifier.weight(1f)
			)
			FlowArrow()
			FlowStep(
				"figure.fall",
				"Phone still",
				"${CrashCfg.stillnessSeconds.toInt()} s",
				Sys.yellow,
				Modifier.weight(1f)
			)
			FlowArrow()
			FlowStep(
				"speaker.wave.3.fill",
				"Siren",
				"${CrashCfg.countdownSeconds.toInt()} s",
				Sys.red,
				Modifier.weight(1f)
			)
			FlowArrow()
			FlowStep(
				"message.fill",
				"Text sent",
				"no tap",
				Pal.good,
				Modifier.weight(1f)
			)
		}
		// The caption adds the two delays before truncating, so stillness 2.5 and countdown 2.5
		// show as 2 s each in the steps but 5 seconds here.
		BodyText(
			"About ${(CrashCfg.stillnessSeconds + CrashCfg.countdownSeconds).toInt()} " +
			"seconds after you stop moving, your contact gets a text " +
			"with your speed, how hard the hit was and your location. " +
			"Tap I'M OK, pick the phone up or say \"I'm OK\" to cancel.",
			12f,
			FontWeight.Medium,
			Pal.dim
		)
	}
}
