# Call notifications for bitCaller through org.freedesktop.Notifications.
# stdin: "SHOW <seq> <b64 title> <b64 body> <b64 answer> <b64 decline> <b64 show>",
#        "MISSED <seq> <b64 title> <b64 body> <b64 call back> <b64 unused> <b64 history>", "CLOSE".
# stdout: "ACTION <seq> <default|answer|reject|callback> <b64 activation token>".
import base64
import sys

import dbus
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

NOTIFICATIONS = "org.freedesktop.Notifications"
KEYS = {"SHOW": ("answer", "reject", "default"), "MISSED": ("callback", None, "default")}


def main():
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SessionBus()
    loop = GLib.MainLoop()
    # The shown notification: its server id and the sequence number Kotlin gave it.
    shown = {"id": 0, "seq": None}
    tokens = {}

    def server():
        return dbus.Interface(bus.get_object(NOTIFICATIONS, "/org/freedesktop/Notifications"), NOTIFICATIONS)

    def close():
        if shown["id"]:
            try:
                server().CloseNotification(dbus.UInt32(shown["id"]))
            except dbus.DBusException:
                pass
        shown["id"], shown["seq"] = 0, None

    def show(kind, seq, texts):
        title, body, first, second, third = texts
        actions = []
        for key, label in zip(KEYS[kind], (first, second, third)):
            if key and label:
                actions += [key, label]
        incoming = kind == "SHOW"
        hints = {"urgency": dbus.Byte(2 if incoming else 1), "desktop-entry": "bitcaller",
                 "category": "call.incoming" if incoming else "call.unanswered"}
        replaces = shown["id"] if shown["seq"] == seq else 0
        if not replaces:
            close()
        shown["id"] = int(server().Notify("bitCaller", dbus.UInt32(replaces), "bitcaller", title, body,
                                          dbus.Array(actions, signature="s"),
                                          dbus.Dictionary(hints, signature="sv"), 0 if incoming else -1))
        shown["seq"] = seq

    def token(ident, value):
        tokens[int(ident)] = str(value)

    def invoked(ident, key):
        ident = int(ident)
        value = tokens.pop(ident, "")
        if ident == shown["id"] and shown["seq"] is not None:
            encoded = base64.b64encode(value.encode("utf-8")).decode("ascii")
            sys.stdout.write("ACTION %s %s %s\n" % (shown["seq"], key, encoded))
            sys.stdout.flush()

    def closed(ident, reason):
        tokens.pop(int(ident), None)
        if int(ident) == shown["id"]:
            shown["id"], shown["seq"] = 0, None

    bus.add_signal_receiver(token, "ActivationToken", NOTIFICATIONS, path="/org/freedesktop/Notifications")
    bus.add_signal_receiver(invoked, "ActionInvoked", NOTIFICATIONS, path="/org/freedesktop/Notifications")
    bus.add_signal_receiver(closed, "NotificationClosed", NOTIFICATIONS, path="/org/freedesktop/Notifications")

    def command(channel, condition):
        line = channel.readline()
        if not line:
            close()
            loop.quit()
            return False
        fields = line.split(" ")
        fields[-1] = fields[-1].rstrip("\r\n")
        try:
            if fields == ["CLOSE"]:
                close()
            elif len(fields) == 7 and fields[0] in KEYS and fields[1].isdigit():
                show(fields[0], fields[1], [base64.b64decode(field).decode("utf-8", "replace") for field in fields[2:]])
        except (dbus.DBusException, ValueError):
            shown["id"], shown["seq"] = 0, None
        return True

    GLib.io_add_watch(GLib.IOChannel.unix_new(sys.stdin.fileno()), GLib.IO_IN | GLib.IO_HUP, command)
    loop.run()


if __name__ == "__main__":
    main()
