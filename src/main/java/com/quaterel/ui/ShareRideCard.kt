package com.quaterel.ui

import android.content.Context
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.quaterel.app.Export

/** Render the ride card layer to a bitmap and share it as a PNG. */
internal suspend fun shareRideCard(layer: GraphicsLayer, ctx: Context) {
    // Suspends while the layer is rasterised; the card must already be recorded into it.
    val bmp = layer.toImageBitmap().asAndroidBitmap()
    Export.shareImage(ctx, "quaterel-ride.png", bmp)
}
