#!/usr/bin/env python3
"""Stand-in for the geofencing server that the app talks to (ApiService), which can't be had here.

GET /api/zones serves the zones in zones.json beside this file (read at start); POST /api/event takes
{device_code, action, zone_id} (action 1 = entry, 0 = exit), prints it and answers 200, or 400 with an
error text. Any other path: 404. Listens on 127.0.0.1. Usage: python3 stubs/server.py [port] (8765)
"""
import json
import os
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "zones.json")) as f:
    ZONES = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/api/zones":
            self.answer(200, ZONES)
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        if self.path != "/api/event":
            return self.answer(404, {"error": "not found"})
        try:
            event = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        if not isinstance(event, dict):
            return self.answer(400, {"error": "body is not a JSON object"})
        missing = [k for k in ("device_code", "action", "zone_id") if k not in event]
        if missing:
            return self.answer(400, {"error": "missing: " + ", ".join(missing)})
        if event["action"] not in (0, 1) or isinstance(event["action"], bool):
            return self.answer(400, {"error": "action must be 0 or 1"})
        zone = next((z for z in ZONES if z["id"] == event["zone_id"]), None)
        if zone is None:
            return self.answer(400, {"error": "unknown zone_id"})
        label = "ENTRATA" if event["action"] == 1 else "USCITA"
        print(f"{datetime.now():%Y-%m-%d %H:%M:%S} device={event['device_code']} "
              f"action={event['action']} ({label}) zone={zone['id']} {zone['name']}", flush=True)
        self.answer(200, {"status": "ok"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"Geofencing server stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
