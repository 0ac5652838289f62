/*
 * Shows a qualifying-mode toggle and, only while it is on, a menu choosing the qualifying lap
 * count. The toggle calls AppCore.settingsChanged() after storing its value, but the lap-count
 * choice only writes Cfg.qualifyingLaps.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg

/** Section "Qualifying mode". */
internal val SettingsHomeLambda6: @Composable (ColumnScope.() -> Unit) = {
                    SettingToggle("Qualifying mode", "Best and last lap only",
                        "flag.checkered", Sys.red, Cfg.qualifying, {
                            // Turning the mode off hides the lap menu below but leaves
                            // Cfg.qualifyingLaps as it was.
                            Cfg.qualifying = it; AppCore.settingsChanged()
                        })
                    if (Cfg.qualifying) {
                        SDivider()
                        // Options come from 0, 3, 5, 8 and 10 mapped to key/label pairs, with 0
                        // reading "No limit". For example, 5 becomes ("5", "5 laps"), matching the
                        // label shown for a stored 5.
                        SettingMenu("Qualifying laps", null, "number.circle.fill",
                            Sys.orange, if (Cfg.qualifyingLaps == 0) "No limit" else "${Cfg.qualifyingLaps} laps",
                            listOf(0, 3, 5, 8, 10).map { it.toString() to if (it == 0) "No limit" else "$it laps" },
                            { Cfg.qualifyingLaps = it.toInt() })
                    }
                }
