package dev.solmedor.app

import java.io.InputStream

/** A file chosen on this TV; [open] opens its contents when they are needed. */
class PickedFile(val name: String, val size: Long, val open: () -> InputStream)
