package com.quaterel.core

/** [RiderStatus] - one rider's latest position, speed and lap state. */
data class RiderStatus(
    val id: String,
    val name: String,
    val kmh: Double,
    val lat: Double,
    val lon: Double,
    val course: Double?,
    val lastLap: Double?,
    val bestLap: Double?,
    val lapNo: Int?,
    val sinceLine: Double?,
    val updatedMs: Long,
    // Optional extras, null when not sent.
    val color: String? = null,
    val bike: String? = null,
    val convoy: String? = null,
    val crashOn: Boolean? = null,
    val battery: Int? = null,
)
