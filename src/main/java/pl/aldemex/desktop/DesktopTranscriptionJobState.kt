package pl.aldemex.desktop

/** Text keys are `desktop_transcription_job_<lower-case name>`. */
enum class DesktopTranscriptionJobState { QUEUED, WAITING, RUNNING, COMPLETED, FAILED, CANCELLED }
