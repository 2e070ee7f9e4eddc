#!/usr/bin/env python3
"""Builds the language resources that Lang reads from strings.tsv (key, English, Russian):
/l.lng (a count, then the language names) and one bundle per language (a count, then key and
text pairs), all as Java DataOutputStream writes them (big-endian short, modified UTF-8)."""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "resources")
LANGUAGES = ["English", "Russian"]


def utf(s):
    b = s.replace("\0", "\xc0\x80").encode("utf-8", "surrogatepass")
    return struct.pack(">H", len(b)) + b


rows = []
with open(os.path.join(HERE, "strings.tsv"), encoding="utf-8") as f:
    for line in f:
        line = line.rstrip("\n")
        if line and not line.startswith("#"):
            rows.append(line.split("\t"))
with open(os.path.join(OUT, "l.lng"), "wb") as f:
    f.write(struct.pack(">h", len(LANGUAGES)) + b"".join(utf(n) for n in LANGUAGES))
for i, name in enumerate(LANGUAGES):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack(">h", len(rows)))
        for r in rows:
            f.write(utf(r[0]) + utf(r[1 + i].replace("\\n", "\n")))
