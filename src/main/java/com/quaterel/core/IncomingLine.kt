package com.quaterel.core

/** A start line shared by another rider. */
data class IncomingLine(val name: String, val lat: Double, val lon: Double, val headingDeg: Double)
