package com.quaterel.ui

import android.content.Context
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

// Screen size section: the current-device row, the "Auto uses" row and the
// size tiles.
@Composable
fun ScreenSizeTiles(ctx: Context) {
    SettingValue("This phone", "iphone", Sys.blue, deviceSummary(ctx))
    SDivider()
    // The concrete look the Auto tile will use on this panel.
    SettingValue("Auto uses", "wand.and.stars", Sys.purple,
        Look.sizeTitle(Look.autoSize()))
    SDivider()
    // Picking the size already set is ignored, so Look.sizeChanged runs only on a real change.
    SettingTiles(listOf(
        Triple("auto",     "Auto",   "wand.and.stars"),
        Triple("small",    "Small",  "iphone.gen1"),
        Triple("standard", "Medium", "iphone"),
        Triple("large",    "Large",  "iphone.gen3")
    ), current = Cfg.screenSizeMode,
       onPick = { if (it != Cfg.screenSizeMode) {
           // Stored first, so Look.sizeChanged sees the new mode in Cfg.
           Cfg.screenSizeMode = it
           Look.sizeChanged()
       } })
}
