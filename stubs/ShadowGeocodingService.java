package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for Android's geocoding service (a host part): every Geocoder answers the addresses
 * that a test put in addresses, at most as many as asked for.
 */
@Implements(Geocoder.class)
public class ShadowGeocodingService {

    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Latitude and longitude are ignored; Android's Geocoder answers addresses near them.
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
