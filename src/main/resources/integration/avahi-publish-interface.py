# Publishes one DNS-SD service for bitCaller through Avahi on one network interface, IPv4 only,
# and stays alive for as long as the service is published.
# argv: <interface> <service name> <type> <port> <key=value>...
import sys

import dbus
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

AVAHI = "org.freedesktop.Avahi"
PROTO_INET = 0
COLLISION, FAILURE = 3, 4


def main():
    interface, name, kind, port = sys.argv[1], sys.argv[2], sys.argv[3], int(sys.argv[4])
    txt = [dbus.ByteArray(value.encode("utf-8")) for value in sys.argv[5:]]
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SystemBus()
    loop = GLib.MainLoop()
    server = dbus.Interface(bus.get_object(AVAHI, "/"), AVAHI + ".Server")
    index = server.GetNetworkInterfaceIndexByName(interface)
    group = dbus.Interface(bus.get_object(AVAHI, server.EntryGroupNew()), AVAHI + ".EntryGroup")
    status = {"code": 0}

    def changed(state, error):
        if state == 2:
            print("ESTABLISHED", flush=True)
        elif state in (COLLISION, FAILURE):
            status["code"] = 1
            loop.quit()

    def owner(value):
        if not value:
            status["code"] = 1
            loop.quit()

    group.connect_to_signal("StateChanged", changed)
    bus.watch_name_owner(AVAHI, owner)
    group.AddService(dbus.Int32(index), dbus.Int32(PROTO_INET), dbus.UInt32(0), name, kind, "local", "",
                     dbus.UInt16(port), dbus.Array(txt, signature="ay"))
    group.Commit()
    loop.run()
    return status["code"]


if __name__ == "__main__":
    sys.exit(main())
