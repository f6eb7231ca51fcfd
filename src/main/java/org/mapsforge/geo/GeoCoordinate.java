/*
 * Extends SKCoordinate with constructors from EXIF tags, Google LatLng, a "lat;lon" string,
 * Location, another SKCoordinate or a two-element array, plus converters back to Location, LatLng
 * and the string form. Constructors that cannot read their source keep the -500, -500 placeholder,
 * which lies outside the ±90/±180 degree ranges. Ordering sorts by longitude, then by latitude.
 * Equality and hashing compare the exact bit patterns of both doubles.
 */
package org.mapsforge.geo;

import android.location.Location;
import android.location.LocationManager;
import android.support.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.skobbler.ngx.SKCoordinate;

import java.io.Serializable;

public class GeoCoordinate extends SKCoordinate implements Serializable, Comparable{

	@Override
	public int compareTo(Object another) {
		// Casts without checking, so comparing with anything other than a GeoCoordinate throws
		// ClassCastException. (10, 5) sorts before (0, 6) because longitude is compared first.
		if ( getLongitude() > ((GeoCoordinate)another).getLongitude()) return 1;
		if ( getLongitude() < ((GeoCoordinate)another).getLongitude()) return -1;

		if ( getLatitude() > ((GeoCoordinate)another).getLatitude()) return 1;
		if ( getLatitude() < ((GeoCoordinate)another).getLatitude()) return -1;

		return 0;
	}

	public boolean loaded;

	public boolean dirty;

	public boolean enabled=false;

	public GeoCoordinate(){
		super(-500,-500);
	}

	public GeoCoordinate(double lat,double lon) {
		super(lat,lon);
	}

	public GeoCoordinate(ExifInterface exifInterface) {
		this( -500, -500 );
		String gpsLat = exifInterface.getAttribute("GPSLatitude");
		String gpsLatRef = exifInterface.getAttribute("GPSLatitudeRef");
		String gpsLon = exifInterface.getAttribute("GPSLongitude");
		String gpsLonRef = exifInterface.getAttribute("GPSLongitudeRef");

		// If any of the four tags is missing, the placeholder coordinates remain.
		if(gpsLat!=null && gpsLatRef!=null && gpsLon!=null && gpsLonRef!=null){

			// Only the exact string "N" counts as north; any other reference, including lowercase,
			// makes the latitude negative. The longitude reference is handled the same way with
			// "E".
			if (gpsLatRef.equals("N"))
				setLatitude(GeoCoordinate.parseDms(gpsLat));
			else
				setLatitude( 0 - GeoCoordinate.parseDms(gpsLat));

			if (gpsLonRef.equals("E"))
				setLongitude(GeoCoordinate.parseDms(gpsLon));
			else
				setLongitude( 0 - GeoCoordinate.parseDms(gpsLon));
		}
	}

	public GeoCoordinate(LatLng latlng) {
		super(latlng.latitude,latlng.longitude);
	}

	/**
	 *
	 * @param str "lat;lon"
	 */
	public GeoCoordinate(String str) {
		super(-500,-500);
		// A blank string, or one that does not split into exactly two parts, leaves the
		// placeholder. Parts that are not numbers throw NumberFormatException. For example,
		// "12.5;-3.25" gives latitude 12.5 and longitude -3.25.
		if(AppUtils.isBlank(str))
			return;

		String strLatLngs[] = str.split(";");
		if(strLatLngs!=null && strLatLngs.length==2){
			setLatitude(Double.valueOf(strLatLngs[0]));
			setLongitude(Double.valueOf(strLatLngs[1]));
		}
	}

	public GeoCoordinate(SKCoordinate c) {
		this(c.getLatitude(),c.getLongitude());
	}

	public GeoCoordinate(Location location) {
		this(location.getLatitude(),location.getLongitude());
	}

	public GeoCoordinate(double[] latLon) {
		// The array needs at least two elements: index 0 is latitude and index 1 is longitude.
		this(latLon[0],latLon[1]);

	}

	public final Location asLocation() {
		return createLocation(getLatitude(), getLongitude());
	}

	public final LatLng asLatLng() {
		return new LatLng(getLatitude(), getLongitude());
	}

	public final String toCoordinateString() {
		// Produces the same "lat;lon" format the String constructor parses, so the value
		// round-trips.
		return getLatitude()+";"+getLongitude();
	}
	/**
	 * Calculates the distance in meters to the given coordinate.
	 */
	public final double distanceTo(double distLatLng_latitude,
			double distLatLng_longitude) {

		return MapUtils.distanceMeters(this.getLatitude(),this.getLongitude(),distLatLng_latitude,distLatLng_longitude);
	}

	/**
	 *
	 * @return true if coordinate is in valid range
	 */
	public final boolean isValid(){
		return MapUtils.isValidCoordinate(getLatitude(), getLongitude());
	}

	/**
	 * These factories return plain SKCoordinate objects, not GeoCoordinate.
	 */
	public static SKCoordinate fromLocation(Location location) {
		return new SKCoordinate(location.getLatitude(), location.getLongitude());
	}

	public static SKCoordinate fromDegrees(double latitude, double longitude) {
		return new SKCoordinate(latitude, longitude);
	}

	public static SKCoordinate fromLatLng(LatLng latlng) {
		return new SKCoordinate(latlng.latitude, latlng.longitude);
	}

	/**
	 * Parses an EXIF "deg/x,min/x,sec/x" rational triple into decimal degrees.
	 */
	private static Double parseDms(String dms) {
		// Each part is a numerator/denominator pair. For example, "51/1,30/1,36/1" gives 51 +
		// 30/60 + 36/3600 = 51.51. A string with fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and a zero denominator yields an infinite or NaN result.
		String[] split = dms.split(",", 3);

		String[] temp = split[0].split("/", 2);
		Double degrees = Double.valueOf(temp[0]) / Double.valueOf(temp[1]);

		temp = split[1].split("/", 2);
		Double minutes = Double.valueOf(temp[0]) / Double.valueOf(temp[1]);

		temp = split[2].split("/", 2);
		Double seconds = Double.valueOf(temp[0]) / Double.valueOf(temp[1]);

		return degrees + minutes / 60 + seconds / 3600;
	}

	public static Location toLocation(SKCoordinate c) {
		if(c==null)return null;

		return createLocation(c.getLatitude(),c.getLongitude());
	}

	public static Location createLocation(double lat, double lon) {
		// The provider is always GPS_PROVIDER whatever the source, and only latitude and longitude
		// are set.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);

		return l;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// The bit-based hash matches equals, which also compares doubleToLongBits. As a result,
		// 0.0 and -0.0 differ while NaN equals NaN.
		temp = Double.doubleToLongBits(getLatitude());
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(getLongitude());
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof lets a subclass instance equal a GeoCoordinate with the same coordinates.
		if (!(obj instanceof GeoCoordinate))
			return false;
		GeoCoordinate other = (GeoCoordinate) obj;
		if (Double.doubleToLongBits(getLatitude()) != Double
				.doubleToLongBits(other.getLatitude()))
			return false;
		if (Double.doubleToLongBits(getLongitude()) != Double
				.doubleToLongBits(other.getLongitude()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "latitude=" + getLatitude() + ", longitude=" + getLongitude();
	}


}
