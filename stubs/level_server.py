#!/usr/bin/env python3
"""A stand-in for the game's level server (download.studio.example), which cannot be had: not the real one.

GET /lohnr/e<N>.t answers blocks "<length>#<bytes>": first "<N>#<author>#", then the level's .map, .chr,
.obj and .tgt, read from levels/<N>.* beside this file; "0#" alone when it has no level N.
The game reaches it as its HTTP proxy: start MicroEmulator with -Dhttp.proxyHost=127.0.0.1
-Dhttp.proxyPort=PORT (the host name stays as the game has it).

Usage: level_server.py PORT
"""
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit

LEVELS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "levels")


def block(data):
    return str(len(data)).encode() + b"#" + data


def answer(number):
    base = os.path.join(LEVELS, str(number))
    if not os.path.exists(base + ".author"):
        return block(b"0#")
    with open(base + ".author", "rb") as f:
        body = block(b"%d#%s#" % (number, f.read().strip()))
    for ext in (".map", ".chr", ".obj", ".tgt"):
        with open(base + ext, "rb") as f:
            body += block(f.read())
    return body


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        found = re.fullmatch(r"/lohnr/e(\d+)\.t", urlsplit(self.path).path)
        if not found:
            self.send_error(404)
            return
        body = answer(int(found.group(1)))
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
