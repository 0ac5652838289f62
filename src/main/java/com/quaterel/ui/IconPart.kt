/*
 * Holds one parsed icon path with its fill flag and stroke width.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Path

class IconPart(val path: Path, val fill: Boolean, val stroke: Float)
