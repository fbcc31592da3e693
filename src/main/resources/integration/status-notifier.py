# Tray icon for bitCaller: an org.kde.StatusNotifierItem with a com.canonical.dbusmenu menu.
# argv[1]: 64x64 big-endian ARGB icon. stdin: "<dnd 0|1> <b64 show> <b64 dnd> <b64 quit>" per line.
# stdout: READY 1 / READY 0 as the tray watcher comes and goes; SHOW, DND, QUIT on user action.
import base64
import os
import sys

import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

ITEM = "org.kde.StatusNotifierItem"
MENU = "com.canonical.dbusmenu"
WATCHER = "org.kde.StatusNotifierWatcher"
PROPS = "org.freedesktop.DBus.Properties"


def say(line):
    sys.stdout.write(line + "\n")
    sys.stdout.flush()


class Item(dbus.service.Object):
    def __init__(self, bus, icon):
        super().__init__(bus, "/StatusNotifierItem")
        self.icon = icon

    def properties(self):
        return {
            "Category": "Communications", "Id": "bitcaller", "Title": "bitCaller", "Status": "Active",
            "IconName": "", "IconPixmap": dbus.Array([(64, 64, dbus.ByteArray(self.icon))], signature="(iiay)"),
            "ItemIsMenu": False, "Menu": dbus.ObjectPath("/MenuBar"),
            "ToolTip": dbus.Struct(("", dbus.Array([], signature="(iiay)"), "bitCaller", ""), signature="sa(iiay)ss"),
        }

    @dbus.service.method(PROPS, in_signature="ss", out_signature="v")
    def Get(self, interface, name):
        return self.properties()[name]

    @dbus.service.method(PROPS, in_signature="s", out_signature="a{sv}")
    def GetAll(self, interface):
        return self.properties() if interface == ITEM else {}

    @dbus.service.method(ITEM, in_signature="ii")
    def Activate(self, x, y):
        say("SHOW")

    @dbus.service.method(ITEM, in_signature="ii")
    def SecondaryActivate(self, x, y):
        say("SHOW")

    @dbus.service.method(ITEM, in_signature="ii")
    def ContextMenu(self, x, y):
        pass

    @dbus.service.method(ITEM, in_signature="is")
    def Scroll(self, delta, orientation):
        pass

    @dbus.service.signal(ITEM, signature="")
    def NewIcon(self):
        pass


class Menu(dbus.service.Object):
    EVENTS = {1: "SHOW", 2: "DND", 3: "QUIT"}

    def __init__(self, bus):
        super().__init__(bus, "/MenuBar")
        self.labels = ["", "", ""]
        self.dnd = False
        self.revision = 1

    def item(self, ident):
        if ident == 0:
            return {"children-display": "submenu"}
        values = {"label": self.labels[ident - 1], "enabled": True, "visible": True}
        if ident == 2:
            values["toggle-type"] = "checkmark"
            values["toggle-state"] = dbus.Int32(1 if self.dnd else 0)
        return values

    def node(self, ident):
        children = [self.node(child) for child in (1, 2, 3)] if ident == 0 else []
        return dbus.Struct((ident, dbus.Dictionary(self.item(ident), signature="sv"),
                            dbus.Array(children, signature="v")), signature="ia{sv}av")

    def change(self, dnd, labels):
        self.dnd, self.labels = dnd, labels
        self.revision += 1
        self.LayoutUpdated(self.revision, 0)

    @dbus.service.method(PROPS, in_signature="ss", out_signature="v")
    def Get(self, interface, name):
        return self.GetAll(interface)[name]

    @dbus.service.method(PROPS, in_signature="s", out_signature="a{sv}")
    def GetAll(self, interface):
        return {"Version": dbus.UInt32(3), "TextDirection": "ltr", "Status": "normal",
                "IconThemePath": dbus.Array([], signature="s")}

    @dbus.service.method(MENU, in_signature="iias", out_signature="u(ia{sv}av)")
    def GetLayout(self, parent, depth, names):
        return dbus.UInt32(self.revision), self.node(parent if parent in (0, 1, 2, 3) else 0)

    @dbus.service.method(MENU, in_signature="aias", out_signature="a(ia{sv})")
    def GetGroupProperties(self, ids, names):
        return [(i, self.item(i)) for i in (ids or [0, 1, 2, 3]) if i in (0, 1, 2, 3)]

    @dbus.service.method(MENU, in_signature="is", out_signature="v")
    def GetProperty(self, ident, name):
        return self.item(ident)[name]

    @dbus.service.method(MENU, in_signature="isvu")
    def Event(self, ident, event, data, timestamp):
        if event == "clicked" and ident in self.EVENTS:
            say(self.EVENTS[ident])

    @dbus.service.method(MENU, in_signature="a(isvu)", out_signature="ai")
    def EventGroup(self, events):
        for ident, event, data, timestamp in events:
            self.Event(ident, event, data, timestamp)
        return dbus.Array([], signature="i")

    @dbus.service.method(MENU, in_signature="i", out_signature="b")
    def AboutToShow(self, ident):
        return False

    @dbus.service.method(MENU, in_signature="ai", out_signature="aiai")
    def AboutToShowGroup(self, ids):
        return dbus.Array([], signature="i"), dbus.Array([], signature="i")

    @dbus.service.signal(MENU, signature="ui")
    def LayoutUpdated(self, revision, parent):
        pass


def main():
    DBusGMainLoop(set_as_default=True)
    with open(sys.argv[1], "rb") as source:
        icon = source.read()
    bus = dbus.SessionBus()
    name = "org.kde.StatusNotifierItem-%d-1" % os.getpid()
    keep = dbus.service.BusName(name, bus)
    Item(bus, icon)
    menu = Menu(bus)
    loop = GLib.MainLoop()
    state = {"ready": None}

    def ready(value):
        if state["ready"] != value:
            state["ready"] = value
            say("READY %d" % (1 if value else 0))

    def register(*_):
        try:
            watcher = bus.get_object(WATCHER, "/StatusNotifierWatcher")
            watcher.RegisterStatusNotifierItem(name, dbus_interface=WATCHER)
            ready(bool(watcher.Get(WATCHER, "IsStatusNotifierHostRegistered", dbus_interface=PROPS)))
        except dbus.DBusException:
            ready(False)

    bus.watch_name_owner(WATCHER, lambda owner: register() if owner else ready(False))

    def command(channel, condition):
        line = channel.readline()
        if not line:
            loop.quit()
            return False
        fields = line.rstrip("\r\n").split(" ")
        if len(fields) == 4 and fields[0] in ("0", "1"):
            try:
                labels = [base64.b64decode(field).decode("utf-8") for field in fields[1:]]
            except ValueError:
                return True
            menu.change(fields[0] == "1", labels)
        return True

    GLib.io_add_watch(GLib.IOChannel.unix_new(sys.stdin.fileno()), GLib.IO_IN | GLib.IO_HUP, command)
    loop.run()
    del keep


if __name__ == "__main__":
    main()
