/*
 * Works the garage pages opened from Settings under Robolectric with native graphics, each test
 * changing values on screen and reading them back from the stores: bikes with their own hours and
 * fuel, the fuel log, maintenance jobs, costs and the mix calculator. The stores keep values in
 * process-wide objects, so the @Before step makes them reload from each test's new prefs. Text
 * fields are reached by their index among the fields on screen, so adding or reordering a field on
 * a page shifts what these tests type into.
 */
package com.quaterel.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.quaterel.app.MainActivity
import com.quaterel.core.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Garage jobs E1-E5, each opened from its Settings home row. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class GarageJobsTest {
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Presses the last node with that text through semantics, so a row below the fold still works.
     */
    private fun row(t: String) { rule.tap("Settings"); rule.press(rule.onAllNodesWithText(t).onLast()) }
    // The stores cache per process; each test has fresh prefs.
    @Before fun freshStores() {
        MaintenanceStore.reload(); FuelStore.reload()
        // Reflection sets these cached fields to null so the stores read the new prefs; renaming
        // either field breaks this step.
        for ((o, f) in listOf(BikeStore to "list", CostStore to "cached")) o.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(o, null)
    }
    private fun has(t: String) = rule.onAllNodesWithText(t).onFirst().assertExists()
    private fun tapLast(t: String) { rule.onAllNodesWithText(t).onLast().performClick(); rule.settle() }
    /**
     * The index steps by three per bike, so this relies on each bike row giving three clickable
     * non-field nodes next to a field, its select action first.
     */
    private fun pick(bike: Int) = rule.press(rule.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction()))[3 * bike])

    @Test fun bikesEachKeepTheirOwnHoursAndFuel() {
        row("Bikes")
        Cfg.tankLitres = 12.0; MaintenanceStore.totalHours = 5.0
        rule.tap("Add a bike"); rule.tap("Add a bike")
        assertEquals(listOf("My bike", "Bike 2", "Bike 3"), BikeStore.bikes.map { it.name })
        pick(1)
        assertEquals("Bike 2", BikeStore.active.name)
        // Tank size and engine hours belong to the active bike, so the new bike starts at zero.
        assertEquals(0.0, Cfg.tankLitres, 0.0); assertEquals(0.0, MaintenanceStore.totalHours, 0.0)
        // The bike left behind shows its own hours in its row.
        rule.onNodeWithText("5.0 h", substring = true).assertExists()
        pick(0)
        assertEquals(12.0, Cfg.tankLitres, 0.0); assertEquals(5.0, MaintenanceStore.totalHours, 0.0)
        rule.onNodeWithText("5.0 h", substring = true).assertExists()
    }

    @Test fun fuelLogTakesFillUpsAndLogsTheirCost() {
        row("Fuel log and range")
        rule.replaceText(0, "9")
        assertEquals(9.0, Cfg.tankLitres, 0.0)
        rule.press(rule.onNodeWithText("Add a fill-up"))
        // Field 3 is the fill-up's litres; non-numeric text must save nothing.
        rule.replaceText(3, "lots")
        rule.tap("Save")
        assertTrue(FuelStore.fills.isEmpty())
        rule.replaceText(3, "8"); rule.replaceText(4, "20"); rule.tap("Save")
        // The full-tank box starts ticked (the first fill-up is full), so this tap saves 3.5 L as
        // not full.
        rule.press(rule.onNodeWithText("Add a fill-up")); rule.replaceText(3, "3.5"); rule.press(rule.onNodeWithText("Filled the tank right up")); rule.tap("Save")
        assertEquals(listOf(3.5 to false, 8.0 to true), FuelStore.fills.map { it.litres to it.full }.sortedBy { it.first })
        // Only the 20 typed in field 4 is logged as a Fuel cost; the second fill-up has none.
        assertEquals(20.0, CostStore.total("Fuel"), 0.0)
        rule.onNodeWithText("8.0 L  (full)").assertExists()
        rule.onNodeWithText("3.5 L").assertExists()
        // The Totals card follows the new fill-ups without reopening the page.
        rule.onNodeWithText("12 L").assertExists()
    }

    @Test fun maintenanceJobsFallDueAndCanBeMarkedDone() {
        row("Maintenance")
        rule.onNodeWithText("All jobs up to date").assertExists()
        rule.replaceText(0, "2.5")
        assertEquals(2.5, MaintenanceStore.totalHours, 0.0)
        row("Maintenance")
        // The due count is read only after reopening the page at 2.5 hours.
        rule.onNodeWithText("1 job due").assertExists()
        rule.press(rule.onAllNodesWithText("Mark as done now")[0])
        assertEquals(0, MaintenanceStore.dueCount)
        rule.onNodeWithText("3 H LEFT").assertExists()
        rule.press(rule.onNodeWithText("Add a job"))
        assertEquals("New job", MaintenanceStore.items.last().name)
        rule.replaceText(0, "x")
        // Unlike fuel amounts, text that isn't a number sets the hours to 0 rather than being
        // refused.
        assertEquals(0.0, MaintenanceStore.totalHours, 0.0)
    }

    @Test fun costsAreLoggedByTypeAndTypesCanBeAdded() {
        row("Costs")
        rule.tap("Add a cost")
        // A non-numeric amount must save no cost.
        rule.replaceText(0, "a lot"); rule.tap("Save")
        assertTrue(CostStore.items.isEmpty())
        // With no type picked this cost goes under Fuel, as the assert below shows.
        rule.replaceText(0, "12.50"); rule.replaceText(1, "chain"); rule.tap("Save")
        // The last "Fuel" opens the type chooser on the form; the last "Parts" picks from it.
        rule.tap("Add a cost"); tapLast("Fuel"); tapLast("Parts"); rule.replaceText(0, "40"); rule.tap("Save")
        assertEquals(listOf("Fuel" to 12.5, "Parts" to 40.0), CostStore.items.map { it.category to it.amount }.sortedBy { it.second })
        // 12.50 + 40.00 = 52.50.
        rule.onNodeWithText("$52.50 logged").assertExists()
        // Each amount shows in the log and in its type's total on the By type card.
        rule.onAllNodesWithText("$40.00").assertCountEquals(2)
        rule.press(rule.onNodeWithText("Cost types"))
        rule.replaceText(0, "Tyres")
        rule.tap("Add")
        // A new type goes after the three built in.
        assertEquals(listOf("Fuel", "Parts", "Entry fees", "Tyres"), CostCategories.list)
    }

    @Test fun mixCalculatorWorksOutTheOil() {
        row("Mix calculator")
        // 125 ml fits the default 5 L at 40:1 (5000 / 40); 50:1 then gives 100 ml.
        has("125 ml")
        rule.tap("50:1")
        has("100 ml")
        rule.onNode(hasSetTextAction()).performTextReplacement("5"); rule.settle(); rule.tap("Use")
        // A 5:1 ratio is not taken, so the ratio stays at 50.
        assertEquals(50.0, MixPrefs.ratio, 0.0)
        rule.onNode(hasSetTextAction()).performTextReplacement("25"); rule.settle(); rule.tap("Use")
        // 5000 ml / 25 = 200 ml; the 10 L button then gives 10000 / 25 = 400 ml.
        has("200 ml")
        rule.tap("10")
        has("400 ml")
        assertEquals(10.0, MixPrefs.fuelLitres, 0.0)
    }
}
