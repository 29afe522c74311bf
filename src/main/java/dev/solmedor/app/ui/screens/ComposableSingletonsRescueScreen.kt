/*
 * Holds ready-made composable lambdas: two that each call Spinner() with no arguments, and one
 * that lists three numbered recovery steps in a fixed order.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope

import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.NumberedStep

val spinnerLambdaRescueA: @Composable () -> Unit = {
    Spinner()
}

val spinnerLambdaRescueB: @Composable () -> Unit = {
    Spinner()
}

/**
 * This is an extension on ColumnScope, so it can only be invoked inside a Column's content, and
 * the step numbers 1 to 3 are passed by hand.
 */
val stepsLambdaRescue: @Composable ColumnScope.() -> Unit = {
    NumberedStep(1, "Turn the TV off at the wall, wait 10 seconds, and turn it on again.")
    NumberedStep(2, "Keep your phone on the same network.")
    NumberedStep(3, "As soon as the TV answers, SolmeDor turns everything it changed back on.")
}
