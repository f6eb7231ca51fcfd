// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): the Play services stand-ins
// are always there, so it answers SUCCESS and has no error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() { return INSTANCE; }

	public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

	public boolean isUserResolvableError(int errorCode) { return false; }

	public String getErrorString(int errorCode) { return GoogleApiAvailabilityLight.getInstance().getErrorString(errorCode); }

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).setOnCancelListener(cancelListener).create();
	}

	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) { return false; }
}
