/*
 * Draws one toggle row bound to Cfg.safeMode. Flipping it stores the new value and then calls
 * AppCore.settingsChanged().
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg

/** Section "Safe mode". */
internal val SettingsHomeLambda4: @Composable (ColumnScope.() -> Unit) = {
                    SettingToggle("Safe mode", "Turns off the heavier extras",
                        "lifepreserver.fill", Sys.yellow, Cfg.safeMode, {
                            // The value is stored before AppCore.settingsChanged() runs, so
                            // Cfg.safeMode already holds the new setting during that call.
                            Cfg.safeMode = it; AppCore.settingsChanged()
                        })
                }
