#!/usr/bin/env python3
"""Writes src/main/AndroidManifest.xml as the binary XML an APK holds (AndroidManifest.xml here),
so that Robolectric can read the app's assets from target/assets.ap_ (the build zips both)."""
import os, struct, xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
IDS = {"label": 0x01010001, "name": 0x01010003, "exported": 0x01010010,
       "minSdkVersion": 0x0101020c, "targetSdkVersion": 0x01010270}
here = os.path.dirname(os.path.abspath(__file__))
root = ET.parse(os.path.join(here, "../../main/AndroidManifest.xml")).getroot()

strings = [n for n, _ in sorted(IDS.items(), key=lambda e: e[1])] + [ANDROID, "android"]
def index(s):
    if s not in strings: strings.append(s)
    return strings.index(s)

def attr(key, value):
    ns, name = key[1:].split("}") if key.startswith("{") else (None, key)
    if ns and name not in IDS: raise SystemExit("add the resource id of android:%s to IDS" % name)
    if value in ("true", "false"): kind, data = 0x12, -1 if value == "true" else 0
    elif value.isdigit(): kind, data = 0x10, int(value)
    else: kind, data = 0x03, index(value)
    return (IDS.get(name, 1 << 32) if ns else 1 << 33, struct.pack("<iiiHBBi", index(ns) if ns else -1, index(name),
            index(value) if kind == 0x03 else -1, 8, 0, kind, data))

def element(e, chunks):
    attrs = b"".join(a for _, a in sorted(attr(k, v) for k, v in e.attrib.items()))
    count = len(attrs) // 20
    chunks.append(struct.pack("<HHIIiiiHHHHHH", 0x102, 16, 36 + len(attrs), 1, -1, -1, index(e.tag), 20, 20, count, 0, 0, 0) + attrs)
    for child in e: element(child, chunks)
    chunks.append(struct.pack("<HHIIiii", 0x103, 16, 24, 1, -1, -1, index(e.tag)))

body = []
element(root, body)
ns = struct.pack("<HHIIiii", 0x100, 16, 24, 1, -1, index("android"), index(ANDROID))
nsEnd = struct.pack("<HHIIiii", 0x101, 16, 24, 1, -1, index("android"), index(ANDROID))
body = ns + b"".join(body) + nsEnd
data, offsets = b"", []
for s in strings:
    offsets.append(len(data))
    b = s.encode()
    data += bytes([len(s), len(b)]) + b + b"\0"
data += b"\0" * (-len(data) % 4)
start = 28 + 4 * len(strings)
pool = struct.pack("<HHIIIIII", 1, 28, start + len(data), len(strings), 0, 0x100, start, 0) + b"".join(struct.pack("<I", o) for o in offsets) + data
ids = [v for _, v in sorted(IDS.items(), key=lambda e: e[1])]
resmap = struct.pack("<HHI", 0x180, 8, 8 + 4 * len(ids)) + b"".join(struct.pack("<I", i) for i in ids)
out = pool + resmap + body
with open(os.path.join(here, "AndroidManifest.xml"), "wb") as f:
    f.write(struct.pack("<HHI", 3, 8, 8 + len(out)) + out)
