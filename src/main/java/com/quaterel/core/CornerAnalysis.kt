package com.quaterel.core

/** Result of corner/straight detection on a lap: the corners, the straights
 *  between them, and the lap length. */
class CornerAnalysis(
    val corners: List<Corner>,
    val straights: List<Straight>,
    val lapLength: Double
)
