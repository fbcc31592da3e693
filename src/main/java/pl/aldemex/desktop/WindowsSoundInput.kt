package pl.aldemex.desktop

/**
 * Returns a count from read; the shown code does not use input.
 */
internal interface WindowsSoundInput : AutoCloseable { fun read(bytes: ByteArray): Int }
