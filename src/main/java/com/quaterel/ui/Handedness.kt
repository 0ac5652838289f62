package com.quaterel.ui

/** Which hand the rider works the phone with; stored by [key]. */
enum class Handedness(val key: String, val label: String) {
    RIGHT("right", "Right hand"), LEFT("left", "Left hand");

    companion object {
        val all: List<Handedness> = entries
        // Unknown or unset keys count as right-handed.
        fun fromKey(key: String?): Handedness = all.firstOrNull { it.key == key } ?: RIGHT
    }
}
