/*
 * Pairs a recording and version id with editable segment text fields.
 */
package pl.aldemex.desktop

import androidx.compose.ui.text.input.TextFieldValue

data class DesktopTranscriptEditDraft(
    val recordingId: String,
    val versionId: String,
    val values: List<TextFieldValue>,
)
