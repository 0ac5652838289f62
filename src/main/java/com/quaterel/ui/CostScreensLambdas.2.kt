package com.quaterel.ui

// Left out of the build: androidx NavHost routing over Dest.Costs/CostEdit/CostModels/CostTypes/CostTypeEdit,
// which nothing declares, and a repeat of costTypesSheet. The cost pages open through SettingsPages
// (Page "costs" / "costtypes", CostScreensLambdas.kt).

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

/**
 * The NavController is remembered inside this lambda, so its back stack lasts only as long as this
 * composition.
 */
internal val lambda1: @Composable ColumnScope.() -> Unit = {
	NavHost(
		rememberNavController(),
		Dest.Costs,
		Modifier
	) {
		// Every destination, including the start screen, gets the same backToRoot() close
		// callback.
		composable<Dest.Costs> {
			CostsScreen { backToRoot() }
		}
		composable<Dest.CostModels> {
			ActionForm("Cost Models", "chart.pie.fill", Sys.teal, { backToRoot() }) {
				CostModelsContent()
			}
		}
		composable<Dest.CostTypes> {
			ActionForm("Cost Types", "tag.fill", Sys.teal, { backToRoot() }) {
				CostTypesContent()
			}
		}
		// toRoute rebuilds the typed route from the back stack entry, so Dest.CostTypeEdit fields
		// must stay serializable.
		composable<Dest.CostTypeEdit> { backStackEntry ->
			val args = backStackEntry.toRoute<Dest.CostTypeEdit>()
			CostTypeEditScreen(args.id, args.isExpense) { backToRoot() }
		}
		composable<Dest.CostEdit> { backStackEntry ->
			val args = backStackEntry.toRoute<Dest.CostEdit>()
			CostEventEditScreen(args.id, args.period) { backToRoot() }
		}
	}
}

internal val lambda2: @Composable ColumnScope.() -> Unit = {
	CostTypesContent()
}
