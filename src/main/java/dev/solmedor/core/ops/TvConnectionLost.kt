package dev.solmedor.core.ops

/** The TV stopped answering in the middle of something. */
class TvConnectionLost(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The TV answered [command] with something SolmeDor can't read. */
class UnexpectedOutput(val command: String, val output: String) :
    Exception("unexpected output from $command: ${output.take(200)}")
