package com.galvador.locationchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.OptType;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationChangerTest {
    private AppHost host;
    private Peer peer;

    private void startApp(boolean permissionAllowed) throws Exception {
        host = AppHost.start(permissionAllowed);
        // AppHost.start returns only after a probe connection to 4499 succeeded, so this
        // connection is expected to be accepted.
        peer = new Peer("127.0.0.1", 4499);
    }

    // Every test ends here: destroying the service must free port 4499.
    @After
    public void stopApp() throws Exception {
        // peer stays null when the Peer constructor threw, so it is closed only if it exists.
        if (peer != null) {
            peer.close();
        }
        host.service.destroy();
        // The AdrLocation is static, so a worker started in this test would keep running after the
        // next test's onCreate replaces the instance.
        MainActivity.getLocationInstance().stop();
        assertTrue(portFreed());
    }

    // A server socket closed while its thread waits in accept is released once that thread wakes.
    private static boolean portFreed() throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, giving the service about two seconds to release the
        // port before the test fails.
        for (int tries = 0; tries < 100; tries++) {
            try {
                // Binding and closing at once proves the port is free without holding it for the
                // next test.
                new ServerSocket(4499).close();
                return true;
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
        return false;
    }

    /**
     * Sends a request with no body and returns only its error code; the answer's body is left in
     * peer.body.
     */
    private ErrType send(OptType optType) throws IOException {
        return peer.send(optType, null).getNError();
    }

    private boolean state() throws IOException {
        // SUCCESS is asserted first, so the state is read only from a body the service meant to
        // fill.
        assertEquals(ErrType.SUCCESS, send(OptType.SDM_CHECK_STATE_LOCATIONCHANGER));
        return peer.body.getState();
    }

    @Test
    public void launcherStartsTheForegroundServiceOnPort4499() throws Exception {
        startApp(true);
        // The intent AppHost handed to the service is the one MainActivity started, so its
        // component must name locForeroundService.
        assertEquals(locForeroundService.class.getName(), host.service.getIntent().getComponent().getClassName());
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        // The service must have called startForeground with id 1 and a notification on CHANNEL_ID,
        // and must have created that channel in NotificationManager.
        assertEquals(1, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertEquals(locForeroundService.CHANNEL_ID, notification.getChannelId());
        assertEquals(R.drawable.ic_launcher_background, notification.getSmallIcon().getResId());
        NotificationManager manager = host.service.get().getSystemService(NotificationManager.class);
        assertEquals(locForeroundService.CHANNEL_ID, manager.getNotificationChannel(locForeroundService.CHANNEL_ID).getId());
        // Only the loopback address, which the port forward uses, serves; another address is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 4499).close());
    }

    @Test
    public void startAnswersSuccessAndEchoesTheRequest() throws Exception {
        startApp(true);
        // The frame is built by hand to set the magic id and the three params, which send leaves
        // at their defaults; request still gives it sequence number 1, as the test's first
        // request.
        peer.write(Peer.frame(peer.request(OptType.SDM_START_LOCATIONCHANGER)
                .setNMagicID(7).setNParam1(11).setNParam2(12).setNParam3(13), null));
        SDProtocol.SDMHeader answer = peer.read();
        assertEquals(SDProtocol.SDMHeader.MsgFlag.Res, answer.getNFlag());
        assertEquals(SDProtocol.SDMHeader.MsgType.SD_TYPE_LOCATIONCHANGER, answer.getNType());
        assertEquals(OptType.SDM_START_LOCATIONCHANGER, answer.getNOptType());
        // The answer must copy these fields from the request: magic id 7, sequence number 1 and
        // params 11, 12, 13.
        assertEquals(Arrays.asList(7, 1, 11, 12, 13), Arrays.asList(answer.getNMagicID(), answer.getNSeqNo(),
                answer.getNParam1(), answer.getNParam2(), answer.getNParam3()));
        assertEquals(ErrType.SUCCESS, answer.getNError());
    }

    @Test
    public void stateIsTrueOnlyBetweenStartAndExit() throws Exception {
        startApp(true);
        assertFalse(state());
        send(OptType.SDM_START_LOCATIONCHANGER);
        assertTrue(state());
        send(OptType.SDM_EXIT_LOCATIONCHANGER);
        assertFalse(state());
    }

    @Test
    public void setLocationIsPushedAndReadBack() throws Exception {
        startApp(true);
        send(OptType.SDM_START_LOCATIONCHANGER);
        assertEquals(ErrType.SUCCESS, peer.set(31.2304, 121.4737).getNError());
        // The sleep gives the service time to apply the pushed position before GET reads it back.
        Thread.sleep(300);
        assertEquals(ErrType.SUCCESS, send(OptType.SDM_GET_LOCATIONCHANGER));
        // Delta 0: the coordinates must come back as exactly the doubles that were sent.
        assertEquals(31.2304, peer.body.getLatitude(), 0);
        assertEquals(121.4737, peer.body.getLongitude(), 0);

        // A second, different position checks that GET reports the latest set rather than the
        // first.
        assertEquals(ErrType.SUCCESS, peer.set(48.8584, 2.2945).getNError());
        Thread.sleep(300);
        assertEquals(ErrType.SUCCESS, send(OptType.SDM_GET_LOCATIONCHANGER));
        assertEquals(48.8584, peer.body.getLatitude(), 0);
        assertEquals(2.2945, peer.body.getLongitude(), 0);
    }

    @Test
    public void exitStopsTheWorker() throws Exception {
        startApp(true);
        send(OptType.SDM_START_LOCATIONCHANGER);
        peer.set(31.2304, 121.4737);
        // isStop is false once start has run; exit must flip it and make later sets fail.
        assertFalse(MainActivity.getLocationInstance().isStop());
        assertEquals(ErrType.SUCCESS, send(OptType.SDM_EXIT_LOCATIONCHANGER));
        assertTrue(MainActivity.getLocationInstance().isStop());
        assertFalse(state());
        // A set after exit gets UNKNOWN_ERROR, the same answer as a set sent before any start.
        assertEquals(ErrType.UNKNOWN_ERROR, peer.set(48.8584, 2.2945).getNError());
    }

    @Test
    public void mistakesAnswerUnknownError() throws Exception {
        startApp(true);
        // Without a start, both GET and SET fail.
        assertEquals(ErrType.UNKNOWN_ERROR, send(OptType.SDM_GET_LOCATIONCHANGER));
        assertEquals(ErrType.UNKNOWN_ERROR, peer.set(31.2304, 121.4737).getNError());
        send(OptType.SDM_START_LOCATIONCHANGER);
        // After start, a SET still fails when it carries no body, because send with null writes
        // nDataLen 0 and no coordinates.
        assertEquals(ErrType.UNKNOWN_ERROR, send(OptType.SDM_SET_LOCATIONCHANGER));
    }

    @Test
    public void refusedPermissionIsAskedForUntilGranted() throws Exception {
        startApp(false);
        // With permission refused, start leaves the state false and instead asks the activity for
        // both location permissions under request code 1000.
        send(OptType.SDM_START_LOCATIONCHANGER);
        assertFalse(state());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        assertEquals(ErrType.UNKNOWN_ERROR, send(OptType.SDM_GET_LOCATIONCHANGER));

        // Granting the permissions afterwards and sending start again is enough; the app is not
        // restarted.
        shadowOf(host.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        send(OptType.SDM_START_LOCATIONCHANGER);
        assertTrue(state());
    }

    @Test
    public void framesAreReadWholeAndOnlyRequestsAnswered() throws Exception {
        startApp(true);
        // A frame flagged Res gets no answer and is not acted on, so the next read gets the reply
        // to the CHECK_STATE frame.
        peer.write(Peer.frame(peer.request(OptType.SDM_START_LOCATIONCHANGER).setNFlag(SDProtocol.SDMHeader.MsgFlag.Res), null));
        // Feeding this frame one byte at a time, 5 ms apart, checks that the service waits for the
        // whole tag, header and body instead of parsing partial reads.
        for (byte b : Peer.frame(peer.request(OptType.SDM_CHECK_STATE_LOCATIONCHANGER), null)) {
            peer.write(new byte[] {b});
            Thread.sleep(5);
        }
        SDProtocol.SDMHeader answer = peer.read();
        assertEquals(OptType.SDM_CHECK_STATE_LOCATIONCHANGER, answer.getNOptType());
        // Sequence number 2 shows that the answer belongs to the second frame; the first frame,
        // numbered 1, got none.
        assertEquals(2, answer.getNSeqNo());
        // Because the Res-flagged start was ignored, the state is still false.
        assertFalse(peer.body.getState());
    }
}
