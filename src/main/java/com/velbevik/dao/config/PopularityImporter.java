/*
 * Reads the previous task's result as a JSON object that maps poi ids to ranks. Unless the result
 * is blank, it writes each rank into ZPOI with one update per key, flushes the context once at the
 * end and yields null.
 */
package com.velbevik.dao.config;

import bolts.Continuation;
import bolts.Task;
import org.json.JSONObject;
import java.util.Iterator;
import com.velbevik.tools.AppUtils;
import com.velbevik.dao.BindContext;
import com.velbevik.tools.Diagnostics;

/** Sets the popularity rank of the pois ({"poi id": rank}). */
public final class PopularityImporter implements Continuation<Object, Object> {
	private final BindContext context;

	public PopularityImporter(Diagnostics counter, BindContext context) {
		this.context = context;
	}

	@Override
	public Object then(Task<Object> task) throws Exception {
		return importPopularities(context, task);
	}

	private static Object importPopularities(BindContext context, Task<Object> task) throws Exception {
		String json = (String) task.getResult();
		if (!AppUtils.isBlank(json)) {
			JSONObject ranks = new JSONObject(json);
			Iterator<String> ids = ranks.keys();
			while (ids.hasNext()) {
				String id = ids.next();
				// Integer.parseInt throws NumberFormatException on a non-numeric key, which ends
				// the loop before the flush. optInt gives 0 for a value it cannot read as a
				// number. For example, {"12": 3} runs: update ZPOI set ZPOPULARITYRANK=3 where
				// ZIDMTRIP=12.
				context.execSQL("update ZPOI set ZPOPULARITYRANK=" + ranks.optInt(id) + " where ZIDMTRIP=" + Integer.parseInt(id));
			}
			context.flush();
		}
		return null;
	}
}
