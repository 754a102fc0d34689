/*
 * Builds a fresh AdrLocation on every creation, wires it to the system LocationManager and to this
 * activity, publishes it through a static field and then starts locForeroundService in the
 * foreground, which reaches it only through getLocationInstance.
 */
package com.galvador.locationchanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {
    private static AdrLocation m_location;

    // The one AdrLocation that locForeroundService drives for every command.
    public static AdrLocation getLocationInstance()
    {
        // Null until onCreate has run, and replaced by each later onCreate.
        return m_location;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_location = new AdrLocation();
        m_location.setLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        // AdrLocation asks this activity for the location permission.
        m_location.setContext(this);
        ContextCompat.startForegroundService(this, new Intent(this, locForeroundService.class));
    }
}
