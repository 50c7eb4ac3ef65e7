/*
 * Exercises the WiFi Direct client path against Robolectric's WifiP2pManager shadow. Each test
 * resets NZWiFiP2PDeviceManager's static handler and manager, initialises them, then plants
 * connection info on the static channel they created. The first test points the group owner at
 * loopback, where a local ServerSocket accepts as the printer, and checks writes, timed reads and
 * end of stream. The second uses a WifiManager shadow whose WiFi comes on 300 ms after being
 * asked, and checks that ConnectDeviceV3 still returns the owner's address.
 */
package com.lvrenyang.nzio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NZWiFiP2PClientSocketIOTest {

    /** WiFi that turns on a moment after setWifiEnabled(true) is accepted, as on a device. */
    @Implements(WifiManager.class)
    public static class ShadowSlowWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean setWifiEnabled(boolean enabled) {
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                setWifiState(WifiManager.WIFI_STATE_ENABLED);
            }).start();
            return true;
        }
    }

    @Before
    public void freshManager() {
        // Clears the static handler and manager so InitHandlerAndManager in each test creates its
        // own channel.
        NZWiFiP2PDeviceManager.UninitHandlerAndManager();
    }

    @Test
    public void connectsToTheGroupOwnerAndTalks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String peer = "02:00:00:00:00:01";
        assertTrue(NZWiFiP2PDeviceManager.InitHandlerAndManager(context));
        // The shadow keys connection and group info by channel, so the private static channel is
        // read by reflection.
        WifiP2pManager.Channel channel = ReflectionHelpers.getStaticField(NZWiFiP2PDeviceManager.class, "mChannel");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        WifiP2pDevice owner = new WifiP2pDevice();
        // The group owner's address is the same peer that Open is given.
        owner.deviceAddress = peer;
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(owner);
        WifiP2pManager manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        shadowOf(manager).setConnectionInfo(channel, info);
        shadowOf(manager).setGroupInfo(channel, group);

        // Port 0 picks a free port, and binding to loopback matches the planted groupOwnerAddress.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NZWiFiP2PClientSocketIO io = new NZWiFiP2PClientSocketIO();
            assertTrue(io.Open(peer, server.getLocalPort(), 3000, context));
            // Open has already connected, so accept returns that pending connection.
            try (Socket printer = server.accept()) {
                assertEquals(2, io.Write(new byte[] {0x1B, 0x40}, 0, 2));
                InputStream in = printer.getInputStream();
                assertEquals(0x1B, in.read());
                assertEquals(0x40, in.read());

                byte[] reply = new byte[4];
                // With nothing sent yet, a 50 ms read returns 0; after the printer writes one
                // byte, the next read returns 1 with that byte.
                assertEquals(0, io.Read(reply, 0, 4, 50));
                printer.getOutputStream().write(0x12);
                assertEquals(1, io.Read(reply, 0, 4, 1000));
                assertEquals(0x12, reply[0]);
            }
            // Once the printer side closes at the end of the try block, Read returns -1 and the io
            // reports itself closed.
            assertEquals(-1, io.Read(new byte[4], 0, 4, 1000));
            assertFalse(io.IsOpened());
        }
    }

    @Test
    @Config(shadows = ShadowSlowWifiManager.class)
    public void waitsForWifiItTurnsOn() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WiFi starts disabled, so the connect has to turn it on and wait for the delayed state
        // change.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        assertTrue(NZWiFiP2PDeviceManager.InitHandlerAndManager(context));
        WifiP2pManager.Channel channel = ReflectionHelpers.getStaticField(NZWiFiP2PDeviceManager.class, "mChannel");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf((WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(channel, info);

        // ConnectDeviceV3 returns the group owner's host address as a string, here loopback's.
        assertEquals(info.groupOwnerAddress.getHostAddress(),
                NZWiFiP2PDeviceManager.ConnectDeviceV3("02:00:00:00:00:01", 3000, context));
    }
}
