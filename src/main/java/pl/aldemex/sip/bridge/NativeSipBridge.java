/*
 * Declares the JNI entry points of a native SIP runtime and loads its library once, when the class
 * initializes. On Windows the library is taken from the absolute path in the bitcaller.native.path
 * system property. Elsewhere telefon_jni is resolved by name. Most runtime methods take the long
 * handle from nativeRuntimeCreate plus control, data or mutation tokens and return int codes. The
 * NextFrame and Snapshot methods return byte arrays instead.
 */
package pl.aldemex.sip.bridge;

import java.nio.file.Files;
import java.nio.file.Path;

public final class NativeSipBridge {
    static {
        // An absent os.name falls back to an empty string, which takes the non-Windows branch.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            Path library = Path.of(System.getProperty("bitcaller.native.path", ""));
            // System.load demands an absolute path, so checking first turns a missing, relative or
            // non-file setting into a plain IllegalStateException instead of an
            // UnsatisfiedLinkError.
            if (!library.isAbsolute() || !Files.isRegularFile(library)) {
                throw new IllegalStateException("Missing installed bitCaller core");
            }
            System.load(library.toString());
        } else {
            // loadLibrary maps the bare name to the platform file name, for example
            // libtelefon_jni.so on Linux, and searches java.library.path.
            System.loadLibrary("telefon_jni");
        }
    }

    public native boolean nativeVerifyEd25519(byte[] publicKey, byte[] message, byte[] signature);
    public native int nativeRunKat();

    /**
     * The returned long is the handle that every nativeRuntime method below takes first;
     * transportMask is passed through as an int.
     */
    public native long nativeRuntimeCreate(NativeRuntimeFrameCallback callback, int transportMask);
    /**
     * Account fields cross as raw byte arrays, so the caller chooses their encoding, and flags
     * such as mediaEnabled are ints rather than booleans.
     */
    public native int nativeRuntimeAccountSet(long runtime, long controlToken, long dataToken,
                                              byte[] user, byte[] password, byte[] hostname,
                                              int mediaEnabled, int registrationExpirySeconds);
    public native int nativeRuntimeAccountClear(long runtime, long controlToken, long dataToken);
    public native int nativeRuntimeStart(long runtime, long controlToken, long dataToken);
    public native int nativeRuntimeStop(long runtime, long controlToken, long dataToken);
    /**
     * Status, rebind and call status take a single mutationToken, while account and call changes
     * take separate control and data tokens.
     */
    public native int nativeRuntimeStatus(long runtime, long mutationToken);
    public native int nativeRuntimeProductKeepalive(long runtime);
    public native int nativeRuntimeRebindNetwork(long runtime, long mutationToken);
    public native int nativeRuntimeCallStatus(long runtime, long mutationToken);
    /**
     * Both dial variants take a sequence but no dataToken, unlike hangup, reject, accept and the
     * other per-call methods.
     */
    public native int nativeRuntimeCallDial(long runtime, long controlToken, long sequence,
                                            byte[] uri, int callerRequested);
    public native int nativeRuntimeCallDialZ016(long runtime, long controlToken, long sequence,
                                                byte[] uri, byte[] user, byte[] password,
                                                byte[] hostname, int response180);
    public native int nativeRuntimeCallHangup(long runtime, long controlToken, long dataToken, long sequence);
    public native int nativeRuntimeCallReject(long runtime, long controlToken, long dataToken, long sequence);
    public native int nativeRuntimeCallSetMuted(long runtime, long controlToken, long dataToken,
                                                long sequence, int muted);
    public native int nativeRuntimeCallSendDtmf(long runtime, long controlToken, long dataToken,
                                                long sequence, int digit);
    public native int nativeRuntimeCallCallerId(long runtime, long controlToken, long dataToken,
                                                long sequence);
    public native int nativeRuntimeCallForgetCallerId(long runtime, long controlToken, long dataToken,
                                                      long sequence);
    public native byte[] nativeRuntimeCallerIdNextFrame(long runtime);
    public native int nativeRuntimeCallSendDtmfOne(long runtime, long controlToken, long dataToken,
                                                   long generation);
    public native int nativeRuntimeCallAccept(long runtime, long controlToken, long dataToken, long sequence);
    /**
     * Polling methods like this one take only the runtime handle and return a byte array rather
     * than an int code.
     */
    public native byte[] nativeRuntimeCallNextFrame(long runtime);
    /**
     * The V2 path sends a command as bytes tagged with a generation number and has its own poll
     * method, nativeRuntimeCallSetNextFrameV2.
     */
    public native int nativeRuntimeCallSetV2(long runtime, long generation, byte[] command);
    public native byte[] nativeRuntimeCallSetNextFrameV2(long runtime);
    public native int nativeRuntimeDestroy(long runtime);

    /**
     * Diagnostics calls take no runtime handle, unlike the runtime methods above.
     */
    public native int nativeProductDiagnosticsTraceFd(int descriptor);
    public native boolean nativeProductDiagnosticsInviteComplete();
    public native long[] nativeProductDiagnosticsRtpStats();

    /**
     * Slot-based methods add an int slot index to the handle and tokens; slot status takes only
     * the control token.
     */
    public native int nativeRuntimeAccountSlotSet(long rt, long controlToken, long dataToken,
            int slot, int role, byte[] user, byte[] password, byte[] hostname,
            int mediaEnabled, int registrationExpiry);
    public native int nativeRuntimeAccountSlotRemove(long rt, long controlToken, long dataToken, int slot);
    public native int nativeRuntimeAccountSlotStatus(long rt, long controlToken, int slot);
    public native int nativeRuntimePrimaryRegister(long rt, long controlToken, boolean enabled);
    public native int nativeRuntimeCallDialAccount(long rt, long controlToken, long callToken,
            int slot, byte[] uri, int caller);
    public native int nativeRuntimeCallAccount(long rt, long callToken);

    /**
     * Recording is keyed by a callToken and yields a separate long recording token that pull, stop
     * and stats take.
     */
    public native long nativeRecordingStart(long callToken, long format);
    /**
     * Fills caller-allocated arrays, which native code cannot resize, so the caller fixes how much
     * one pull can return.
     */
    public native int nativeRecordingPull(long recordingToken, short[] pcm, long[] metadata);
    public native int nativeRecordingStop(long recordingToken);
    public native int nativeRecordingStats(long recordingToken, long[] destination);
    public native int nativeWaitingPolicy(int mode, boolean enable);
    public native int nativeWaitingAction(long action, long call, boolean hold);
    public native byte[] nativeWaitingSnapshot();
    public native int nativeBlindTransferStart(long source, long target, byte[] destination);
    public native byte[] nativeBlindTransferSnapshot();
    public native int nativeBlindTransferCancel(long transfer, long action, long kind);
    public native int nativeProductSetDisplayNameAccount(int display, byte[] source);
    public native int nativeInternalSettings(int port, boolean enabled, boolean debug,
            byte[] address, byte[] username, byte[] password, int interval,
            long revision, int mediaNetwork);
    public native int nativeInternalSettingsAccount(int revision, int port, boolean enabled,
            boolean debug, byte[] username, byte[] password);
    /**
     * Desktop audio methods take no runtime handle and return Java strings directly.
     */
    public native String[] nativeDesktopAudioDeviceList();
    public native int nativeDesktopAudioError();
    public native boolean nativeDesktopCaptureActive();
    public native String nativeDesktopDefaultAudioDevice(boolean input);
    public native int nativeDesktopEchoCancellation(boolean enabled);
    /**
     * Device ids go in as byte arrays, even though the list and default-device methods hand them
     * out as String.
     */
    public native int nativeDesktopAudioDevices(byte[] rendererId, byte[] captureId);
    public native int nativeSystemHold(long action, long call, boolean hold);
    public native int nativeSystemHoldState(long action, long call);
    public native int nativeConsultStart(long action, long primary, byte[] target);
    public native int nativeConsultDial(long action, long primary, long consult, byte[] target);
    public native int nativeConsultAction(long action, long primary, long consult, int operation);
    public native byte[] nativeConsultSnapshot();
}
