/*
 * Adapts WindowsAudioNative calls to WindowsMicrophoneApi. capture opens a native handle and
 * returns frames whose poll reads raw samples, feeds them to a MicrophoneMeter in blocks and
 * zeroes each buffer afterward. WindowsCaptureActivity opened and closed bracket the handle's use.
 */
package pl.aldemex.desktop

internal class WindowsMicrophoneNativeApi : WindowsMicrophoneApi {
    override fun resolve(input: String) = WindowsAudioNative.resolveInput(input)
    override fun read(input: String) = WindowsMicrophoneVolume.parse(WindowsAudioNative.microphoneVolume(input))
    override fun write(input: String, channels: List<Double>) = WindowsAudioNative.microphoneSetVolume(input, channels.toDoubleArray())
    override fun manual(input: String, percent: Int): Int {
        require(percent in 0..100)
        return WindowsAudioNative.microphoneSetPercent(input, percent)
    }
    override fun capture(input: String): MicrophoneFrames {
        val handle = WindowsAudioNative.captureOpen(input)
        try {
            val channels = WindowsAudioNative.captureChannels(handle)
            val meter = MicrophoneMeter(channels)
            WindowsCaptureActivity.opened()
            var closed = false
            return object : MicrophoneFrames {
                /**
                 * Synchronized so poll cannot run against a handle that close is releasing;
                 * polling after close fails the check.
                 */
                @Synchronized override fun poll(): MicrophoneFrame? {
                    check(!closed)
                    val samples = WindowsAudioNative.captureRead(handle)
                    try {
                        // 480 samples per channel at 2 bytes each: with 2 channels a block is 1920
                        // bytes, and the last block may be shorter.
                        val frameSize = 480 * channels * 2
                        var offset = 0
                        while (offset < samples.size) {
                            val end = minOf(offset + frameSize, samples.size)
                            val block = samples.copyOfRange(offset, end)
                            try { meter.add(block) } finally { block.fill(0) }
                            offset += frameSize
                        }
                        return meter.poll()
                    } finally { samples.fill(0) }
                }
                @Synchronized override fun close() {
                    if (!closed) {
                        closed = true
                        // The finally reports the close to WindowsCaptureActivity even if the
                        // native close throws.
                        try { WindowsAudioNative.captureClose(handle) } finally { WindowsCaptureActivity.closed() }
                    }
                }
            }
        } catch (failure: Exception) {
            // Setup after captureOpen can fail, so the handle is released before rethrowing.
            WindowsAudioNative.captureClose(handle)
            throw failure
        }
    }
}
