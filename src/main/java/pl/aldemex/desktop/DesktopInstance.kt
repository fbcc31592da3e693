/*
 * Makes one process per root directory the owner of a local launch channel. acquire takes an
 * exclusive lock on a file under the root. The process that gets the lock binds a Unix domain
 * socket and returns an instance. Any other process sends its arguments to that socket and returns
 * null. Arguments travel as a big-endian count followed by length-prefixed UTF-8 strings, and the
 * owner answers each message with ACK. Both sides limit every exchange to about two seconds by
 * closing the socket from a watchdog, while the instance's thread passes each received array to
 * onArguments until close releases everything.
 */
package pl.aldemex.desktop

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.net.StandardProtocolFamily
import kotlin.io.path.deleteIfExists

/**
 * Only acquire builds an instance, after it holds the lock and has bound socket at path; the
 * instance then owns these four resources, and close frees them.
 */
class DesktopInstance private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
    private val socket: ServerSocketChannel,
    private val path: Path,
    onArguments: (Array<String>) -> Unit,
) : AutoCloseable {
    /**
     * Written by close on the caller's thread and read by the worker loop, so it must be visible
     * across threads.
     */
    @Volatile
    private var closed = false

    /**
     * Declared before worker because properties initialise in order and worker starts in its own
     * initialiser; one thread runs every per-connection timeout.
     */
    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { job ->
            Thread(job, "bitcaller-ipc-timeout").apply { isDaemon = true }
        }

    private val worker =
        Thread(
            {
                while (!closed) {
                    val peer =
                        try {
                            socket.accept()
                        } catch (_: Exception) {
                            // close closes socket, which makes a blocked accept throw and ends the
                            // loop.
                            break
                        }
                    // Closing the peer after 2 s makes a blocked read or write throw, so a silent
                    // client, or an onArguments call running past the deadline, holds the loop at
                    // most that long, and the client then gets no ACK.
                    val watchdog = timer.schedule({ runCatching { peer.close() } }, 2, TimeUnit.SECONDS)
                    try {
                        peer.use {
                            val incoming = DataInputStream(Channels.newInputStream(peer))
                            val arguments = readArguments(incoming)
                            // Runs on this worker thread, so connections are handled one at a time
                            // in arrival order.
                            onArguments(arguments)
                            val response = DataOutputStream(Channels.newOutputStream(peer))
                            response.writeInt(ACK)
                            response.flush()
                        }
                    } catch (_: Exception) {
                        // A malformed peer must not terminate the local launch server.
                    } finally {
                        // cancel(false) drops a pending close and does not interrupt the timer
                        // thread if it has already started.
                        watchdog.cancel(false)
                    }
                }
            },
            "bitcaller-instance",
        ).apply {
            isDaemon = true
            start()
        }

    /**
     * The order matters: closing socket unblocks accept, the join waits up to 2.5 s for an
     * exchange in progress, and the socket file is deleted while the lock is still held, so a
     * process that takes the lock afterwards cannot have its newly bound socket removed.
     */
    override fun close() {
        closed = true
        socket.close()
        timer.shutdownNow()
        worker.join(2500)
        path.deleteIfExists()
        lock.release()
        channel.close()
    }

    companion object {
        /**
         * Fixed reply the owner writes after handling a message; the forwarding side fails its
         * check on any other value.
         */
        internal const val ACK = 0x42495443

        fun acquire(
            root: Path,
            arguments: Array<String>,
            onArguments: (Array<String>) -> Unit,
        ): DesktopInstance? {
            validateArguments(arguments)
            require(!Files.isSymbolicLink(root))
            Files.createDirectories(
                root,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
            )
            // createDirectories applies the mode only to directories it creates, so an existing
            // root is also tightened to owner-only here.
            Files.setPosixFilePermissions(
                root,
                PosixFilePermissions.fromString("rwx------"),
            )
            val socketPath =
                try {
                    socketPath(root)
                } catch (error: Exception) {
                    throw DesktopInstanceUnavailable(error)
                }
            // NOFOLLOW_LINKS refuses to open the lock file through a symbolic link; ownership
            // comes from the lock, not from the file's contents.
            val channel =
                FileChannel.open(
                    root.resolve("instance.lock"),
                    setOf(
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS,
                    ),
                    PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------"),
                    ),
                )
            // Set when this JVM already holds the lock through another channel.
            var heldHere = false
            val lock =
                try {
                    // Returns null without blocking when another process holds the lock, and
                    // throws OverlappingFileLockException when this JVM already does.
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    heldHere = true
                    null
                } catch (error: Exception) {
                    channel.close()
                    throw error
                }
            if (lock == null) {
                // Closing a channel drops every lock the process holds on the file, so a channel
                // beside this JVM's own lock stays open.
                if (!heldHere) channel.close()
                var peer: SocketChannel? = null
                var lastConnectError: Exception? = null
                // Up to 20 attempts with a 25 ms pause after each failure, about 0.5 s in all,
                // which covers an owner that holds the lock but has not yet bound its socket.
                for (attempt in 0 until 20) {
                    val candidate = SocketChannel.open(StandardProtocolFamily.UNIX)
                    try {
                        candidate.connect(UnixDomainSocketAddress.of(socketPath))
                        peer = candidate
                        break
                    } catch (error: IOException) {
                        candidate.close()
                        lastConnectError = error
                    }
                    Thread.sleep(25)
                }
                val activePeer =
                    peer
                        ?: throw DesktopInstanceUnavailable(lastConnectError)

                activePeer.use {
                    // Closes the channel after 2 s so a stalled owner makes the write or readInt
                    // throw instead of hanging; the finally interrupts it once the exchange ends
                    // either way.
                    val watchdog =
                        Thread(
                            {
                                try {
                                    Thread.sleep(2000)
                                    runCatching { it.close() }
                                } catch (_: InterruptedException) {
                                    // The forwarding operation completed.
                                }
                            },
                            "bitcaller-forward-timeout",
                        ).apply {
                            isDaemon = true
                            start()
                        }
                    try {
                        writeArguments(DataOutputStream(Channels.newOutputStream(it)), arguments)
                        check(
                            DataInputStream(Channels.newInputStream(it)).readInt() == ACK,
                        )
                    } finally {
                        watchdog.interrupt()
                    }
                }
                // null tells the caller that its arguments went to the running owner.
                return null
            }

            val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            try {
                // A socket file left by an earlier owner that never closed would make bind fail;
                // it is removed only while this process holds the lock.
                socketPath.deleteIfExists()
                server.bind(UnixDomainSocketAddress.of(socketPath))
                Files.setPosixFilePermissions(
                    socketPath,
                    PosixFilePermissions.fromString("rw-------"),
                )
                return DesktopInstance(
                    channel,
                    lock,
                    server,
                    socketPath,
                    onArguments,
                )
            } catch (error: Exception) {
                // lock is non-null here; everything opened so far is freed before the wrapped
                // error propagates.
                server.close()
                lock.release()
                channel.close()
                throw DesktopInstanceUnavailable(error)
            }
        }

        /**
         * Prefers root/instance.sock; when that path is too long, it uses a name derived from the
         * root under a private per-user directory.
         */
        internal fun socketPath(root: Path, runtime: String? = System.getenv("XDG_RUNTIME_DIR")): Path {
            val canonicalRoot = root.toRealPath()
            val configSocket = canonicalRoot.resolve("instance.sock")
            if (socketPathFits(configSocket)) return configSocket

            val uid = Files.getAttribute(Path.of("/proc/self"), "unix:uid") as Int
            // The first 12 bytes of the SHA-256 of the canonical root give 24 hex characters, so
            // each root gets its own socket name.
            val fingerprint =
                MessageDigest.getInstance("SHA-256")
                    .digest(canonicalRoot.toString().toByteArray(Charsets.UTF_8))
                    .take(12)
                    .joinToString("") { "%02x".format(it) }
            val socketName = "$fingerprint.sock"
            val ownerOnly = PosixFilePermissions.fromString("rwx------")
            val runtimeRoot =
                runtime
                    ?.let(Path::of)
                    ?.takeIf {
                        // Used only if absolute, a real directory owned by this uid, and the
                        // resulting path fits; otherwise /tmp/bitcaller-<uid> is used. Example:
                        // /run/user/1000 gives 25 + 24 + 5 = 54 bytes.
                        it.isAbsolute &&
                            Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) &&
                            Files.getAttribute(it, "unix:uid", LinkOption.NOFOLLOW_LINKS) == uid &&
                            socketPathFits(it.resolve("bitcaller").resolve(socketName))
                    }
            val socketDirectory =
                runtimeRoot?.resolve("bitcaller") ?: Path.of("/tmp", "bitcaller-$uid")
            try {
                Files.createDirectory(
                    socketDirectory,
                    PosixFilePermissions.asFileAttribute(ownerOnly),
                )
            } catch (_: FileAlreadyExistsException) {
                // Reused only after verifying owner and mode below.
            }
            // An existing directory, which in /tmp may have been made by another user, is accepted
            // only if it is not a link, is owned by this uid, and has exactly mode rwx------.
            val isPrivate =
                Files.isDirectory(socketDirectory, LinkOption.NOFOLLOW_LINKS) &&
                    Files.getAttribute(socketDirectory, "unix:uid", LinkOption.NOFOLLOW_LINKS) == uid &&
                    Files.getPosixFilePermissions(socketDirectory, LinkOption.NOFOLLOW_LINKS) ==
                        ownerOnly
            check(isPrivate) { "Instance directory must be private and owned by this user" }
            val fallbackSocket = socketDirectory.resolve(socketName)
            check(socketPathFits(fallbackSocket))
            return fallbackSocket
        }

        const val MAX_ARGUMENT_BYTES = 32 * 1024

        /**
         * Measures the UTF-8 bytes of the whole path against a 100-byte cap.
         */
        private fun socketPathFits(path: Path): Boolean =
            path.toString().toByteArray(Charsets.UTF_8).size <= 100

        /**
         * Both sides apply this: at most 8 arguments, at most 32768 UTF-8 bytes in total, and no
         * NUL, CR or LF; a violation throws IllegalArgumentException.
         */
        internal fun validateArguments(arguments: Array<String>) {
            require(arguments.size <= 8)
            require(arguments.sumOf { it.toByteArray(Charsets.UTF_8).size } <= MAX_ARGUMENT_BYTES)
            require(
                arguments.all {
                    '\u0000' !in it && '\n' !in it && '\r' !in it
                },
            )
        }

        internal fun writeArguments(
            output: DataOutputStream,
            arguments: Array<String>,
        ) {
            validateArguments(arguments)
            // Frame: an int count, then for each argument an int byte length and its bytes.
            output.writeInt(arguments.size)
            arguments.forEach { argument ->
                val bytes = argument.toByteArray(Charsets.UTF_8)
                output.writeInt(bytes.size)
                output.write(bytes)
            }
            output.flush()
        }

        internal fun readArguments(input: DataInputStream): Array<String> {
            val count = input.readInt()
            require(count in 0..8)
            var bytesRead = 0
            return Array(count) {
                val length = input.readInt()
                // Each length is checked and added to the running total before its buffer is
                // allocated, so a count of 2 with lengths 20000 and 13000 fails at the second
                // (33000 > 32768) without allocating it.
                require(length in 0..MAX_ARGUMENT_BYTES)
                bytesRead += length
                require(bytesRead <= MAX_ARGUMENT_BYTES)
                val bytes = ByteArray(length)
                input.readFully(bytes)
                // A fresh decoder throws on malformed UTF-8 instead of substituting characters,
                // and the final validateArguments rejects NUL, CR and LF.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            }.also(::validateArguments)
        }
    }
}
