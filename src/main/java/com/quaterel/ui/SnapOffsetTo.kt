package com.quaterel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlin.jvm.internal.Ref

/** Moves the offset straight to the target position, without animating. */
internal suspend fun Animatable<Float, AnimationVector1D>.snapOffsetTo(next: Ref.FloatRef) {
    // Reads the ref's value at call time and jumps there immediately.
    snapTo(next.element)
}
