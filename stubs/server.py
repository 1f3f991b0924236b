#!/usr/bin/env python3
"""Stand-in for the device-management server that the app talks to (the real one can't be had here).

Python 3 standard library only; answers just the calls the app makes, in the JSON shapes of data/model.
State (registered devices, their status and tokens) lives in memory; apps and versions come from
catalog.json beside this file.

    python3 stubs/server.py 8080            # listens on 127.0.0.1:8080
    curl -X POST 'http://127.0.0.1:8080/admin/approve?androidId=<id>'   # operator: approve (new token)
    curl -X POST 'http://127.0.0.1:8080/admin/reject?androidId=<id>'    # operator: reject
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DEVICE_FIELDS = ("firstName", "lastName", "email", "serialNumber", "macAddress", "androidId",
                 "deviceBrand", "deviceModel", "androidVersion", "deviceFingerprint")
devices = {}  # androidId -> {"request": {...}, "status": "Pending|Approved|Rejected", "token": str|None}


def load_catalog():
    with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
        return json.load(f)["apps"]


def version_json(version):
    return {k: version.get(k) for k in ("versionCode", "versionName", "releaseNotes", "minSdk", "createdAt")}


def app_json(app):
    latest = max(app["versions"], key=lambda v: v["versionCode"], default=None)
    fields = ("id", "name", "packageId", "description", "longDescription", "iconUrl", "screenshots")
    return {**{k: app.get(k) for k in fields}, "latestVersion": version_json(latest) if latest else None}


def status_answer(device):
    messages = {"Pending": "Žiadosť čaká na schválenie", "Approved": "Zariadenie je schválené",
                "Rejected": "Žiadosť bola zamietnutá"}
    answer = {"status": device["status"], "message": messages[device["status"]]}
    if device["status"] == "Approved":
        answer["deviceToken"] = device["token"]
    return answer


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def query(self):
        return {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}

    def parts(self):
        return [p for p in urlparse(self.path).path.split("/") if p]

    def approved_device(self):
        header = self.headers.get("Authorization", "")
        token = header[len("Bearer "):] if header.startswith("Bearer ") else None
        return next((d for d in devices.values() if token and d["status"] == "Approved" and d["token"] == token), None)

    def do_POST(self):
        parts = self.parts()
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if parts == ["api", "register"]:
            try:
                request = json.loads(body or b"{}")
            except ValueError:
                return self.send_json(400, {"status": "Error", "message": "Neplatný JSON"})
            android_id = request.get("androidId")
            if not android_id:
                return self.send_json(400, {"status": "Error", "message": "Chýba androidId"})
            device = devices.get(android_id)
            if device is None:
                device = devices[android_id] = {"request": {k: request.get(k) for k in DEVICE_FIELDS},
                                                "status": "Pending", "token": None}
                print(f"registered {android_id}: {request.get('firstName')} {request.get('lastName')}", flush=True)
            return self.send_json(200, status_answer(device))
        if len(parts) == 2 and parts[0] == "admin" and parts[1] in ("approve", "reject"):
            device = devices.get(self.query().get("androidId"))
            if device is None:
                return self.send_json(404, {"status": "NotFound", "message": "Neznáme zariadenie"})
            if parts[1] == "approve":
                device["status"], device["token"] = "Approved", secrets.token_hex(16)
            else:
                device["status"], device["token"] = "Rejected", None
            return self.send_json(200, status_answer(device))
        self.send_json(404, {"message": "Not found"})

    def do_GET(self):
        parts = self.parts()
        if parts == ["api", "register", "status"]:
            device = devices.get(self.query().get("androidId"))
            if device is None:
                return self.send_json(200, {"status": "NotFound", "message": "Zariadenie nie je registrované"})
            return self.send_json(200, status_answer(device))
        if parts[:2] != ["api", "apps"]:
            return self.send_json(404, {"message": "Not found"})
        if self.approved_device() is None:
            return self.send_json(401, {"message": "Unauthorized"})
        apps = load_catalog()
        if len(parts) == 2:
            return self.send_json(200, [app_json(a) for a in apps])
        app = next((a for a in apps if str(a["id"]) == parts[2]), None)
        if app is None or len(parts) < 4 or parts[3] != "versions":
            return self.send_json(404, {"message": "Neznáma aplikácia"})
        if len(parts) == 4:
            versions = sorted(app["versions"], key=lambda v: v["versionCode"], reverse=True)
            return self.send_json(200, [version_json(v) for v in versions])
        version = next((v for v in app["versions"] if str(v["versionCode"]) == parts[4]), None)
        if version is None or parts[5:] != ["download"]:
            return self.send_json(404, {"message": "Neznáma verzia"})
        path = os.path.join(HERE, version["file"])
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        with open(path, "rb") as f:
            while chunk := f.read(64 * 1024):
                self.wfile.write(chunk)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"stand-in management server on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
