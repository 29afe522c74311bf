package dev.solmedor.core.ops

/**
 * Result of a check: [backOn] and [newOnList] are apps that need tidying again,
 * [stillOff] counts the apps that stayed off.
 */
data class CheckReport(
  val backOn: List<String>,
  val newOnList: List<String>,
  val homeChanged: Boolean,
  val stillOff: Int,
  /** off-list apps that could not be checked here. */
  val remoteOff: List<String> = emptyList(),
) {
  /**
   * remoteOff and stillOff never affect this; a changed home alone makes it false while toTidy
   * stays empty.
   */
  val allGood: Boolean get() = backOn.isEmpty() && newOnList.isEmpty() && !homeChanged
  /** everything that needs tidying again, in one pass. */
  val toTidy: List<String> get() = backOn + newOnList
}
