/*
 * Builds a centred onboarding column with an icon, a title, an add button, an order button and the
 * caller's extra items, taking every label from the text lookup by key and passing clicks straight
 * to the callbacks.
 */
package pl.aldemex.sip.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Onboarding shown while no SIP account exists: a note, adding an account, ordering one, and
 * whatever the caller adds below.
 */
@Composable
fun NoSipAccount(
    text: (String) -> String,
    onAdd: () -> Unit,
    onOrder: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The caller's modifier sets the column's size, and the group stays vertically centred with 12
    // dp between items when the column is taller than its children.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PhoneIcon(PhoneSymbol.PHONE, tint = MaterialTheme.colorScheme.primary)
        Text(text("onboarding_no_account"), style = MaterialTheme.typography.titleMedium)
        // Test tags let UI tests find both buttons whatever language the labels are in.
        Button(onClick = onAdd, modifier = Modifier.testTag("add-account")) { Text(text("add_account")) }
        OutlinedButton(onClick = onOrder, modifier = Modifier.testTag("order-account")) { Text(text("onboarding_order_account")) }
        // Caller items come last, below the order button, with the same spacing and centring.
        content()
    }
}
