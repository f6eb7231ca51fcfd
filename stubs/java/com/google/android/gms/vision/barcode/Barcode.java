// Stand-in for Google Mobile Vision's Barcode (play-services-vision): a scanned code and its raw value.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	public String rawValue;

	public Barcode(String rawValue) { this.rawValue = rawValue; }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel out, int flags) { out.writeString(rawValue); }

	public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
		@Override public Barcode createFromParcel(Parcel in) { return new Barcode(in.readString()); }
		@Override public Barcode[] newArray(int size) { return new Barcode[size]; }
	};
}
