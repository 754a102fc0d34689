/*
 * Stand-in for the desktop peer: connects to the app's port (127.0.0.1:4499 unless -Dpeer.host and
 * -Dpeer.port say otherwise), sends one frame per command (start, state, set LAT LNG, get, exit) and
 * prints each answer. The tests send their frames through it too.
 */
package com.galvador.locationchanger;

import SyncDroid.SDProtocol;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class Peer implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int seqNo = 0;
    /** The body of the last answer read. */
    public SDProtocol.SDMLocationChanger body;

    public Peer(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** A request header with nFlag Req, nType SD_TYPE_LOCATIONCHANGER and the next nSeqNo. */
    public SDProtocol.SDMHeader.Builder request(SDProtocol.SDMHeader.OptType optType) {
        return SDProtocol.SDMHeader.newBuilder()
                .setNFlag(SDProtocol.SDMHeader.MsgFlag.Req)
                .setNType(SDProtocol.SDMHeader.MsgType.SD_TYPE_LOCATIONCHANGER)
                .setNOptType(optType)
                .setNSeqNo(++seqNo);
    }

    /** Tag, header and body (none when body is null) as the service reads them. */
    public static byte[] frame(SDProtocol.SDMHeader.Builder header, SDProtocol.SDMLocationChanger body) throws IOException {
        byte[] data = body == null ? new byte[0] : body.toByteArray();
        SDProtocol.SDMHeader sdmHeader = header.setNDataLen(data.length).build();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        SDProtocol.SDMHeaderTag.newBuilder().setHeadLen(sdmHeader.getSerializedSize()).build().writeTo(frame);
        sdmHeader.writeTo(frame);
        frame.write(data);
        return frame.toByteArray();
    }

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** Reads one answer; its body is left in {@link #body}. */
    public SDProtocol.SDMHeader read() throws IOException {
        SDProtocol.SDMHeaderTag tag = SDProtocol.SDMHeaderTag.parseFrom(readFully(5));
        SDProtocol.SDMHeader header = SDProtocol.SDMHeader.parseFrom(readFully(tag.getHeadLen()));
        body = SDProtocol.SDMLocationChanger.parseFrom(readFully(header.getNDataLen()));
        return header;
    }

    public SDProtocol.SDMHeader send(SDProtocol.SDMHeader.OptType optType, SDProtocol.SDMLocationChanger body) throws IOException {
        write(frame(request(optType), body));
        return read();
    }

    public SDProtocol.SDMHeader set(double lat, double lng) throws IOException {
        return send(SDProtocol.SDMHeader.OptType.SDM_SET_LOCATIONCHANGER,
                SDProtocol.SDMLocationChanger.newBuilder().setLatitude(lat).setLongitude(lng).build());
    }

    private byte[] readFully(int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        try (Peer peer = new Peer(System.getProperty("peer.host", "127.0.0.1"), Integer.getInteger("peer.port", 4499))) {
            for (int i = 0; i < args.length; i++) {
                String command = args[i];
                SDProtocol.SDMHeader answer;
                switch (command) {
                    case "start": answer = peer.send(SDProtocol.SDMHeader.OptType.SDM_START_LOCATIONCHANGER, null); break;
                    case "state": answer = peer.send(SDProtocol.SDMHeader.OptType.SDM_CHECK_STATE_LOCATIONCHANGER, null); break;
                    case "set": answer = peer.set(Double.parseDouble(args[++i]), Double.parseDouble(args[++i])); break;
                    case "get": answer = peer.send(SDProtocol.SDMHeader.OptType.SDM_GET_LOCATIONCHANGER, null); break;
                    case "exit": answer = peer.send(SDProtocol.SDMHeader.OptType.SDM_EXIT_LOCATIONCHANGER, null); break;
                    default: throw new IllegalArgumentException("unknown command " + command);
                }
                System.out.println(command + ": nError=" + answer.getNError() + " state=" + peer.body.getState()
                        + " latitude=" + peer.body.getLatitude() + " longitude=" + peer.body.getLongitude());
            }
        }
    }
}
