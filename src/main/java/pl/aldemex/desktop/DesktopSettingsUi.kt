/*
 * Compose screens for the desktop settings: SettingsScreen shows either a list of pages or one
 * page, and the other composables fill those pages. Most controls read their value from
 * model.settings and write it back as model.saveSettings(model.settings.copy(...)), so each change
 * replaces one field of the settings. Those controls are disabled while model.busy is true.
 * Short-lived state is held locally with remember until it is committed: the open page, a slider
 * position during a drag, the fields of the credentials dialog and the export-in-progress flag.
 * Diagnostic export runs in a coroutine, and a flag around that coroutine keeps it from being
 * started twice at once.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.ui.PhoneSymbol
import pl.aldemex.sip.ui.PhoneIcon
import java.nio.file.Path
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.material3.Switch
import androidx.compose.material3.IconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pl.aldemex.sip.product.ProductAccountManagement
import pl.aldemex.sip.product.ProductCallAccountChoice
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductSkin
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt

@Composable
internal fun DesktopAppearance(model: DesktopModel, showHeader: Boolean = true) {
    val t = model.text
    if (showHeader) Text(t["ac_appearance"], style = MaterialTheme.typography.titleMedium)
    val labels = listOf("ca_classic", "ca_navy", "ca_night", "ca_paper", "ca_orange")
    // Skin labels are matched to ProductSkin.entries by position, so the list must follow the enum
    // order and have at least as many items; a sixth entry would throw IndexOutOfBounds. The darkTheme
    // flag is kept in step with the skin: only the NOC skin sets it to true.
    ProductSkin.entries.forEachIndexed { index, option ->
        DesktopOption(t[labels[index]], model.settings.skin == option, "skin-${option.name}", !model.busy) { model.saveSettings(model.settings.copy(darkTheme = option == ProductSkin.NOC, skin = option)) }
    }
    // The percentage is truncated, not rounded: a scale of 1.25 shows 125%, and 1.099 shows 109%.
    Text("${t["desktop_font_size"]} · ${(model.settings.fontScale * 100).toInt()}%")
    // The local value is keyed on the saved scale, so it resets whenever the stored setting
    // changes, while a drag changes only the local copy.
    var scale by remember(model.settings.fontScale) { mutableStateOf(model.settings.fontScale) }
    // Eleven steps between 0.8 and 2 give 13 stops 0.1 apart ((2 - 0.8) / 12). Only the value at
    // the end of the drag is saved.
    Slider(scale, { scale = it }, valueRange = .8f..2f, steps = 11, modifier = Modifier.testTag("font-scale"), onValueChangeFinished = { model.saveSettings(model.settings.copy(fontScale = scale)) })
}

@Composable
internal fun DesktopRingtoneSettings(model: DesktopModel, showHeader: Boolean = true) {
    val t = model.text
    if (showHeader) Text(t["desktop_ringtone"], style = MaterialTheme.typography.titleMedium)
    // The first item of each pair is the value stored in settings.ringtone, and the second is a
    // text key. The classic tone reuses the label of the classic skin.
    listOf("classic" to "ca_classic", "gentle" to "desktop_ring_gentle", "silent" to "desktop_ring_silent").forEach { (key, label) -> DesktopOption(t[label], model.settings.ringtone == key, "ringtone-$key", !model.busy) { model.saveSettings(model.settings.copy(ringtone = key)) } }
    Text("${t["desktop_ring_volume"]} · ${model.settings.ringVolume}%")
    // The volume is held as a Float for the slider and keyed on the saved Int, so a newly saved
    // volume replaces any value left from a drag.
    var volume by remember(model.settings.ringVolume) { mutableStateOf(model.settings.ringVolume.toFloat()) }
    // With 19 steps over 0..100 there are 21 stops, 5% apart. The float is rounded to the nearest
    // percent, and the value is saved only when the drag ends.
    Slider(volume, { volume = it }, valueRange = 0f..100f, steps = 19, modifier = Modifier.testTag("ring-volume"), onValueChangeFinished = { model.saveSettings(model.settings.copy(ringVolume = volume.roundToInt())) })
    // The ring device is picked from model.outputs, the same list the conversation output picker
    // uses, and it is saved as part of the settings rather than through selectAudio.
    DeviceChoice(t["desktop_ring_device"], model.settings.ringDevice, model.outputs, t) { model.saveSettings(model.settings.copy(ringDevice = it)) }
    DesktopToggle(t["desktop_ring_also_speaker"], model.settings.ringAlsoSpeaker, "ring-also-speaker", !model.busy) { model.saveSettings(model.settings.copy(ringAlsoSpeaker = it)) }
    Text(t["desktop_ring_also_speaker_note"], style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun DesktopConversationAudio(model: DesktopModel) {
    val t = model.text
    // The refresh button is not disabled while the model is busy, unlike the settings controls.
    OutlinedButton(model::refreshAudioDevices, modifier = Modifier.testTag("audio-refresh")) { Text(t["desktop_audio_refresh"]) }
    // In wavMode the device pickers are replaced by the restart note, so no device can be chosen
    // on this page in that mode.
    if (model.wavMode) Text(t["desktop_audio_restart"])
    else {
        // Each picker passes only its own named argument to selectAudio, so choosing an input does
        // not touch the output choice, and the reverse.
        DeviceChoice(t["desktop_audio_input"], model.settings.inputDevice, model.inputs, t) { model.selectAudio(input = it) }
        DeviceChoice(t["desktop_audio_output"], model.settings.outputDevice, model.outputs, t) { model.selectAudio(output = it) }
    }
}

@Composable
internal fun DesktopCredentialEditor(
    model: DesktopModel,
    account: DesktopAccount,
    focusPassword: Boolean = false,
    dismiss: () -> Unit,
) {
    val t = model.text
    // These fields are seeded once from the account. remember has no key here, so later changes to
    // the account object do not reach the fields while the dialog stays open.
    var login by remember { mutableStateOf(account.login) }
    var server by remember { mutableStateOf(account.server) }
    var port by remember { mutableStateOf(account.port.toString()) }
    // The password field always starts empty, never with the stored value; the
    // desktop_password_unchanged note is shown beneath it.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when the last edit of any field was changed by the cleaning step. It drives the note
    // about removed spaces and control characters.
    var cleanedInput by remember { mutableStateOf(false) }
    val loginFocus = remember { FocusRequester() }

    // The typed password is cleared before dismissing, on Cancel, on an outside dismiss and when
    // the model calls back after a save.
    fun close() { password = ""; dismiss() }
    // Every field edit passes through here. The text is cleaned, the note flag follows whether
    // cleaning changed anything, and any earlier validation error is cleared as soon as the user
    // types.
    fun updated(value: String): String {
        val cleaned = ProductAccountManagement.credentialInput(value)
        cleanedInput = cleaned != value
        error = null
        return cleaned
    }
    fun save() {
        // This guard matters because save is also reached through onConfirm, which does not check
        // the button's enabled state.
        if (model.busy) return
        // Credential errors take priority, and the endpoint is checked only when login and
        // password pass. The password is required unless the provider manages it.
        error = ProductAccountManagement.credentialsError(
            login = login,
            password = password,
            requirePassword = !account.managedPassword,
            requireServer = true,
        ) ?: ProductAccountManagement.endpointError(server, port)
        if (error == null) {
            // save does not close the dialog itself. close is handed to editCredentials as a
            // callback, so a valid save leaves the dialog open until the model invokes it.
            model.editCredentials(account.id, login, password, server, port, ::close)
        }
    }

    DesktopDialog(
        onDismissRequest = ::close,
        title = { Text(t["desktop_edit_credentials"]) },
        text = {
            Column(Modifier.width(470.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The login is read-only when the provider manages the password. It takes the
                // initial focus unless the caller asked to focus the password.
                OutlinedTextField(
                    value = login,
                    onValueChange = { login = updated(it) },
                    label = { LoginLabel(t) },
                    enabled = !account.managedPassword,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                        .then(if (focusPassword) Modifier else Modifier.focusRequester(loginFocus))
                        .testTag("edit-login"),
                )
                // For this profile the server and port are shown as fixed details, and the server
                // field is not offered. The port field below is still editable.
                if (account.profile == ProductServiceProfile.OTOTELEFON) {
                    Text(t["ca_service", account.profile.label])
                    DesktopServerDetails(t, server, port)
                } else OutlinedTextField(
                    value = server,
                    onValueChange = { server = updated(it) },
                    label = { ServerLabel(t) },
                    enabled = !account.managedPassword,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("edit-server"),
                )
                // After cleaning, only ASCII digits are kept, up to five. For example, 50a60
                // becomes 5060, and 123456 becomes 12345.
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = updated(it).filter { typed -> typed in '0'..'9' }.take(5) },
                    label = { PortLabel(t) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().then(
                        if (account.managedPassword) Modifier.focusRequester(loginFocus) else Modifier,
                    ).testTag("edit-port"),
                )
                // With a managed password no password field is shown, and requirePassword is false
                // in save, so an empty password passes validation.
                if (account.managedPassword) Text(t["ca_password_set_by_your_provider"])
                else {
                    DesktopPasswordField(
                        password,
                        onChange = { password = updated(it) },
                        t = t,
                        tag = "edit-password",
                        modifier = if (focusPassword) Modifier.focusRequester(loginFocus) else Modifier,
                    )
                    Text(t["desktop_password_unchanged"])
                }
                // The note stays visible until an edit is no longer altered by cleaning. It does
                // not block saving.
                if (cleanedInput) Text(t["ca_removed_spaces_and_controls"], style = MaterialTheme.typography.bodySmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("credentials-validation")) }
                // The model's own message appears here under the local validation error and is
                // coloured by messageIsSuccess.
                model.message?.let { Text(it, color = if (model.messageIsSuccess) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(::save, enabled = !model.busy, modifier = Modifier.testTag("save-credentials")) { SaveLabel(t) } },
        dismissButton = { TextButton(::close) { CancelLabel(t) } },
        onConfirm = ::save,
    )
    // Keyed on the account id, focus is requested once the dialog is composed and again if a
    // different account is passed in, after the requester has been attached to a field above.
    LaunchedEffect(account.id) { loginFocus.requestFocus() }
}

@Composable
internal fun DesktopLogScreen(
    model: DesktopModel,
    registration: Boolean,
    back: () -> Unit,
    showHeader: Boolean = true,
) {
    val t = model.text
    val scope = rememberCoroutineScope()
    val fileChooser = LocalDesktopFileChooser.current
    var exporting by remember { mutableStateOf(false) }
    // Diagnostics are reloaded when the screen opens and again whenever it switches between the
    // registration history and the log.
    LaunchedEffect(registration) { model.refreshDiagnostics() }
    DesktopPage(
        actions = {
            if (!registration) OutlinedButton(
                onClick = {
                    if (!exporting) scope.launch {
                        pickDiagnosticsFile(fileChooser, t, model) { exporting = it }
                    }
                },
                modifier = Modifier.testTag("export-diagnostics"),
            ) { ExportDiagnosticsLabel(t) }
        },
    ) {
        DesktopMessage(model)
        if (showHeader) DesktopSubHeader(t[if (registration) "ac_registration_history" else "ac_diagnostic_log"], t, back)
        if (registration) {
            Text(
                model.registrationHistory.lineSequence().map { line ->
                    Regex("""(\S+) slot=(\d+) state=(\d) code=(\d+)""").matchEntire(line)?.let {
                        // A timestamp that Instant.parse rejects leaves the date part empty
                        // instead of failing the whole list.
                        val date = runCatching {
                            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                                .withLocale(t.locale())
                                .withZone(ZoneId.systemDefault())
                                .format(Instant.parse(it.groupValues[1]))
                        }.getOrDefault("")
                        // State 3 is registered, 2 is connecting, 1 is outgoing-only, and any
                        // other digit is shown as not registered.
                        val state = when (it.groupValues[3]) {
                            "3" -> "pr_account_registered"
                            "2" -> "pr_connecting"
                            "1" -> "pr_outgoing_only"
                            else -> "pr_not_registered"
                        }
                        "$date · ${t["ac_account"]} ${it.groupValues[2]} · ${t[state]} (${it.groupValues[4]})"
                    } ?: ""
                }.joinToString("\n"),
                Modifier.testTag("diagnostic-content"),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Turning the log on or off is saved like any other setting. The text below shows
            // whatever the last refreshDiagnostics loaded.
            DesktopToggle(t["ac_diagnostic_log"], model.settings.diagnosticLog, "diagnostic-enabled", !model.busy) {
                model.saveSettings(model.settings.copy(diagnosticLog = it))
            }
            Text(t["ac_diagnostic_log_note"])
            Text(model.diagnosticText, Modifier.testTag("diagnostic-content"), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun DesktopOption(label: String, selected: Boolean, tag: String, enabled: Boolean, select: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Only the radio button is clickable, not the label. It always reports true, so the
        // callbacks ignore the argument and simply pick this option.
        RadioButton(selected, { select(true) }, enabled = enabled, modifier = Modifier.testTag(tag))
        Text(label, Modifier.weight(1f))
    }
}

/** A labelled switch. */
@Composable
internal fun DesktopToggle(label: String, checked: Boolean, tag: String, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // Switching passes the new checked value straight to onChange. The Switch shows checked as
        // given, so it only moves once the caller saves and recomposes.
        Switch(checked, onChange, Modifier.testTag(tag), enabled = enabled)
    }
}

/** A password field whose text can be shown. */
@Composable
internal fun DesktopPasswordField(value: String, onChange: (String) -> Unit, t: DesktopText, tag: String, modifier: Modifier = Modifier) {
    // Visibility is local to each field and starts hidden, so a newly shown field never reveals
    // the password.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(t["ac_password"]) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { TextButton({ visible = !visible }) { Text(t[if (visible) "ac_hide_password" else "ac_show_password"]) } },
        modifier = modifier.fillMaxWidth().testTag(tag),
    )
}

/** A back button beside a page title. */
@Composable
internal fun DesktopSubHeader(title: String, t: DesktopText, back: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every sub-header uses the same test tag, so at most one should be on screen at a time
        // for the tag to be unique.
        IconButton(back, Modifier.testTag("settings-back")) { PhoneIcon(PhoneSymbol.BACK) }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/** Asks where to save the diagnostic log and exports it there. */
internal suspend fun pickDiagnosticsFile(
    chooser: suspend (DesktopFileDialogs.Mode, DesktopText, String, String) -> Path?,
    t: DesktopText,
    model: DesktopModel,
    setExporting: (Boolean) -> Unit,
) {
    // The flag is raised before the chooser opens, so the button's guard also covers the time the
    // dialog is showing.
    setExporting(true)
    try {
        // A null path, such as a cancelled dialog, skips the export. The last argument is the
        // suggested file name.
        chooser(DesktopFileDialogs.Mode.SAVE, t, t["desktop_export_diagnostics"], "bitcaller-diagnostics.txt")?.let(model::exportDiagnostics)
    } finally {
        // The finally block resets the flag even if the chooser or the export throws or the
        // coroutine is cancelled, so the button cannot stay locked.
        setExporting(false)
    }
}

/**
 * These small labels keep the same text keys for the same buttons and fields across the desktop
 * screens.
 */
@Composable internal fun SaveLabel(t: DesktopText) = Text(t["save"])
@Composable internal fun CancelLabel(t: DesktopText) = Text(t["cancel"])
@Composable internal fun LoginLabel(t: DesktopText) = Text(t["ca_username"])
@Composable internal fun ServerLabel(t: DesktopText) = Text(t["desktop_server"])
@Composable internal fun PortLabel(t: DesktopText) = Text(t["desktop_port"])
@Composable internal fun ExportDiagnosticsLabel(t: DesktopText) = Text(t["desktop_export_diagnostics"])

/** Pages with something to show; the others have no settings on this desktop. */
private val shownSettingsPages = DesktopSettingsPage.entries - setOf(DesktopSettingsPage.APPLICATION, DesktopSettingsPage.PRIVACY)

/**
 * The settings list, or one page of it. A new [settingsRequest] opens [settingsPage] (the list
 * when null).
 */
@Composable
internal fun SettingsScreen(
    model: DesktopModel,
    settingsRequest: Int,
    settingsPage: DesktopSettingsPage?,
    onBack: () -> Unit,
    onOpenRecordings: () -> Unit,
) {
    val t = model.text
    // The open page is kept locally, so navigating within settings does not need the caller's
    // help.
    var page by remember { mutableStateOf(settingsPage) }
    // Keyed on a counter rather than on the page, so the caller can reopen the same page by
    // bumping settingsRequest after the user has gone back to the list.
    LaunchedEffect(settingsRequest) { page = settingsPage }
    var audioTest by remember { mutableStateOf(false) }
    // The delegated var is copied into a local val so that the checks below can smart-cast it.
    val current = page
    if (current == null) {
        DesktopPage {
            DesktopSubHeader(t["ac_settings"], t, onBack)
            // Rows follow the enum order, minus the two excluded pages. A click opens the page in
            // place.
            shownSettingsPages.forEach { entry ->
                Row(
                    Modifier.fillMaxWidth().clickable { page = entry }.padding(vertical = 8.dp).testTag("settings-${entry.id}"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PhoneIcon(entry.icon)
                    Text(t[entry.title])
                }
            }
        }
        return
    }
    // Back from a page returns to the list inside this screen. Only the list's own header calls
    // onBack to leave settings.
    val back = { page = null }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DesktopSubHeader(t[current.title], t, back)
        when (current) {
            // These four pages lay themselves out without the shared DesktopPage wrapper and hide
            // their own headers, because the header above is already shown.
            DesktopSettingsPage.ACCOUNTS -> DesktopAccountsScreen(model, showHeader = false)
            DesktopSettingsPage.CONTACTS -> DesktopContactsScreen(model, showHeader = false)
            DesktopSettingsPage.DIAGNOSTIC -> DesktopLogScreen(model, registration = false, back = back, showHeader = false)
            DesktopSettingsPage.REGISTRATION -> DesktopLogScreen(model, registration = true, back = back, showHeader = false)
            else -> DesktopPage {
                when (current) {
                    // The three choices set the call-account policy, and the rows below the
                    // divider pick the default account independently of that policy.
                    DesktopSettingsPage.CALL_ACCOUNT -> {
                        listOf(
                            ProductCallAccountChoice.DEFAULT_ACCOUNT to "pr_always_use_the_default_account",
                            ProductCallAccountChoice.CALLBACK_ACCOUNT to "pr_default_account_call_back_from_the",
                            ProductCallAccountChoice.ASK to "pr_always_ask",
                        ).forEach { (choice, label) ->
                            DesktopOption(t[label], model.settings.callAccountChoice == choice, "call-account-${choice.name}", !model.busy) {
                                model.saveSettings(model.settings.copy(callAccountChoice = choice))
                            }
                        }
                        HorizontalDivider()
                        // The default account is changed through setDefault, not through
                        // saveSettings.
                        model.accounts.forEach { account ->
                            DesktopOption(model.accountName(account), model.defaultAccountId == account.id, "default-${account.id}", !model.busy) { model.setDefault(account.id) }
                        }
                    }
                    DesktopSettingsPage.APPEARANCE -> DesktopAppearance(model, showHeader = false)
                    DesktopSettingsPage.LANGUAGE -> DesktopText.languages.forEach { (code, name) ->
                        DesktopOption(name, model.settings.language == code, "language-$code", !model.busy) { model.saveSettings(model.settings.copy(language = code)) }
                    }
                    DesktopSettingsPage.AVAILABILITY -> DesktopStartupSettings(model)
                    // The audio and devices pages show identical content.
                    DesktopSettingsPage.AUDIO, DesktopSettingsPage.DEVICES -> {
                        DesktopConversationAudio(model)
                        DesktopEchoSettings(model)
                        DesktopMicrophoneSettings(model)
                        // The flag only opens the dialog, which is drawn after the column so that
                        // it is shown above the page.
                        OutlinedButton({ audioTest = true }, Modifier.testTag("audio-test")) { Text(t["desktop_audio_test"]) }
                    }
                    DesktopSettingsPage.RINGTONE -> DesktopRingtoneSettings(model, showHeader = false)
                    DesktopSettingsPage.RECORDINGS -> {
                        DesktopToggle(t["ac_record_enabled_accounts"], model.settings.automaticRecording, "automatic-recording", !model.busy) {
                            model.saveSettings(model.settings.copy(automaticRecording = it))
                        }
                        DesktopTranscriptionSettings(model)
                        OutlinedButton(onOpenRecordings, Modifier.testTag("open-recordings")) { Text(t["ca_recordings"]) }
                    }
                    DesktopSettingsPage.DND -> DesktopToggle(t["ac_do_not_disturb"], model.settings.doNotDisturb, "do-not-disturb", !model.busy) {
                        model.saveSettings(model.settings.copy(doNotDisturb = it))
                    }
                    // Blocked numbers are listed in sorted order. The unblock buttons are not
                    // disabled while the model is busy.
                    DesktopSettingsPage.BLOCKING -> model.settings.blocking.numbers.sorted().forEach { number ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(number, Modifier.weight(1f))
                            TextButton({ model.unblockNumber(number) }, Modifier.testTag("unblock-$number")) { Text(t["delete"]) }
                        }
                    }
                    DesktopSettingsPage.UPDATES -> DesktopUpdatePanel(model, settings = true)
                    DesktopSettingsPage.ABOUT -> Text("bitCaller ${DesktopRelease.version}")
                    DesktopSettingsPage.REPORT -> {
                        // The description is remembered inside this branch, so it is lost when the
                        // user leaves the report page and comes back.
                        var description by remember { mutableStateOf("") }
                        DesktopMessage(model)
                        OutlinedTextField(
                            value = description,
                            onValueChange = { description = it },
                            label = { Text(t["pr_report_description"]) },
                            minLines = 5,
                            modifier = Modifier.fillMaxWidth().testTag("report-description"),
                        )
                        // The model takes an empty description too; the button waits for one.
                        OutlinedButton(
                            { model.openReport(model.reportDraft(description)) },
                            Modifier.testTag("report-open"),
                            enabled = description.isNotBlank() && !model.busy,
                        ) { Text(t["ac_report_problem"]) }
                    }
                    else -> Unit
                }
            }
        }
    }
    // The dialog closes itself by clearing the flag through its callback.
    if (audioTest) DesktopAudioTestDialog(model) { audioTest = false }
}
