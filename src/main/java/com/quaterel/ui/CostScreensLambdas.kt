/*
 * Builds the costs page and the cost type editor over CostStore and CostCategories. Dialogs and
 * the add sheet are driven by remembered MutableState: a non-null or true value shows them, and
 * dismiss sets it back. Type edits call Bus.changed() after the store call, and DateCapsule wraps
 * the platform date picker.
 */
package com.quaterel.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.CostCategories
import com.quaterel.core.CostItem
import com.quaterel.core.CostStore
import com.quaterel.core.fmtMoney
import java.text.DateFormat
import java.util.Calendar
import java.util.UUID

internal val costTypesSheet: @Composable ColumnScope.() -> Unit = { CostTypesContent() }

/** Settings > Garage > Costs (Page "costs"): totals by type, the log, Add a cost, and a link to the types. */
@Composable
fun CostScreen() {
    // The read of AppCore.rev is discarded; it only makes this composable read that value each
    // run.
    AppCore.rev
    val adding = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<CostItem?>(null) }
    val items = CostStore.items
    SettingsPage("Costs") {
        // The total sums every logged amount, so two items of 12.5 and 7.5 show fmtMoney(20.0).
        StatusHeroCard("dollarsign.circle.fill", Sys.green, "Costs", "${fmtMoney(items.sumOf { it.amount })} logged")
        BigButton("Add a cost", icon = "plus") { adding.value = true }
        // CategoryRows and CostItemRows return ColumnScope content, which is invoked at once with
        // this card's scope.
        SCard("By type") { CategoryRows(CostCategories.list)(this) }
        SCard("Logged") { CostItemRows(items, DateFormat.getDateInstance(DateFormat.MEDIUM), deleting)(this) }
        SCard { SNavRow("Cost types", null, "tag.fill", Sys.teal) { Nav.push(Dest.Page("costtypes")) } }
    }
    // The sheet's onDone closes it by clearing adding, both after Save and on dismiss.
    if (adding.value) AddCostSheet { adding.value = false }
    // Confirm deletes by id; only dismiss clears deleting here.
    deleting.value?.let { c ->
        ConfirmDialog("Delete this cost?", "${c.category}  ·  ${fmtMoney(c.amount)}", "Delete", true,
            onConfirm = { CostStore.delete(c.id) }, onDismiss = { deleting.value = null })
    }
}

@Composable
private fun AddCostSheet(onDone: () -> Unit) {
    // Starts on the first cost type, or "Fuel" when the list is empty.
    val category = remember { mutableStateOf(CostCategories.list.firstOrNull() ?: "Fuel") }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val dateMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // Save stays disabled while parseNum gives null; onDone checks again before saving.
    val value = parseNum(amount.value)
    Sheet("Add a cost", onDismiss = onDone, cancel = "Cancel", done = "Save", enabled = value != null, onDone = {
        if (value != null) {
            // Each cost gets a random UUID string id, the picked date, and the note trimmed of
            // surrounding spaces.
            CostStore.add(CostItem(UUID.randomUUID().toString(), dateMs.value, category.value, value, note.value.trim()))
            onDone()
        }
    }) { SCard { with(AddCostSheetColumnContent(category, amount, note, dateMs)) { Content() } } }
}

/** Page "costtypes": the cost types, in order, with add, rename, move and delete. */
@Composable
fun CostTypesScreen() = SettingsPage("Cost types") { CostTypesContent() }

@Composable
fun CostTypesContent() {
    AppCore.rev
    val renaming = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<String?>(null) }
    val newName = remember { mutableStateOf("") }
    val list = CostCategories.list
    SCard {
        // Dividers go between rows only, so three types give two, plus the one before the add row.
        list.forEachIndexed { i, c ->
            if (i > 0) SDivider()
            // Fuel stays: fill-ups log under it.
            SRow { CostTypeRowContent(c == "Fuel", c, i, list, renaming, deleting) }
        }
        SDivider()
        SRow { CostTypeAddContent(newName) }
    }
    // Blank names are ignored; others are trimmed before the rename, then Bus is told.
    renaming.value?.let { old ->
        InputDialog("Rename", old, onConfirm = { if (it.isNotBlank()) { CostCategories.rename(old, it.trim()); costTypesContentChanged() } },
            onDismiss = { renaming.value = null })
    }
    deleting.value?.let { c ->
        ConfirmDialog("Delete $c?", "Costs already logged under it are kept.", "Delete", true,
            onConfirm = { CostCategories.remove(c); costTypesContentChanged() }, onDismiss = { deleting.value = null })
    }
}

internal fun costTypesContentChanged() = Bus.changed()

/**
 * Clears the field after adding so the add row starts empty again.
 */
internal fun addCostType(name: MutableState<String>) {
    CostCategories.add(name.value.trim())
    name.value = ""
    costTypesContentChanged()
}

/** A date as a tappable capsule; tapping opens the system date picker. */
@Composable
fun DateCapsule(ms: Long, onPick: (Long) -> Unit) {
    val ctx = LocalContext.current
    BodyText(fmtDateOnly(ms), 17f, FontWeight.Normal, Pal.accent,
        Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.10f)).clickable {
            // The calendar starts at ms and set(y, m, d) touches only date fields, so a cost at
            // 14:30 moved to another day stays at 14:30.
            val c = Calendar.getInstance().apply { timeInMillis = ms }
            DatePickerDialog(ctx, { _, y, m, d -> c.set(y, m, d); onPick(c.timeInMillis) },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }.padding(horizontal = 10.dp, vertical = 5.dp))
}
