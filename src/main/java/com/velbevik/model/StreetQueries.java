/*
 * Resolves and searches street names for the selected guide and reads street geometry from binary
 * route files. The name lookup and the search keep only ZSTREETNAME rows allowed by the guide's
 * city-area or city filter flags. loadStreetNodes walks a node-index file and turns each index
 * into a coordinate read from a second file. getStreetUrls builds the download addresses of the
 * street and station name archives. Errors are reported and give "", null or partial results.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class StreetQueries {
    public static String getStreetName(int key, Database db) {
        Cursor cursor = null;
        try {
            // With the city filter on, only the main city's streets match, or all streets when no
            // main city has a positive id; with neither filter on, any city of the guide matches.
            // No row gives "".
            cursor = db.rawQuery(" SELECT ZSTREETNAME.ZNAME FROM ZSTREETNAME  left join zguide on zguide.zisselected=1  WHERE  ZSTREETNAME.ZKEY= " + key + " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ( city.zidmtrip in ( select cityarea.zparentregion  from zcity cityarea  where  cityarea.zismain = 1   )  or  (   select cityarea.zparentregion  from zcity cityarea  where cityarea.zismain = 1    )  < 1)  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ( ZSTREETNAME.zcity in ( select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip and zcity.zismain=1     ) or  ( coalesce((select zidmtrip from zcity where zcity.zguide=zguide.zidmtrip and zcity.zismain=1 limit 1 ),-1)) <1 )  ELSE ZSTREETNAME.zcity in (select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip)  END  END) ", (String[]) null);
            return (cursor == null || !cursor.moveToFirst()) ? "" : cursor.getString(0);
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return "";
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns an open cursor with _id and ZA_ZNAME sorted by name, which the caller must close, or
     * null on failure.
     */
    public static Cursor searchStreets(String query, Database db) {
        try {
            StringBuilder clause = new StringBuilder(" SELECT ZSTREETNAME.zkey AS _id, ZSTREETNAME.ZNAME AS ZA_ZNAME FROM ZSTREETNAME  left join zguide on zguide.zisselected=1  WHERE    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ( ZSTREETNAME.zcity in ( select cityarea.zsku  from zcity cityarea  where  cityarea.zismain = 1   )  or  (   select cityarea.zidmtrip  from zcity cityarea  where cityarea.zismain = 1  limit 1   )  < 1)  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ( ZSTREETNAME.zcity in (  select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip and zcity.zismain=1     ) or  ( coalesce((select zidmtrip from zcity  where  zcity.zguide=zguide.zidmtrip  and zcity.zismain=1  limit 1 ),-1)) <1 )  ELSE  ZSTREETNAME.zcity in (select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip)  END  END )  AND ");
            // quotes are doubled so the term can be embedded in the SQL literal
            String lowered = query.replaceAll("'", "''").toLowerCase();
            // Street names are matched against the diacritic-stripped term; the second condition
            // is added only when stripping changed the lowered term.
            String normalized = AppUtils.removeDiacritics(lowered);
            clause.append("( lower(ZSTREETNAME.ZNAME) like '%").append(normalized).append("%'");
            clause.append(!lowered.equalsIgnoreCase(normalized) ? " OR lower(ZPOI.ZNAME) like '%" + lowered + "%'" : "").append(") ");
            clause.append(" order by ZA_ZNAME asc ");
            return db.rawQuery(clause.toString(), (String[]) null);
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return null;
        }
    }

    /**
     * The file holds 4-byte ints: entry offset+1 is the start position of the street's node list.
     * For offset 2, 12 bytes are skipped and the fourth int, say 40, is read, so node indices are
     * then read from positions 40, 41 and on until a -1.
     */
    public static ArrayList<ArrayList<org.mapsforge.geo.GeoCoordinate>> loadStreetNodes(int offset, Database db) {
        ArrayList<ArrayList<org.mapsforge.geo.GeoCoordinate>> result = new ArrayList<>();
        try {
            String baseDir = AppPaths.getInstance(db.context).getRouteFilePath(db);
            DataInputStream reader = new DataInputStream(new FileInputStream(baseDir + "/name_to_nodes_dat" + ".PNG"));
            try {
                reader.skipBytes((offset + 1) * 4);
                int idx = reader.readInt();
                ArrayList<org.mapsforge.geo.GeoCoordinate> coords = new ArrayList<>();
                while (true) {
                    // Each index read reopens the file and seeks to idx*4.
                    int node = readNodeIndex(idx, baseDir);
                    // -1 ends the street, -2 starts a new segment
                    if (node != -1) {
                        if (node == -2) {
                            // A -2 closes the current segment even when it is empty, so two
                            // markers in a row yield an empty list.
                            result.add(coords);
                            coords = new ArrayList<>();
                        } else {
                            double[] coord = readNodeCoord(node, baseDir);
                            coords.add(new org.mapsforge.geo.GeoCoordinate(coord[0], coord[1]));
                        }
                        idx++;
                    } else {
                        // The last segment is added at -1, so a street without -2 markers gives a
                        // single list; if an exception stops the walk, only segments already
                        // closed are returned.
                        result.add(coords);
                        return result;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return result;
        }
    }

    private static int readNodeIndex(int position, String baseDir) throws IOException {
        DataInputStream reader = new DataInputStream(new FileInputStream(baseDir + "/name_to_nodes_dat" + ".PNG"));
        try {
            reader.skipBytes(position * 4);
            int value = reader.readInt();
            return value;
        } finally {
            reader.close();
        }
    }

    private static double[] readNodeCoord(int index, String baseDir) throws IOException {
        DataInputStream reader = new DataInputStream(new FileInputStream(baseDir + "/coord_streets_node_dat.PNG"));
        // each node is stored as two doubles
        int position = index * 16;
        try {
            reader.skipBytes(position);
            double[] values = {reader.readDouble(), reader.readDouble()};
            return values;
        } finally {
            reader.close();
        }
    }

    public static String[] getStreetUrls(Database db, String sku) {
        Cursor cursor = null;
        try {
            // One distinct address pair per city of the guide with this SKU.
            cursor = db.rawQuery("SELECT distinct 'https://guides.example/Guides_data_android/'||zcity.zsku||'/transportNameStreet.json.zip' ,'https://guides.example/Guides_data_android/'||zcity.zsku||'/transportNameStation.json.zip'  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE  zguide.zsku= ? ", new String[]{sku});
            if (cursor != null) {
                boolean moveToFirst = cursor.moveToFirst();
                // The city's pair is used only when exactly one distinct pair exists; several
                // cities or no rows fall back to addresses built from the guide SKU.
                if (moveToFirst && cursor.getCount() == 1) {
                    return new String[]{cursor.getString(0), cursor.getString(1)};
                }
            }
            return new String[]{"https://guides.example/Guides_data_android/" + sku + "/transportNameStreet.json.zip", "https://guides.example/Guides_data_android/" + sku + "/transportNameStation.json.zip"};
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            // An exception gives null, unlike the fallback array.
            return null;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }
}
