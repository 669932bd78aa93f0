// Stand-in for Espressif's EspTouch library, which no registry here serves; not the maker's code.
// It sends the Wi-Fi settings in one UDP datagram, "ssid\nbssid\npassword" in UTF-8, to the one
// device address in the system property esptouch.device (host:port, default 127.0.0.1:18266),
// and takes each reply, a device's BSSID in UTF-8, as one result, waiting at most
// esptouch.timeout milliseconds (default 60000).
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EsptouchTask {

    private final byte[] mRequest;
    private volatile boolean mInterrupted = false;
    private volatile DatagramSocket mSocket = null;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        mRequest = (apSsid + "\n" + apBssid + "\n" + apPassword).getBytes(StandardCharsets.UTF_8);
    }

    /** Blocks until count devices have replied, the wait runs out or the task is interrupted. */
    public List<IEsptouchResult> executeForResults(int count) {
        List<IEsptouchResult> results = new ArrayList<>();
        String device = System.getProperty("esptouch.device", "127.0.0.1:18266");
        int colon = device.lastIndexOf(':');
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 60000);
        try (DatagramSocket socket = new DatagramSocket()) {
            mSocket = socket;
            socket.connect(new InetSocketAddress(device.substring(0, colon), Integer.parseInt(device.substring(colon + 1))));
            socket.send(new DatagramPacket(mRequest, mRequest.length));
            byte[] buffer = new byte[256];
            long left;
            while (!mInterrupted && results.size() < count && (left = deadline - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                results.add(new Result(true, false, new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // the wait ran out, interrupt() closed the socket, or the device can't be reached
        }
        if (mInterrupted) {
            return Collections.<IEsptouchResult>singletonList(new Result(false, true, null));
        }
        if (results.isEmpty()) {
            results.add(new Result(false, false, null));
        }
        return results;
    }

    public void interrupt() {
        mInterrupted = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    private static class Result implements IEsptouchResult {

        private final boolean mSuc;
        private final boolean mCancelled;
        private final String mBssid;

        Result(boolean suc, boolean cancelled, String bssid) {
            mSuc = suc;
            mCancelled = cancelled;
            mBssid = bssid;
        }

        @Override
        public boolean isSuc() {
            return mSuc;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public String getBssid() {
            return mBssid;
        }
    }
}
