package com.quaterel.ui

// A hill position with its ring count and seed.
class Hill(val x: Float, val y: Float, val rings: Int, val seed: Double)
