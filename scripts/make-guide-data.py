#!/usr/bin/env python3
"""Fills the stand-in server's guide data folder: copies src/main/guide-data/<host>/<path> to
<target>/guide-data, zipping each directory whose name ends in .zip into that archive; then, from the
built POI database (a zip, see make-poi-db.py), one pictures.zip per city, source conf and subject
(the archives Picture.getDownloadItems lists), holding a small generated image per picture row; the
same images one by one (ImageUrls), the graphics rows, each guide's header image and its index.json
(Guides_data_android/<sku>/, the timestamp of the bundled data).
Usage: make-guide-data.py <src/main/guide-data> <target/guide-data> [<assets data dir holding poi_db_main_*>]"""
import glob, os, shutil, sqlite3, struct, sys, tempfile, zipfile, zlib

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

def png(rgb, size=32):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * size for _ in range(size))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')

for dbfile in glob.glob(os.path.join(sys.argv[3], 'poi_db_main_*')) if len(sys.argv) > 3 else []:
    with tempfile.TemporaryDirectory() as tmp, zipfile.ZipFile(dbfile) as dbzip:
        db = sqlite3.connect(dbzip.extract(dbzip.namelist()[0], tmp))
        rows = db.execute('SELECT zcity.zsku, zguide.zsourceconf, zpoi.zsubject, zpicture.zimagefilename, zpicture.zidmtrip FROM zpicture'
                          ' JOIN zpoi ON zpoi.zidmtrip = zpicture.zpoi JOIN zcity ON zcity.zidmtrip = zpoi.zcity'
                          ' JOIN zguide ON zguide.zidmtrip = zcity.zguide WHERE zpicture.zimagefilename IS NOT NULL').fetchall()
        graphics = db.execute('SELECT zimagefilename FROM zgraphic WHERE zimagefilename IS NOT NULL').fetchall()
        guides = db.execute('SELECT zsku, ifnull(zupdatetimestamp, 0) FROM zguide WHERE zsku IS NOT NULL').fetchall()
        db.close()
    def put(path, data):
        os.makedirs(os.path.dirname(os.path.join(out, path)), exist_ok=True)
        open(os.path.join(out, path), 'wb').write(data)
    # single pictures (cdn), graphics and each guide's header image (update servers)
    for sku, conf, subject, name, pid in rows:
        put('cdn.travelapp.example/img/%d/original/%s' % (pid, name), png(((pid * 53) % 256, (pid * 97) % 256, (pid * 151) % 256)))
    for (name,) in graphics:
        put('update.example/graphics/' + name, png((90, 140, 200)))
    for (sku, stamp) in guides:
        # the guide's index: nothing newer than the bundled database
        put('guides.example/Guides_data_android/%s/index.json' % sku, ('{"timestamp": %d}' % stamp).encode())
        for suffix in ('_header_img.jpg', '_header_img@2x.jpg'):
            put('update.guideservice.example/graphics/' + sku + suffix, png((30, 120, 170), 64))
    count += len(rows) + len(graphics) + 3 * len(guides)
    archives = {}
    for sku, conf, subject, name, pid in rows:
        archives.setdefault('%s/%s/%s' % (sku, conf, subject), []).append((name, pid))
    for key, pictures in archives.items():
        d = os.path.join(out, 'iosdata.example/export/v2/Pictures', key)
        os.makedirs(d, exist_ok=True)
        with zipfile.ZipFile(os.path.join(d, 'pictures.zip'), 'w') as z:
            for name, pid in pictures:
                z.writestr(name, png(((pid * 53) % 256, (pid * 97) % 256, (pid * 151) % 256)))
        count += 1
print('make-guide-data: %d files in %s' % (count, out))
