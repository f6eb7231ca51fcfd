# data/wiki (one cached page per place, named <language>_<place id>) and data/pictures, data/pictures_pre
# (the places' pictures) from the built POI database asset. Args: <poi db zip> <assets/data dir> <picture png>
import io, os, sqlite3, sys, tempfile, zipfile
db_zip, out, png = sys.argv[1:4]
tmp = tempfile.NamedTemporaryFile(delete=False)
with zipfile.ZipFile(db_zip) as z: tmp.write(z.read(z.namelist()[0]))
tmp.close()
db = sqlite3.connect(tmp.name)
rows = db.execute("SELECT zidmtrip, zname, zaddress, zpicture FROM zpoi").fetchall()
db.close(); os.unlink(tmp.name)
with zipfile.ZipFile(os.path.join(out, "wiki"), "w") as z:
    for pid, name, addr, _ in rows:
        z.writestr("en_%d" % pid, "<html><body><h1>%s</h1><p>%s</p></body></html>" % (name, addr or ""))
picture = open(png, "rb").read()
for asset in ("pictures", "pictures_pre"):
    with zipfile.ZipFile(os.path.join(out, asset), "w") as z:
        for row in rows:
            if row[3]: z.writestr(row[3], picture)
