package com.quaterel.core

/** Single source of truth for the displayed build version. */
object AppInfo {
    const val VERSION = "9.0"
    /**
     * VERSION_NAME follows LABEL, not VERSION.
     */
    const val LABEL = "beta 9.8"
    /** The version string surfaced to the user. */
    const val VERSION_NAME = LABEL
}
