package dev.solmedor.core.ops

/**
 * Where an [ActionRecord] stands: INTENT is logged before a command is sent; DONE or FAILED
 * after the TV's own state has been read back.
 */
enum class Phase { INTENT, DONE, FAILED }
