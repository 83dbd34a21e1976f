#!/usr/bin/env python3
"""Signs the app's assets with the test signing key in stubs/signing (a stand-in for the maker's key).

Writes assets/mdt/sw_update_component_file.bin (version 1 | payload type 1 | payload size | payload
ending in the firmware's platform, 0, major and minor | hash type 1 | signature size | payload
signature, first and last 6 bytes swapped | certificate type 1 | certificate size | X.509 certificate
| CRC32), then assets/vvApplication.jpg: one 256-byte RSA SHA-512 signature per checked asset, in
SelfTest's order. Rerun it whenever an asset under assets/mdt changes: python3 stubs/sign_assets.py
"""
import os
import struct
import subprocess
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
KEY = os.path.join(ROOT, "stubs/signing/test-signing-key.pem")
CERT = os.path.join(ROOT, "stubs/signing/test-signing-cert.pem")
MDT = os.path.join(ROOT, "assets/mdt")


def settings():
    values = {}
    for line in open(os.path.join(ROOT, "stubs/standins.properties")):
        if "=" in line and not line.startswith("#"):
            name, value = line.strip().split("=", 1)
            values[name] = value
    return values


def sign(data):
    return subprocess.run(["openssl", "dgst", "-sha512", "-sign", KEY], input=data, check=True,
                          capture_output=True).stdout


def component_file():
    firmware = settings()
    versions = bytes([int(firmware["bundledFirmwarePlatform"]), 0, int(firmware["bundledFirmwareMajor"]),
                      int(firmware["bundledFirmwareMinor"])]) + bytes(12)
    payload = b"RF head firmware image (stand-in) " * 8 + versions
    signature = bytearray(sign(payload))
    signature[:6], signature[-6:] = signature[-6:], signature[:6]
    certificate = subprocess.run(["openssl", "x509", "-in", CERT, "-outform", "DER"], check=True,
                                 capture_output=True).stdout
    body = (struct.pack(">HBI", 1, 1, len(payload)) + payload + b"\x01" + len(signature).to_bytes(3, "big")
            + bytes(signature) + b"\x01" + len(certificate).to_bytes(3, "big") + certificate)
    return body + struct.pack(">I", zlib.crc32(body))


def checked_files(directory):
    """SelfTest's order: a folder's files sorted, then its subfolders sorted and walked"""
    entries = sorted(os.listdir(directory))
    files = [os.path.join(directory, e) for e in entries if os.path.isfile(os.path.join(directory, e))]
    for sub in (e for e in entries if os.path.isdir(os.path.join(directory, e))):
        files += checked_files(os.path.join(directory, sub))
    return files


with open(os.path.join(MDT, "sw_update_component_file.bin"), "wb") as out:
    out.write(component_file())
with open(os.path.join(ROOT, "assets/vvApplication.jpg"), "wb") as out:
    for path in checked_files(MDT):
        out.write(sign(open(path, "rb").read()))
