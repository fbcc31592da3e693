/*
 * Composes the desktop application. The top-level composable holds the window, tray, quit-prompt
 * and update state, reacts to tray actions and to arguments handed over by later launches, and
 * passes the results down as plain values and callbacks. The window content turns those values
 * into effects: it brings the window forward when the focus counter rises, passes on an activation
 * token, routes a forwarded link and provides the update installer to the UI below it. Quitting
 * always goes through finish, which closes the tray and model off the UI thread and then exits. A
 * shutdown hook closes the same two if the JVM ends while the composition is still active.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import java.util.concurrent.BlockingQueue
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import pl.aldemex.sip.ui.rememberUpdateState

/**
 * arguments carries one array per later launch. The loop below takes each array in order and
 * applies it to this window.
 */
@Composable
fun ApplicationScope.DesktopApplication(
    arguments: BlockingQueue<Array<String>>,
) {
        // One store serves the window bounds and the model.
        val windowStore = remember { DesktopStore() }
        // Created once per composition. Network and updates are off only when BITCALLER_OFFLINE is
        // exactly "1"; an unset or other value leaves both on. BITCALLER_INTEGRATION_FAILED set to
        // "1" queues an error right after creation.
        val model = remember {
            DesktopModel(
                store = windowStore,
                networkEnabled = System.getenv("BITCALLER_OFFLINE") != "1",
                updatesEnabled = System.getenv("BITCALLER_OFFLINE") != "1",
            ).also { if (System.getenv("BITCALLER_INTEGRATION_FAILED") == "1") it.showError("desktop_install_failed") }
        }
        // shutdown is one-way: once finish sets it, showWindow and finish return at once, and the
        // tray cannot make the window visible again.
        var shutdown by remember { mutableStateOf(false) }
        var windowVisible by remember { mutableStateOf(true) }
        var trayAvailable by remember { mutableStateOf(false) }
        var background by remember { mutableStateOf(false) }
        var initialLink by remember { mutableStateOf<String?>(null) }
        // A counter rather than a flag, so every show changes the key of the focus effect in
        // DesktopSurface. It starts at 0, which that effect skips; the first show makes it 1 and
        // raises the window.
        var focusVersion by remember { mutableStateOf(0) }
        var activationToken by remember { mutableStateOf<String?>(null) }
        // Raised by DesktopSurface when a dial link was prepared, so each request is a new value
        // even if the previous one was never reset.
        var dialerRequest by remember { mutableStateOf(0) }
        var quitPrompt by remember { mutableStateOf(false) }
        var tray by remember { mutableStateOf<TrayPlatform?>(null) }
        val windowState = rememberDesktopWindowState(windowStore)
        val updateScope = rememberCoroutineScope()
        // Local guard set before the coroutine starts. A second call arriving before
        // model.updateBusy turns true still returns early.
        var updateBusy by remember { mutableStateOf(false) }
        val updateController = rememberUpdateState(model.updates.controller)

        fun showWindow() {
            if (shutdown) return
            background = false
            windowVisible = true
            windowState.isMinimized = false
            focusVersion += 1
        }

        fun activate(token: String?) {
            activationToken = token
            showWindow()
        }

        // The window is shown as well, so the quit dialog drawn inside it can be seen even when
        // quitting from the tray.
        fun requestQuit() {
            quitPrompt = true
            showWindow()
        }

        // With a tray the window becomes invisible but not minimised. Without one it stays visible
        // and is minimised, so it is never lost. background records the hide, so a later tray
        // change can apply it again.
        fun hideWindow() {
            background = true
            windowVisible = !trayAvailable
            windowState.isMinimized = trayAvailable.not()
        }

        // Closing the tray and model runs on its own thread so it cannot block the UI.
        // exitApplication is posted back to the Swing event thread with invokeLater.
        fun finish() {
            if (shutdown) return
            windowVisible = false
            quitPrompt = false
            shutdown = true
            Thread({
                tray?.close()
                model.close()
                SwingUtilities.invokeLater {
                    exitApplication()
                }
            }, "bitcaller-close").start()
        }

        // A thrown exception from prepareUpdate counts as false. That clears the local guard so a
        // later attempt can start; success quits through finish.
        fun installUpdate() {
            if (shutdown || model.updateBusy || updateBusy) return
            updateBusy = true
            updateScope.launch {
                val prepared = runCatching { model.prepareUpdate() }.getOrDefault(false)
                if (prepared) finish() else updateBusy = false
            }
        }

        // The update worker is a daemon thread, so nothing has to be closed when the window goes.
        LaunchedEffect(model.updates) { model.updates.start() }
        // Runs again whenever a ready update appears or the model's busy state changes, so an
        // update that arrives while busy installs once the model is free.
        LaunchedEffect(updateController.ready, model.updateBusy) {
            if (updateController.ready != null && !model.updateBusy) installUpdate()
        }

        // Keyed on the remembered model, so the tray and hook are created once and released on
        // dispose. Tray actions arrive as the strings "SHOW", "DND" and "QUIT"; "DND" saves the
        // settings with doNotDisturb flipped. Any other string is ignored.
        DisposableEffect(model) {
            val platformTray = DesktopPlatforms.current.tray(
                action = {
                    when (it) {
                        "SHOW" -> showWindow()
                        "DND" -> model.saveSettings(model.settings.copy(doNotDisturb = !model.settings.doNotDisturb))
                        "QUIT" -> requestQuit()
                    }
                },
                availability = { available ->
                    trayAvailable = available
                    when {
                        // Re-applies the hide so a hidden window moves between tray-hidden and
                        // minimised as the tray comes and goes.
                        background -> hideWindow()
                        // Losing the tray while in the foreground and not shutting down makes sure
                        // the window stays reachable.
                        available.not() && !shutdown -> windowVisible = true
                    }
                },
            )
            tray = platformTray
            // Disposal removes this hook. removeShutdownHook throws IllegalStateException once the
            // JVM is already shutting down, which runCatching absorbs.
            val shutdownHook = Thread({
                platformTray.close()
                model.close()
            }, "bitcaller-shutdown")
            Runtime.getRuntime().addShutdownHook(shutdownHook)
            onDispose {
                runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
                platformTray.close()
            }
        }

        // tray is null until the effect above sets it, so the first run does nothing. The key
        // change then reruns it and pushes the current text and do-not-disturb state.
        LaunchedEffect(model.text.languageTag, model.settings.doNotDisturb, tray) { tray?.update(model.text, model.settings.doNotDisturb) }
        // Arguments handed over by later launches of the application
        LaunchedEffect(Unit) {
            while (isActive) {
                // take blocks until another launch hands over its arguments, so it runs on the IO
                // dispatcher to keep the UI thread free, interruptible so quitting cancels it.
                val received = runInterruptible(Dispatchers.IO) { arguments.take() }
                // A token, if present, is stored and shows the window. The remaining user
                // arguments are handled one by one.
                DesktopActivation.token(received)?.let(::activate)
                for (item in DesktopActivation.userArguments(received)) {
                    when {
                        // "--open" only shows the window. Dial links and bitcaller: links are
                        // stored for DesktopSurface to route, and any other argument is ignored.
                        item == "--open" -> showWindow()
                        DesktopDialLink.isDialLink(item) || item.startsWith("bitcaller:") -> {
                            initialLink = item
                            showWindow()
                        }
                    }
                }
            }
        }

        // Keyed on the remembered window state, so the same function reference is passed on every
        // recomposition.
        val incomingCall = remember(windowState) { ::activate }
        IncomingCallNotification(model, incomingCall)

        Window(
            onCloseRequest = remember(windowState) { ::hideWindow },
            visible = windowVisible,
            state = windowState,
            title = "bitCaller ${DesktopRelease.version}",
            icon = rememberVectorPainter(remember { desktopLogo() }),
        ) {
            RememberDesktopWindow(window, windowState, windowStore)
            IncomingCallWindow(model, window, windowState) { showWindow() }
            DesktopSurface(
                model,
                focusVersion,
                activationToken,
                dialerRequest,
                initialLink,
                trayAvailable,
                { activationToken = null },
                { dialerRequest += 1 },
                { initialLink = null },
                { installUpdate() },
                { hideWindow() },
                ::requestQuit,
            )

            // onDismissRequest is empty, so clicking outside does not close the prompt. Only the
            // cancel or confirm button does, and both sit in the text slot, which leaves
            // confirmButton empty.
            if (quitPrompt) {
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text(model.text["quit_title"]) },
                    text = {
                        Column {
                            Text(model.text["quit_warning"])
                            Spacer(Modifier.height(16.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                OutlinedButton(
                                    onClick = { quitPrompt = false },
                                    shape = CircleShape,
                                    modifier = Modifier.semantics { contentDescription = model.text["quit_cancel"] },
                                ) { Text(model.text["quit_cancel"]) }
                                Spacer(Modifier.width(10.dp))
                                // Confirming runs finish, which hides the window and clears the
                                // prompt before exiting.
                                Button(
                                    onClick = ::finish,
                                    shape = CircleShape,
                                    colors = ButtonDefaults.buttonColors(containerColor = DesktopDanger, contentColor = Color.White),
                                    modifier = Modifier.semantics { contentDescription = model.text["quit_confirm"] },
                                ) { Text(model.text["quit_confirm"]) }
                            }
                        }
                    },
                    confirmButton = {},
                )
            }
        }
}

/**
 * The window content: brings the window forward on each show, hands an activation token to the
 * desktop shell, consumes a forwarded link (a dial link is prepared and the dialer shown, a start
 * code opens the import dialog) and provides the update installer to the UI.
 */
@Composable
fun FrameWindowScope.DesktopSurface(
    model: DesktopModel,
    focusVersion: Int,
    activationToken: String?,
    dialerRequest: Int,
    link: String?,
    trayAvailable: Boolean,
    activationDone: () -> Unit,
    requestDialer: () -> Unit,
    linkDone: () -> Unit,
    installUpdate: () -> Unit,
    hide: () -> Unit,
    quit: () -> Unit,
) {
    // Set only when a link is neither a dial link nor one that links.notification handles. Cleared
    // when the import dialog is dismissed.
    var importLink by remember { mutableStateOf<String?>(null) }
    // Skips 0, the initial value, so the window is raised only after an explicit show.
    LaunchedEffect(focusVersion) {
        if (focusVersion > 0) {
            window.toFront()
            window.requestFocus()
            DesktopActivation.focusContent(window)
        }
    }
    // activationDone resets the token to null, so the same token sent again later changes the key
    // and runs this effect again.
    LaunchedEffect(activationToken) {
        activationToken?.let {
            DesktopPlatforms.current.links.activate(it)
            activationDone()
        }
    }
    // A dial link raises the dialer only when prepareDialLink returns true. A link for which
    // links.notification returns true needs nothing more, and anything else opens the import
    // dialog. linkDone then clears the link so a repeat of it triggers again.
    LaunchedEffect(link) {
        val raw = link ?: return@LaunchedEffect
        when {
            DesktopDialLink.isDialLink(raw) -> if (model.prepareDialLink(raw)) requestDialer()
            DesktopPlatforms.current.links.notification(raw) -> Unit
            else -> importLink = raw
        }
        linkDone()
    }
    // Makes the update installer from DesktopApplication reachable anywhere below without passing
    // it through each composable.
    CompositionLocalProvider(LocalUpdateInstall provides installUpdate) {
        DesktopCallKeyboard(model) {
            DesktopUi(model, trayAvailable, quit, dialerRequest)
            // Only the installation prompt and the import dialog are wrapped in this theme, which
            // follows the skin and font scale from the settings.
            DesktopTheme(model.settings.skin, model.settings.fontScale) {
                DesktopInstallationPrompt(model)
                importLink?.let { code -> ImportDialog(model, onDismiss = { importLink = null }, initialCode = code) }
            }
        }
    }
}
