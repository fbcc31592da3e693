/*
 * Acquires a closable handle for a root and its arguments, or returns null; argument arrays are
 * passed to onArguments.
 */
package pl.aldemex.desktop

import java.nio.file.Path

internal fun interface InstancePlatform {
    fun acquire(root: Path, arguments: Array<String>, onArguments: (Array<String>) -> Unit): AutoCloseable?
}
