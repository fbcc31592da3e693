package pl.aldemex.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.Locale
import pl.aldemex.sip.product.ProductServiceProfile

/**
 * Minutes are not wrapped into hours, so 3725 gives "62:05". Locale.ROOT keeps ASCII digits
 * whatever the default locale is.
 */
internal fun formatDuration(seconds: Long): String =
    "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)

/**
 * A label that is empty or only whitespace falls back to the profile label.
 */
internal fun DesktopAccount.displayName(): String = label.ifBlank { profile.label }

/**
 * Servers matching the OTOTELEFON profile show a fixed address; any other server is shown as
 * given.
 */
internal fun desktopServerLabel(server: String): String =
    if (ProductServiceProfile.forServer(server) == ProductServiceProfile.OTOTELEFON) "203.0.113.10" else server

@Composable
internal fun DesktopServerDetails(
    t: DesktopText,
    server: String,
    port: String,
) {
    // Collapses again whenever the server or port changes.
    var expanded by remember(server, port) { mutableStateOf(false) }
    TextButton(
        onClick = { expanded = !expanded },
        modifier = Modifier.testTag("server-details-toggle"),
    ) {
        Text(t["ac_technical_details"])
    }
    if (expanded) {
        Text(
            t["ca_server_port", desktopServerLabel(server), port],
            modifier = Modifier.testTag("server-details"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
