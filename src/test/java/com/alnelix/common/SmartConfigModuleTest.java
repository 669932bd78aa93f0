/*
 * Drives SmartConfigModule.config against a loopback UDP socket that plays the device, which the
 * esptouch.device property points to. config() starts a call, reads the request datagram, checks
 * its text and remembers the sender so that replies can go back to it. settle() waits until the
 * promise mock records a call. The tests cover resolving with the devices that answered, rejecting
 * when none answer in time, and cancellation by a newer config or by cancel().
 */
package com.alnelix.common;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

public class SmartConfigModuleTest extends HostTest {

    private DatagramSocket device;
    private SocketAddress phone;
    private SmartConfigModule module;

    @Before
    public void startDevice() throws Exception {
        // Port 0 lets the system pick a free port, and the ten-second timeout makes receive throw
        // instead of hanging when no request is sent.
        device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        device.setSoTimeout(10000);
        // Set before any config call so that the request is sent to this socket.
        System.setProperty("esptouch.device", "127.0.0.1:" + device.getLocalPort());
        module = module(SmartConfigModule.class);
    }

    @After
    public void stopDevice() {
        device.close();
        System.clearProperty("esptouch.device");
        // Cleared after every test, so the short timeout set by one test doesn't carry over to the
        // others.
        System.clearProperty("esptouch.timeout");
    }

    private Promise config(int count) throws Exception {
        Promise promise = mock(Promise.class);
        module.config("home", "18:fe:34:aa:bb:cc", "secret", count, promise);
        DatagramPacket request = new DatagramPacket(new byte[256], 256);
        // Blocks until the request arrives, so the work config starts must be running on another
        // thread by now.
        device.receive(request);
        // Replies are sent to the request's source address, the module's own socket.
        phone = request.getSocketAddress();
        // The fields are joined by newlines in the order ssid, bssid, password.
        assertEquals("home\n18:fe:34:aa:bb:cc\nsecret",
                new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8));
        return promise;
    }

    /**
     * Polls for at most ten seconds until the mock records any call, idling the main looper each
     * round so that callbacks posted there run. On timeout it returns quietly and the verify that
     * follows fails.
     */
    private static void settle(Promise promise) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (mockingDetails(promise).getInvocations().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resolvesWithTheDevicesThatAnswered() throws Exception {
        Promise promise = config(2);
        for (String bssid : new String[] {"18:fe:34:00:00:01", "18:fe:34:00:00:02"}) {
            byte[] reply = bssid.getBytes(StandardCharsets.UTF_8);
            device.send(new DatagramPacket(reply, reply.length, phone));
        }
        settle(promise);
        // Each reply is expected as one map keyed BSSID, in the order the replies were sent, and
        // the second reply ends the wait because count is 2.
        verify(promise).resolve(JavaOnlyArray.of(JavaOnlyMap.of("BSSID", "18:fe:34:00:00:01"),
                JavaOnlyMap.of("BSSID", "18:fe:34:00:00:02")));
    }

    @Test
    public void rejectsWhenNoDeviceAnswers() throws Exception {
        // With 300 ms and no reply, the wait ends quickly and the call is expected to reject.
        System.setProperty("esptouch.timeout", "300");
        Promise promise = config(1);
        settle(promise);
        verify(promise).reject("smart config failed");
    }

    @Test
    public void aNewerConfigOrCancelRejectsTheRunningOneAsCancelled() throws Exception {
        Promise first = config(1);
        // The second call has to interrupt the first. The first never gets a reply, so its promise
        // can only settle through that cancellation.
        Promise second = config(1);
        settle(first);
        verify(first).reject("smart config cancelled");

        // The second call is still waiting for its one reply, so only cancel() can end it before
        // its timeout.
        module.cancel();
        settle(second);
        verify(second).reject("smart config cancelled");
    }
}
