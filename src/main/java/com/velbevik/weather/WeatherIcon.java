/*
 * Each constant carries a one-character glyph, and forCode picks the constant from the first two
 * characters of a code and its last letter.
 */
package com.velbevik.weather;

/**
 * Weather icons as glyphs of the Climacons font, chosen from the service's icon code ("01d" ...).
 */
public enum WeatherIcon {
	CLIMAT_ICON_SUN("I"), CLIMAT_ICON_MOON("N"), CLIMAT_ICON_SUN_CLOUD("H"), CLIMAT_ICON_MOON_CLOUD("J"), CLIMAT_ICON_CLOUD("!"),
	CLIMAT_ICON_DRIZZLE("*"), CLIMAT_ICON_RAIN("$"), CLIMAT_ICON_THUNDER("F"), CLIMAT_ICON_SNOW("9"), CLIMAT_ICON_FOG("?");

	public final String glyph;

	WeatherIcon(String glyph) {
		this.glyph = glyph;
	}

	public static WeatherIcon forCode(String code) {
		// Only codes 01 and 02 look at the trailing n; for example, 10n and 10d both give
		// CLIMAT_ICON_RAIN.
		boolean night = code != null && code.endsWith("n");
		// A null or one-character code switches on the empty string and falls to the default, as
		// does any unlisted prefix such as 03 or 04.
		switch (code == null || code.length() < 2 ? "" : code.substring(0, 2)) {
			case "01":
				return night ? CLIMAT_ICON_MOON : CLIMAT_ICON_SUN;
			case "02":
				return night ? CLIMAT_ICON_MOON_CLOUD : CLIMAT_ICON_SUN_CLOUD;
			case "09":
				return CLIMAT_ICON_DRIZZLE;
			case "10":
				return CLIMAT_ICON_RAIN;
			case "11":
				return CLIMAT_ICON_THUNDER;
			case "13":
				return CLIMAT_ICON_SNOW;
			case "50":
				return CLIMAT_ICON_FOG;
			default:
				return CLIMAT_ICON_CLOUD;
		}
	}
}
