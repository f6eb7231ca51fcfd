package com.velbevik.dao;

import com.velbevik.tools.AppUtils;

/**
 * Pieces of the POI queries. Translation joins take the row's text in LANGUAGE (joined by the
 * query) under the aliases the columns read: POITRANSLATION, CATEGORYTRANSLATION,
 * SUBJECTTRANSLATION, CITY/CITYTRANSLATION, CITYAREA/CITYAREATRANSLATION, ...
 */
public final class SqlFragments {

	private static String translationJoin(String alias, String modelType, String modelId, String column) {
		return " left join ZTRANSLATION " + alias + " on " + alias + ".ZMODELTYPE='" + modelType + "' and " + alias
				+ ".zlanguage=LANGUAGE.ZCODE and " + column + "=" + alias + "." + modelId + " ";
	}

	public static String poiTranslationJoin(String poiIdColumn) {
		return translationJoin("POITRANSLATION", "poi", "ZMODELID", poiIdColumn);
	}

	public static String categoryTranslationJoin(String categoryIdColumn) {
		return translationJoin("CATEGORYTRANSLATION", "category", "ZMODELID", categoryIdColumn);
	}

	public static String subjectTranslationJoin(String subjectIdColumn) {
		return translationJoin("SUBJECTTRANSLATION", "subject", "ZMODELID", subjectIdColumn);
	}

	public static String articleCategoryTranslationJoin(String articleCategoryIdColumn) {
		return translationJoin("ARTICLECATEGORYTRANSLATION", "article_category", "ZMODELID", articleCategoryIdColumn);
	}

	/** Translations of a tag (TAGTRANSLATION). */
	public static String tagIdClause(String tagIdColumn) {
		return translationJoin("TAGTRANSLATION", "tag", "ZMODELID", tagIdColumn);
	}

	/** Translations of a tag reached through a shared poi (TAGTRANSLATIONIDSHARE). */
	public static String tagIdShareClause(String tagIdColumn) {
		return translationJoin("TAGTRANSLATIONIDSHARE", "tag", "ZMODELID", tagIdColumn);
	}

	/** Translations of a travel tag (ztagtravel.zidshare) under TAGTRANSLATION. */
	public static String tagTranslationJoin(String travelTagShareIdColumn) {
		return translationJoin("TAGTRANSLATION", "tag_travel", "ZMODELIDSHARE", travelTagShareIdColumn);
	}

	public static String cityAreaTranslationJoin(String cityAreaIdColumn) {
		return translationJoin("CITYAREATRANSLATION", "city", "ZMODELID", cityAreaIdColumn);
	}

	/** The city area (a ZCITY row) as CITYAREA, with CITYAREATRANSLATION. */
	public static String cityAreaJoin(String cityAreaIdColumn) {
		return " left join ZCITY CITYAREA on CITYAREA.zidmtrip=" + cityAreaIdColumn + " " + cityAreaTranslationJoin("CITYAREA.zidmtrip");
	}

	/** The city as CITY, with CITYTRANSLATION. */
	public static String cityJoin(String cityIdColumn) {
		return " left join ZCITY CITY on CITY.zidmtrip=" + cityIdColumn + " " + translationJoin("CITYTRANSLATION", "city", "ZMODELID", "CITY.zidmtrip");
	}

	/** The guide's configuration item of the subject; callers may go on with its ON condition. */
	public static String subjectConfItemJoin(String subjectIdColumn) {
		return " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.zsubject=" + subjectIdColumn + " ";
	}

	/** The poi's tags, by its guide id (MODELTAGPOIMTRIP) and by its share id (MODELTAGPOISHARE). */
	public static String modelTagPoiMtripJoin(String poiIdColumn) {
		return " left join ZMODELTAG MODELTAGPOIMTRIP on MODELTAGPOIMTRIP.zmodeltype='poi' and MODELTAGPOIMTRIP.zmodelid=" + poiIdColumn + " ";
	}

	public static String modelTagPoiShareJoin(String poiShareIdColumn) {
		return " left join ZMODELTAG MODELTAGPOISHARE on MODELTAGPOISHARE.zmodeltype='poi' and MODELTAGPOISHARE.zmodelidshare=" + poiShareIdColumn + " ";
	}

	/** The article's description in LANGUAGE. */
	public static String descriptionJoin() {
		return " left join ZDESCRIPTION on ZDESCRIPTION.zarticle=zarticle.zidmtrip and ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE ";
	}

	/** The poi's picture file: its guide picture, else its local, else its shared one. */
	public static String pictureColumn() {
		return " coalesce(PICTUREMTRIP.zimagefilename, PICTURELOCAL.zimagefilename, PICTURESHARE.zimagefilename) ";
	}

	public static String pictureIdColumn() {
		return " PICTUREMTRIP.zidmtrip ";
	}

	/**
	 * " AND column=id", or nothing without an id. The pseudo subjects (from 900000: accommodation,
	 * favorites, geofences) filter nothing here.
	 */
	public static String idFilter(int id, String column) {
		return id > 0 && id < 900000 ? " AND " + column + "=" + id + " " : " ";
	}

	/** The favorites pseudo subject (900001) keeps the user's favorite pois only. */
	public static String pseudoSubjectFilter(boolean favorites) {
		return favorites ? " AND ZPOI.zfavorite=1 " : " ";
	}

	/** Pois whose name (or its form without accents) holds the text. */
	public static String searchFilter(String text) {
		String name = "'%" + String.valueOf(text).trim().replace("'", "''") + "%'";
		String plain = "'%" + AppUtils.removeDiacritics(String.valueOf(text).trim()).replace("'", "''") + "%'";
		return " ( ZPOI.ZNAME LIKE " + name + " OR ZPOI.ZNAME_NFD LIKE " + plain + " ) ";
	}
}
