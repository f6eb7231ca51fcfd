#!/usr/bin/env python3
"""Builds the bundled POI database: the tables that dao/sqlite/SqliteTripDatabase creates, filled
with the committed content (SQL text), written as a zip holding the one database file.
Usage: make-poi-db.py <SqliteTripDatabase.java> <content.sql> <out.zip> <db name>"""
import os, re, sqlite3, sys, tempfile, zipfile

java, content, out_zip, name = sys.argv[1:5]
src = open(java, encoding='utf-8').read()
# each statement.execute("..." + "...") of createTables: its string literals joined
statements = []
for m in re.finditer(r'statement\.execute\(((?:\s*"(?:[^"\\]|\\.)*"\s*\+?)+)\)', src):
    sql = ''.join(re.findall(r'"((?:[^"\\]|\\.)*)"', m.group(1)))
    if 'CREATE TABLE' in sql.upper():
        statements.append(sql.encode().decode('unicode_escape'))
with tempfile.TemporaryDirectory() as tmp:
    path = os.path.join(tmp, name)
    db = sqlite3.connect(path)
    for sql in statements:
        db.execute(sql)
    db.executescript(open(content, encoding='utf-8').read())
    db.commit()
    db.close()
    os.makedirs(os.path.dirname(out_zip) or '.', exist_ok=True)
    with zipfile.ZipFile(out_zip, 'w', zipfile.ZIP_DEFLATED) as z:
        z.write(path, name)
print('make-poi-db: %d tables, %s' % (len(statements), out_zip))
