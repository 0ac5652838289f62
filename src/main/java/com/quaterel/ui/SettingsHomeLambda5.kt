/*
 * Renders a three-tile picker for Cfg.cutCheckMode. Only while that mode is above zero, it also
 * renders a strictness menu for Cfg.cutCheckLevel. Both choices travel as strings: the stored Int
 * becomes a tile key through toString(), and the picked key is parsed back with toInt() before
 * AppCore.settingsChanged() is called.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg

/** Section "Cut check". */
internal val SettingsHomeLambda5: @Composable (ColumnScope.() -> Unit) = {
                    SettingTiles(listOf(Triple("0", "Off", "nosign"), Triple("1", "Flag it", "flag.fill"),
                        Triple("2", "Don't count it", "xmark.circle.fill")), Cfg.cutCheckMode.toString(), {
                            // Picking "Off" stores 0, which makes the check below false, so the
                            // strictness menu is left out.
                            Cfg.cutCheckMode = it.toInt(); AppCore.settingsChanged()
                        })
                    if (Cfg.cutCheckMode > 0) {
                        // The divider sits inside the check together with the menu, so no lone
                        // divider is drawn when the check is off.
                        SDivider()
                        // The label maps 0 to Strict and 2 to Relaxed. Any other stored level, for
                        // example 1 or an out-of-range 5, shows as Normal.
                        SettingMenu("How strict", "Strict marks smaller shortcuts",
                            "scissors", Sys.orange, when (Cfg.cutCheckLevel) { 0 -> "Strict"; 2 -> "Relaxed"; else -> "Normal" },
                            listOf("0" to "Strict", "1" to "Normal", "2" to "Relaxed"),
                            { Cfg.cutCheckLevel = it.toInt(); AppCore.settingsChanged() })
                    }
                }
