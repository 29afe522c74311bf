package dev.solmedor.core.flow

/** The screens of the guided flow. */
enum class Step {
    WELCOME, UNSUPPORTED, GET_READY, CONNECT, HUB, REVIEW, REMOTE, SEND_FILES, CHECK, SPACE, ADS,
    APPS, RESCUE, TIDYING, HOME_SCREEN, DONE,
}
