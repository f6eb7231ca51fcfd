package com.velbevik.dao.entity.query;

/**
 * SQL of one row whose columns are each 1 when that part of a guide is in the database: its main
 * data, and as asked its cities, its poi pictures and its articles.
 */
public final class CityFilterQuery {

	public static String buildQuery(String sku, boolean withCities, boolean withPictures, boolean withArticles) {
		String guide = "'" + String.valueOf(sku).replace("'", "''") + "'";
		StringBuilder sql = new StringBuilder("SELECT ").append(downloaded("main", guide));
		if (withCities) {
			sql.append(", (SELECT count(*)>0 FROM zcity LEFT JOIN zguide ON zguide.zidmtrip=zcity.zguide WHERE zguide.zsku=").append(guide).append(')');
		}
		if (withPictures) {
			sql.append(", ").append(downloaded("poi_pictures", guide));
		}
		if (withArticles) {
			sql.append(", ").append(downloaded("articles", guide));
		}
		return sql.toString();
	}

	private static String downloaded(String file, String guide) {
		return "(SELECT count(*)>0 FROM ZDATADOWNLOAD WHERE ZFILE='" + file + "' AND ZSKU=" + guide + ")";
	}
}
