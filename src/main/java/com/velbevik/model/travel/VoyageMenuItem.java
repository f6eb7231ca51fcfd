/*
 * Represents one entry of a voyage menu, built from server JSON or restored from a Parcel. Its url
 * decides its role: the is... checks compare it against fixed internal links or prefixes.
 * isAvailable decides whether the app can open it, using the deep links stored in AppPreferences.
 * VoyageInfo.loadMenu creates these items, filters them with those checks and uses the no-argument
 * constructor for its journal placeholder.
 */
package com.velbevik.model.travel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velbevik.tools.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.velbevik.tools.AndroidUtils.reportException;
import static com.velbevik.tools.AppUtils.isBlank;

public class VoyageMenuItem implements Parcelable {
    public static final Creator<VoyageMenuItem> CREATOR = new Creator<VoyageMenuItem>() {
        @Override
        public VoyageMenuItem createFromParcel(Parcel in) {
            return new VoyageMenuItem(in);
        }

        @Override
        public VoyageMenuItem[] newArray(int size) {
            return new VoyageMenuItem[size];
        }
    };

    public JSONArray documents;
    public String name;
    public String symbol;
    private JSONObject translations;
    public String url;
    public boolean functionality = true;
    public String documentKey;
    public String documentUrl;
    public int id;

    public VoyageMenuItem() {
        id = -121;
    }

    /**
     * Reads the values in the same order that writeToParcel writes them, so both must change
     * together. Blank strings for documents or translations mean none was written, and the field
     * stays null. A parse failure is reported and also leaves the field null.
     */
    public VoyageMenuItem(Parcel in) {
        name = in.readString();
        symbol = in.readString();
        url = in.readString();
        try {
            String documentsStr = in.readString();
            if (!isBlank(documentsStr)) {
                documents = new JSONArray(documentsStr);
            }
        } catch (Exception e) {
            reportException(e, false);
        }
        try {
            String translationsStr = in.readString();
            if (!isBlank(translationsStr)) {
                translations = new JSONObject(translationsStr);
            }
        } catch (Exception e) {
            reportException(e, false);
        }
        functionality = in.readInt() == 1;
    }

    /**
     * With null or empty JSON every field keeps its default, including functionality set to true;
     * otherwise a missing isFunctionality gives false.
     */
    public VoyageMenuItem(JSONObject json) {
        if (json != null && json.length() > 0) {
            // documents is set only when the document value is an array, while the branch below
            // uses that value only when it is an object.
            documents = json.optJSONArray("document");
            functionality = json.optBoolean("isFunctionality");
            name = json.optString("name");
            symbol = json.optString("symbol");
            translations = json.optJSONObject("translations");
            url = json.optString("url");
            // A blank url with a document object that has its own url turns the item into an
            // internal document link; a document id of 42 gives the key 'doc_42'.
            if (isBlank(url) && json.has("document")) {
                JSONObject document = json.optJSONObject("document");
                if (document != null && document.has("url")) {
                    url = "mtrip://and_doc";
                    documentUrl = document.optString("url");
                    documentKey = "doc_" + document.optInt("id");
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only name, symbol, url, documents, translations and functionality are written; documentKey,
     * documentUrl and id come back at their defaults. Null JSON values are written as empty
     * strings, which the reading constructor treats as absent.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(symbol);
        dest.writeString(url);
        dest.writeString(documents != null ? documents.toString() : "");
        dest.writeString(translations != null ? translations.toString() : "");
        dest.writeInt(functionality ? 1 : 0);
    }

    /**
     * Returns the translation for key when it is present and non-blank, and otherwise the plain
     * name.
     */
    public final String translate(String key) {
        final String value = translations != null && translations.has(key) ? translations.optString(key) : null;
        return !isBlank(value) ? value : name;
    }

    public final boolean isContact() {
        return "mtrip://contact".equalsIgnoreCase(url);
    }

    public final boolean isConcur() {
        return url.startsWith("concurmobile://");
    }

    public final boolean isTourLeader() {
        return "mtrip://tour_leader".equalsIgnoreCase(url);
    }

    public final boolean isSchipholSso() {
        return url.startsWith("mtrip://schiphol_sso");
    }

    public final boolean isMessageAgency() {
        return url.startsWith("mtrip://message_agency");
    }

    public final boolean isAddVoyageItems() {
        return "mtrip://add_voyage_items".equalsIgnoreCase(url);
    }

    public final boolean isJournal() {
        return "mtrip://journal".equalsIgnoreCase(url);
    }

    public final boolean isBookingOptions() {
        return "mtrip://booking_options".equalsIgnoreCase(url);
    }

    public final boolean isExploreMap() {
        return "mtrip://explore_map".equalsIgnoreCase(url);
    }

    /**
     * Static so that callers can test any link; a blank url is never a match.
     */
    public static boolean isWhatsapp(String url) {
        if (!isBlank(url)) {
            boolean isWhatsapp = url.startsWith("https://wa.me/");
            if (isWhatsapp) return isWhatsapp;
        }
        return false;
    }

    public final boolean isGuideDocuments() {
        return "mtrip://guide_documents".equalsIgnoreCase(url);
    }

    public final boolean isYourAgency() {
        return "mtrip://your_agency".equalsIgnoreCase(url);
    }

    public final boolean isAccountStatus() {
        return "mtrip://account_status".equalsIgnoreCase(url);
    }

    public final boolean isAboutTrip() {
        return "mtrip://about_trip".equalsIgnoreCase(url);
    }

    final boolean isAvailable(Context context) {
        boolean av = url.startsWith("http");
        if (av) return av;
        final int pos = url.indexOf("?");
        if (pos > 0) return  AppPreferences.getInstance(context).getDeepLinks()
                .contains(url.substring(0, pos));
        av = url.startsWith("mtrip://chanel_category");
        if (av) return av;
        return AppPreferences.getInstance(context).getDeepLinks().contains(url);
    }
}
