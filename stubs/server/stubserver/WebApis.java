// Stands in for the third-party web APIs the app calls: the weather service
// (api.openweathermap.org/data/2.5: current, hourly, daily), flight schedules
// (api.flightstats.com/flex/schedules), push send (fcm.googleapis.com/fcm/send, recorded) and
// static map / place photo images (maps.googleapis.com). Answers are computed from the request.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebApis implements StubServer.Handler {

	static final String[] HOSTS = {"api.openweathermap.org", "api.flightstats.com", "fcm.googleapis.com", "maps.googleapis.com"};
	private static final String[][] SKY = {{"800", "clear sky", "01"}, {"801", "few clouds", "02"}, {"802", "scattered clouds", "03"},
			{"500", "light rain", "10"}, {"211", "thunderstorm", "11"}};
	private static final String[][] AIRPORTS = {{"AUA", "Oranjestad"}, {"MIA", "Miami"}, {"JFK", "New York"}, {"AMS", "Amsterdam"},
			{"BOG", "Bogota"}, {"CUR", "Willemstad"}, {"ATL", "Atlanta"}, {"PTY", "Panama City"}};

	final List<JSONObject> pushes = new ArrayList<>();

	@Override
	public StubServer.Res handle(StubServer.Req req) throws Exception {
		switch (req.host) {
			case "api.openweathermap.org": return weather(req);
			case "api.flightstats.com": return flights(req);
			// Each posted body is kept in pushes and every send is answered as delivered to one
			// target, with no check of the Authorization header or the registration ids, whereas
			// FCM rejects a request without a valid server key and reports results per target.
			case "fcm.googleapis.com":
				if (!req.path.equals("/fcm/send")) return null;
				synchronized (pushes) { pushes.add(new JSONObject(req.text())); }
				return StubServer.Res.json(200, new JSONObject().put("message_id", System.nanoTime()).put("success", 1).put("failure", 0));
			default: return image(req);
		}
	}

	/** lat/lon from the request, or a place derived from the city name for q=. */
	private StubServer.Res weather(StubServer.Req req) throws Exception {
		double lat, lon;
		String name;
		if (req.query.containsKey("lat")) {
			lat = Double.parseDouble(req.query.get("lat"));
			lon = Double.parseDouble(req.query.get("lon"));
			name = String.format("%.2f,%.2f", lat, lon);
		} else if (req.query.containsKey("q")) {
			name = req.query.get("q").split(",")[0];
			int h = Math.abs(req.query.get("q").toLowerCase().hashCode());
			lat = h % 1200 / 10.0 - 60;
			lon = h / 1200 % 3600 / 10.0 - 180;
		} else {
			return StubServer.Res.json(400, new JSONObject().put("cod", "400").put("message", "Nothing to geocode"));
		}
		String units = req.query.getOrDefault("units", "standard");
		long now = System.currentTimeMillis() / 1000;
		JSONObject city = new JSONObject().put("name", name).put("coord", new JSONObject().put("lat", lat).put("lon", lon));
		if (req.path.endsWith("/weather")) {
			return StubServer.Res.json(200, item(lat, lon, now, units, false).put("name", name).put("coord", city.get("coord")));
		}
		boolean daily = req.path.endsWith("/forecast/daily");
		int count = daily ? Integer.parseInt(req.query.getOrDefault("cnt", "7")) : 24;
		JSONArray list = new JSONArray();
		for (int i = 0; i < count; i++) list.put(item(lat, lon, now - now % 3600 + (daily ? i * 86400L : (i + 1) * 3600L), units, daily));
		return StubServer.Res.json(200, new JSONObject().put("cod", "200").put("city", city).put("cnt", count).put("list", list));
	}

	/** A temperature from latitude, season and hour; the sky from place and day. */
	private static JSONObject item(double lat, double lon, long dt, String units, boolean daily) throws Exception {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(dt * 1000);
		double season = Math.cos((c.get(Calendar.DAY_OF_YEAR) - 196) / 365.25 * 2 * Math.PI) * Math.signum(lat) * Math.abs(lat) / 6;
		double solarHour = (c.get(Calendar.HOUR_OF_DAY) + lon / 15 + 24) % 24;
		double mean = 28 - Math.abs(lat) * 0.4 + season, swing = 4;
		double temp = daily ? mean + swing / 2 : mean + swing * Math.cos((solarHour - 15) / 24 * 2 * Math.PI);
		String[] sky = SKY[(int) Math.abs((Math.round(lat) * 31 + Math.round(lon) * 17 + dt / 86400) % SKY.length)];
		JSONArray weather = new JSONArray().put(new JSONObject().put("id", Integer.parseInt(sky[0])).put("description", sky[1])
				.put("icon", sky[2] + (solarHour >= 6 && solarHour < 18 ? "d" : "n")));
		JSONObject o = new JSONObject().put("dt", dt).put("weather", weather);
		if (daily) {
			return o.put("temp", new JSONObject().put("day", unit(temp, units)).put("min", unit(mean - swing, units)).put("max", unit(mean + swing, units)));
		}
		return o.put("main", new JSONObject().put("temp", unit(temp, units)).put("temp_min", unit(temp - 1, units)).put("temp_max", unit(temp + 1, units)).put("humidity", 70));
	}

	private static double unit(double celsius, String units) {
		double v = "imperial".equals(units) ? celsius * 9 / 5 + 32 : "metric".equals(units) ? celsius : celsius + 273.15;
		return Math.round(v * 100) / 100.0;
	}

	/** /flex/schedules/rest/v1/json/flight/{carrier}/{number}/departing/{y}/{m}/{d}: one flight that day, from the number. */
	private StubServer.Res flights(StubServer.Req req) throws Exception {
		Matcher m = Pattern.compile("/flex/schedules/rest/v1/json/flight/([A-Za-z0-9]+)/(\\d+)/departing/(\\d+)/(\\d+)/(\\d+)").matcher(req.path);
		if (!m.matches()) {
			return StubServer.Res.json(200, new JSONObject().put("error", new JSONObject().put("httpStatusCode", 400).put("errorMessage", "Invalid flight request")));
		}
		int number = Integer.parseInt(m.group(2));
		String carrier = m.group(1).toUpperCase();
		String[] from = AIRPORTS[number % AIRPORTS.length], to = AIRPORTS[(number / AIRPORTS.length + 1 + number) % AIRPORTS.length];
		if (from == to) to = AIRPORTS[(number + 1) % AIRPORTS.length];
		Calendar dep = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dep.clear();
		dep.set(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) - 1, Integer.parseInt(m.group(5)), 6 + number % 15, number * 5 % 60);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String departure = f.format(dep.getTime());
		dep.add(Calendar.MINUTE, 60 + number % 7 * 45);
		JSONObject flight = new JSONObject().put("carrierFsCode", carrier).put("flightNumber", String.valueOf(number))
				.put("departureAirport", airport(from)).put("arrivalAirport", airport(to))
				.put("departureTime", departure).put("arrivalTime", f.format(dep.getTime()))
				.put("carrier", new JSONObject().put("iata", carrier).put("fs", carrier).put("name", carrier + " Airlines"))
				.put("stops", 0).put("serviceClasses", new JSONArray().put("Y"));
		return StubServer.Res.json(200, new JSONObject().put("scheduledFlights", new JSONArray().put(flight)));
	}

	private static JSONObject airport(String[] a) throws Exception {
		return new JSONObject().put("iata", a[0]).put("fs", a[0]).put("city", a[1]).put("name", a[1] + " Airport");
	}

	/** A small PNG whose colour follows the requested place. */
	private StubServer.Res image(StubServer.Req req) throws Exception {
		if (!req.path.startsWith("/maps/api/")) return null;
		int size = 64;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(0x80000000 | (String.valueOf(req.query.get("center")) + req.query.get("photoreference")).hashCode() & 0xFFFFFF);
		for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new StubServer.Res(200, "image/png", out.toByteArray());
	}
}
