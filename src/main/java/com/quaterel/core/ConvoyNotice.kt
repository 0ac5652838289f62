package com.quaterel.core

/** A convoy notice: display title and subtitle plus a timestamp in milliseconds. */
data class ConvoyNotice(val title: String, val subtitle: String, val timeMs: Long)
