#!/usr/bin/env python3
"""Stand-in for the API server api.example-apps.example, which can't be had here.

HTTPS on 127.0.0.1:443 with the self-signed certificate cert.pem (key.pem) for that name; the
test JVM reaches it through the hosts file and truststore.p12 beside this file. Every answer is
computed from the request and the small data set data.json:
  /funtube/categories.php?locale=LANG[&search=TERM]  categories, named in LANG (else English),
      each counting its entries whose title holds TERM (all entries without one); with a TERM,
      only the categories that hold a match
  /more-apps.php?app_uid=UID                         the apps but UID, with their install links
  /icons/ID.png                                      app ID's icon, one solid colour
"""
import json, os, ssl, struct, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = "api.example-apps.example"
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
ICONS = {"/icons/%d.png" % app["id"]: app["color"] for app in DATA["apps"]}


def png(rgb, size=16):
    raw = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def categories(query):
    locale = query.get("locale", [""])[0]
    search = query.get("search", [""])[0].lower()
    counts = {c["id"]: sum(1 for e in DATA["entries"] if e["category"] == c["id"] and search in e["title"].lower())
              for c in DATA["categories"]}
    return {"categories": [
        {"id": c["id"], "name": c["names"].get(locale, c["names"]["en"]), "count": counts[c["id"]]}
        for c in DATA["categories"] if counts[c["id"]] or not search]}


def more_apps(query):
    app_uid = query.get("app_uid", [""])[0]
    return {"items": [
        dict({k: v for k, v in app.items() if k in ("id", "name", "os_uid") or k.startswith("install_")},
             icon="https://%s/icons/%d.png" % (HOST, app["id"]))
        for app in DATA["apps"] if app["uid"] != app_uid]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == "/funtube/categories.php":
            self.answer("application/json", json.dumps(categories(query)).encode())
        elif url.path == "/more-apps.php":
            self.answer("application/json", json.dumps(more_apps(query)).encode())
        elif url.path in ICONS:
            # Served as a plain stream: that is what Drawable.createFromStream is handed on the JVM.
            self.answer("application/octet-stream", png(ICONS[url.path]))
        else:
            self.send_error(404)

    def answer(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
