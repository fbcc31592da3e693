/*
 * Signals that neither a connection to the running instance nor this process's own socket could be
 * set up, carrying the cause and a Polish and English message.
 */
package pl.aldemex.desktop

class DesktopInstanceUnavailable(cause: Throwable? = null) :
    IllegalStateException(
        "Nie można połączyć z działającą instancją bitCaller lub utworzyć jej " +
            "lokalnego gniazda. Sprawdź dostęp do katalogu uruchomieniowego. / " +
            "Cannot open the local bitCaller instance socket; check runtime " +
            "directory access.",
        cause,
    )
