# Raises the bitCaller window of process argv[1], using the activation token read from stdin.
# On an X11 display the window manager is asked through _NET_ACTIVE_WINDOW, with the time the
# startup-notification token carries. Nothing is printed; failures end the script quietly.
import os
import re
import socket
import struct
import sys


def pad(data):
    return data + b"\0" * (-len(data) % 4)


class Display:
    def __init__(self, name):
        number = re.match(r"^(?:unix)?:(\d+)(?:\.\d+)?$", name).group(1)
        self.sock = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        try:
            self.sock.connect("\0/tmp/.X11-unix/X" + number)
        except OSError:
            self.sock.close()
            self.sock = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
            self.sock.connect("/tmp/.X11-unix/X" + number)
        auth_name, auth_data = self.cookie(number)
        self.sock.sendall(struct.pack("<BxHHHHxx", 0x6C, 11, 0, len(auth_name), len(auth_data))
                          + pad(auth_name) + pad(auth_data))
        head = self.read(8)
        if head[0] != 1:
            raise OSError("X11 connection refused")
        body = self.read(struct.unpack_from("<H", head, 6)[0] * 4)
        vendor, formats = struct.unpack_from("<H", body, 16)[0], body[21]
        self.root = struct.unpack_from("<I", body, 32 + len(pad(b"x" * vendor)) + 8 * formats)[0]

    @staticmethod
    def cookie(number):
        path = os.environ.get("XAUTHORITY") or os.path.expanduser("~/.Xauthority")
        host = socket.gethostname().encode()
        try:
            with open(path, "rb") as source:
                data = source.read()
        except OSError:
            return b"", b""
        offset = 0
        while offset + 2 <= len(data):
            family = struct.unpack_from(">H", data, offset)[0]
            offset += 2
            values = []
            for _ in range(4):
                size = struct.unpack_from(">H", data, offset)[0]
                values.append(data[offset + 2:offset + 2 + size])
                offset += 2 + size
            address, display, name, secret = values
            if (family == 65535 or address == host) and display in (b"", number.encode()):
                return name, secret
        return b"", b""

    def read(self, size):
        data = b""
        while len(data) < size:
            chunk = self.sock.recv(size - len(data))
            if not chunk:
                raise OSError("X11 connection closed")
            data += chunk
        return data

    def request(self, data):
        self.sock.sendall(data)
        while True:
            head = self.read(32)
            if head[0] == 0:
                return None
            if head[0] == 1:
                return head + self.read(struct.unpack_from("<I", head, 4)[0] * 4)

    def atom(self, name):
        encoded = name.encode()
        reply = self.request(struct.pack("<BBHHxx", 16, 0, 2 + len(pad(encoded)) // 4, len(encoded)) + pad(encoded))
        return struct.unpack_from("<I", reply, 8)[0]

    def cardinals(self, window, prop):
        reply = self.request(struct.pack("<BxHIIIII", 20, 6, window, prop, 0, 0, 4096))
        if reply is None or reply[1] != 32:
            return []
        count = struct.unpack_from("<I", reply, 16)[0]
        return list(struct.unpack_from("<%dI" % count, reply, 32))


def main():
    pid = int(sys.argv[1])
    token = sys.stdin.readline().strip()
    if not os.environ.get("DISPLAY"):
        return
    display = Display(os.environ["DISPLAY"])
    active, clients, wm_pid = (display.atom(name) for name in ("_NET_ACTIVE_WINDOW", "_NET_CLIENT_LIST", "_NET_WM_PID"))
    match = re.search(r"_TIME(\d+)$", token)
    time = int(match.group(1)) & 0xFFFFFFFF if match else 0
    for window in display.cardinals(display.root, clients):
        if display.cardinals(window, wm_pid) == [pid]:
            event = struct.pack("<BBHII5I", 33, 32, 0, window, active, 1, time, 0, 0, 0)
            display.sock.sendall(struct.pack("<BBHII", 25, 0, 11, display.root, 0x180000) + event)
    display.request(struct.pack("<BxH", 43, 1))


if __name__ == "__main__":
    try:
        main()
    except Exception:
        pass
