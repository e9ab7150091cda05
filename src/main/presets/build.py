#!/usr/bin/env python3
"""Builds the built-in looks, src/main/assets/presets/<name>.gfx (README "Look files"): python3 build.py"""
import json, os, struct, zipfile, zlib

def png(width, height, rgba):
    """An 8-bit RGBA PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgba) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

LOOKS = {
    "natural": ({"tone": {"smoothness": 0.35, "whiten": 0.1, "sharpen": 0.2, "temporal": 0.5, "blemish": 0.3},
                 "region": {"teeth": 0.2, "eyeBright": 0.15},
                 "reshape": {"faceSlim": 0.1, "bigEyes": 0.1}}, (224, 200, 184, 255)),
    "soft": ({"tone": {"smoothness": 0.6, "brightness": 0.1, "redness": 0.1, "whiten": 0.2, "temporal": 0.5,
                       "blemish": 0.5, "eyeBag": 0.4, "foundation": 0.3},
              "region": {"blush": 0.3, "lipTint": 0.3, "underEye": 0.3,
                         "lipTintColor": [0.85, 0.35, 0.4], "blushColor": [0.95, 0.55, 0.55]},
              "reshape": {"faceSlim": 0.2, "bigEyes": 0.15, "jawV": 0.1}}, (240, 200, 200, 255)),
    "vivid": ({"tone": {"smoothness": 0.3, "vibrance": 0.35, "temp": 0.1, "sharpen": 0.35, "clarity": 0.3,
                        "temporal": 0.5, "catchLight": 0.3},
               "region": {"teeth": 0.3, "eyeBright": 0.3},
               "reshape": {"faceSlim": 0.15, "bigEyes": 0.1, "cheekbones": 0.2},
               "layers": [{"name": "glow", "file": "glow.png", "blend": "screen", "opacity": 0.2}]},
              (255, 180, 120, 255)),
}

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "presets")
os.makedirs(out, exist_ok=True)
for name, (values, colour) in LOOKS.items():
    manifest = {"id": name, "name": name.capitalize(), "formatVersion": 1, "thumbnail": "thumbnail.png", **values}
    with zipfile.ZipFile(os.path.join(out, name + ".gfx"), "w", zipfile.ZIP_DEFLATED) as archive:
        def put(entry, data):
            archive.writestr(zipfile.ZipInfo(entry, (2026, 1, 1, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
        put("look.json", json.dumps(manifest, indent=1))
        put("thumbnail.png", png(8, 8, colour))
        for layer in values.get("layers", []):
            put(layer["file"], png(8, 8, (255, 255, 255, 64)))
