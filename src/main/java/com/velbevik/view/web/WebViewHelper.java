/*
 * Static helpers that configure WebViews and turn stored HTML into either a full page for a
 * WebView or a styled Spanned for text views. buildHtmlPage rewrites the host name, placeholders
 * and /graphics/ image paths to local files, then wraps the content in a head with bundled CSS,
 * fonts and feature-hiding classes. toSpanned instead flattens headings, list items and table tags
 * into inline markup a Spanned can show. Both paths strip empty image alt attributes, and the
 * small tag helpers build fragments for callers to join.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.os.Build;
import android.text.Spanned;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewHelper {


	public static void configureSettings(final WebView webView) {

		WebSettings settings = webView.getSettings();
		// Overview mode with a wide viewport fits the page width to the screen on first load.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);


		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// The third-party cookie setting exists only from Lollipop onward, hence the version
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
	}
	
	public static String buildHtmlPage(final Context context, String html, String imageAuthor, BaseMtripActivity activity, boolean fetchVideos, boolean removeTopBottomPadding) {
		
		String htmlTemplate =  AppUtils.emptyIfNull(html).replace("www.guide.example", "guide.example");

		if (fetchVideos && activity != null) {
			TripDao.getInstance(activity.getApplicationContext());
		}
		
		htmlTemplate =  htmlTemplate
				.replace("[SUPPORT_EMAIL]", AppPreferences.getDeveloperEmail())				
				.replace("img alt=\"\" src=", "img src=");
		
		
		String graphicsDir = AppPaths.getInstance(context).getGraphicsDir();
		
		htmlTemplate = htmlTemplate
				.replaceAll("url\\(/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)", "url(file://" + graphicsDir + "/$1.$2")
				.replaceAll("\"/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)\"", "\"file://" + graphicsDir + "/$1.$2\"");


		String version = AndroidUtils.getAppVersionName(context);		
		boolean imageAuthorNull = AppUtils.isBlank(imageAuthor);
		// With an image author the footer credits the picture as well; otherwise it shows only v
		// and the version name.
		if (!imageAuthorNull) {
			htmlTemplate = htmlTemplate.replace("#VERSION#", String.format("v%s <br/> <span style='font-size:8px'> Guide picture: Creative commons - %s </span>", version, imageAuthor));
		} else {
			htmlTemplate = htmlTemplate.replace("#VERSION#", "v" + version);
		}
		// android blocks are shown, while iphone, journal, pay and online blocks are hidden on
		// every page.
		String style = " .iphone { display:none;} .android {display:block;}";

		style += " .journal {display:none;} ";
		// genius blocks are hidden only when videos are fetched and voice is off; a settings
		// failure is reported and leaves them visible.
		if (fetchVideos) {
			try {
				if (!SettingsManager.fromContext(context).voiceEnabled) {
					style += " .genius {display:none;} ";
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}
		style += " .pay {display:none;} ";
		style += " .online {display:none;} ";
		
		
		String header = "<head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"/> <link href=\"file:///android_asset/css/new_global.css\" rel=\"stylesheet\" type=\"text/css\" /> <link href=\"file:///android_asset/css/custom.css\" rel=\"stylesheet\" type=\"text/css\" /> <style > .android {} .full { width:100%;} @font-face { font-family: 'mtrip'; src: url('file:///android_asset/fonts/mtrip.ttf'); } @font-face { font-family: 'RobotoCondensed-Bold'; src: url('file:///android_asset/fonts/RobotoCondensed-Bold.ttf'); } @font-face { font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}" + style + "  </style> </head>";
		// Padding is zeroed on request, otherwise 10px on top and sides and none at the bottom.
		String body = "<body style=\"" + (removeTopBottomPadding ? "padding:0px 0px 0px 0px;" : "padding:10px 10px 0px 10px;") + " margin:0px;font-family:OpenSans-Regular, Arial, Helvetica, sans-serif; font-size:15px;\">  " + htmlTemplate + "</body>  ";
		// Dropping the comment markers turns any commented-out HTML into visible content.
		return (header + body).replaceAll("-->", "").replaceAll("<!--", "");         
}

	public static String bold(String text) {
		return "<b>" + text + "</b>";
	}
	public static String underline(String text) {
		return "<u>" + text + "</u>";
	}
	public static String fontColorPrefix = "<font color='";
	public static String colorText(String text, String color) {
		// A null or empty color returns the text unwrapped.
		return (color == null || color.length() <= 0) 
    		? text 
    		: fontColorPrefix + color + "'>" + text + "</font>";
	}
	public static String strong(String text) {
		return "<strong>" +  text  + "</strong>";
	}
	public static String smallLink(String url, String text) {
		return " <a href=\"" + url + "\" style=\"font-family:Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;color: #999;text-decoration: underline;\">" + text  + "</a>";
	}

	public static String link(String url) {
    	return "<a href='" + url + "' >" + url + "</a>";
	}

	public static Spanned toSpanned(String content, Context c) {
		try {
			boolean contentNull = AppUtils.isBlank(content);
			if (contentNull) return null;

			// Masks off the alpha byte so the format gives six hex digits, e.g. 0xFF1A2B3C becomes
			// #1A2B3C.
			int defaultColor = 0x00FFFFFF & AndroidUtils.getColorCompat(c, R.color.TGMainColor);
			String hexColor = String.format("#%06X", defaultColor);

			// Uppercases each h2's text; String.replace changes every occurrence of that text in
			// the content, not only the one inside the heading.
			Matcher matcher = H2_PATTERN.matcher(content);
			while (matcher.find()) {
				String toReplace = matcher.group(1 /* Group 1 contains the text we want to replace */);
				String uppercase = toReplace.toUpperCase();
				content = content.replace(toReplace, uppercase);
			}

			// Headings get the main color and three nested small tags; list items become bullet
			// lines.
			String replace =
					content
							.replaceAll(
									"<h2>",
									"<h2>" + WebViewHelper.fontColorPrefix + hexColor + "'><small><small><small>")
							.replaceAll("</h2>",
									"</small></small></small></font></h2>")
							.replaceAll("<li>", "<br/>&#8226; ")
							.replaceAll("</li>", "");

			String html = replace;



			// Table rows become line breaks and cells are separated by an em space, flattening
			// tables into lines.
			html = html.replaceAll("</tr>", "");
			html = html.replaceAll("<tr>", "<br>");



			html = html.replaceAll("<td>", "&emsp;");
			html = html.replaceAll("</td>", " ");




			html = html.trim();


			return AndroidUtils.htmlToSpanned(fixHtml(html));


		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

		public static String fixHtml(String html) {
				// Removes empty alt attributes and puts a backslash before the # of every color:#
				// value.
				return html.replace("img alt=\"\" src=", "img src=")
							.replace("color:#", "color:\\#");
	}

	public static String toPlainText(String html, String separator) {
		// Each tag becomes the separator, e.g. "<b>Hi</b> there" with " " gives " Hi  there",
		// trimmed to "Hi  there".
		return AppUtils.emptyIfNull(html).replaceAll("<[^>]*>", separator).trim();
	}

	public static String toHtmlLineBreaks(String text) {
		text = AppUtils.emptyIfNull(text);
		// Windows and Unix line endings each become one br; a lone carriage return is left as is.
		return text.replaceAll("(\r\n|\n)", "<br/>");
	}

	/**
	 * Lazy and without DOTALL, so a heading that spans lines is not matched.
	 */
	private static final Pattern H2_PATTERN = Pattern.compile("<h2>(.+?)</h2>");

}
