#!/usr/bin/env python3
"""Fills the stand-in server's guide data folder: copies src/main/guide-data/<host>/<path> to
<target>/guide-data, zipping each directory whose name ends in .zip into that archive.
Usage: make-guide-data.py <src/main/guide-data> <target/guide-data>"""
import os, shutil, sys, zipfile

src, out = sys.argv[1:3]
shutil.rmtree(out, ignore_errors=True)
os.makedirs(out)
count = 0
for root, dirs, files in os.walk(src):
    rel = os.path.relpath(root, src)
    for d in [d for d in dirs if d.endswith('.zip')]:
        dirs.remove(d)
        with zipfile.ZipFile(os.path.join(out, rel, d), 'w', zipfile.ZIP_DEFLATED) as z:
            for r, _, fs in os.walk(os.path.join(root, d)):
                for f in fs:
                    z.write(os.path.join(r, f), os.path.relpath(os.path.join(r, f), os.path.join(root, d)))
        count += 1
    for d in dirs:
        os.makedirs(os.path.join(out, rel, d), exist_ok=True)
    for f in files:
        shutil.copy(os.path.join(root, f), os.path.join(out, rel, f))
        count += 1
print('make-guide-data: %d files in %s' % (count, out))
