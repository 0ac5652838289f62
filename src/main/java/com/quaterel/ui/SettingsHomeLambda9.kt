package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Links to lap announcements, race tools and tracks. */
internal val SettingsHomeLambda9: @Composable (ColumnScope.() -> Unit) = {
                    SNavRow("Lap announcements", "What's said after each lap",
                        "speaker.wave.2.fill", Sys.pink, onClick = { Nav.push(Dest.Page("voice")) })
                    SDivider()
                    SNavRow("Race tools", "Moto mode, ghost, target lap",
                        "flag.checkered.2.crossed", Sys.red, onClick = { Nav.push(Dest.RaceTools) })
                    SDivider()
                    SNavRow("Tracks", "Switch tracks and start lines",
                        "flag.2.crossed.fill", Sys.teal, onClick = { Nav.push(Dest.Tracks) })
                }
