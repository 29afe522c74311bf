package dev.solmedor.core.flow

/** How one try to reach a TV ended. */
enum class Attempt { CONNECTED, PORT_CLOSED, UNREACHABLE, DENIED, ALLOW_TIMED_OUT, FAILED }
