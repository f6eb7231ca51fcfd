/*
 * Bolts continuation that reads the previous task's result as a JSON string. When that string is
 * not blank, it deletes the stored language rows for the captured city, subject and language and
 * then imports the JSON through Poi.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.tools.AppUtils;
import com.velbevik.dao.entity.Poi;
import com.velbevik.dao.BindContext;
import com.velbevik.tools.Diagnostics;

/** Replaces the texts of a city's pois of one subject in one language. */
public final class CityAreaTask implements Continuation<Object, Object> {
	private final Integer cityId;
	private final Integer subjectId;
	private final String language;
	private final BindContext context;

	public CityAreaTask(Diagnostics counter, String cityKey, Integer cityId, Integer subjectId, String language, BindContext context) {
		this.cityId = cityId;
		this.subjectId = subjectId;
		this.language = language;
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return importCityLanguage(cityId, subjectId, language, context, task);
	}

	/**
	 * The Integer fields are unboxed into these int parameters at the call, so a null city or
	 * subject id throws NullPointerException before anything is deleted.
	 */
	private static Object importCityLanguage(int cityId, int subjectId, String language, BindContext context, Task<Object> task) throws Exception {
		String json = (String) task.getResult();
		// The delete runs only after this check, so a blank download leaves the existing texts in
		// place instead of emptying them.
		if (!AppUtils.isBlank(json)) {
			Poi.deleteLanguageRows(cityId, subjectId, language, context);
			Poi.importCategories(json, context);
		}
		// The next step always receives null.
		return null;
	}
}
