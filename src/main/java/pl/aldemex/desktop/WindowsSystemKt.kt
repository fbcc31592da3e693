@file:JvmName("WindowsSystemKt")

package pl.aldemex.desktop

internal fun windowsToastDiagnostic(message: String) {
    // Diagnostics are printed only when the variable is exactly "1".
    if (System.getenv("BITCALLER_TOAST_DIAGNOSTICS") == "1") System.err.println("bitCaller toast: $message")
}
