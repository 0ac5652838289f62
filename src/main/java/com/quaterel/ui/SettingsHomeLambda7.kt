package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

/** Fuel, break and hot-day reminder settings. */
internal val SettingsHomeLambda7: @Composable (ColumnScope.() -> Unit) = {
                    SettingMenu("Fuel and bike check", null, "fuelpump.fill", Sys.brown,
                        if (Cfg.fuelIntervalMin <= 0.0) "Off" else "Every ${Cfg.fuelIntervalMin.toInt()} min",
                        listOf(0, 15, 20, 30, 45, 60).map { it.toString() to
                            (if (it == 0) "Off" else "Every $it min") },
                        { Cfg.fuelIntervalMin = it.toDouble() })
                    SDivider()
                    Sys.cyan.let { cyan ->
                        SettingMenu("Break and water", null, "drop.fill", cyan,
                            if (Cfg.breakIntervalMin <= 0.0) "Off" else "Every ${Cfg.breakIntervalMin.toInt()} min",
                            listOf(0, 20, 30, 45, 60).map { it.toString() to
                                (if (it == 0) "Off" else "Every $it min") },
                            { Cfg.breakIntervalMin = it.toDouble() })
                        SDivider()
                        // This toggle only writes Cfg.hotDay, and the break interval chosen above
                        // is not changed here.
                        SettingToggle("Hot day", "Breaks come twice as often", "sun.max.fill",
                            Sys.orange, Cfg.hotDay, { Cfg.hotDay = it })
                    }
                }
