/*
 * Holds the desktop user preferences as one immutable value with a default for every field, so a
 * bare DesktopSettings() is a complete configuration and edits go through the generated copy().
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.ProductCallAccountChoice
import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.ProductSkin

/**
 * The skin default reads darkTheme because defaults are evaluated in order:
 * DesktopSettings(darkTheme = true) gets NOC, while copy(darkTheme = true) keeps the existing
 * skin.
 */
data class DesktopSettings(
    val language: String = "pl",
    val darkTheme: Boolean = false,
    val inputDevice: String = "",
    val outputDevice: String = "",
    val selectedAccountId: String? = null,
    val callAccountChoice: ProductCallAccountChoice = ProductCallAccountChoice.DEFAULT,
    val doNotDisturb: Boolean = false,
    val blocking: ProductCallBlocking = ProductCallBlocking(),
    val automaticRecording: Boolean = false,
    val echoCancellation: Boolean = false,
    val skin: ProductSkin = if (darkTheme) ProductSkin.NOC else ProductSkin.POMARANCZ,
    val fontScale: Float = 1f,
    val retentionDays: Int = 30,
    val ringtone: String = "classic",
    val ringVolume: Int = 100,
    val ringDevice: String = "",
    val diagnosticLog: Boolean = false,
    val trayHintDismissed: Boolean = false,
    val ringAlsoSpeaker: Boolean = true,
    val automaticMicrophoneLevel: Boolean = true,
    val transcription: DesktopTranscriptionOptions = DesktopTranscriptionOptions(),
    val includeRecordingText: Boolean = true,
)
