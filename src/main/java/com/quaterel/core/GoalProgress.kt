/*
 * Holds one goal's weekly progress: bar fraction, whether met, and display text.
 */
package com.quaterel.core

data class GoalProgress(val fraction: Double, val met: Boolean, val text: String)
