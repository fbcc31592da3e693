package pl.aldemex.desktop

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.deleteIfExists

/**
 * Handles one forwarded launch in the running instance: the native layer is made ready before the
 * arguments are delivered, since they usually raise the window.
 */
internal fun instanceHandler(system: WindowsSystem): (Array<String>, (Array<String>) -> Unit) -> Unit =
    { arguments, receive ->
        system.initialize()
        receive(arguments)
    }

/**
 * Windows single-instance guard, framed like [DesktopInstance]: the first process locks
 * instance.lock and serves instance.sock; a later launch reads the owner's pid, lets it take the
 * foreground, forwards its arguments and waits for the ACK.
 */
internal object WindowsInstance {
    fun acquire(
        directory: Path,
        arguments: Array<String>,
        receive: (Array<String>) -> Unit,
        handler: (Array<String>, (Array<String>) -> Unit) -> Unit,
        allowForeground: (Long) -> Boolean,
    ): AutoCloseable? {
        DesktopInstance.validateArguments(arguments)
        require(!Files.isSymbolicLink(directory))
        Files.createDirectories(directory)
        val socketPath = directory.resolve("instance.sock")
        val channel = FileChannel.open(directory.resolve("instance.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val lock = try {
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (error: Exception) {
            channel.close()
            throw error
        }
        if (lock == null) {
            channel.close()
            forward(socketPath, arguments, allowForeground)
            return null
        }
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            socketPath.deleteIfExists()
            server.bind(UnixDomainSocketAddress.of(socketPath))
        } catch (error: Exception) {
            server.close()
            lock.release()
            channel.close()
            throw DesktopInstanceUnavailable(error)
        }
        val worker = Thread({
            while (server.isOpen) {
                val peer = try { server.accept() } catch (_: Exception) { break }
                try {
                    peer.use {
                        val output = DataOutputStream(Channels.newOutputStream(it))
                        output.writeLong(ProcessHandle.current().pid())
                        output.flush()
                        handler(DesktopInstance.readArguments(DataInputStream(Channels.newInputStream(it))), receive)
                        output.writeInt(DesktopInstance.ACK)
                        output.flush()
                    }
                } catch (_: Exception) {
                    // A malformed peer must not end the launch server.
                }
            }
        }, "bitcaller-instance").apply {
            isDaemon = true
            start()
        }
        return AutoCloseable {
            server.close()
            worker.join(2500)
            socketPath.deleteIfExists()
            lock.release()
            channel.close()
        }
    }

    private fun forward(socketPath: Path, arguments: Array<String>, allowForeground: (Long) -> Boolean) {
        var lastError: Exception? = null
        // The owner may not have bound its socket yet, so connecting is retried for half a second.
        repeat(20) {
            val peer = SocketChannel.open(StandardProtocolFamily.UNIX)
            try {
                peer.connect(UnixDomainSocketAddress.of(socketPath))
            } catch (error: IOException) {
                peer.close()
                lastError = error
                Thread.sleep(25)
                return@repeat
            }
            peer.use {
                val input = DataInputStream(Channels.newInputStream(it))
                allowForeground(input.readLong())
                DesktopInstance.writeArguments(DataOutputStream(Channels.newOutputStream(it)), arguments)
                check(input.readInt() == DesktopInstance.ACK)
            }
            return
        }
        throw DesktopInstanceUnavailable(lastError)
    }
}
