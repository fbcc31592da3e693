# File chooser for bitCaller through the org.freedesktop.portal.FileChooser portal.
# stdin: one line "b64(open|save|folder) b64(title) b64(name) b64(directory) b64(pid)".
# stdout: "OK <b64 absolute path>" or "CANCEL"; anything else makes bitCaller use its own chooser.
import base64
import os
import sys
from urllib.parse import unquote, urlparse

import dbus
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

PORTAL = "org.freedesktop.portal.Desktop"
CHOOSER = "org.freedesktop.portal.FileChooser"


def main():
    mode, title, name, directory, pid = (base64.b64decode(field).decode("utf-8")
                                         for field in sys.stdin.readline().rstrip("\r\n").split(" "))
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SessionBus()
    loop = GLib.MainLoop()
    token = "bitcaller%d" % os.getpid()
    sender = bus.get_unique_name()[1:].replace(".", "_")
    handle = "/org/freedesktop/portal/desktop/request/%s/%s" % (sender, token)
    reply = {"line": "UNAVAILABLE"}

    def response(code, results):
        if code == 0 and results.get("uris"):
            uri = urlparse(str(results["uris"][0]))
            if uri.scheme == "file":
                path = unquote(uri.path)
                reply["line"] = "OK " + base64.b64encode(path.encode("utf-8")).decode("ascii")
        elif code == 1:
            reply["line"] = "CANCEL"
        loop.quit()

    bus.add_signal_receiver(response, "Response", "org.freedesktop.portal.Request", path=handle)
    options = {"handle_token": token, "modal": True,
               "current_folder": dbus.ByteArray(directory.encode("utf-8") + b"\0")}
    if mode == "save":
        options["current_name"] = name
    elif mode == "folder":
        options["directory"] = True
    else:
        options["filters"] = dbus.Array([("vCard / CSV", [(dbus.UInt32(0), "*.vcf"), (dbus.UInt32(0), "*.csv")])],
                                        signature="(sa(us))")
    chooser = dbus.Interface(bus.get_object(PORTAL, "/org/freedesktop/portal/desktop"), CHOOSER)
    call = chooser.SaveFile if mode == "save" else chooser.OpenFile
    try:
        call("", title, dbus.Dictionary(options, signature="sv"))
    except dbus.DBusException:
        return reply["line"]
    loop.run()
    return reply["line"]


if __name__ == "__main__":
    try:
        line = main()
    except Exception:
        line = "UNAVAILABLE"
    sys.stdout.write(line + "\n")
