package dev.solmedor.app.ui

import dev.solmedor.app.WizardViewModel

// Callback that dismisses the wizard's current problem.
internal class DismissProblemAction(private val viewModel: WizardViewModel) : () -> Unit {
    /**
     * Forwards straight to the view model and holds no state of its own.
     */
    override fun invoke() = viewModel.dismissProblem()
}
