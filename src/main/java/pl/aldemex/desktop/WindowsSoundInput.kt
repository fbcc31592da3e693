package pl.aldemex.desktop

/**
 * read returns the number of bytes read.
 */
internal interface WindowsSoundInput : AutoCloseable { fun read(bytes: ByteArray): Int }
