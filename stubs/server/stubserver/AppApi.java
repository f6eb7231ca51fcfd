// Stands in for the app's own back end: accounts and sign-in (nobody signs in), coupons (none
// valid), itineraries and favourites, journal publish, expenses, voyages with their transports and
// accommodations, push bindings, and the guide data hosts (files from the build's guide-data
// folder; the in-app config encrypted as the app reads it). Each store keeps what it is sent and
// answers from it.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppApi implements StubServer.Handler {

	static final String[] HOSTS = {"accounts.example", "service.example", "coupons.service.example", "travelapp.example",
			"journalsync.example", "api.guideservice.example", "api.travelguide.example", "travelguide-web.example",
			"api.guideapp.example", "short.guideapp.example", "guides.example", "iosdata.guidedata.example", "iosdata.example",
			"update.guideservice.example", "update.example", "cdn.travelapp.example", "cdn.guideapp.example", "cdn.app.example", "prod.travelapp.example"};

	/** What one user (by token, or device id when signed out) sent. */
	static final class User {
		final Map<Integer, JSONObject> trips = new LinkedHashMap<>(), pois = new LinkedHashMap<>(), journals = new LinkedHashMap<>();
		final List<JSONObject> pictures = new ArrayList<>();
		JSONArray favorites = new JSONArray();
	}

	private final StubServer server;
	private final AtomicInteger ids = new AtomicInteger(1000);
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<Integer, JSONObject> voyages = new LinkedHashMap<>(), transports = new LinkedHashMap<>(), accommodations = new LinkedHashMap<>();
	final Map<Integer, Map<Integer, JSONObject>> expenses = new LinkedHashMap<>();
	final List<JSONObject> bindings = new ArrayList<>(), mails = new ArrayList<>(), resets = new ArrayList<>();

	AppApi(StubServer server) { this.server = server; }

	private static String utc(String pattern, long millis) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static JSONObject json(StubServer.Req req) throws Exception {
		String t = req.text().trim();
		return t.isEmpty() ? new JSONObject() : new JSONObject(t);
	}

	private User user(JSONObject dict) {
		String token = dict.optString("authentication_token");
		return users.computeIfAbsent(token.isEmpty() ? "udid:" + dict.optString("udid") : token, k -> new User());
	}

	@Override
	public synchronized StubServer.Res handle(StubServer.Req req) throws Exception {
		String p = req.path, m = req.method;
		Matcher x;
		switch (req.host) {
			case "accounts.example":
				// sign-up, sign-in and the guide list need an account: none exists here
				if (p.endsWith("/user/request_user_password_reset")) { resets.add(json(req)); return StubServer.Res.json(200, "{}"); }
				return StubServer.Res.json(401, "{\"error\":\"no account\"}");
			case "service.example":
				if (p.equals("/send_reset_password")) { resets.add(new JSONObject(Keys.decrypt("GNVBOAKREWQGTEQO", req.header("X-mTrip-Dict")))); return StubServer.Res.json(200, "{}"); }
				return StubServer.Res.json(401, "{\"error\":\"login refused\"}");
			case "coupons.service.example":
				// no coupon is valid: an empty answer, which the app reads as invalid
				return p.equals("/validate_in_app_coupon") ? StubServer.Res.json(200, "{}") : StubServer.Res.json(404, "{}");
			case "api.guideapp.example":
			case "short.guideapp.example":
				return StubServer.Res.json(401, "{\"error\":\"not signed in\"}");
			case "travelapp.example":
				return travelApp(req);
			case "prod.travelapp.example":
				// the app's reachability probe (AndroidUtils.isInternetReachable)
				return p.equals("/") ? StubServer.Res.json(200, "{}") : null;
			case "journalsync.example":
				if (!p.equals("/publish_user_journal")) return null;
				return journal(req);
			case "travelguide-web.example":
				if (p.equals("/partner_custom_sso")) return StubServer.Res.json(401, "{\"error\":\"not signed in\"}");
				JSONObject dict = new JSONObject(Keys.decrypt("PLGRGNNDDAR", req.header("X-mTrip-Dict")));
				if (p.equals("/get_user_voyages_with_transport")) {
					JSONArray list = new JSONArray();
					for (JSONObject v : voyages.values()) list.put(voyage(v).put("transports", transportsOf(v.optInt("id"))));
					return StubServer.Res.json(200, new JSONObject().put("voyages", list));
				}
				if (p.equals("/get_voyage")) {
					JSONObject v = voyages.get(dict.optInt("voyage_id"));
					return v == null ? StubServer.Res.json(404, "{}") : StubServer.Res.json(200, new JSONObject().put("voyage", fullVoyage(v)));
				}
				return null;
			case "api.travelguide.example":
				if (p.equals("/v1/guides") && m.equals("POST")) {
					JSONObject v = json(req).put("id", ids.incrementAndGet()).put("timestamp", System.currentTimeMillis() / 1000);
					voyages.put(v.getInt("id"), v);
					return StubServer.Res.json(200, new JSONObject().put("voyage_id", v.getInt("id")).put("voyage", v));
				}
				if (p.equals("/v1/guides/-1") && m.equals("PUT")) {
					JSONObject v = latestVoyage();
					if (v == null) return StubServer.Res.json(404, "{}");
					merge(v, json(req)).put("timestamp", System.currentTimeMillis() / 1000);
					return StubServer.Res.json(200, new JSONObject().put("voyage_id", v.getInt("id")).put("voyage", v));
				}
				if ((x = match("/v1/travelers/-?\\d+/guides/(\\d+)", p)) != null && m.equals("DELETE"))
					return StubServer.Res.json(voyages.remove(Integer.parseInt(x.group(1))) != null ? 200 : 404, "{}");
				if ((x = match("/v1/guides/(-?\\d+)/tracking", p)) != null) {
					JSONObject v = x.group(1).equals("-1") ? latestVoyage() : voyages.get(Integer.parseInt(x.group(1)));
					return v == null ? StubServer.Res.json(404, "") : new StubServer.Res(200, "text/plain", ("https://travelguide-web.example/tracking/" + v.getInt("id")).getBytes());
				}
				if (match("/v1/travelers/-?\\d+/voyage_approvals", p) != null)
					return StubServer.Res.json(200, new JSONObject().put("voyage_approvals", new JSONArray()));
				if ((x = match("/v1/guides/(-?\\d+)/transports(?:/(\\d+))?", p)) != null)
					return crud(transports, "transport", x, req);
				if ((x = match("/v1/bindings/(\\d*)", p)) != null) {
					if (m.equals("DELETE")) { bindings.clear(); return StubServer.Res.json(200, "{}"); }
					bindings.add(new JSONObject(req.form).put("guide_id", x.group(1)).put("header", String.valueOf(req.header("X-mTrip-Dict"))));
					return StubServer.Res.json(200, "{}");
				}
				return null;
			case "api.guideservice.example":
				if ((x = match("/v1/guides/(-?\\d+)/accommodations(?:/(\\d+))?", p)) != null)
					return crud(accommodations, "accommodation", x, req);
				if ((x = match("/v1/guides/(-?\\d+)/expenses(?:/(\\d+|send_to_email))?", p)) != null)
					return expenses(Integer.parseInt(x.group(1)), x.group(2), req);
				return null;
			default:
				return guideData(req);
		}
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static JSONObject merge(JSONObject into, JSONObject from) throws Exception {
		for (Iterator<String> k = from.keys(); k.hasNext(); ) { String key = k.next(); into.put(key, from.get(key)); }
		return into;
	}

	private JSONObject latestVoyage() {
		JSONObject last = null;
		for (JSONObject v : voyages.values()) last = v;
		return last;
	}

	private JSONObject voyage(JSONObject v) throws Exception {
		// a voyage the traveller made: for this server's one guide, open to their own transports and accommodations
		return new JSONObject(v.toString()).put("voyage_id", v.getInt("id")).put("voyage_type", v.optString("trip_type", "type_4"))
				.put("identifier", "v" + v.getInt("id")).put("first_guide_sku", "aruba").put("has_journal", true)
				.put("user_can_add_transports_to_voyage", true).put("user_can_add_accommodations_to_voyage", true);
	}

	private JSONArray transportsOf(int voyageId) {
		JSONArray list = new JSONArray();
		for (JSONObject t : transports.values()) if (t.optInt("voyage_id") == voyageId) list.put(t);
		return list;
	}

	/** The voyage as get_voyage answers: its transports as voyage items, its accommodations in the main trip. */
	private JSONObject fullVoyage(JSONObject v) throws Exception {
		int id = v.getInt("id");
		JSONObject full = voyage(v);
		JSONArray items = new JSONArray(), accos = new JSONArray();
		for (JSONObject t : transports.values()) if (t.optInt("voyage_id") == id) items.put(new JSONObject().put("transport_id", t.getInt("id")).put("transports", t).put("timestamp", full.optLong("timestamp")));
		for (JSONObject a : accommodations.values()) if (a.optInt("voyage_id") == id) accos.put(a);
		full.put("voyage_items", items);
		full.put("main_trip", new JSONObject().put("trip_id", id).put("destinations", new JSONObject().put("id", id)
				.put("start_date", v.optString("start_date")).put("end_date", v.optString("end_date")).put("accommodations", accos).put("visits", new JSONArray())));
		return full;
	}

	/** Create (POST), update (PUT) and delete of a transport or accommodation of a voyage (-1: the latest); answers the stored object. */
	private StubServer.Res crud(Map<Integer, JSONObject> store, String name, Matcher x, StubServer.Req req) throws Exception {
		int voyageId = Integer.parseInt(x.group(1));
		if (voyageId < 0) { JSONObject v = latestVoyage(); voyageId = v == null ? -1 : v.getInt("id"); }
		String id = x.group(2);
		switch (req.method) {
			case "POST": {
				JSONObject o = json(req).put("id", ids.incrementAndGet()).put("voyage_id", voyageId);
				store.put(o.getInt("id"), o);
				return StubServer.Res.json(200, o);
			}
			case "PUT": {
				JSONObject o = id == null ? null : store.get(Integer.parseInt(id));
				return o == null ? StubServer.Res.json(404, "{}") : StubServer.Res.json(200, merge(o, json(req)));
			}
			case "DELETE":
				return StubServer.Res.json(id != null && store.remove(Integer.parseInt(id)) != null ? 200 : 404, "{}");
			default:
				return StubServer.Res.json(200, new JSONObject().put(name + "s", new JSONArray(store.values())));
		}
	}

	private StubServer.Res expenses(int guideId, String id, StubServer.Req req) throws Exception {
		Map<Integer, JSONObject> list = expenses.computeIfAbsent(guideId, k -> new LinkedHashMap<>());
		String now = utc("yyyy-MM-dd'T'HH:mm:ss'Z'", System.currentTimeMillis());
		if ("send_to_email".equals(id)) {
			mails.add(json(req).put("guide_id", guideId).put("expenses", list.size()));
			return StubServer.Res.json(200, new JSONObject().put("sent", true));
		}
		switch (req.method) {
			case "POST": {
				JSONObject e = json(req).put("id", ids.incrementAndGet()).put("updated_at", now);
				list.put(e.getInt("id"), e);
				return StubServer.Res.json(200, new JSONObject().put("expense", e));
			}
			case "PUT": {
				JSONObject e = id == null ? null : list.get(Integer.parseInt(id));
				if (e == null) return StubServer.Res.json(404, "{}");
				return StubServer.Res.json(200, new JSONObject().put("expense", merge(e, json(req)).put("updated_at", now)));
			}
			case "DELETE":
				return StubServer.Res.json(id != null && list.remove(Integer.parseInt(id)) != null ? 200 : 404, "{}");
			default:
				return StubServer.Res.json(200, new JSONObject().put("expense", new JSONArray(list.values()))
						.put("expense_categories", options("Food", "Transport", "Lodging", "Activities", "Shopping", "Other"))
						.put("payment_modes", options("Cash", "Card")));
		}
	}

	/** The server's expense categories or payment modes: id, name, glyph, English text. */
	private static JSONArray options(String... names) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < names.length; i++)
			list.put(new JSONObject().put("id", i + 1).put("active", true).put("name", names[i]).put("symbol", 0x61 + i)
					.put("translations", new JSONObject().put("en", names[i])));
		return list;
	}

	private StubServer.Res travelApp(StubServer.Req req) throws Exception {
		switch (req.path) {
			case "/get_user_itineraries_with_user_pois": {
				User u = user(new JSONObject(Keys.decrypt("LPUOKTYJRTHERGYT", req.header("X-mTrip-Dict"))));
				return StubServer.Res.json(200, new JSONObject().put("trips", new JSONArray(u.trips.values())).put("user_pois", poisWithPictures(u)));
			}
			case "/get_user_favorites_with_user_pois": {
				User u = user(new JSONObject(Keys.decrypt("LPUOKTYJRTHERGYT", req.header("X-mTrip-Dict"))));
				return StubServer.Res.json(200, new JSONObject().put("user_pois", poisWithPictures(u)).put("favorites", u.favorites));
			}
			case "/save_user_itinerary": {
				User u = user(new JSONObject(Keys.decrypt("WYRJSFGHAERYHTHA", req.header("X-mTrip-Dict"))));
				JSONObject data = new JSONObject(Keys.decrypt("WYRJSFGHAERYHTHA", req.form.get("user_data[data]")));
				JSONObject poiIds = savePois(u, data);
				JSONArray deleted = data.optJSONArray("user_deleted_objects");
				for (int i = 0; deleted != null && i < deleted.length(); i++) {
					JSONObject d = deleted.getJSONObject(i);
					(d.optString("object_class").toLowerCase().contains("trip") ? u.trips : u.pois).remove(d.optInt("id"));
				}
				JSONObject t = data.getJSONObject("trip");
				int id = t.has("id") ? t.getInt("id") : ids.incrementAndGet();
				String identifier = "t" + id;
				JSONArray visits = new JSONArray(), sent = t.optJSONArray("visits");
				for (int i = 0; sent != null && i < sent.length(); i++) {
					JSONObject v = sent.getJSONObject(i), s = new JSONObject();
					for (String k : new String[]{"poi_id", "user_poi_id", "day_number", "period_type_id", "order_in_period"}) if (v.has(k)) s.put(k, v.get(k));
					if (v.has("poi_local_id")) s.put("user_poi_id", poiIds.optInt(v.optString("poi_local_id")));
					visits.put(s);
				}
				u.trips.put(id, new JSONObject().put("id", id).put("name", t.optString("name")).put("user_id", t.optInt("user_id"))
						.put("start_date", utc("yyyy-MM-dd'T'HH:mm:ss", t.optLong("start_date") * 1000))
						.put("end_date", utc("yyyy-MM-dd'T'HH:mm:ss", t.optLong("end_date") * 1000))
						.put("identifier", identifier).put("visits", visits));
				return StubServer.Res.json(200, new JSONObject().put("trip_id", id).put("trip_url", "https://travelapp.example/trip/" + identifier).put("user_poi_ids", poiIds));
			}
			case "/save_user_favorites": {
				User u = user(new JSONObject(Keys.decrypt("LPUOKTYJRTHERGYT", req.header("X-mTrip-Dict"))));
				JSONObject data = new JSONObject(Keys.decrypt("LPUOKTYJRTHERGYT", req.form.get("user_data[data]")));
				JSONObject poiIds = savePois(u, data);
				return StubServer.Res.json(200, new JSONObject().put("user_poi_ids", poiIds));
			}
			default:
				return null;
		}
	}

	/** Stores the user POIs, pictures and favourites sent; answers local id -> server id. */
	private JSONObject savePois(User u, JSONObject data) throws Exception {
		JSONObject poiIds = new JSONObject();
		JSONArray pois = data.optJSONArray("user_pois");
		for (int i = 0; pois != null && i < pois.length(); i++) {
			JSONObject poi = pois.getJSONObject(i);
			int id = poi.optInt("id") > 0 ? poi.getInt("id") : ids.incrementAndGet();
			poi.put("id", id).put("house_no", poi.optString("house_number"));
			if (poi.has("id_local")) poiIds.put(poi.getString("id_local"), id);
			u.pois.put(id, poi);
		}
		JSONArray pictures = data.optJSONArray("user_poi_pictures");
		for (int i = 0; pictures != null && i < pictures.length(); i++) u.pictures.add(pictures.getJSONObject(i).put("id", ids.incrementAndGet()));
		JSONArray favs = data.optJSONArray("user_favorites");
		if (favs != null) {
			u.favorites = new JSONArray();
			for (int i = 0; i < favs.length(); i++) {
				JSONObject f = favs.getJSONObject(i);
				if (f.has("poi_local_id")) f = new JSONObject().put("user_poi_id", poiIds.optInt(f.getString("poi_local_id")));
				u.favorites.put(f);
			}
		}
		return poiIds;
	}

	private JSONArray poisWithPictures(User u) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject poi : u.pois.values()) {
			JSONArray pics = new JSONArray();
			for (JSONObject pic : u.pictures) if (pic.optInt("user_poi_id") == poi.getInt("id") || (poi.has("id_local") && poi.getString("id_local").equals(pic.optString("poi_local_id")))) pics.put(pic);
			out.put(new JSONObject(poi.toString()).put("pictures", pics));
		}
		return out;
	}

	private StubServer.Res journal(StubServer.Req req) throws Exception {
		String key = "share_m_publish_journal_key";
		User u = user(new JSONObject(Keys.decrypt(key, req.header("X-mTrip-Dict"))));
		JSONObject data = new JSONObject(Keys.decrypt(key, req.form.get("user_data[data]")));
		JSONObject j = data.optJSONObject("journal") != null ? data.getJSONObject("journal") : data;
		int id = j.optInt("id") > 0 ? j.getInt("id") : ids.incrementAndGet();
		u.journals.put(id, data);
		JSONObject pictureIds = new JSONObject();
		JSONArray pictures = data.optJSONArray("user_poi_pictures");
		for (int i = 0; pictures != null && i < pictures.length(); i++)
			if (pictures.getJSONObject(i).has("id_local")) pictureIds.put(pictures.getJSONObject(i).getString("id_local"), ids.incrementAndGet());
		return StubServer.Res.json(200, new JSONObject().put("journal_id", id).put("user_poi_ids", savePois(u, data)).put("user_poi_picture_ids", pictureIds));
	}

	/** Guide data: files the build put under guide-data/<host>/; the in-app config is served encrypted. */
	private StubServer.Res guideData(StubServer.Req req) throws Exception {
		if (req.host.equals("iosdata.guidedata.example") && req.path.endsWith("/in_app/inAppConfig.dat")) {
			StubServer.Req plain = new StubServer.Req();
			plain.host = req.host;
			plain.path = req.path.replaceFirst("\\.dat$", ".json");
			StubServer.Res res = server.file(plain);
			return res == null ? null : new StubServer.Res(200, "text/plain", Keys.encrypt("PLWEFOJRGINGERA", new String(res.body, "UTF-8")).getBytes("UTF-8"));
		}
		return server.file(req);
	}
}
