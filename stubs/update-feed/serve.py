#!/usr/bin/env python3
"""Stand-in for the release feed server that the desktop update check (pl.aldemex.sip.update.UpdateController)
downloads from. It serves a folder over HTTP on this machine: `release.properties` (the release description)
and the package files it names. With --package it first copies a package into the folder and writes the
description for it (version, sha256, file name per package kind, notes). It cannot sign the description:
the release key is not part of this tree, so the program refuses what it serves with update_signature_failed.

Run:  python3 stubs/update-feed/serve.py FOLDER [--port 8765] [--package FILE --version X.Y.Z --kind deb]
Then: java -Dbitcaller.update.feed=http://127.0.0.1:8765/ ...
"""
import argparse
import functools
import hashlib
import http.server
import os
import shutil


def describe(folder, package, version, kind, notes):
    name = os.path.basename(package)
    target = os.path.join(folder, name)
    if os.path.abspath(package) != os.path.abspath(target):
        shutil.copyfile(package, target)
    digest = hashlib.sha256()
    with open(target, "rb") as stream:
        for block in iter(lambda: stream.read(65536), b""):
            digest.update(block)
    with open(os.path.join(folder, "release.properties"), "w", encoding="utf-8") as out:
        out.write(f"version={version}\nsha256={digest.hexdigest()}\n{kind}={name}\n")
        for language, text in notes:
            out.write(f"notes.{language}={text}\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--package")
    parser.add_argument("--version", default="0.0.0")
    parser.add_argument("--kind", choices=["deb", "appimage", "msi"], default="deb")
    parser.add_argument("--notes", action="append", default=[], metavar="LANG=TEXT")
    args = parser.parse_args()
    os.makedirs(args.folder, exist_ok=True)
    if args.package:
        describe(args.folder, args.package, args.version, args.kind, [n.split("=", 1) for n in args.notes])
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=args.folder)
    with http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler) as server:
        print(f"serving {args.folder} on http://127.0.0.1:{args.port}/", flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
