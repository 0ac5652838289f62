package com.quaterel.app

import com.quaterel.core.bool
import com.quaterel.core.str

/**
 * A compact rider snapshot (handle, name, color, number, hasAvatar). Every field falls
 * back to a default if its key is missing.
 */
data class MiniRider(
    val handle: String,
    val name: String,
    val color: String,
    val number: String,
    val hasAvatar: Boolean,
) {
    /** `name` if present, else "@handle". */
    val shownName: String
        get() = if (name.isEmpty()) "@$handle" else name

    companion object {
        /**
         * Missing keys give empty strings, no avatar and color FF6A00, so shownName then falls
         * back to "@" plus the handle.
         */
        fun from(m: Map<String, Any?>): MiniRider = MiniRider(
            handle = m.str("handle") ?: "",
            name = m.str("name") ?: "",
            color = m.str("color") ?: "FF6A00",
            number = m.str("number") ?: "",
            hasAvatar = m.bool("hasAvatar") ?: false,
        )
    }
}
