package com.quaterel.ui

import androidx.compose.ui.graphics.Color

// One rider's air-time entry.
internal class AirEntry(val id: String, val name: String, val color: Color, val air: Double, val isMe: Boolean = false)
