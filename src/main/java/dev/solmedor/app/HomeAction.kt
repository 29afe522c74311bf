package dev.solmedor.app

/** The button a home-screen problem offers. */
enum class HomeAction { RETRY, REPLACE_COPY, TURN_OFF_SETUP_APP }
