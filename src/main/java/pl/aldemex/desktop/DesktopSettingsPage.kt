/*
 * Enumerates the desktop settings pages, each carrying an id string, a title string and a
 * PhoneSymbol icon.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.ui.PhoneSymbol

/**
 * Declaration order fixes each entry's ordinal and the order of values(). The shown ids are all
 * distinct, so the id, not the icon, tells pages apart: INFO alone serves APPLICATION, DIAGNOSTIC,
 * UPDATES, ABOUT and REPORT.
 */
enum class DesktopSettingsPage(
    val id: String,
    val title: String,
    val icon: PhoneSymbol,
) {
    ACCOUNTS("accounts", "ac_sip_accounts", PhoneSymbol.PHONE),
    CALL_ACCOUNT("call-account", "ac_call_using", PhoneSymbol.PHONE),
    APPEARANCE("appearance", "ac_appearance", PhoneSymbol.PALETTE),
    LANGUAGE("language", "language_title", PhoneSymbol.SETTINGS),
    /**
     * The id and title differ here: availability pairs with the desktop_autostart title.
     */
    AVAILABILITY("availability", "desktop_autostart", PhoneSymbol.SETTINGS),
    AUDIO("audio", "ac_audio", PhoneSymbol.SOUND),
    RECORDINGS("recordings", "ac_recordings", PhoneSymbol.RECORD),
    CONTACTS("contacts", "ac_contact_names", PhoneSymbol.CONTACTS),
    APPLICATION("application", "ac_application_behavior", PhoneSymbol.INFO),
    DND("dnd", "ac_do_not_disturb", PhoneSymbol.BUSY),
    BLOCKING("blocking", "ac_blocked_numbers", PhoneSymbol.SHIELD),
    DIAGNOSTIC("diagnostic", "ac_diagnostic_log", PhoneSymbol.INFO),
    REGISTRATION("registration", "ac_registration_history", PhoneSymbol.HISTORY),
    UPDATES("updates", "update_title", PhoneSymbol.INFO),
    ABOUT("about", "ac_about", PhoneSymbol.INFO),
    PRIVACY("privacy", "ac_privacy", PhoneSymbol.SHIELD),
    RINGTONE("ringtone", "desktop_ringtone", PhoneSymbol.SOUND),
    DEVICES("devices", "desktop_audio_devices", PhoneSymbol.MIC),
    REPORT("report", "ac_report_problem", PhoneSymbol.INFO),
}
