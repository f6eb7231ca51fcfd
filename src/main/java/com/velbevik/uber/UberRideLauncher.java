/*
 * Builds an object from the access token through a chain of builder calls. It builds
 * RideParameters from the location's latitude and longitude, with the name and address passed
 * through AppUtils.emptyIfNull, then hands both to a builder bound to the context. Any exception
 * is caught and dropped, so the caller gets no signal of failure.
 */
package com.velbevik.uber;

import android.content.Context;
import android.location.Location;

import com.velbevik.tools.AppUtils;
import com.uber.sdk.android.rides.RideParameters;
import com.uber.sdk.core.a.c;

public final class UberRideLauncher{

  public static void requestRide(final Location location,
                                 final String address,
                                 final String accessToken,
                                 final String name,
                                 final Context context) {
    try {
      final c session =
              new c.a_2()
              .a(accessToken)
              .a();

      final RideParameters rideParameters =
              new RideParameters.Builder()
              .a()
              .a(location.getLatitude(),
                 location.getLongitude(),
                 AppUtils.emptyIfNull(name),
                 AppUtils.emptyIfNull(address))
              .b();

      new com.uber.sdk.android.rides.c.a_2(context)
              .a(session)
              .a(rideParameters)
              .a()
              .a();
    } catch (Exception e) {
      // failures are ignored
    }
  }
}
