#!/usr/bin/env python3
"""Stand-in for a Brimstone Core server, for running and testing the app's Core edition here.

Not the real Core: a small server on the Python standard library that answers exactly the calls
CoreClient makes, in the JSON shapes data/CoreModels.kt reads, with its library read from a JSON file
and playback kept in memory.

    python3 stubs/core_server.py --port 8080 --password secret [--library FILE] [--cert C --key K]
"""
import argparse
import json
import re
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


class Core:
    def __init__(self, library, password):
        self.password = password
        self.tokens = set()
        self.lock = threading.Lock()
        self.endpoints = {e["id"]: e for e in library["endpoints"]}
        self.albums = library["albums"]
        self.tracks = {t["id"]: t for a in self.albums for e in a["editions"] for t in e["tracks"]}
        self.stations = {s["id"]: s for s in library["radio"]}
        self.podcasts = library["podcasts"]
        self.audiobooks = library["audiobooks"]
        self.players = {i: {"queue": [], "index": 0, "state": "stopped", "offset": 0.0, "since": 0.0,
                            "volume": 50, "muted": False} for i in self.endpoints}

    def endpoint(self, endpoint_id):
        if endpoint_id not in self.endpoints:
            raise ApiError(404, f"Unknown endpoint {endpoint_id}")
        return self.players[endpoint_id]

    @staticmethod
    def position(p):
        return p["offset"] + (time.monotonic() - p["since"] if p["state"] == "playing" else 0.0)

    def settle(self, p):
        """Moves a playing queue on past the end of each track; stops after the last one."""
        while p["state"] == "playing" and p["queue"]:
            duration = p["queue"][p["index"]].get("duration")
            if duration is None or self.position(p) < duration:
                return
            if p["index"] + 1 < len(p["queue"]):
                over = self.position(p) - duration
                p.update(index=p["index"] + 1, offset=0.0, since=time.monotonic() - over)
            else:
                p["state"], p["offset"] = "stopped", 0.0

    def start(self, p, queue):
        p.update(queue=queue, index=0, state="playing", offset=0.0, since=time.monotonic())

    def status(self, endpoint_id):
        p = self.endpoint(endpoint_id)
        self.settle(p)
        item = p["queue"][p["index"]] if p["queue"] and p["state"] != "stopped" else None
        meta = item.get("metadata", {}) if item else {}
        return {
            "state": p["state"], "playing": p["state"] == "playing",
            "transport": self.endpoints[endpoint_id].get("kind"),
            "title": meta.get("title", item.get("name") if item else None),
            "artist": meta.get("artist"), "album": meta.get("album"),
            "position_seconds": round(self.position(p), 1) if item else None,
            "duration_seconds": item.get("duration") if item else None,
            "controls": self.endpoints[endpoint_id].get("capabilities", {}).get("controls", []),
            "volume": p["volume"], "muted": p["muted"], "standby": False,
        }

    def play(self, endpoint_id, media_ids):
        p = self.endpoint(endpoint_id)
        if not self.endpoints[endpoint_id].get("online", True):
            raise ApiError(409, f"Endpoint {endpoint_id} is offline")
        missing = [m for m in media_ids if m not in self.tracks]
        if missing or not media_ids:
            raise ApiError(404, f"Unknown track {missing[0] if missing else ''}".strip())
        self.start(p, [self.tracks[m] for m in media_ids])
        return {"ok": True}

    def control(self, endpoint_id, action, query):
        p = self.endpoint(endpoint_id)
        self.settle(p)
        position = self.position(p)
        if action == "pause" and p["state"] == "playing":
            p.update(state="paused", offset=position)
        elif action == "resume" and p["state"] == "paused":
            p.update(state="playing", since=time.monotonic() - p["offset"], offset=0.0)
        elif action == "stop":
            p.update(state="stopped", offset=0.0)
        elif action in ("next", "previous") and p["queue"]:
            step = 1 if action == "next" else -1
            if action == "previous" and (position > 3 or p["index"] == 0):
                step = 0
            if 0 <= p["index"] + step < len(p["queue"]):
                p["index"] += step
                p.update(state="playing", offset=0.0, since=time.monotonic())
            elif action == "next":
                p.update(state="stopped", offset=0.0)
        elif action == "seek":
            target = max(0.0, float(query.get("position_seconds", ["0"])[0]))
            duration = p["queue"][p["index"]].get("duration") if p["queue"] else None
            target = min(target, duration) if duration is not None else target
            if p["state"] == "playing":
                p.update(offset=0.0, since=time.monotonic() - target)
            else:
                p["offset"] = target
        elif action not in ("pause", "resume"):
            raise ApiError(404, f"Unknown control {action}")
        return {"ok": True}

    def handle(self, method, path, query, body, token):
        if method == "GET" and path == "api/v1/health":
            return {"ok": True, "service": "core", "version": "2.0.0-stub",
                    "capabilities": {"radio": True, "podcasts": True, "audiobooks": True}}
        if method == "POST" and path == "api/v1/auth/login":
            if body.get("password") != self.password:
                raise ApiError(401, "Incorrect username or password")
            token = secrets.token_hex(16)
            self.tokens.add(token)
            return {"token": token}
        if token not in self.tokens:
            raise ApiError(401, "Not authenticated")
        if method == "GET" and path == "api/v1/endpoints":
            return {"endpoints": list(self.endpoints.values())}
        if method == "GET" and path == "api/v1/catalog/albums":
            return {"albums": self.albums}
        if method == "GET" and path == "api/v1/podcasts":
            return {"subscriptions": self.podcasts}
        if method == "GET" and path == "api/v1/radio/popular":
            return {"stations": list(self.stations.values())[:int(query.get("limit", ["60"])[0])]}
        if method == "GET" and path == "api/v1/library/audiobooks":
            return {"items": self.audiobooks[:int(query.get("limit", ["500"])[0])]}
        if method == "POST" and path == "api/v1/streaming/play":
            station = self.stations.get(body.get("item_id"))
            if station is None:
                raise ApiError(404, f"Unknown station {body.get('item_id')}")
            self.endpoint(body.get("endpoint_id"))
            self.start(self.players[body["endpoint_id"]], [station])
            return {"ok": True}
        match = re.fullmatch(r"api/v1/endpoints/([^/]+)/(status|play|programme)", path)
        if match and method == "GET" and match[2] == "status":
            return self.status(match[1])
        if match and method == "POST" and match[2] == "play":
            return self.play(match[1], [body.get("media_id")])
        if match and method == "POST" and match[2] == "programme":
            return self.play(match[1], body.get("media_ids") or [])
        match = re.fullmatch(r"api/v1/playback/([^/]+)/(control/\w+|volume|mute)", path)
        if match and method == "POST":
            p = self.endpoint(match[1])
            if match[2] == "volume":
                p["volume"] = max(0, min(100, int(query["volume"][0])))
                return {"ok": True}
            if match[2] == "mute":
                p["muted"] = query["muted"][0] == "true"
                return {"ok": True}
            return self.control(match[1], match[2].split("/")[1], query)
        raise ApiError(404, f"Not found: {method} /{path}")


def handler_for(core):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, method):
            url = urlsplit(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            auth = self.headers.get("Authorization", "")
            token = auth[7:] if auth.startswith("Bearer ") else None
            try:
                body = json.loads(self.rfile.read(length) or b"{}")
                with core.lock:
                    status, payload = 200, core.handle(method, url.path.strip("/"), parse_qs(url.query), body, token)
            except ApiError as error:
                status, payload = error.status, {"detail": error.detail}
            except (ValueError, KeyError) as error:
                status, payload = 400, {"detail": f"Bad request: {error}"}
            data = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.answer("GET")

        def do_POST(self):
            self.answer("POST")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--library", default=str(Path(__file__).with_name("core_library.json")))
    parser.add_argument("--cert")
    parser.add_argument("--key")
    args = parser.parse_args()
    core = Core(json.loads(Path(args.library).read_text()), args.password)
    server = ThreadingHTTPServer((args.host, args.port), handler_for(core))
    scheme = "http"
    if args.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    print(f"Core stand-in on {scheme}://{args.host}:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
