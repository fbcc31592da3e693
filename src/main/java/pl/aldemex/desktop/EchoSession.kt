/*
 * Closable session that exposes the names of its input and output devices.
 */
package pl.aldemex.desktop

interface EchoSession : AutoCloseable {
    val inputDevice: String

    val outputDevice: String
}
