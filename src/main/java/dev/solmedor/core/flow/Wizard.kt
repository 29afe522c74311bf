package dev.solmedor.core.flow

/** Where the guided flow stands. `Wizard()` is a fresh flow at [Step.WELCOME]. */
data class Wizard(
    val step: Step = Step.WELCOME,
    val kind: TvKind? = null,
    val mode: Mode = Mode.CLEAN,
    val busy: Boolean = false,
)
