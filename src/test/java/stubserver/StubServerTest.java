package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import com.velbevik.net.HttpDownloader;
import com.velbevik.weather.ForecastType;
import com.velbevik.weather.WeatherParser;
import com.velbevik.weather.model.WeatherCondition;

import java.io.File;
import java.util.ArrayList;


import org.json.JSONObject;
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

	/**
	 * The body comes back as a string. The last weather check expects null for a request that
	 * names no place.
	 */
	private static String get(String url) throws Exception {
		return HttpDownloader.fetch(url, false, null, null, 10000, 10000);
	}

	@Test
	public void weatherIsComputedFromThePlaceAndReadByTheParser() throws Exception {
		String base = "https://api.openweathermap.org/data/2.5/";
		WeatherCondition now = WeatherParser.parseCondition(new JSONObject(get(base + "weather?lat=12.5200&lon=-70.0300&fbMode=json&units=imperial&appid=X")));
		WeatherCondition north = WeatherParser.parseCondition(new JSONObject(get(base + "weather?lat=70.0000&lon=-70.0300&fbMode=json&units=imperial&appid=X")));
		assertTrue(now.isNow);
		// The degree sign is stripped so the values compare as integers. Latitude 12.52 is
		// expected warmer than latitude 70, which shows the answer depends on the place asked for.
		assertTrue(Integer.parseInt(now.temperature.fahrenheit().replace("\u00b0", "")) > Integer.parseInt(north.temperature.fahrenheit().replace("\u00b0", "")));
		ArrayList<WeatherCondition> days = WeatherParser.parseForecast(new JSONObject(get(base + "forecast/daily?cnt=5&q=Oranjestad,AW&fbMode=json&units=imperial&appid=X")), ForecastType.DAILY);
		// cnt=5 asks for five days, and the parser is expected to keep all five.
		assertEquals(5, days.size());
		// Without lat, lon or q, no body is expected: fetch gives null.
		assertNull(get(base + "weather?fbMode=json"));
	}

	@Test
	public void guidePicturesArchiveDownloadsAndUnpacks() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
		dir.mkdirs();
		HttpDownloader.download("https://iosdata.example/export/v2/Pictures/oranjestad/1/100/pictures.zip", dir.getPath(), null);
		// A non-empty poi_1000.jpg in dir shows the archive was both downloaded and unpacked
		// there.
		assertTrue(new File(dir, "poi_1000.jpg").length() > 0);
	}
}
