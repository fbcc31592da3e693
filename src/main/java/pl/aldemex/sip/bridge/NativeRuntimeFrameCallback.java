/*
 * Receiver handed to nativeRuntimeCreate; only onNativeFrame must be implemented, while the
 * defaults ignore events or return true.
 */
package pl.aldemex.sip.bridge;

public interface NativeRuntimeFrameCallback {
    boolean onNativeFrame(byte[] frame);

    default void onNativeRegistrationFailure(String failureKind) {
    }

    default void onNativeRegistrationDate(int slot, String date) {
    }

    default boolean onNativeCallFramesAvailable() { return true; }
}
