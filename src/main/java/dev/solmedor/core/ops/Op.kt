package dev.solmedor.core.ops

/** ops solmedor can run. */
enum class Op {
    /**
     * adding a value means every exhaustive when over Op must handle it.
     */
    DISABLE, ENABLE, INSTALL, UNINSTALL, SET_HOME, SETTING,
    REMOVE, REINSTALL,
}
