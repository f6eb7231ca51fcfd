/*
 * Bolts continuation that casts the previous task's result to String and passes it to
 * Poi.importPois with the city id, subject id, context and cancel check captured at construction.
 * It then yields null to the next step.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import com.velbevik.dao.entity.Poi;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.tools.Diagnostics;

/** Replaces a city's pois of one subject. */
public final class CityPoiCallback implements Continuation<Object, Object> {
	private final Integer cityId;
	private final Integer subjectId;
	private final BindContext context;
	private final CancelCheck check;

	public CityPoiCallback(Diagnostics counter, String cityKey, Integer cityId, Integer subjectId, BindContext context, CancelCheck check) {
		this.cityId = cityId;
		this.subjectId = subjectId;
		this.context = context;
		this.check = check;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return importCityPois(cityId, subjectId, context, check, task);
	}

	/**
	 * The Integer fields are unboxed here, so a null id throws NullPointerException before the
	 * import starts. The cast throws ClassCastException if the previous result is not a String.
	 */
	private static Object importCityPois(int cityId, int subjectId, BindContext context, CancelCheck check, Task<Object> task) throws Exception {
		Poi.importPois(cityId, subjectId, (String) task.getResult(), context, check);
		return null;
	}
}
