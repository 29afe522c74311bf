package dev.solmedor.core.flow

/** The kind of TV the owner picks at the start (Samsung and LG aren't supported). */
enum class TvKind { ANDROID_TV, FIRE_TV, SAMSUNG_LG }
