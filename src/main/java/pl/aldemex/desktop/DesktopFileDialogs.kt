/*
 * Picks a file or folder for the open, save and folder modes. It first asks a bundled Python
 * helper and falls back to a Swing JFileChooser only when the helper gives no usable answer.
 * choose finds a starting directory with downloads, then runs portal on the IO dispatcher. portal
 * copies the script to a temporary directory, sends it Base64-encoded arguments and turns its
 * single reply line into a Result through parse. LocalDesktopFileChooser exposes a chooser
 * function to Compose, defaulting to DesktopPlatforms.current.files::choose.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.KeyboardFocusManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object DesktopFileDialogs {
    enum class Mode {
        OPEN,
        SAVE,
        FOLDER,
    }

    /**
     * Unavailable is kept apart from Cancelled so that a user who cancels the helper's dialog is
     * not shown the Swing dialog as well.
     */
    sealed interface Result {
        data class Selected(val path: Path) : Result
        data object Cancelled : Result
        data object Unavailable : Result
    }

    // Helper replies with "CANCEL" or "OK " followed by the Base64-encoded absolute path.
    internal fun parse(line: String): Result =
        when {
            line == "CANCEL" -> Result.Cancelled
            line.startsWith("OK ") ->
                runCatching {
                    // Bad Base64, an over-long path, a NUL character or a relative path all throw
                    // inside runCatching and become Unavailable. For example, "OK " followed by
                    // the encoding of "/home/a" gives Selected(/home/a), while "OK" followed by
                    // garbage gives Unavailable.
                    val raw = Base64.getDecoder().decode(line.drop(3)).toString(Charsets.UTF_8)
                    require(raw.length <= 4096 && '\u0000' !in raw)
                    Path.of(raw).also { require(it.isAbsolute) }.let(Result::Selected)
                }.getOrDefault(Result.Unavailable)
            else -> Result.Unavailable
        }

    /**
     * Returns xdg-user-dir's answer only if it is an absolute, existing directory produced within
     * 2 seconds. Otherwise it returns the first existing directory of home/Pobrane, home/Downloads
     * and home, and first throws if none of them exist.
     */
    fun downloads(): Path {
        val home = Path.of(System.getProperty("user.home"))
        return runCatching {
            val process = ProcessBuilder("/usr/bin/xdg-user-dir", "DOWNLOAD")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                // waitFor must succeed before exitValue, which throws while the process still
                // runs; a timeout yields null.
                if (process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() == 0)
                    process.inputStream.bufferedReader().readLine().orEmpty().let(Path::of)
                        .takeIf { it.isAbsolute && Files.isDirectory(it) }
                else null
            } finally { process.destroyForcibly() }
        }.getOrNull()
            ?: listOf(home.resolve("Pobrane"), home.resolve("Downloads"), home).first(Files::isDirectory)
    }

    suspend fun choose(
        mode: Mode,
        text: DesktopText,
        title: String,
        name: String = "",
    ): Path? {
        // Both blocking calls run on IO; only the Swing fallback runs in the caller's context.
        val directory = withContext(Dispatchers.IO) { downloads() }
        return when (val result = withContext(Dispatchers.IO) { portal(mode, title, name, directory) }) {
            is Result.Selected -> result.path
            Result.Cancelled -> null
            Result.Unavailable -> {
                val chooser = desktopFileChooser(text).apply {
                    dialogTitle = title
                    currentDirectory = directory.toFile()
                    // For saving, this preselects the suggested name inside the start directory.
                    if (name.isNotBlank()) selectedFile = directory.resolve(name).toFile()
                    if (mode == Mode.FOLDER) fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    if (mode == Mode.OPEN) fileFilter = FileNameExtensionFilter(
                        "vCard / CSV",
                        "vcf",
                        "csv",
                    )
                }
                // The owner may be null when no window of this application has focus.
                val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                if ((if (mode == Mode.SAVE) chooser.showSaveDialog(owner) else chooser.showOpenDialog(owner)) ==
                    JFileChooser.APPROVE_OPTION
                ) {
                    chooser.selectedFile.toPath()
                } else null
            }
        }
    }

    private suspend fun portal(mode: Mode, title: String, name: String, directory: Path): Result {
        // A fresh directory per call is removed in finally, after the script inside it, because
        // deleteIfExists fails on a non-empty directory.
        val launchDirectory = Files.createTempDirectory("bitcaller-file-chooser-")
        val helper = launchDirectory.resolve("file-chooser.py")
        var process: Process? = null
        return try {
            // A missing resource throws here and ends as Unavailable.
            javaClass.getResourceAsStream("/integration/file-chooser.py")!!.use {
                Files.copy(it, helper)
            }
            process = ProcessBuilder("/usr/bin/python3", "-B", helper.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // The helper reads one line of space-separated, Base64-encoded arguments.
            process.outputStream.bufferedWriter().use { writer ->
                listOf(
                    mode.name.lowercase(Locale.ROOT),
                    title,
                    name,
                    directory.toString(),
                    ProcessHandle.current().pid().toString(),
                ).joinToString(" ") { value ->
                    Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
                }.let(writer::write)
                // The newline ends the single argument line, and closing the writer closes the
                // helper's stdin.
                writer.newLine()
            }
            // Polling every 100 ms lets coroutine cancellation interrupt the wait; the finally
            // block then kills the helper.
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) currentCoroutineContext().ensureActive()
            currentCoroutineContext().ensureActive()
            // Only the first output line is read; no output gives an empty line, which parses as
            // Unavailable.
            parse(process.inputStream.bufferedReader().readLine().orEmpty())
        } catch (cancelled: CancellationException) {
            // This is rethrown because the generic Exception handler below would otherwise turn
            // cancellation into Unavailable.
            throw cancelled
        } catch (_: Exception) {
            Result.Unavailable
        } finally {
            process?.destroyForcibly()
            Files.deleteIfExists(helper)
            Files.deleteIfExists(launchDirectory)
        }
    }
}

internal val LocalDesktopFileChooser =
    staticCompositionLocalOf<suspend (DesktopFileDialogs.Mode, DesktopText, String, String) -> Path?> {
        DesktopPlatforms.current.files::choose
    }
