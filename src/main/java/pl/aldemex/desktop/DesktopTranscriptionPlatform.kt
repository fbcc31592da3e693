package pl.aldemex.desktop

import java.nio.file.Path

interface DesktopTranscriptionPlatform {
    /**
     * Returns the current conditions checked before a job runs.
     */
    fun conditions(): DesktopTranscriptionConditions
    /** Builds the command line that runs [helper] with [arguments]. */
    fun helperCommand(helper: Path, arguments: List<String>): List<String>
}
