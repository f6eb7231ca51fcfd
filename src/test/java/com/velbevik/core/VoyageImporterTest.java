/*
 * Stores a signed-in user with an address, a rank of 23 and a saved group, creates a voyage
 * through VoyageApi on the AppRun server, then imports the user's voyage list through a
 * GuideVoyageActivity and saves the full voyage. The main voyage's shouldUpdate flag is set by the
 * list import and cleared by the full save.
 */
package com.velbevik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.api.VoyageApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.PlaceInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppRun;

/** Job 23: a voyage made by a signed-in traveller is listed by VoyageApi, imported as the main voyage, then loaded in full. */
@RunWith(RobolectricTestRunner.class)
public class VoyageImporterTest {

	@BeforeClass
	public static void start() throws Exception {
		AppRun.server();
	}

	@After
	public void reset() {
		AppRun.reset();
	}

	@Test
	public void voyageIsListedImportedAndLoaded() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TripDao dao = AppRun.mainDatabase();
		// a traveller of an agency signed in earlier, stored as AccountApi stores a login: voyages are made under their token and agency
		AppPreferences prefs = AppPreferences.getInstance(ctx);
		PlaceInfo user = prefs.loadUser(ctx);
		user.setAddress("token-23", ctx);
		user.rank = 23;
		prefs.saveUser(user, ctx);
		// Saves one group for user 23, the same rank given to the stored user above.
		GroupInfo.saveFromJson(dao, new JSONArray().put(new JSONObject().put("group_id", 9).put("name", "Island Travel")), 23, true);
		ApiResponse<String> made = VoyageApi.createGuide(ctx, "Aruba cruise", 1797379200000L, 1797897600000L);
		// The new voyage's id comes back in the voyage_id field and is used both to check the
		// import and to fetch the full voyage.
		int id = new JSONObject(made.body).getInt("voyage_id");

		ApiResponse<String> list = VoyageApi.fetchUserVoyages(ctx);
		assertEquals(200, list.code);
		GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		// importVoyages takes the activity as its second argument, so one is built and set up
		// first.
		assertEquals(0, VoyageImporter.importVoyages(new JSONObject(list.body), activity));
		VoyageInfo main = VoyageQueries.getMainVoyage(dao);
		assertEquals("Aruba cruise", main.code);
		// The imported main voyage holds the name in code and the created id in type.
		assertEquals(id, main.type);
		assertTrue(main.shouldUpdate);

		ApiResponse<String> full = VoyageApi.fetchVoyage(ctx, id, 0);
		assertEquals(-10, VoyageImporter.saveVoyage(dao, new JSONObject(full.body), id, true, null));
		assertFalse(VoyageQueries.getMainVoyage(dao).shouldUpdate);
	}
}
