package dev.solmedor.core.ops

/** Memory and size facts for one app. */
data class AppFacts(
  val ramMb: Int = 0,        // memory the app is using
  val startsAtBoot: Boolean = false,
  val appMb: Int = 0,        // installed application size
  val dataMb: Int = 0,       // data the app keeps
  val cacheMb: Int = 0,      // cache size
  val yours: Boolean = false // a user-installed app
)
