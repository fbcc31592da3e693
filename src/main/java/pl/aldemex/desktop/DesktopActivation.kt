/*
 * Carries a desktop activation token from the environment into the program's argument list, reads
 * it back, and uses it to raise and focus the window. launchArguments appends the token as one
 * prefixed argument. token and userArguments later split that argument from the user's own.
 * request hands the token to a bundled helper script on a background thread. focusContent moves
 * keyboard focus into the window once it is showing and focused.
 */
package pl.aldemex.desktop

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Narrow desktop-shell activation companion; absent tokens are ordinary launches. */
object DesktopActivation {
    private const val PREFIX = "--activation-token="

    /**
     * Rejects tokens that are blank, longer than 4096 characters, or contain NUL or line breaks,
     * so a token always stays one argument and one stdin line.
     */
    fun validToken(value: String): Boolean =
        value.isNotBlank() && value.length <= 4_096 &&
            value.none { it == '\u0000' || it == '\n' || it == '\r' }

    fun launchArguments(
        args: Array<String>,
        token: String? =
            System.getenv("XDG_ACTIVATION_TOKEN") ?: System.getenv("DESKTOP_STARTUP_ID"),
    ): Array<String> {
        if (token == null || !validToken(token) || args.size >= 8) return args
        // Sizes are counted in UTF-8 bytes. For example, two 10-byte arguments, the 19-character
        // prefix and a 30-byte token total 69, and the token is appended only if that fits within
        // DesktopInstance.MAX_ARGUMENT_BYTES.
        val total = args.sumOf { it.toByteArray(Charsets.UTF_8).size } +
            PREFIX.length + token.toByteArray(Charsets.UTF_8).size
        return if (total <= DesktopInstance.MAX_ARGUMENT_BYTES) args + "$PREFIX$token" else args
    }

    /**
     * Only the first prefixed argument counts, so an invalid first value yields null even if a
     * later one is valid.
     */
    fun token(args: Array<String>): String? =
        args.firstOrNull { it.startsWith(PREFIX) }
            ?.removePrefix(PREFIX)
            ?.takeIf(::validToken)

    /**
     * Drops every prefixed argument, valid or not.
     */
    fun userArguments(args: Array<String>): Array<String> =
        args.filterNot { it.startsWith(PREFIX) }.toTypedArray()

    fun focusContent(window: Window) {
        // Does nothing unless the window is showing and focused and no child already owns focus,
        // so existing focus is never moved.
        if (!window.isShowing || !window.isFocused) return
        val focusOwner = window.focusOwner
        if (focusOwner != null && focusOwner !== window) return
        val target = window.focusTraversalPolicy
            ?.getDefaultComponent(window)
            ?.takeIf { it !== window }
            // Without a usable default component, fall back to the first
            // visible, enabled control that listens for keys.
            ?: keyboardContent(window)
            ?: return
        if (target.isShowing && target.isFocusable) target.requestFocusInWindow()
    }

    /**
     * Searches depth-first in component order, and skips hidden or disabled containers together
     * with all their children.
     */
    internal fun keyboardContent(container: Container): Component? {
        container.components.forEach { child ->
            if (child.isShowing && child.isEnabled) {
                if (child.isFocusable && child.keyListeners.isNotEmpty()) return child
                if (child is Container) {
                    keyboardContent(child)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Fire-and-forget activation request on a daemon thread. Failures are
     * ignored; the token is passed to the helper only over stdin.
     */
    fun request(token: String?) {
        if (token == null || !validToken(token)) return
        Thread({
            // The script is copied out of the resources into a fresh temp directory so python3 can
            // run it from a file path, with this process's pid as its argument.
            val directory = Files.createTempDirectory("bitcaller-activation-")
            try {
                val helper = directory.resolve("activate-window.py")
                DesktopActivation::class.java.getResourceAsStream(
                    "/integration/activate-window.py")!!.use { Files.copy(it, helper) }
                val process = ProcessBuilder(
                    "/usr/bin/python3", "-B", helper.toString(),
                    ProcessHandle.current().pid().toString(),
                ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                // Closing the writer after the newline ends the helper's stdin.
                process.outputStream.bufferedWriter().use { it.write(token); it.newLine() }
                // The helper gets at most three seconds before it is killed.
                if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly()
            } catch (_: Exception) {
            } finally {
                // Cleanup failures are ignored, and the script is deleted first so the directory
                // is empty when it is removed.
                runCatching {
                    Files.deleteIfExists(directory.resolve("activate-window.py"))
                    Files.deleteIfExists(directory)
                }
            }
        }, "bitcaller-activate").apply { isDaemon = true }.start()
    }
}
