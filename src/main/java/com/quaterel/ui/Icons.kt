/*
 * Draws named vector icons from IconBank onto a Canvas, with fallbacks for names it does not know.
 * Ico looks up an icon's parts and scales them from a 24-unit grid to the requested size. It then
 * paints each part in one color, either filled or as a rounded stroke. IconOrText tries the string
 * as an icon name, then as an emoji mapped to a name, and finally draws it as plain text. IconTile
 * puts that result, in white, on a rounded gradient tile.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Ico(name:String,size:Dp=20.dp,color:Color=Pal.text,modifier:Modifier=Modifier){
    // An unknown name still takes up an empty box of the requested size, so the surrounding layout
    // does not shift.
    val parts = IconBank.parts(name) ?: run { Box(modifier.size(size)); return }
    // Draw lambda is rebuilt only when the parts list or the color changes.
    val onDraw: DrawScope.() -> Unit = remember(parts, color) {
        {
            // Paths are authored for a 24-unit viewBox; scale to the shorter edge of the draw size.
            val k = this.size.minDimension / 24f
            withTransform({ scale(k, k, Offset.Zero) }) {
                for (part in parts) {
                    // Fill parts are painted solid. Stroke widths are drawn inside the scale
                    // transform, so they grow with k too: a width of 2 on a 48-pixel canvas (k =
                    // 2) comes out 4 pixels wide.
                    if (part.fill) {
                        drawPath(part.path, color)
                    } else {
                        drawPath(
                            part.path, color,
                            style = Stroke(
                                part.stroke,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            )
                        )
                    }
                }
            }
        }
    }
    Canvas(modifier.size(size), onDraw)
}

@Composable
fun IconOrText(icon:String,size:Dp,color:Color){
    if(IconBank.has(icon)) Ico(icon,size,color)
    else {
        val t = IconBank.forEmoji(icon)
        // Text fallback uses 0.9 of the icon size as its font size, so 20.dp gives 18.sp.
        if(t!=null) Ico(t,size,color) else Text(icon,color=color,fontSize=(size*0.9f).value.sp)
    }
}

@Composable
fun IconTile(icon:String,tint:Color,size:Dp=32.dp){
    // The tint fades to 78% alpha from top to bottom. The corner radius starts from 9/32 of the
    // edge, which is 9 for the default 32.dp, and the glyph takes 52% of the edge, 16.64.dp at the
    // default.
    Box(Modifier.size(size).background(Brush.verticalGradient(listOf(tint,tint.copy(alpha=0.78f))),RoundedCornerShape(Look.radius(size.value*9/32).dp)),
        contentAlignment=Alignment.Center){ IconOrText(icon,size*0.52f,Color.White) }
}
