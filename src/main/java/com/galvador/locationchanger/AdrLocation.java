/*
 * Uses Android's test-provider mock-location API to feed a chosen latitude and longitude to the
 * network, GPS and fused providers. The expected call order is setLocationManager and setContext,
 * then start to register the three test providers, then setLocation any number of times, then
 * stop. The first setLocation starts a worker thread that re-sends the shared volatile coordinates
 * about every 50 ms until stop clears it. stop also removes the providers and asks each real
 * provider for one fresh fix.
 */
package com.galvador.locationchanger;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class AdrLocation {
    /**
     * Set only by start and cleared by stop; setLocation refuses to run while it is false.
     */
    private boolean m_bIsReady = false;
    private LocationManager m_locMgr;
    private Context m_context;
    /**
     * Shared with the worker thread; volatile so the loop sees stop()'s write without locking. It
     * starts true because no worker is running.
     */
    private volatile boolean m_bStopped = true;
    private Thread m_thread = null;
    /**
     * Written by setLocation on the caller's thread and read by the worker on each pass, so a new
     * value reaches all three providers within one 50 ms cycle.
     */
    private volatile double m_lat = 0;
    private volatile double m_lng = 0;

    public void setLocationManager(LocationManager locMgr)
    {
        m_locMgr = locMgr;
    }

    public void setContext(Context context)
    {
        m_context = context;
    }

    public boolean isReady()
    {
        return m_bIsReady;
    }
    public boolean isStop()
    {
        return m_bStopped;
    }
    /**
     * Returns true only if all three providers were added; with no location permission it asks for
     * one and returns false, so the caller must call start again after the grant.
     */
    public boolean start()
    {
        boolean success = true;

        if (ActivityCompat.checkSelfPermission(m_context,Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            // The cast requires the context to be an Activity; request code 1000 is shared by all
            // three permission requests in this class.
            ActivityCompat.requestPermissions((Activity)m_context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1000);

            return false;
        }

        // The &= operator does not short-circuit, so each provider is attempted even after an
        // earlier one fails. Example: network false, GPS true, fused true gives success false and
        // m_bIsReady false.
        success &= addTestProviderNetwork();
        success &= addTestProviderGPS();
        success &= addTestProviderFused();
        m_bIsReady = success;

        return  success;
    }

    /**
     * Tears down in a fixed order: first end the worker so it stops writing to providers, then
     * remove them, then request real fixes.
     */
    public void stop()
    {
        if(null != m_thread) {
            // Setting the flag before join lets the loop exit on its next check, so join waits at
            // most about one 50 ms sleep plus one pass of pushes.
            m_bStopped = true;
            try {
                m_thread.join();
            }catch (InterruptedException e){}
            catch (SecurityException innerException) {}

            m_thread = null;
        }

        // Each removal is guarded, so calling stop when start failed, or calling it twice, does
        // not throw for a missing provider.
        removeTestProvider(LocationManager.NETWORK_PROVIDER);
        removeTestProvider(LocationManager.GPS_PROVIDER);
        removeTestProvider(LocationManager.FUSED_PROVIDER);

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Called when a new location arrives; only used to unregister after one update.
                m_locMgr.removeUpdates(this);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };
        // Register the listener with the Location Manager to receive location updates
        if (ActivityCompat.checkSelfPermission(m_context,Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
            // With a null Looper the callbacks run on the calling thread's Looper, so stop must be
            // called from a thread that has one, such as the UI thread.
            m_locMgr.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            m_locMgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            m_locMgr.requestSingleUpdate(LocationManager.FUSED_PROVIDER, locationListener, null);
        }
        else {
            ActivityCompat.requestPermissions((Activity)m_context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1000);
        }

        // Cleared last so that a later setLocation fails until start re-adds the providers.
        m_bIsReady = false;
    }

    // Reads the last known location from the passive provider into location[0] (lat) and location[1] (lng).
    public boolean getCurrentLocation(double[] location)
    {
        // The array must have at least two elements; it is left untouched when this returns false.
        if (ActivityCompat.checkSelfPermission(m_context,Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)m_context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1000);

            return false;
        }

        // The passive provider only reports fixes other providers have already produced, so this
        // returns false if none exist yet.
        Location loc = m_locMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (loc == null) {
            return false;
        }

        location[0] = loc.getLatitude();
        location[1] = loc.getLongitude();

        return true;
    }

    public boolean setLocation(double lat, double lng)
    {
        if (!m_bIsReady)
            return false;
        m_lat =lat;
        m_lng =lng;

        // Once a worker exists, updating the fields is enough; it reads them on its next pass.
        if(null != m_thread)
            return true;

        // start a worker thread that keeps pushing the mock location until stop() is called
        {
            m_bStopped = false;
            m_thread = new Thread() {
                @Override
                public void run() {
                    while (!m_bStopped) {
                        setLocationNetwork();
                        setLocationGPS();
                        setLocationFused();
                        try {
                            // A 50 ms pause gives each provider roughly 20 updates per second. An
                            // interrupt ends the thread by throwing, and m_thread is not cleared.
                            Thread.sleep(50);
                            Log.d("Tag", "setLocation:"+m_lat+","+m_lng);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            };
            m_thread.start();
        }
        return true;
    }


    private boolean addTestProviderNetwork()
    {
        boolean success = true;

        int accuracy = Criteria.ACCURACY_FINE;
        int powerRequirement = Criteria.POWER_MEDIUM;
        try {
            // The flags say the provider needs no network, satellite or cell and has no cost. It
            // does not report altitude, but it does report speed and bearing.
            m_locMgr.addTestProvider(LocationManager.NETWORK_PROVIDER, false, false,
                    false, false, false, true, true,
                    accuracy, powerRequirement);
            // Toggling disabled then enabled leaves the provider enabled. A SecurityException,
            // raised when the app may not mock locations, makes this return false.
            m_locMgr.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            m_locMgr.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        } catch (SecurityException e) {
            success = false;
        }

        return success;
    }

    private boolean addTestProviderGPS()
    {
        boolean success = true;

        int accuracy = Criteria.ACCURACY_FINE;
        int powerRequirement = Criteria.POWER_MEDIUM;
        try {
            m_locMgr.addTestProvider(LocationManager.GPS_PROVIDER, false, false,
                    false, false, false, true, true,
                    accuracy, powerRequirement);
            m_locMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
            m_locMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        } catch (SecurityException e) {
            success = false;
        }

        return success;
    }

    private boolean addTestProviderFused()
    {
        boolean success = true;

        int accuracy = Criteria.ACCURACY_FINE;
        int powerRequirement = Criteria.POWER_MEDIUM;
        try {
            m_locMgr.addTestProvider(LocationManager.FUSED_PROVIDER, false, false,
                    false, false, false, true, true,
                    accuracy, powerRequirement);
            m_locMgr.setTestProviderEnabled(LocationManager.FUSED_PROVIDER, false);
            m_locMgr.setTestProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        } catch (SecurityException e) {
            success = false;
        }

        return success;
    }

    private void removeTestProvider(String providerName)
    {
        try {
            // getProvider returns null for an unknown name, so removeTestProvider is only called
            // for a provider that exists.
            LocationProvider provider = m_locMgr.getProvider(providerName);
            if (provider != null) {
                m_locMgr.removeTestProvider(providerName);
            }
        } catch (IllegalArgumentException ex) {
            // There should be a better way to determine which providers exist
            // in the system, but if we're here either it didn't exist
            // or it did and it's been removed.
        }
    }

    public void setLocationNetwork()
    {
        // Any exception is swallowed so one failing provider cannot end the worker loop or stop
        // the other two.
        Location loc = getLocation(LocationManager.NETWORK_PROVIDER, m_lat, m_lng, 0);

        try {
            m_locMgr.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, loc);
        } catch (Exception e) { }
    }
    public void setLocationGPS()
    {
        Location loc = getLocation(LocationManager.GPS_PROVIDER, m_lat, m_lng, 0);

        try {
            m_locMgr.setTestProviderLocation(LocationManager.GPS_PROVIDER, loc);
        } catch (Exception e) { }
    }

    public void setLocationFused()
    {
        Location loc = getLocation(LocationManager.FUSED_PROVIDER, m_lat, m_lng, 0);

        try {
            m_locMgr.setTestProviderLocation(LocationManager.FUSED_PROVIDER, loc);
        } catch (Exception e) { }
    }

    /**
     * Fills every field the platform checks on a mock fix: time, accuracy and elapsed-realtime
     * nanos. It also sets fixed values: 3 m altitude, 0.01 m/s speed and 1 degree bearing.
     */
    private Location getLocation(String providerName, double lat, double lng, int delayMs)
    {
        Location loc = new Location(providerName);

        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAltitude(3.0);
        // All callers pass a delayMs of 0, so the timestamp is the current wall-clock time.
        loc.setTime(System.currentTimeMillis()+delayMs);
        loc.setSpeed(0.01f);
        loc.setBearing(1.0f);
        loc.setAccuracy(3.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)// android 8.0 以后才生效
        {
            loc.setBearingAccuracyDegrees(0.1f);
            loc.setVerticalAccuracyMeters(0.1f);
            loc.setSpeedAccuracyMetersPerSecond(0.01f);
        }
        // Both clocks are stamped on every call, so each pushed fix looks new to listeners.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        return loc;
    }

}
