#!/usr/bin/env python3
"""Stand-in for the update host https://receiver.example, which cannot be had here.

Serves, over HTTPS, what the app's self-update reads (ReceiverUiUtils.updateManifestUrl,
AppUpdateManifest.parse, InstallSourceGate.download):
  GET /<app_id>/update/manifest.<platform>.<channel>.json  the update manifest (schema
      app_update_manifest_v2) of the newest APK in the folder: version code and name read from
      the APK (aapt dump badging), size and SHA-256 computed from its bytes, the integrity hash
      computed over the canonical JSON, as the app checks it;
  GET /<app_id>/update/<file>                               a file of the folder (the APK).
The host name stays receiver.example: the script writes a hosts file mapping it to the bind
address and a trust store holding its own self-signed certificate, for the launcher JVM's
-Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (it prints the -Dreceiver.jvm value).
"""
import argparse
import hashlib
import http.server
import json
import os
import re
import socket
import ssl
import subprocess
import urllib.parse

HOST = "receiver.example"


def badging(apk):
    """The package's version code and name, as aapt reads them from the APK."""
    out = subprocess.run(["aapt", "dump", "badging", apk], capture_output=True, text=True, check=True).stdout
    found = re.search(r"versionCode='(\d+)' versionName='([^']*)'", out)
    return int(found.group(1)), found.group(2)


def newest_apk(folder):
    apks = [os.path.join(folder, name) for name in sorted(os.listdir(folder)) if name.endswith(".apk")]
    if not apks:
        return None
    return max(((badging(apk), apk) for apk in apks), key=lambda item: item[0][0])


def sha256_file(path):
    digest = hashlib.sha256()
    with open(path, "rb") as data:
        for block in iter(lambda: data.read(65536), b""):
            digest.update(block)
    return digest.hexdigest()


def canonical(value):
    """AppUpdateManifest.canonicalJson: sorted keys, no spaces."""
    return json.dumps(value, sort_keys=True, separators=(",", ":"), ensure_ascii=False)


def build_manifest(args, app_id, platform, channel):
    newest = newest_apk(args.dir)
    if newest is None:
        return None
    (version_code, version_name), apk = newest
    origin = "https://" + HOST
    notes_file = apk[:-4] + ".txt"
    notes = open(notes_file, encoding="utf-8").read().strip() if os.path.isfile(notes_file) else ""
    manifest = {
        "schema_version": "app_update_manifest_v2",
        "app": {"app_id": args.app_id or app_id, "product_domain": origin},
        "target": {"platform": platform, "channel_id": channel},
        "latest": {
            "version_code": version_code,
            "version_name": version_name,
            "release_notes": notes,
            "download": {
                "url": origin + "/" + app_id + "/update/" + urllib.parse.quote(os.path.basename(apk)),
                "sha256": sha256_file(apk),
                "size_bytes": os.path.getsize(apk),
            },
        },
        "policy": {"upgrade_mode": args.upgrade_mode, "minimum_supported_version_code": args.minimum_supported},
        "legal": {
            "require_reconsent": False,
            "links": {
                "user_agreement_url": origin + "/" + app_id + "/legal/user-agreement.html",
                "privacy_policy_url": origin + "/" + app_id + "/legal/privacy-policy.html",
            },
        },
        "cache": {"ttl_seconds": args.ttl},
        "integrity": {"manifest_hash": None},
    }
    manifest["integrity"]["manifest_hash"] = "sha256:" + hashlib.sha256(canonical(manifest).encode("utf-8")).hexdigest()
    return json.dumps(manifest, ensure_ascii=False, indent=2).encode("utf-8")


class Handler(http.server.BaseHTTPRequestHandler):
    args = None

    def answer(self, status, body, content_type, head_only):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if not head_only:
            self.wfile.write(body)

    def serve(self, head_only):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        found = re.fullmatch(r"/([a-z0-9_-]+)/update/manifest\.([a-z0-9_-]+)\.([0-9]+)\.json", path)
        if found:
            body = build_manifest(self.args, *found.groups())
            if body is None:
                return self.answer(404, b"no APK in the folder\n", "text/plain", head_only)
            return self.answer(200, body, "application/json; charset=utf-8", head_only)
        found = re.fullmatch(r"/[a-z0-9_-]+/update/([^/]+)", path)
        file = os.path.join(self.args.dir, found.group(1)) if found else None
        if file and os.path.isfile(file):
            with open(file, "rb") as data:
                return self.answer(200, data.read(), "application/vnd.android.package-archive", head_only)
        self.answer(404, b"not found\n", "text/plain", head_only)

    def do_GET(self):
        self.serve(False)

    def do_HEAD(self):
        self.serve(True)


def prepare_tls(state, bind):
    """A self-signed certificate for the host, a trust store holding it, and a hosts file."""
    os.makedirs(state, exist_ok=True)
    cert, key = os.path.join(state, "cert.pem"), os.path.join(state, "key.pem")
    store = os.path.join(state, "truststore.p12")
    if not os.path.isfile(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.isfile(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", HOST, "-file", cert, "-keystore", store,
                        "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    hosts = os.path.join(state, "hosts")
    with open(hosts, "w") as out:
        out.write("127.0.0.1 localhost %s\n%s %s\n" % (socket.gethostname(), bind, HOST))
    return cert, key, store, hosts


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--dir", required=True, help="folder of APKs (and <apk name>.txt release notes) to offer")
    parser.add_argument("--bind", default="127.0.0.1", help="address receiver.example maps to (default 127.0.0.1)")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--state", default="/tmp/update-server", help="folder for the certificate, trust store and hosts file")
    parser.add_argument("--upgrade-mode", default="optional", help="policy.upgrade_mode: optional, or required (forced)")
    parser.add_argument("--minimum-supported", type=int, default=0, help="policy.minimum_supported_version_code")
    parser.add_argument("--ttl", type=int, default=600, help="cache.ttl_seconds")
    parser.add_argument("--app-id", default="", help="app.app_id to publish instead of the one the path asks for")
    args = parser.parse_args()
    args.dir = os.path.abspath(args.dir)
    cert, key, store, hosts = prepare_tls(args.state, args.bind)
    print('-Dreceiver.jvm="-Djdk.net.hosts.file=%s -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=changeit"'
          % (hosts, store), flush=True)
    Handler.args = args
    server = http.server.ThreadingHTTPServer((args.bind, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("update stand-in: https://%s/ on %s:%d serving %s" % (HOST, args.bind, args.port, args.dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
