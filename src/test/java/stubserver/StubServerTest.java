package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aruba.guide.R;
import com.velbevik.core.api.FormPart;
import com.velbevik.core.api.HttpHeader;
import com.velbevik.net.HttpDownloader;
import com.velbevik.tools.Base64Encoder;
import com.velbevik.tools.AppUtils;
import com.velbevik.weather.ForecastType;
import com.velbevik.weather.WeatherParser;
import com.velbevik.weather.model.WeatherCondition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own HTTP code against the stand-in server, reached by host name over TLS. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
	static StubServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StubServer.startInTarget(new File("target"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static String get(String url) throws Exception {
		return HttpDownloader.fetch(url, false, null, null, 10000, 10000);
	}

	@Test
	public void weatherIsComputedFromThePlaceAndReadByTheParser() throws Exception {
		String base = "https://api.openweathermap.org/data/2.5/";
		WeatherCondition now = WeatherParser.parseCondition(new JSONObject(get(base + "weather?lat=12.5200&lon=-70.0300&fbMode=json&units=imperial&appid=X")));
		WeatherCondition north = WeatherParser.parseCondition(new JSONObject(get(base + "weather?lat=70.0000&lon=-70.0300&fbMode=json&units=imperial&appid=X")));
		assertTrue(now.isNow);
		assertTrue(Integer.parseInt(now.temperature.fahrenheit().replace("\u00b0", "")) > Integer.parseInt(north.temperature.fahrenheit().replace("\u00b0", "")));
		ArrayList<WeatherCondition> days = WeatherParser.parseForecast(new JSONObject(get(base + "forecast/daily?cnt=5&q=Oranjestad,AW&fbMode=json&units=imperial&appid=X")), ForecastType.DAILY);
		assertEquals(5, days.size());
		assertNull(get(base + "weather?fbMode=json"));
	}

	@Test
	public void inAppConfigComesEncryptedWithTheResourceKey() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String raw = get("https://iosdata.guidedata.example/aruba/in_app/inAppConfig.dat");
		String key = AppUtils.decryptDes(ctx.getString(R.string.PLWEFOJRGINGERA_sk), ctx.getString(R.string.PLWEFOJRGINGERA_em), ctx.getString(R.string.PLWEFOJRGINGERA_ss));
		assertNotNull(new JSONObject(AppUtils.aesDecrypt(key, raw)).getJSONObject("Non-Consumables").optJSONObject("aruba"));
		assertTrue(server.log.contains("GET iosdata.guidedata.example/aruba/in_app/inAppConfig.dat"));
	}

	/** Encrypted as UserDataSync does it: AES with the key of the three resources, Base64. */
	private static String seal(String group, JSONObject json) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		int sk = ctx.getResources().getIdentifier(group + "_sk", "string", ctx.getPackageName());
		int em = ctx.getResources().getIdentifier(group + "_em", "string", ctx.getPackageName());
		int ss = ctx.getResources().getIdentifier(group + "_ss", "string", ctx.getPackageName());
		String key = AppUtils.decryptDes(ctx.getString(sk), ctx.getString(em), ctx.getString(ss));
		return Base64Encoder.encode(AppUtils.aesEncrypt(json.toString().getBytes(StandardCharsets.UTF_8), key));
	}

	@Test
	public void savedItineraryComesBackWithItsPoiAndVisits() throws Exception {
		JSONObject dict = new JSONObject().put("udid", "device-1").put("authentication_token", "");
		JSONObject trip = new JSONObject().put("id_local", 3).put("name", "Aruba week").put("start_date", "1797379200").put("end_date", "1797897600")
				.put("visits", new JSONArray().put(new JSONObject().put("day_number", 2).put("period_type_id", 1).put("order_in_period", 1).put("poi_local_id", "L1")));
		JSONObject data = new JSONObject().put("trip", trip).put("user_favorites", new JSONArray())
				.put("user_pois", new JSONArray().put(new JSONObject().put("id_local", "L1").put("name", "Beach bar").put("latitude", 12.5).put("longitude", -70.0)));
		Request.Builder save = new Request.Builder();
		new HttpHeader("X-mTrip-Dict", seal("WYRJSFGHAERYHTHA", dict)).apply(save);
		MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
		new FormPart(MultipartBody.Part.createFormData("user_data[data]", seal("WYRJSFGHAERYHTHA", data))).fill(form);
		JSONObject saved;
		try (Response r = HttpDownloader.getClient().newCall(save.url("https://travelapp.example/save_user_itinerary").post(form.build()).build()).execute()) {
			saved = new JSONObject(r.body().string());
		}
		int poiId = saved.getJSONObject("user_poi_ids").getInt("L1");

		Request.Builder get = new Request.Builder().url("https://travelapp.example/get_user_itineraries_with_user_pois");
		new HttpHeader("X-mTrip-Dict", seal("LPUOKTYJRTHERGYT", dict)).apply(get);
		JSONObject trips;
		try (Response r = HttpDownloader.getClient().newCall(get.build()).execute()) {
			trips = new JSONObject(r.body().string());
		}
		JSONObject back = trips.getJSONArray("trips").getJSONObject(0);
		assertEquals(saved.getInt("trip_id"), back.getInt("id"));
		assertEquals("Aruba week", back.getString("name"));
		assertEquals(poiId, back.getJSONArray("visits").getJSONObject(0).getInt("user_poi_id"));
		assertEquals("Beach bar", trips.getJSONArray("user_pois").getJSONObject(0).getString("name"));
	}

	@Test
	public void guidePicturesArchiveDownloadsAndUnpacks() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
		dir.mkdirs();
		HttpDownloader.download("https://iosdata.example/export/v2/Pictures/oranjestad/1/100/pictures.zip", dir.getPath(), null);
		assertTrue(new File(dir, "poi_1000.jpg").length() > 0);
	}
}
