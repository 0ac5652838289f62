/*
 * Shows two independent toggles, one for jump and impact detection and one for recording the
 * g-force trace. Only the jump toggle calls AppCore.settingsChanged() after storing its value. The
 * trace toggle just writes Cfg.recordGTrace.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg

/** Jump detection and g-force trace recording settings. */
internal val SettingsHomeLambda8: @Composable (ColumnScope.() -> Unit) = {
                    SettingToggle("Jump and impact detection", "Airtime and landings",
                        "figure.jumprope", Sys.green, Cfg.jumpDetection, {
                            // The value is stored first and the notification comes second, so
                            // Cfg.jumpDetection already holds the new value when settingsChanged()
                            // runs.
                            Cfg.jumpDetection = it; AppCore.settingsChanged()
                        })
                    SDivider()
                    SettingToggle("Record the g-force trace", "Needed for crash replays",
                        "waveform.path.ecg", Sys.pink, Cfg.recordGTrace, { Cfg.recordGTrace = it })
                }
