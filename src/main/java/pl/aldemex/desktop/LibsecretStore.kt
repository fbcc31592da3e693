/*
 * Saves, loads and deletes per-account passwords by running the secret-tool executable with fixed
 * application and account-id attributes. Every public method goes through run. run validates the
 * account id, starts the process, writes stdin, drains stdout (capped at 4096 bytes) and stderr on
 * background futures, and waits under a timeout. Process and exit-code failures surface as
 * SecretStorageException. Buffers holding password bytes or chars are zero-filled after use.
 */
package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal class LibsecretStore(
    private val executable: Path = Path.of("/usr/bin/secret-tool"),
    private val timeoutSeconds: Long = 30,
) : SecretStore {
    override fun save(accountId: String, password: CharArray) {
        // Only printable ASCII without spaces, 1 to 128 characters
        require(password.isNotEmpty() && password.size <= 128 && password.all { it in '!'..'~' }) {
            "Invalid password format"
        }
        // Validated ASCII encodes to one byte per char, so 8 chars give 8 bytes; the encoder's
        // backing array is wiped in finally.
        val buffer = Charsets.UTF_8.encode(CharBuffer.wrap(password))
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        try {
            val result = run(accountId, listOf("store", "--label=bitCaller"), bytes)
            result.bytes.fill(0)
            if (result.exit != 0) throw SecretStorageException()
        } finally {
            bytes.fill(0)
            if (buffer.hasArray()) buffer.array().fill(0)
        }
    }

    override fun load(accountId: String): CharArray? {
        val result = run(accountId, listOf("lookup"))
        try {
            // Exit 1 with empty stdout and a silent stderr means no stored secret, so null is
            // returned; any other non-zero exit is an error.
            if (result.exit == 1 && result.bytes.isEmpty() && !result.hadError) return null
            if (result.exit != 0) throw SecretStorageException()
            // Drops one trailing newline, so 9 bytes ending in a newline give length 8.
            val length = if (result.bytes.lastOrNull() == '\n'.code.toByte()) result.bytes.size - 1 else result.bytes.size
            // Applies the same rule as save: 1 to 128 bytes, each in 33..126; masking reads bytes
            // as unsigned, so high bytes fail.
            if (length !in 1..128 || (0 until length).any { (result.bytes[it].toInt() and 0xff) !in 33..126 }) {
                throw SecretStorageException()
            }
            val decoded = Charsets.UTF_8.decode(ByteBuffer.wrap(result.bytes, 0, length))
            val output = CharArray(decoded.remaining())
            decoded.get(output)
            if (decoded.hasArray()) decoded.array().fill('\u0000')
            return output
        } finally {
            result.bytes.fill(0)
        }
    }

    override fun delete(accountId: String) {
        val result = run(accountId, listOf("clear"))
        result.bytes.fill(0)
        if (result.exit != 0) throw SecretStorageException()
    }

    private fun run(accountId: String, operation: List<String>, input: ByteArray = ByteArray(0)): Result {
        // Runs before the try, so a bad id throws IllegalArgumentException, not
        // SecretStorageException.
        require(ACCOUNT_ID.matches(accountId)) { "Invalid account identifier" }
        if (!Files.isExecutable(executable)) throw SecretStorageException()
        var process: Process? = null
        try {
            val current = ProcessBuilder(
                listOf(executable.toString()) + operation + listOf("application", "bitcaller-desktop", "account-id", accountId),
            ).start()
            process = current
            // Drain stdout and stderr concurrently so the child never blocks on a full pipe
            val stdout = CompletableFuture.supplyAsync {
                current.inputStream.use {
                    // Requesting 4097 bytes detects overflow: any result longer than 4096 is wiped
                    // and rejected.
                    val bytes = it.readNBytes(4097)
                    if (bytes.size > 4096) {
                        bytes.fill(0)
                        throw SecretStorageException()
                    }
                    bytes
                }
            }
            val error = CompletableFuture.supplyAsync {
                current.errorStream.use {
                    val buffer = ByteArray(1024)
                    var hadError = false
                    try {
                        // hadError becomes true as soon as stderr yields any bytes; the contents
                        // themselves are discarded.
                        while (it.read(buffer) >= 0) {
                            hadError = true
                            buffer.fill(0)
                        }
                    } finally {
                        buffer.fill(0)
                    }
                    hadError
                }
            }
            // Closing stdin marks the end of input; lookup and clear send an empty array.
            current.outputStream.use { it.write(input) }
            if (!current.waitFor(timeoutSeconds, TimeUnit.SECONDS)) throw SecretStorageException()
            return Result(current.exitValue(), stdout.get(2, TimeUnit.SECONDS), error.get(2, TimeUnit.SECONDS))
        } catch (_: Exception) {
            throw SecretStorageException()
        } finally {
            // Kills a child that is still running and closes its streams on every exit path.
            process?.let { current ->
                if (current.isAlive) current.destroyForcibly()
                runCatching { current.inputStream.close() }
                runCatching { current.outputStream.close() }
                runCatching { current.errorStream.close() }
            }
        }
    }

    private data class Result(val exit: Int, val bytes: ByteArray, val hadError: Boolean)

    companion object {
        private val ACCOUNT_ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
