/*
 * Turns an address string into coordinates, and coordinates back into an address, using Android's
 * Geocoder with the device's default locale and keeping only the first result. It also measures
 * the distance between two Location objects. The forward lookup turns every failure into null,
 * while the reverse lookup passes failures on to the caller.
 */
package com.telmera.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {
	
	private static final String TAG = "LocationUtils";

	/**
	 * Returns null when the geocoder finds no match or any step throws. The return inside finally
	 * also ends the method without passing anything on.
	 */
	public static Location locationByAddressLine(String addressLine, Context ctx) {
		Location locationAddress = null;
		try {
			List<Address> addressList = null;

			Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
			addressList = geocoder.getFromLocationName(addressLine, 1);
			if (addressList.size() > 0) {
				// The provider string only labels this Location. Only latitude and longitude are
				// copied from the address.
				locationAddress = new Location("locationAddress");
				locationAddress.setLatitude(addressList.get(0).getLatitude());
				locationAddress.setLongitude(addressList.get(0).getLongitude());
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
		} finally {
			// whatever happened, hand back what was found so far
			return locationAddress;
		}
	}
	
	public static Address addressFromLocation(Location location, Context context) throws IOException {
		Address addressFound = null;
		try {
			List<Address> listAddress = null;
			Geocoder geo = new Geocoder(context,  Locale.getDefault());
			listAddress = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (listAddress != null && listAddress.size() > 0) {
				addressFound = listAddress.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so callers must handle lookup failures. Java's precise
			// rethrow lets the throws clause name only IOException.
			throw e;
		}
		return addressFound;
	}
	
	/**
	 * 
	 * @return the distance between the origin location and the destination location
	 */
	public static float distanceBetweenTwoLocations(Location origin, Location destination) {
		// Location.distanceTo returns the approximate distance in meters.
		return origin.distanceTo(destination);
	}

}
