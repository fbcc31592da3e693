package pl.aldemex.desktop

/**
 * Closing the session ends use of both devices.
 */
internal interface EchoSession : AutoCloseable {
    val inputDevice: String

    val outputDevice: String
}
