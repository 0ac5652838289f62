/*
 * Display data for one terms section: its icon, color, title, body text and an optional summary.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

class TermsSection(val icon: String, val color: Color, val title: String, val text: String, val summary: String = "")
