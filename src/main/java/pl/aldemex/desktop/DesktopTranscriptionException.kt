package pl.aldemex.desktop

/** Failure whose message is meant to be safe to show to the user. */
class DesktopTranscriptionException(val safeMessage: String) : IllegalStateException(safeMessage)
