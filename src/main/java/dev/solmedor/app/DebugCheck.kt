package dev.solmedor.app

/** Whether the TV's debugging is known to be off again, after the user says they turned it off. */
enum class DebugCheck { UNKNOWN, CHECKING, OFF, STILL_ON }
