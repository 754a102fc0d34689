/*
 * Runs a foreground Android service that keeps a TCP server open on the loopback interface and
 * lets a connected peer control location changes. onStartCommand posts the required notification
 * and starts one ServerThread, which accepts connections and gives each one its own ClientHandler
 * thread. Each handler reads framed protobuf requests: 5 bytes parsed as an SDMHeaderTag holding
 * the header length, then the SDMHeader, then an SDMLocationChanger body of nDataLen bytes. It
 * acts on each request through MainActivity.getLocationInstance() and writes back a reply in the
 * same three-part framing. onDestroy stops the server, and a failed port bind makes the service
 * stop itself.
 */
package com.galvador.locationchanger;

import SyncDroid.SDProtocol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class locForeroundService extends Service {
    /**
     * Created on the first onStartCommand and then kept, so later start commands never open a
     * second listening socket; onDestroy uses it to stop the server.
     */
    private ServerThread serverThread;
    /**
     * Used both when the channel is created and when the notification is built, so the two must
     * match.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; callers can only start and stop this service.
        return null;
    }
    @Override
    public void onCreate() {
        Log.i("Tag", "locForeroundService onCreate()");
        super.onCreate();
        // Runs before the first onStartCommand, so the channel exists when the notification that
        // names it is built.
        createNotificationChannel();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Tag", "locForeroundService onStartCommand()");

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)

                .setContentTitle("服务正在运行")
                .setContentText("Galvador Location Changer前台服务")
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // startForeground needs a nonzero ID; calling it again on each start with ID 1 replaces
        // the same notification.
        startForeground(1, notification);
        if (serverThread == null) {
            serverThread = new ServerThread();
            new Thread(serverThread).start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again; the intent is never read, so a null intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Tag", "locForeroundService onDestroy()");
        if (serverThread != null) {
            // stop() closes only the listening socket; handler threads for open connections keep
            // running until their own loops end.
            serverThread.stop();
        }
    }

    private class ClientHandler implements Runnable {
        private final Socket clientSocket;

        public ClientHandler(Socket socket) {
            this.clientSocket = socket;
        }

        // Fills the whole buffer; returns -1 if the stream ends or fails, otherwise 0
        public int readbytes(byte[] byData)
        {
            // nread counts the bytes still missing, and the read offset is length minus nread.
            // Example: for a 5-byte buffer where the first read returns 3, the next read starts at
            // offset 3 and asks for 2 bytes.
            int nread = byData.length;
            int tempreadlength = 0;
            while (nread > 0) {
                try {
                    tempreadlength = clientSocket.getInputStream().read(byData, byData.length - nread, nread);
                } catch (IOException e) {
                    Log.e("Tag", clientSocket + " Exception ClientHandler read error", e);
                    tempreadlength = -1;
                }
                if(tempreadlength == -1)
                    break;
                nread -= tempreadlength;
            }
            // tempreadlength holds the last read result, so -1 here means the loop stopped on end
            // of stream or an error rather than a full buffer. An empty buffer skips the loop and
            // returns 0.
            if (tempreadlength == -1)
                return -1;
            return 0;
        }

        // Reads exactly length bytes, growing the buffer only as data arrives; returns null if the stream ends or fails
        private byte[] readlength(long length)
        {
            // Both the int cast and ByteArrayOutputStream limit the size to int range; a negative
            // or larger length returns null without reading anything.
            if (length < 0 || length > Integer.MAX_VALUE)
                return null;
            ByteArrayOutputStream byStream = new ByteArrayOutputStream();
            // The chunk is at most 8192 bytes, so a large declared length allocates memory only as
            // bytes arrive. Example: for 20000 bytes there are at least three reads of up to 8192
            // bytes. For a length of 0 the chunk is empty, the loop is skipped and an empty array
            // is returned.
            byte[] byChunk = new byte[(int) Math.min(length, 8192)];
            long nremain = length;
            while (nremain > 0) {
                int tempreadlength;
                try {
                    tempreadlength = clientSocket.getInputStream().read(byChunk, 0, (int) Math.min(nremain, byChunk.length));
                } catch (IOException e) {
                    Log.e("Tag", clientSocket + " Exception ClientHandler read error", e);
                    return null;
                }
                if (tempreadlength == -1)
                    return null;
                byStream.write(byChunk, 0, tempreadlength);
                nremain -= tempreadlength;
            }
            return byStream.toByteArray();
        }

        /**
         * Returns null when the tag cannot be read, when the header bytes end early, or when
         * parsing throws; exceptions are logged, not passed to the caller.
         */
        public SDProtocol.SDMHeader readSDMHeader()
        {
            SDProtocol.SDMHeader sdmHeader = null;
            SDProtocol.SDMHeaderTag sdmHeaderTag = null;
            // The tag is always read as exactly 5 bytes, so the peer's serialized tag must take
            // that size.
            byte[] byHeaderTag = new byte[5];
            if (0 == readbytes(byHeaderTag)) {
                try {
                    sdmHeaderTag = SDProtocol.SDMHeaderTag.parseFrom(byHeaderTag);
                    // The tag's headLen gives the number of header bytes that follow it.
                    byte[] byHeader = readlength(sdmHeaderTag.getHeadLen());
                    if (byHeader == null) {
                        sdmHeader = null;
                    }
                    else
                        sdmHeader = SDProtocol.SDMHeader.parseFrom(byHeader);
                }
                catch (Exception e) {
                    Log.e("Tag", clientSocket + " read recv parse header except," + e);
                }
            }
            else
            {
                Log.e("Tag", clientSocket + " read recv headertag failed");
            }

            return sdmHeader;
        }

        /**
         * A length of zero or less returns null without reading the stream. For example, a SET
         * request with nDataLen 0 arrives here as null and is answered with UNKNOWN_ERROR.
         */
        public SDProtocol.SDMLocationChanger readSDMLocationChanger(long length)
        {
            SDProtocol.SDMLocationChanger sdmLocationChanger = null;
            if (length <= 0)
                return sdmLocationChanger;
            try {
                byte[] byMsgBody = readlength(length);
                if (byMsgBody == null) {
                    sdmLocationChanger = null;
                } else
                    sdmLocationChanger = SDProtocol.SDMLocationChanger.parseFrom(byMsgBody);
            }
            catch (Exception e) {
                Log.e("Tag", clientSocket + " read recv parse sdmLocationChanger except,"+e);
            }

            return sdmLocationChanger;
        }
        @Override
        public void run() {
            // Gives this worker thread a Looper, so code called from it that needs one on the
            // current thread can create a Handler.
            Looper.prepare();
            try {
                // One buffered stream serves the whole connection; reply bytes stay in it until
                // the flush at the end of each pass.
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(clientSocket.getOutputStream());
                while (clientSocket.isConnected() && !clientSocket.isClosed()) {
                    SDProtocol.SDMHeader sdmRecvHeader = null;
                    SDProtocol.SDMLocationChanger sdmRecvLocationChanger = null;
                    try{
                        sdmRecvHeader =readSDMHeader();
                        // A null header covers both a dropped peer and a bad frame. Only a failing
                        // probe ends the loop; if the probe succeeds, the next pass tries to read
                        // again.
                        if (sdmRecvHeader == null) {
                            // Probe whether the peer is still connected
                            try {
                                clientSocket.sendUrgentData(255);
                            } catch (IOException e) {
                                Log.e("Tag", clientSocket + " Exception ClientHandler sendUrgentData error, Already disconnected", e);
                                clientSocket.close();
                                break;
                            }
                        }
                        // A body is read only for a request header of the location-changer type,
                        // using the header's nDataLen as its length.
                        if (sdmRecvHeader != null && sdmRecvHeader.getNFlag() == SDProtocol.SDMHeader.MsgFlag.Req
                                && SDProtocol.SDMHeader.MsgType.SD_TYPE_LOCATIONCHANGER == sdmRecvHeader.getNType()) {
                            sdmRecvLocationChanger = readSDMLocationChanger(sdmRecvHeader.getNDataLen());
                        }

                    } catch (Exception e) {
                        // Runs the same probe as above but does not break; after a close, the
                        // while condition sees the closed socket and ends the loop.
                        Log.e("Tag", clientSocket + " Exception ClientHandler read error", e);
                        try {
                            clientSocket.sendUrgentData(255);
                        } catch (IOException ee) {
                            Log.e("Tag", clientSocket + " Exception ClientHandler sendUrgentData error, Already disconnected", e);
                            clientSocket.close();
                        }
                    }
                    // The same condition is checked again, so a header that fails it gets no
                    // reply, and the pass only flushes.
                    if (sdmRecvHeader != null && sdmRecvHeader.getNFlag() == SDProtocol.SDMHeader.MsgFlag.Req && SDProtocol.SDMHeader.MsgType.SD_TYPE_LOCATIONCHANGER == sdmRecvHeader.getNType()) {
                        Log.i("Tag", clientSocket + " ClientHandler Received:" + sdmRecvHeader);
                        SDProtocol.SDMHeader.Builder sdmResHeaderBuilder = SDProtocol.SDMHeader.newBuilder();
                        SDProtocol.SDMLocationChanger.Builder sdmLocationChangerBuilder = SDProtocol.SDMLocationChanger.newBuilder();
                        // 构造基本应答头
                        sdmResHeaderBuilder.setNFlag(SDProtocol.SDMHeader.MsgFlag.Res);
                        // The reply echoes the request's type, operation, magic ID, sequence
                        // number and params, so the peer can match the reply to its request.
                        sdmResHeaderBuilder.setNType(sdmRecvHeader.getNType());
                        sdmResHeaderBuilder.setNOptType(sdmRecvHeader.getNOptType());
                        sdmResHeaderBuilder.setNMagicID(sdmRecvHeader.getNMagicID());
                        sdmResHeaderBuilder.setNSeqNo(sdmRecvHeader.getNSeqNo());
                        sdmResHeaderBuilder.setNParam1(sdmRecvHeader.getNParam1());
                        sdmResHeaderBuilder.setNParam2(sdmRecvHeader.getNParam2());
                        sdmResHeaderBuilder.setNParam3(sdmRecvHeader.getNParam3());

                        //后续处理
                        if(SDProtocol.SDMHeader.OptType.SDM_START_LOCATIONCHANGER == sdmRecvHeader.getNOptType())
                        {
                            try {
                                // Stop runs before start, so SUCCESS is set only if both calls
                                // return without throwing; any exception becomes UNKNOWN_ERROR.
                                MainActivity.getLocationInstance().stop();
                                MainActivity.getLocationInstance().start();
                                sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.SUCCESS);
                            }
                            catch(Exception e)
                            {
                                sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                                Log.e("Tag", "exec SDM_START_LOCATIONCHANGER expect:", e);
                            }
                        }
                        else if(SDProtocol.SDMHeader.OptType.SDM_EXIT_LOCATIONCHANGER == sdmRecvHeader.getNOptType())
                        {
                            try {
                                MainActivity.getLocationInstance().stop();
                                sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.SUCCESS);
                            }
                            catch(Exception e)
                            {
                                sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                                Log.e("Tag", "exec SDM_EXIT_LOCATIONCHANGER expect:", e);
                            }
                        }
                        else if(SDProtocol.SDMHeader.OptType.SDM_CHECK_STATE_LOCATIONCHANGER == sdmRecvHeader.getNOptType())
                        {
                            // This check always replies SUCCESS; the answer itself travels in the
                            // body's state flag.
                            if(MainActivity.getLocationInstance().isReady())
                                sdmLocationChangerBuilder.setState(true);
                            else
                                sdmLocationChangerBuilder.setState(false);

                            sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.SUCCESS);
                        }
                        else if(SDProtocol.SDMHeader.OptType.SDM_GET_LOCATIONCHANGER == sdmRecvHeader.getNOptType())
                        {
                            try {
                                // getCurrentLocation fills index 0 with latitude and index 1 with
                                // longitude. If it returns false, the reply is UNKNOWN_ERROR and
                                // carries no coordinates.
                                double[] location = new double[2];
                                if(MainActivity.getLocationInstance().getCurrentLocation(location))
                                {
                                    sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.SUCCESS);
                                    sdmLocationChangerBuilder.setLatitude(location[0]);
                                    sdmLocationChangerBuilder.setLongitude(location[1]);
                                }
                                else{
                                    sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                                }
                            }
                            catch(Exception e)
                            {
                                sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                                Log.e("Tag", "exec SDM_GET_LOCATIONCHANGER expect:", e);
                            }
                        }
                        else if(SDProtocol.SDMHeader.OptType.SDM_SET_LOCATIONCHANGER == sdmRecvHeader.getNOptType())
                        {
                            try {
                                // SET needs a parsed body. A body that is missing, of zero length
                                // or unparseable leaves this null and gives UNKNOWN_ERROR.
                                if(sdmRecvLocationChanger != null) {
                                    if (MainActivity.getLocationInstance().setLocation(sdmRecvLocationChanger.getLatitude(), sdmRecvLocationChanger.getLongitude()))
                                        sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.SUCCESS);
                                    else
                                        sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                                }
                                else{
                                    sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                                }
                            }
                            catch(Exception e)
                            {
                                sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                                Log.e("Tag", "exec SDM_SET_LOCATIONCHANGER expect:", e);
                            }
                        }
                        else{
                            // Any other operation type is refused with UNKNOWN_ERROR.
                            sdmResHeaderBuilder.setNError(SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                        }

                        // A body is always built and sent, even when empty, and nDataLen is its
                        // serialized size. Example: an EXIT reply sets no body fields, serializes
                        // to 0 bytes and sends nDataLen 0, so the peer reads no body.
                        SDProtocol.SDMLocationChanger sdmLocationChanger = sdmLocationChangerBuilder.build();
                        sdmResHeaderBuilder.setNDataLen(sdmLocationChanger.getSerializedSize());
                        // 构建应答头
                        SDProtocol.SDMHeader sdmResHeader = sdmResHeaderBuilder.build();
                        // The tag carries the reply header's serialized length, matching the
                        // framing that readSDMHeader expects.
                        SDProtocol.SDMHeaderTag sdmResHeaderTag = SDProtocol.SDMHeaderTag.newBuilder().setHeadLen(sdmResHeader.getSerializedSize()).build();

                        // send the response
                        bufferedOutputStream.write(sdmResHeaderTag.toByteArray());
                        // The write order of tag, header and body must match the order in which
                        // the peer reads them.
                        bufferedOutputStream.write(sdmResHeader.toByteArray());
                        bufferedOutputStream.write(sdmLocationChanger.toByteArray());
                    }
                    // Flushes on every pass, including passes that wrote no reply.
                    bufferedOutputStream.flush();
                }
                bufferedOutputStream.close();
                clientSocket.close();
            } catch (Exception e) {
                // Any exception from opening the stream or writing a reply ends this handler; the
                // socket is closed, and a failure while closing is logged.
                try{
                    Log.e("Tag", clientSocket + " Exception Error in ClientHandler", e);
                    try {
                        clientSocket.close();
                    }
                    catch (Exception e2)
                    {
                        Log.e("Tag", clientSocket + " Exception Error in ClientHandler close socket", e2);
                    }
                    Log.i("Tag", clientSocket + " ClientHandler close socket");
                }
                catch(Exception e3) {
                    Log.e("Tag", clientSocket + " Exception Error in ClientHandler run", e3);
                }
            }
        }
    }


    private class ServerThread implements Runnable {
        private ServerSocket serverSocket;
        /**
         * Read by the accept loop and cleared by stop() from another thread.
         */
        private boolean running = true;
        @Override
        public void run() {
            // Listens on port 4499 with a backlog of 50. If the port is already bound, the
            // constructor throws the BindException handled below.
            try {
                // Loopback only: the desktop peer reaches it through the port forward.
                serverSocket = new ServerSocket(4499, 50, InetAddress.getLoopbackAddress());
                Log.i("Tag", "ServerThread socket started on port 4499");

                while (running) {
                    try {
                        // accept() blocks; giving each connection its own thread keeps one slow
                        // client from stopping new connections.
                        Socket clientSocket = serverSocket.accept();
                        Log.i("Tag", "-----> has client connect " + clientSocket);

                        // Create a new thread for each client to handle multiple connections
                        ClientHandler clientHandler = new ClientHandler(clientSocket);
                        new Thread(clientHandler).start();

                    } catch (IOException e) {
                        // After stop() closes the socket, accept() throws and lands here; the loop
                        // then sees running as false and exits.
                        Log.e("Tag", "Exception ServerThread 4399 error accepting client connection", e);
                    }
                }

                Log.i("Tag", "ServerThread 4499 port to close");
                if (serverSocket != null && !serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        Log.e("Tag", "Exception Error closing 4399 server socket", e);
                    }
                }

            }
            catch (BindException e){
                Log.e("Tag", "Exception ServerThread port 4499 in use", e);
                // stopSelf is posted to the main looper, so the service is stopped from the main
                // thread and not from this worker.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });

            }

            catch (Throwable e) {
                // Any other failure closes the listening socket if it is open, logs, and ends this
                // thread.
                if (serverSocket != null && !serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException ee) {
                        Log.e("Tag", "Exception Error closing  4499 server socket", ee);
                    }
                }
                Log.e("Tag", "Exception 4499 ServerThread run", e);
            }

        }

        public void stop() {
            Log.i("Tag", "stop 4499 ServerThread");
            // The flag is cleared before the socket is closed, so when accept() throws, the loop
            // already sees running as false.
            running = false;
            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Log.e("Tag", "Exception Error closing 4499 server socket", e);
                }
            }
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on; older versions use no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // Creating a channel whose ID already exists does not change that channel's
                // importance.
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }
}
