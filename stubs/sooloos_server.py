#!/usr/bin/env python3
"""Stand-in for a Sooloos server, for running and testing the app's Sooloos edition here.

Not the real server: a small message-session server on the Python standard library that answers
the messages SooloosClient sends, with its library read from a JSON file and zone state kept in
memory. The app's Sooloos address is then 127.0.0.1:PORT.

    python3 stubs/sooloos_server.py --port 8090 [--library FILE]
"""
import argparse
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

MUSIC, ZONES = "Sooloos.Msg.Music.", "Sooloos.Msg.Zones."


class Sooloos:
    def __init__(self, library):
        self.lock = threading.Lock()
        self.sessions = {}
        self.albums = {a["id"]: a for a in library["albums"]}
        self.zones = {z["id"]: {"name": z["name"], "queue": [], "index": 0, "state": "Stopped",
                                "volume": 40, "muted": False} for z in library["zones"]}

    def perform(self, kind, message):
        """Carries out one message; returns (answer type, answer), or None where nothing matches."""
        if kind == MUSIC + "FastSearchRequest":
            text = message.get("Substring", "").lower()
            found = [a for a in self.albums.values() if text in a["artist"].lower() or text in a["name"].lower()]
            return MUSIC + "FastSearchResponse", {"Albums": [
                {"AlbumId:sooid": a["id"], "ArtistName": a["artist"], "AlbumName": a["name"]}
                for a in found[:message.get("MaxAlbumCount", len(found))]]}
        if kind == MUSIC + "GetAlbumRequest":
            album = self.albums.get(message.get("AlbumId:sooid"))
            return album and (MUSIC + "Album", {
                "AlbumId:sooid": album["id"], "ArtistName": album["artist"], "AlbumName": album["name"],
                "Quality": album.get("quality", ""), "Tracks": [
                    {"TrackId:sooid": t["id"], "TrackName": t["name"], "TrackNumber": t["number"],
                     "FileInfo": {"FileType": t["file_type"], "ChannelCount": t["channels"],
                                  "SampleRate": t["sample_rate"], "BitsPerSample": t["bits"]}}
                    for t in album["tracks"]]})
        if kind == ZONES + "ZoneListSubscribeRequest":
            return ZONES + "ZoneListSubscriptionResponse", {"Zones": {"Zones": [
                {"ZoneId:sooid": i, "Name": z["name"]} for i, z in self.zones.items()]}}
        zone = self.zones.get(message.get("ZoneId:sooid"))
        if zone is None:
            return None
        if kind == ZONES + "ZoneSubscribeRequest":
            playing = zone["queue"][zone["index"]] if zone["queue"] and zone["state"] != "Stopped" else None
            return ZONES + "ZoneSubscribeResponse", {"Status": {
                "State": zone["state"],
                "AudioDevice": {"Volume": zone["volume"], "IsMuted": zone["muted"], "IsStandby": False},
                "Media": {"Title": playing[0]["name"], "Subtitle": playing[1]["artist"]} if playing else {}}}
        if kind == MUSIC + "PlayAlbumRequest":
            album = self.albums.get(message.get("AlbumId:sooid"))
            if album:
                zone.update(queue=[(t, album) for t in album["tracks"]], index=0, state="Playing")
        elif kind == ZONES + "ZoneControlRequest":
            control = message.get("Control")
            if control == "Play" and zone["queue"]:
                zone["state"] = "Playing"
            elif control == "Pause" and zone["state"] == "Playing":
                zone["state"] = "Paused"
            elif control == "Stop":
                zone["state"] = "Stopped"
            elif control in ("Next", "Previous") and zone["queue"]:
                zone["index"] = max(0, min(len(zone["queue"]) - 1, zone["index"] + (1 if control == "Next" else -1)))
        elif kind == ZONES + "ZoneDeviceMessageRequest":
            volume = message.get("Message:" + ZONES + "AudioDeviceSetVolume")
            mute = message.get("Message:" + ZONES + "AudioDeviceMute")
            if volume is not None:
                zone["volume"] = max(0, min(100, int(volume["Volume"])))
            if mute is not None:
                zone["muted"] = mute["MuteType"] == "Mute"
        return None

    def handle(self, path, session, body):
        """Returns (status, headers, body) for one POST."""
        if path == "/message/session/newsession":
            session = secrets.token_hex(8)
            self.sessions[session] = []
            return 200, {"Message-Session": session}, b""
        if session not in self.sessions:
            return 403, {}, b"Unknown message session"
        if path == "/message/session/sendrequests":
            for row in json.loads(body or b"[]"):
                request_id = row.get("requestid", 0)
                for key, message in row.items():
                    if key.startswith("message:"):
                        answer = self.perform(key[len("message:"):], message)
                        if request_id:
                            kind, content = answer or ("Sooloos.Msg.Error", {"Message": "Not found"})
                            self.sessions[session].append({"message:" + kind: content, "requestid": request_id})
            return 200, {}, b""
        if path == "/message/session/getresponses":
            rows, self.sessions[session] = self.sessions[session], []
            return 200, {"Content-Type": "application/json"}, json.dumps(rows).encode()
        return 404, {}, b"Not found"


def handler_for(sooloos):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            with sooloos.lock:
                status, headers, data = sooloos.handle(self.path, self.headers.get("Message-Session"), body)
            self.send_response(status)
            for name, value in headers.items():
                self.send_header(name, value)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--library", default=str(Path(__file__).with_name("sooloos_library.json")))
    args = parser.parse_args()
    sooloos = Sooloos(json.loads(Path(args.library).read_text()))
    server = ThreadingHTTPServer((args.host, args.port), handler_for(sooloos))
    print(f"Sooloos stand-in on {args.host}:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
