/*
 * Stand-in for a phone's mock-location support: Robolectric's LocationManager takes test providers
 * and does nothing with them. This shadow, registered in robolectric.properties, keeps them as a
 * phone does: adding one enables the provider, a location set on it becomes that provider's (and the
 * passive provider's) last fix, and a provider that was never added is refused.
 */
package com.galvador.locationchanger;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {
    private final Set<String> testProviders = ConcurrentHashMap.newKeySet();

    // The 10-argument and two-argument forms of LocationManager end here. The parameter is named in
    // full: ShadowLocationManager has a member class of the same simple name.
    @Implementation
    protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties,
            Set<String> extraAttributionTags) {
        // properties and extraAttributionTags are ignored and no mock-location check is made,
        // unlike Android, which throws SecurityException when the app is not allowed to mock
        // locations.
        testProviders.add(provider);
        setProviderEnabled(provider, true);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        checkAdded(provider);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        checkAdded(provider);
        if (!location.isComplete()) {
            throw new IllegalArgumentException("incomplete location " + location);
        }
        simulateLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        checkAdded(provider);
        testProviders.remove(provider);
    }

    private void checkAdded(String provider) {
        if (!testProviders.contains(provider)) {
            throw new IllegalArgumentException("provider " + provider + " is not a test provider");
        }
    }
}
