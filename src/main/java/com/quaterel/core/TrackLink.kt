package com.quaterel.core

/** The currently linked track's id and display name; null when none is linked. */
object TrackLink {
    /**
     * Nothing here keeps id and name in step or checks them against TrackStore.
     */
    var id: String? = null
    var name: String? = null
}
