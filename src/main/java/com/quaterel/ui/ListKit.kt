/*
 * Builds grouped-list pieces for Compose screens: section cards with an optional header and
 * footer, hairline dividers, chevron link rows, a swipe-to-reveal row wrapper and an eight-spoke
 * spinner. SwipeRow keeps one Animatable horizontal offset. Drag events snap it, settle() moves it
 * to closed, half-open or full-bleed, and press() slides it to the row edge, runs the action, then
 * resets it. The action backgrounds and the closing overlay are recomposed from that same offset,
 * so they follow the drag frame by frame.
 */
package com.quaterel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Corner shape of grouped-list cards. */
val ListShape = RoundedCornerShape(10.dp)

/**
 * A grouped list section: an optional header above the card, the card
 * holding the rows, and an optional footer caption below it.
 */
@Composable
fun ListSection(
    header: @Composable (() -> Unit)? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Spacing applies only between children that are present, so a section without a header or
    // footer gets no stray 6dp gap.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (header != null) Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { header() }
        // The clip comes before the background so the rows' own backgrounds and click feedback
        // stay inside the rounded corners.
        Column(
            Modifier.fillMaxWidth()
                .clip(ListShape)
                .background(Pal.card, ListShape),
            content = content,
        )
        if (footer != null) {
            BodyText(
                footer,
                size = 13f,
                weight = FontWeight.Normal,
                color = Pal.dim,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }
}

/** A 0.5dp full-width separator for list rows — inset is the leading padding in dp. */
@Composable
fun ListDivider(inset: Int = 16) {
    // Padding is applied before height and background, so the visible line starts inset dp from
    // the leading edge; inset = 0 gives a full-width line.
    Box(
        Modifier.fillMaxWidth()
            .padding(start = inset.dp)
            .height(0.5.dp)
            .background(Color(0x99545458)),
    )
}

/**
 * Wraps [content] (a row) with swipe-to-reveal actions. Drag past 55% of
 * the row width and the action full-bleeds (animates to the row width and
 * fires); release past half of the 74dp button and it stays revealed so a
 * tap triggers it.
 */
@Composable
fun SwipeRow(
    leading: SwipeAction? = null,
    trailing: SwipeAction? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The scope outlives recompositions, so the animations launched from gestures and taps are not
    // cancelled by the redraws they cause.
    val scope = rememberCoroutineScope()
    val offset = remember { Animatable(0f) } // 0 closed · >0 reveal leading · <0 trailing
    // Starts at 1, and onSizeChanged never stores less than 1, so the 55% threshold and the
    // full-bleed target are never zero before or after measuring.
    val width = remember { mutableStateOf(1) }
    val density = LocalDensity.current
    // The reveal slot is a fixed 74dp converted to pixels. At density 3 it is 222px, so its
    // half-open threshold is 111px.
    val slot = with(density) { 74.dp.toPx() }

    // The full-swipe checks come first, so a long pull fires the action instead of only opening
    // the slot. For a 1000px row at density 3: 600px triggers press, 150px opens to 222px, and
    // 100px closes to 0.
    fun settle() {
        val w = width.value.toFloat()
        when {
            leading != null && offset.value > w * 0.55f -> press(scope, offset, width, leading, rightwards = true)
            trailing != null && offset.value < -w * 0.55f -> press(scope, offset, width, trailing, rightwards = false)
            leading != null && offset.value > slot * 0.5f -> scope.launch { offset.animateTo(slot, tween(200)) }
            trailing != null && offset.value < -slot * 0.5f -> scope.launch { offset.animateTo(-slot, tween(200)) }
            else -> scope.launch { offset.animateTo(0f, tween(220)) }
        }
    }

    Box(
        modifier.fillMaxWidth()
            .clipToBounds()
            // Row width, for the full-swipe threshold and the full-bleed slide.
            .onSizeChanged { width.value = max(it.width, 1) },
    ) {
        // Both action backgrounds, sized by how far the row is pulled.
        Row(Modifier.matchParentSize(), verticalAlignment = Alignment.Top) {
            // The box exists only while pulled rightwards, and its width equals the pulled
            // distance, so the label stays centred in the exposed strip.
            if (leading != null && offset.value > 0f) {
                val reveal = with(density) { offset.value.toDp() }
                Box(
                    Modifier.width(reveal).fillMaxHeight().background(leading.color)
                        .clickable { scope.launch { offset.animateTo(0f, tween(220)) }; leading.action() },
                    contentAlignment = Alignment.Center,
                ) { SwipeLabel(leading) }
            }
            // The weighted spacer pushes the trailing box against the right edge, under the gap
            // the content leaves when it slides left.
            Spacer(Modifier.weight(1f))
            if (trailing != null && offset.value < 0f) {
                val reveal = with(density) { (-offset.value).toDp() }
                Box(
                    Modifier.width(reveal).fillMaxHeight().background(trailing.color)
                        .clickable { press(scope, offset, width, trailing, rightwards = false) },
                    contentAlignment = Alignment.Center,
                ) { SwipeLabel(trailing) }
            }
        }
        // The content (the row) slides on top; while revealed, tapping it
        // closes rather than activating the row.
        Box(
            Modifier.fillMaxWidth().offset { IntOffset(offset.value.toInt(), 0) }
                .background(Pal.card)
                .pointerInput(leading != null, trailing != null) {
                    // The keys restart the detector when an action is added or removed, so the
                    // clamps below see the current nullability.
                    detectHorizontalDragGestures(
                        onDragEnd = { settle() },
                        onDragCancel = { settle() },
                        onHorizontalDrag = { change, dx ->
                            change.consume()
                            var next = offset.value + dx
                            if (leading == null) next = next.coerceAtMost(0f)
                            if (trailing == null) next = next.coerceAtLeast(0f)
                            scope.launch { offset.snapTo(next) }
                        },
                    )
                },
        ) {
            content()
            // While open, a transparent overlay covers the row, so a tap closes it and does not
            // reach the row's own click handling.
            if (offset.value != 0f) {
                Box(Modifier.matchParentSize().clickable { scope.launch { offset.animateTo(0f, tween(220)) } })
            }
        }
    }
}

/** Slide to the row edge, run the action, then close. */
private fun press(
    scope: CoroutineScope,
    offset: Animatable<Float, AnimationVector1D>,
    width: MutableState<Int>,
    action: SwipeAction,
    rightwards: Boolean,
) {
    // For a 1000px row the offset animates to 1000 or -1000 over 180ms, and the action runs only
    // after the slide finishes.
    scope.launch {
        offset.animateTo(if (rightwards) width.value.toFloat() else -width.value.toFloat(), tween(180))
        action.action()
        // A rightward press animates back to closed over 220ms, while a leftward press jumps
        // straight to 0.
        if (rightwards) offset.animateTo(0f, tween(220)) else offset.snapTo(0f)
    }
}

/**
 * Stacks the action's icon above its title in white, with the title held to one line so narrow
 * reveals do not wrap.
 */
@Composable
private fun SwipeLabel(action: SwipeAction) {
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ico(action.icon, 18.dp, Color.White)
        BodyText(action.title, size = 13f, weight = FontWeight.Medium, color = Color.White, maxLines = 1)
    }
}

/**
 * A tappable full-width list row with a trailing chevron; an optional
 * long-press rides on the same combinedClickable.
 */
@Composable
fun ListLinkRow(onClick: () -> Unit, onLongClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val base = Modifier.fillMaxWidth()
    // combinedClickable is used only when a long-press handler exists; otherwise a plain clickable
    // handles the tap.
    val tapped = when {
        onLongClick != null -> base.longPressable(onClick, onLongClick)
        else -> base.clickable(onClick = onClick)
    }
    Row(
        tapped.padding(start = 16.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weighted box takes all the width left over, so the chevron stays pinned to the
        // trailing edge whatever the content's size.
        Box(Modifier.weight(1f)) { content() }
        Ico("chevron.right", 13.dp, Pal.faint)
    }
}

/**
 * The experimental opt-in is confined to this one helper, so callers of ListLinkRow need none.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.longPressable(onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    this.combinedClickable(onClick = onClick, onLongClick = onLongClick)

/**
 * An 8-spoke activity spinner: stroked spokes at 45° increments, fading in
 * opacity behind the leading spoke, which advances one step per 100ms
 * (0.8s per rotation).
 */
@Composable
fun Spinner(diameter: Dp = 20.dp, color: Color = Pal.dim) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // step runs linearly from 0 to 8 every 800ms, so its integer part changes once per 100ms.
    val step by transition.animateFloat(
        initialValue = 0f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(tween(8 * 100, easing = LinearEasing)),
        label = "spokes",
    )
    Canvas(Modifier.size(diameter)) {
        // The modulo folds a frame where step reaches exactly 8 back to spoke 0.
        val stepIndex = step.toInt() % 8
        val radius = size.minDimension / 2f
        val inner = radius * 0.42f
        val outer = radius * 0.92f
        // Spoke stroke width, relative to the radius.
        val spokeWidth = radius * 0.2f
        for (i in 0 until 8) {
            // Subtracting 90° puts spoke 0 at the top. Since canvas y grows downward, rising i
            // moves clockwise.
            val angle = Math.toRadians(i * 45.0 - 90.0)
            // The lead spoke gets alpha 1, and each spoke further behind loses 0.85/8. The spoke
            // one behind is at about 0.89, and the one just ahead of the lead is the faintest, at
            // about 0.26.
            val alpha = 1f - ((stepIndex - i + 8) % 8) / 8f * 0.85f
            // For a 20dp diameter the radius is 10dp, so each spoke runs from 4.2dp to 9.2dp from
            // the centre, with a 2dp rounded stroke.
            drawLine(
                color = color.copy(alpha = alpha),
                start = Offset(radius + cos(angle).toFloat() * inner, radius + sin(angle).toFloat() * inner),
                end = Offset(radius + cos(angle).toFloat() * outer, radius + sin(angle).toFloat() * outer),
                strokeWidth = spokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}
