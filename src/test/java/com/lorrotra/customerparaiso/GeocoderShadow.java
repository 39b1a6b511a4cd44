/*
 * Robolectric shadow for Geocoder: answer fills a static list with one address, and both lookup
 * methods return a copy of that list whatever their arguments or maxResults. getFromLocation also
 * records, in a volatile field, the thread that made the last reverse lookup, which tests can read
 * from the test thread.
 */
package com.lorrotra.customerparaiso;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder for the map tests: it answers every lookup with the addresses set here. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    static final List<Address> addresses = new ArrayList<Address>();
    static volatile Thread lookupThread;

    static void answer(String street, double lat, double lng) {
        // Clearing first means each call leaves exactly one address to return.
        addresses.clear();
        Address address = new Address(Locale.getDefault());
        address.setFeatureName(street);
        address.setLocality("Tampico");
        address.setAdminArea("Tamaulipas");
        address.setCountryName("México");
        address.setLatitude(lat);
        address.setLongitude(lng);
        addresses.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        lookupThread = Thread.currentThread();
        // A copy, so a caller that changes the returned list leaves the shared one as it was.
        return new ArrayList<Address>(addresses);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<Address>(addresses);
    }
}
