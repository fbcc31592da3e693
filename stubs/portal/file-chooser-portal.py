# Stand-in for the desktop's org.freedesktop.portal.FileChooser portal (xdg-desktop-portal with its
# dialog backend), for tests of file-chooser.py on a session bus without a desktop.
# argv[1] is the answer of the user in front of the dialog: "accept" or "cancel".
# Accepting takes the proposed name in the proposed folder (SaveFile), the folder itself (OpenFile
# with "directory"), or the first file of the folder that the filters match (OpenFile); an OpenFile
# with nothing to pick is cancelled. Prints "READY" once it owns the portal's name.
import fnmatch
import os
import sys
from urllib.parse import quote

import dbus
import dbus.lowlevel
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

CHOOSER = "org.freedesktop.portal.FileChooser"


class Portal(dbus.service.Object):
    def __init__(self, bus, answer):
        super().__init__(bus, "/org/freedesktop/portal/desktop")
        self.bus, self.answer = bus, answer

    def respond(self, sender, options, path):
        handle = "/org/freedesktop/portal/desktop/request/%s/%s" % (
            sender[1:].replace(".", "_"), options["handle_token"])
        if self.answer == "accept" and path is not None:
            code, results = 0, {"uris": dbus.Array(["file://" + quote(path)], signature="s")}
        else:
            code, results = 1, {}

        def emit():
            self.bus.send_message(response(handle, code, results))
        GLib.idle_add(emit)
        return dbus.ObjectPath(handle)

    @dbus.service.method(CHOOSER, in_signature="ssa{sv}", out_signature="o", sender_keyword="sender")
    def SaveFile(self, parent, title, options, sender):
        return self.respond(sender, options, os.path.join(folder(options), str(options["current_name"])))

    @dbus.service.method(CHOOSER, in_signature="ssa{sv}", out_signature="o", sender_keyword="sender")
    def OpenFile(self, parent, title, options, sender):
        if options.get("directory"):
            return self.respond(sender, options, folder(options))
        patterns = [str(glob) for _, rules in options.get("filters", []) for _, glob in rules] or ["*"]
        names = sorted(name for name in os.listdir(folder(options))
                       if os.path.isfile(os.path.join(folder(options), name))
                       and any(fnmatch.fnmatch(name, pattern) for pattern in patterns))
        return self.respond(sender, options, os.path.join(folder(options), names[0]) if names else None)


def folder(options):
    return bytes(options["current_folder"]).rstrip(b"\0").decode("utf-8")


def response(handle, code, results):
    message = dbus.lowlevel.SignalMessage(handle, "org.freedesktop.portal.Request", "Response")
    message.append(dbus.UInt32(code), dbus.Dictionary(results, signature="sv"), signature="ua{sv}")
    return message


def main():
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SessionBus()
    name = dbus.service.BusName("org.freedesktop.portal.Desktop", bus, do_not_queue=True)
    portal = Portal(bus, sys.argv[1])
    print("READY", flush=True)
    GLib.MainLoop().run()
    return name, portal


if __name__ == "__main__":
    main()
