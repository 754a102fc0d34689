/*
 * Stand-in for the phone that runs the app, in Robolectric: launches MainActivity, answers its location
 * permission as a user who allowed it (or refused it, with -Dapp.permission=denied), hands the service
 * intent that the activity started to locForeroundService as Android would, and keeps port 4499
 * serving for -Dapp.seconds (600 unless given). Its name keeps it out of the default test run; the
 * tests start the app through start().
 */
package com.galvador.locationchanger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public MainActivity activity;
    public ServiceController<locForeroundService> service;

    public static AppHost start(boolean permissionAllowed) throws InterruptedException {
        AppHost host = new AppHost();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (permissionAllowed) {
            application.grantPermissions(location);
        } else {
            application.denyPermissions(location);
        }
        host.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the intent passed to startForegroundService, unlike Android,
        // which would create and start the service itself; here the service is built and started
        // from that recorded intent.
        Intent intent = application.getNextStartedService();
        if (intent == null) {
            throw new IllegalStateException("MainActivity started no service");
        }
        host.service = Robolectric.buildService(locForeroundService.class, intent).create().startCommand(0, 1);
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", 4499)) {
                return host;
            } catch (IOException e) {
                if (tries == 100) {
                    throw new IllegalStateException("port 4499 does not serve", e);
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void serve() throws InterruptedException {
        AppHost host = start(!"denied".equals(System.getProperty("app.permission")));
        System.out.println("The app serves port 4499");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 600);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        host.service.destroy();
    }
}
