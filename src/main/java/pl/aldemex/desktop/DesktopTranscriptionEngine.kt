package pl.aldemex.desktop

import java.nio.file.Path

/**
 * Single abstract method, so a lambda can implement the engine.
 */
fun interface DesktopTranscriptionEngine {
    fun transcribe(
        input: Path,
        model: Path,
        vadModel: Path,
        workDirectory: Path,
        language: String,
        cancelled: () -> Boolean,
        progress: (Float) -> Unit
    ): DesktopTranscript

    /** Whether the engine is still running. */
    fun isRunning(): Boolean = false
}
