package dev.solmedor.core.flow

/** Whether the flow tidies the TV or puts back what an earlier tidy turned off. */
enum class Mode { CLEAN, RESTORE }
