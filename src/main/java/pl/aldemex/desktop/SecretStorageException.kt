/*
 * Defines an IllegalStateException with a fixed message saying the Secret Service cannot be used.
 */
package pl.aldemex.desktop

internal class SecretStorageException : IllegalStateException("Secret Service is unavailable or locked")
