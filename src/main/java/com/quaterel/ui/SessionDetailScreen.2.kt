package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Fx
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.SetupInfo

/** The full detail page for one ride: map, stats, star, name, setup and lap table. */
@Composable
fun SessionDetailScreen(id: String)
{
    val rev = AppCore.rev
    // Keyed on rev as well as id, so the ride is read again from the store whenever rev changes;
    // keyed on id alone, an update saved elsewhere would keep showing the old copy.
    val session = remember(rev, id) { SessionStore.load(id) }

    val renaming = remember { mutableStateOf(false) }
    val sharingCard = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(SetupInfo()) }

    // No ride is stored under this id, for example once it has been deleted. Return before any
    // menu or dialog can act on it.
    if (session == null)
    {
        // Ride not found
        InlinePage(title = "") {}
        return
    }

    // Title shows the name, or the date and time it started.
    val title = if (session.name.isNotEmpty()) session.name else fmtDateTime(session.startMs)

    InlinePage(title = title, trailing = {
        // Star button toggles and saves immediately, no draft
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .clickable {
                    // Store the toggled copy first, then signal the change, so anything reacting
                    // to Bus.changed reads the new star.
                    SessionStore.update(session.copy(starred = !session.starred))
                    Bus.changed()
                    Fx.haptic("light")
                }
                .padding(4.dp),
            contentAlignment = Alignment.TopStart
        )
        {
            Ico(name = if (session.starred) "star.fill" else "star", size = 20.dp,
                color = if (session.starred) Sys.yellow else Pal.accent)
        }

        MenuButton(items = listOf(
            MenuItem(title = "Rename", icon = "pencil") { renaming.value = true },
            MenuItem(title = "Share a ride card", icon = "photo.on.rectangle.angled") { sharingCard.value = true },
            MenuItem(title = "Delete", icon = "trash", destructive = true) { confirmDelete.value = true }
        ))
    })
    {
        Content(session) {
            // Edit the setup the ride was actually tuned with, not the current one.
            draft.value = session.setup ?: SetupInfo()
            // Fill the draft before opening the sheet, so it never starts from an earlier, unsaved
            // draft.
            editing.value = true
        }
    }

    if (renaming.value)
    {
        InputDialog(
            title = "Rename",
            initial = session.name,
            prompt = "Name",
            confirm = "Save",
            message = "For example \"Sunday arvo session\". Leave it empty to go back to the date.",
            onConfirm = { saveRideName(session, it) },
            onDismiss = { renaming.value = false }
        )
    }

    if (confirmDelete.value)
    {
        ConfirmDialog(
            title = "Delete this ride?",
            message = "Its laps, map and stats are removed for good.",
            confirm = "Delete ride",
            destructive = true,
            onConfirm = { deleteRide(session, confirmDelete) },
            onDismiss = { confirmDelete.value = false }
        )
    }

    if (sharingCard.value)
    {
        // Both buttons only close the sheet. The card saves nothing.
        Sheet(title = "Ride card", onDismiss = { sharingCard.value = false }, dismiss = "Done",
            onDone = { sharingCard.value = false })
        {
            RideCardScreen(session)
        }
    }

    if (editing.value)
    {
        Sheet(title = "Setup & notes", onDismiss = { editing.value = false }, dismiss = "Save",
            onDone = { saveSetup(session, draft, editing) })
        {
            // Edits only change the draft. Nothing is stored until Save runs saveSetup, and
            // dismissing the sheet drops the draft.
            SetupEditorContent(setup = draft.value, paused = false) { draft.value = it }
        }
    }
}

/** The summary, map, stats and lap table of a ride. */
@Composable
private fun Content(session: Session, onEdit: () -> Unit)
{
    RideHeader(session)

    SectionHeader(title = "The line")
    RouteMap(points = session.points, laps = session.laps, height = 260.dp)
    Spacer(Modifier.height(16.dp))

    StatsGrid(session)
    Spacer(Modifier.height(16.dp))

    SetupCard(setup = session.setup, onEdit = onEdit)
    Spacer(Modifier.height(16.dp))

    SectionHeader(title = "Laps", detail = "${session.laps.size}")

    val laps = session.laps

    if (laps.isEmpty())
    {
        Card(modifier = Modifier.fillMaxWidth())
        { Text("No laps this ride", style = GroupedFooter) }
    }
    else
        Card(modifier = Modifier.fillMaxWidth())
        {
            // Lap numbers shown start at 1, while the index starts at 0.
            laps.forEachIndexed { i, lap ->
                LapLine(number = i + 1, lap = lap, session = session)
                // A rule goes only between rows. For 3 laps that gives 2 rules and none after the
                // last.
                if (i < laps.size - 1) Rule()
            }
        }

    SectionHeader(title = "Tap a lap for the inputs it was driven on.")

    Spacer(Modifier.height(16.dp))

}
