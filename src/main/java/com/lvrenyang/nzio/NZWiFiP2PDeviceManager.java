/*
 * Makes Android Wi-Fi Direct requests blocking for the calling thread. A private looper thread
 * receives every WifiP2pManager callback, and each callback stores its result in a static field
 * and then bumps a volatile counter. Each request method snapshots that counter, issues the
 * request and polls every millisecond until the counter grows, a timeout passes, or the handler,
 * manager or Wi-Fi becomes unavailable. InitHandlerAndManager must run before ConnectDevice or
 * ConnectDeviceV2, which fail without a handler and manager; ConnectDeviceV3 calls it itself. All
 * state is static, so the process shares one looper and one channel.
 */
package com.lvrenyang.nzio;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The blocking methods must not run on the looper thread itself, because the callbacks they wait
 * for are queued on that thread and could not run until the wait ends. Most methods catch every
 * Throwable, print it and report failure as false or null instead of throwing.
 */
public class NZWiFiP2PDeviceManager {
    private static final String TAG = "NZWiFiP2PDeviceManager";

    /**
     * Written by the looper thread and read by CreateHandler's polling loop, so it is volatile to
     * make the new Handler visible to that loop.
     */
    private static volatile Handler mHandler = null;
    private static WifiManager mWifiManager = null;
    private static WifiP2pManager mWifiP2pManager = null;
    /**
     * Bound to the handler's looper in CreateManager, so it is valid only while that looper runs.
     */
    private static WifiP2pManager.Channel mChannel = null;
    /**
     * Serializes InitHandlerAndManager and UninitHandlerAndManager so two threads cannot both
     * start a looper thread or clear state while it is being created.
     */
    private static Lock mInitLocker = new ReentrantLock();

    // The looper thread sets each result before its count, and the waiting thread reads the
    // volatile count first, so it sees the new count and the result that came with it.
    private static WifiP2pInfo mWifiP2pInfo = null;
    private static volatile int mWifiP2pInfoUpdatedCount = 0;
    private static WifiP2pGroup mWifiP2pGroup = null;
    private static volatile int mWifiP2pGroupUpdatedCount = 0;
    private static Collection<WifiP2pDevice> mWifiP2pDeviceList = null;
    private static volatile int mWifiP2pDeviceListUpdatedCount = 0;
    /**
     * Each action kind has its own count and result pair, so a callback for one kind of request
     * never satisfies a wait for another.
     */
    private static volatile int mDiscoverPeersActionCallbackCount = 0;
    private static boolean mDiscoverPeersActionCallbackResult = false;
    private static volatile int mConnectActionCallbackCount = 0;
    private static boolean mConnectActionCallbackResult = false;
    private static volatile int mCancelConnectActionCallbackCount = 0;
    private static boolean mCancelConnectActionCallbackResult = false;
    private static volatile int mRemoveGroupActionCallbackCount = 0;
    private static boolean mRemoveGroupActionCallbackResult = false;

    /**
     * Starts a thread that prepares a looper and publishes a Handler for it, then polls every 1 ms
     * for up to 10 s until that Handler appears. If a handler already exists, the exception is
     * caught and the method still returns true through IsHandlerValid. The looper thread runs
     * until DestoryHandler quits its looper.
     */
    private static boolean CreateHandler() {
        try {
            if (mHandler != null) {
                throw new Exception("handle alerady exist");
            }

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare();
                    // The no-argument Handler binds to the current thread's looper, so it must be
                    // created after Looper.prepare on this same thread.
                    mHandler = new Handler();
                    // Blocks here, dispatching the channel's callbacks, until the looper is quit.
                    Looper.loop();
                }
            });

            thread.start();

            long dwTimeOutStart = System.currentTimeMillis();
            long dwTimeOutEnd = 10 * 1000;
            // If the thread has not published its Handler within 10 s, the loop ends and the
            // method returns false.
            while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                if (mHandler != null) {
                    break;
                }

                Thread.sleep(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return IsHandlerValid();
    }

    /**
     * Quitting the looper ends loop() on the handler thread and drops messages still queued, so
     * callbacks not yet delivered never arrive.
     */
    private static void DestoryHandler() {
        if (mHandler != null) {
            try {
                mHandler.getLooper().quit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Clearing the field makes IsHandlerValid false, which every polling loop checks each
            // pass, so waiters stop early instead of running out their timeouts.
            mHandler = null;
        }
    }

    private static boolean IsHandlerValid() {
        return mHandler != null;
    }

    /**
     * Only logs; it does not clear mChannel, so IsManagerValid stays true after the framework
     * reports the channel lost.
     */
    private static WifiP2pManager.ChannelListener mChannelListener = new WifiP2pManager.ChannelListener() {

        @Override
        public void onChannelDisconnected() {
            Log.i(TAG, "onChannelDisconnected");
        }
    };

    /**
     * Needs mHandler to be set: without it, mHandler.getLooper() throws, the throw is caught,
     * mChannel stays null and the method returns false. The application context is used for both
     * services and the channel.
     */
    private static boolean CreateManager(Context context) {
        try {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiP2pManager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            // Passing the handler's looper makes every listener in this class run on the looper
            // thread rather than on the caller's thread.
            mChannel = mWifiP2pManager.initialize(context.getApplicationContext(), mHandler.getLooper(), mChannelListener);

            Log.i(TAG, "Init Success. mWifiManager:" + mWifiManager + " mWifiP2pManager:" + mWifiP2pManager + " mChannel:" + mChannel);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return IsManagerValid();
    }

    /**
     * Only drops the references; the channel object itself is not closed here.
     */
    private static void DestoryManager() {
        try {
            mWifiManager = null;
            mWifiP2pManager = null;
            mChannel = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static boolean IsManagerValid() {
        return mWifiManager != null && mWifiP2pManager != null && mChannel != null;
    }

    /**
     * Creates only what is missing, so repeated calls keep an existing looper and channel. The
     * handler comes first because CreateManager needs its looper.
     */
    public static boolean InitHandlerAndManager(Context context) {
        mInitLocker.lock();
        if (!IsHandlerValid()) {
            CreateHandler();
        }
        if (!IsManagerValid()) {
            CreateManager(context);
        }
        mInitLocker.unlock();
        // Validity is read again after unlocking, so the return reflects state at that moment, not
        // only what this call created.
        return IsHandlerValid() && IsManagerValid();
    }

    /**
     * Clears the manager and channel before quitting the looper; afterwards any waiting request
     * loop sees invalid state and returns failure.
     */
    public static void UninitHandlerAndManager() {
        mInitLocker.lock();
        DestoryManager();
        DestoryHandler();
        mInitLocker.unlock();
    }

    /**
     * Returns false when mWifiManager is null, because the resulting exception is caught.
     */
    private static boolean IsWiFiEnabled() {
        try {
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean IsWiFiEnabling() {
        try {
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requests Wi-Fi on only when it is neither enabled nor enabling and setWifiEnabled returns
     * true; otherwise it does not wait. So if Wi-Fi is already enabling, it returns false unless
     * enabling finishes between the checks.
     */
    private static boolean EnableWiFi() {
        try {
            if (!IsWiFiEnabled() && !IsWiFiEnabling() && mWifiManager.setWifiEnabled(true)) {
                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 20 * 1000;
                boolean enabling = false;
                // keep waiting only while WiFi is still being enabled
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    // The state can still read disabled right after the request. This stops early
                    // once the state has been enabling and then leaves enabled and enabling, for
                    // example when enabling fails. Otherwise it polls for up to 20 s.
                    enabling |= IsWiFiEnabling();
                    if (enabling && !(IsWiFiEnabled() || IsWiFiEnabling())) {
                        break;
                    }
                    if (IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The answer comes from the live Wi-Fi state, not from whether the loop ended early or
        // timed out.
        return IsWiFiEnabled();
    }

    private static WifiP2pManager.ConnectionInfoListener mConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            mWifiP2pInfo = info;
            mWifiP2pInfoUpdatedCount++;
        }
    };

    /**
     * Returns the connection info from the next callback, or null after 10 s or once the handler,
     * manager or Wi-Fi is gone. Example: the count reads 4 before the request, the callback raises
     * it to 5, and the next pass returns the stored info.
     */
    private static WifiP2pInfo WifiP2pManager_RequestConnectionInfo() {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // The count is read before the request so a callback that arrives before the first
                // poll still counts as new.
                final int count = mWifiP2pInfoUpdatedCount;
                mWifiP2pManager.requestConnectionInfo(mChannel, mConnectionInfoListener);

                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 10 * 1000;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (mWifiP2pInfoUpdatedCount > count) {
                        return mWifiP2pInfo;
                    }

                    // Checked each pass so UninitHandlerAndManager or Wi-Fi turning off ends the
                    // wait at once instead of after 10 s.
                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call is a fresh round trip that can block up to 10 s. A timed-out request gives null
     * info, which reads as not connected. Connected means a group is formed and an owner address
     * is known.
     */
    private static boolean IsConnectionConnected() {
        boolean result = false;
        try {
            WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
            if (info != null) {
                if (info.groupFormed && info.groupOwnerAddress != null) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Polls connection info until a group forms. Each pass can itself block up to 10 s, so the
     * total can pass wait_millseconds: with 5000, a probe started at 4999 ms may run up to 10 s
     * longer. A wait of zero or less never enters the loop and returns false.
     */
    private static boolean WaitConnectionConnected(int wait_millseconds) {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = wait_millseconds;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (IsConnectionConnected()) {
                        return true;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Skips the loop when the first probe already says not connected; the result comes from one
     * more probe. A probe that times out counts as disconnected.
     */
    private static boolean WaitConnectionDisconnected(int wait_millseconds) {
        if (IsConnectionConnected()) {
            try {
                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = wait_millseconds;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (!IsConnectionConnected()) {
                        break;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return !IsConnectionConnected();
    }

    /**
     * onSuccess only means the framework accepted the connect request, not that a group formed,
     * which is why ConnectDevice then waits on connection info.
     */
    private static WifiP2pManager.ActionListener mConnectActionListener = new WifiP2pManager.ActionListener() {

        @Override
        public void onSuccess() {
            //success logic
            mConnectActionCallbackResult = true;
            mConnectActionCallbackCount++;
            Log.i(TAG, "Start Connect");
        }

        @Override
        public void onFailure(int reason) {
            //failure logic
            mConnectActionCallbackResult = false;
            mConnectActionCallbackCount++;
            Log.i(TAG, "Failed To Start Connect reasonCode:" + reason);
        }
    };

    /**
     * The config carries only the device address; every other field keeps its default. Returns the
     * listener's result, or false on timeout, invalid state or any exception.
     */
    private static boolean WifiP2pManager_Connect(String deviceAddress) {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = deviceAddress;
                final int count = mConnectActionCallbackCount;
                mWifiP2pManager.connect(mChannel, config, mConnectActionListener);

                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 10 * 1000;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (mConnectActionCallbackCount > count) {
                        return mConnectActionCallbackResult;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the result before bumping the count, in the same order as the other action listeners,
     * so a waiter that sees the new count reads this result.
     */
    private static WifiP2pManager.ActionListener mCancelConnectActionListener = new WifiP2pManager.ActionListener() {

        @Override
        public void onSuccess() {
            //success logic
            mCancelConnectActionCallbackResult = true;
            mCancelConnectActionCallbackCount++;
            Log.i(TAG, "Start Cancel Connect");
        }

        @Override
        public void onFailure(int reason) {
            //failure logic
            mCancelConnectActionCallbackResult = false;
            mCancelConnectActionCallbackCount++;
            Log.i(TAG, "Failed To Start Cancel Connect reasonCode:" + reason);
        }
    };

    /**
     * Cancels a connect negotiation that is still pending. It returns the callback result, or
     * false on timeout or invalid state.
     */
    private static boolean WifiP2pManager_CancelConnect() {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                final int count = mCancelConnectActionCallbackCount;
                mWifiP2pManager.cancelConnect(mChannel, mCancelConnectActionListener);

                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 10 * 1000;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (mCancelConnectActionCallbackCount > count) {
                        return mCancelConnectActionCallbackResult;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Listener for removeGroup; its counter is what WifiP2pManager_Disconnect waits on.
     */
    private static WifiP2pManager.ActionListener mRemoveGroupActionListener = new WifiP2pManager.ActionListener() {

        @Override
        public void onSuccess() {
            //success logic
            mRemoveGroupActionCallbackResult = true;
            mRemoveGroupActionCallbackCount++;
            Log.i(TAG, "Start Disconnect");
        }

        @Override
        public void onFailure(int reason) {
            //failure logic
            mRemoveGroupActionCallbackResult = false;
            mRemoveGroupActionCallbackCount++;
            Log.i(TAG, "Failed To Start Disconnect reasonCode:" + reason);
        }
    };

    /**
     * Leaves the current group through removeGroup and returns the callback result, or false on
     * timeout or invalid state.
     */
    private static boolean WifiP2pManager_Disconnect() {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                final int count = mRemoveGroupActionCallbackCount;
                mWifiP2pManager.removeGroup(mChannel, mRemoveGroupActionListener);

                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 10 * 1000;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (mRemoveGroupActionCallbackCount > count) {
                        return mRemoveGroupActionCallbackResult;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            // Keeps the collection handed over by the framework; WifiP2pManager_RequestPeers
            // returns it to the waiting thread.
            mWifiP2pDeviceList = peers.getDeviceList();
            mWifiP2pDeviceListUpdatedCount++;
        }

    };

    /**
     * Asks for the peer list the framework currently holds; it does not start a scan, so a device
     * appears only after WifiP2pManager_DiscoverPeers has run. Returns null on timeout or invalid
     * state.
     */
    private static Collection<WifiP2pDevice> WifiP2pManager_RequestPeers() {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                final int count = mWifiP2pDeviceListUpdatedCount;
                mWifiP2pManager.requestPeers(mChannel, mPeerListListener);

                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 10 * 1000;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (mWifiP2pDeviceListUpdatedCount > count) {
                        return mWifiP2pDeviceList;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or empty address never matches, yet a full peer request still runs first. The match
     * uses String.equals, so it is case-sensitive and "AA:BB" does not match "aa:bb".
     */
    private static boolean IsPeerRequested(String deviceAddress) {
        try {
            boolean result = false;
            Collection<WifiP2pDevice> wifiP2pDeviceList = WifiP2pManager_RequestPeers();
            if (wifiP2pDeviceList != null) {
                for (WifiP2pDevice device : wifiP2pDeviceList) {
                    if (deviceAddress != null && !deviceAddress.isEmpty() && deviceAddress.equals(device.deviceAddress)) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the peer list again each pass, so one pass can block up to 10 s and the total can
     * exceed wait_millseconds.
     */
    private static boolean WaitPeerRequested(String deviceAddress, int wait_millseconds) {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = wait_millseconds;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (IsPeerRequested(deviceAddress)) {
                        return true;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static WifiP2pManager.ActionListener mDiscoverPeersActionListener = new WifiP2pManager.ActionListener() {

        @Override
        public void onSuccess() {
            //success logic
            mDiscoverPeersActionCallbackResult = true;
            // Counts both outcomes, so the waiter wakes on failure as well and reads the result
            // set just before.
            mDiscoverPeersActionCallbackCount++;
            Log.i(TAG, "Start Discover Peers");
        }

        @Override
        public void onFailure(int reason) {
            //failure logic
            mDiscoverPeersActionCallbackResult = false;
            mDiscoverPeersActionCallbackCount++;
            Log.i(TAG, "Failed To Start Discover Peers reasonCode:" + reason);
        }
    };

    /**
     * Success only means discovery started; found peers are collected later through
     * WifiP2pManager_RequestPeers.
     */
    private static boolean WifiP2pManager_DiscoverPeers() {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                final int count = mDiscoverPeersActionCallbackCount;
                mWifiP2pManager.discoverPeers(mChannel, mDiscoverPeersActionListener);

                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 10 * 1000;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (mDiscoverPeersActionCallbackCount > count) {
                        return mDiscoverPeersActionCallbackResult;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static WifiP2pManager.GroupInfoListener mGroupInfoListener = new WifiP2pManager.GroupInfoListener() {

        @Override
        public void onGroupInfoAvailable(WifiP2pGroup group) {
            // The group handed to this callback is stored as it is and may be null when no group
            // exists; the waiter then returns null.
            mWifiP2pGroup = group;
            mWifiP2pGroupUpdatedCount++;
        }
    };

    /**
     * Returns the group from the next callback, or null on timeout or invalid state; ConnectDevice
     * also calls it only to refresh mWifiP2pGroup.
     */
    private static WifiP2pGroup WifiP2pManager_RequestGroupInfo() {
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                final int count = mWifiP2pGroupUpdatedCount;
                mWifiP2pManager.requestGroupInfo(mChannel, mGroupInfoListener);

                long dwTimeOutStart = System.currentTimeMillis();
                long dwTimeOutEnd = 10 * 1000;
                while ((System.currentTimeMillis() - dwTimeOutStart) < dwTimeOutEnd) {
                    if (mWifiP2pGroupUpdatedCount > count) {
                        return mWifiP2pGroup;
                    }

                    if (!(IsHandlerValid() && IsManagerValid() && IsWiFiEnabled())) {
                        break;
                    }

                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when a fresh group request returns a group whose owner has exactly the given
     * address.
     */
    private static boolean IsGroupOwnerDevice(String deviceAddress) {
        try {
            WifiP2pGroup wifiP2pGroup = WifiP2pManager_RequestGroupInfo();
            if (wifiP2pGroup != null) {
                WifiP2pDevice owner = wifiP2pGroup.getOwner();
                if (owner != null && deviceAddress != null && !deviceAddress.isEmpty() && deviceAddress.equals(owner.deviceAddress)) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks the client list of a fresh group request, separate from the one IsGroupOwnerDevice
     * makes, so each check costs its own round trip.
     */
    private static boolean IsGroupClientDevice(String deviceAddress) {
        try {
            WifiP2pGroup wifiP2pGroup = WifiP2pManager_RequestGroupInfo();
            if (wifiP2pGroup != null) {
                Collection<WifiP2pDevice> clients = wifiP2pGroup.getClientList();
                if (clients != null) {
                    for (WifiP2pDevice device : clients) {
                        if (deviceAddress != null && !deviceAddress.isEmpty()
                            && deviceAddress.equals(device.deviceAddress)) {
                            return true;
                        }
                    }
                }
            }


        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the connect sequence in order; each failed step throws, the throw is caught and the
     * method returns false. An existing connection to any device, even the target, fails the call;
     * ConnectDeviceV2 handles that case. wait_millseconds is used twice, so the total can be about
     * twice it plus the 10 s request timeouts.
     */
    public static boolean ConnectDevice(String deviceAddress, int wait_millseconds) {
        boolean result = false;
        try {
            if (!IsHandlerValid()) {
                throw new Exception("Invalid Handler");
            }

            if (!IsManagerValid()) {
                throw new Exception("Invalid Manager");
            }

            if (!IsWiFiEnabled()) {
                // The result of EnableWiFi is ignored; the check below decides.
                EnableWiFi();
            }

            if (!IsWiFiEnabled()) {
                throw new Exception("WiFi Not Enabled");
            }

            if (IsConnectionConnected()) {
                throw new Exception("Connection Already Connected");
            }

            // Discovery runs only when the target is not already in the framework's peer list.
            if (!IsPeerRequested(deviceAddress)) {
                // The discovery result is ignored; only the target appearing in the peer list
                // within wait_millseconds counts.
                WifiP2pManager_DiscoverPeers();

                if (WaitPeerRequested(deviceAddress, wait_millseconds)) {

                } else {
                    throw new Exception("Unable To Request Peer " + deviceAddress);
                }
            }

            if (WifiP2pManager_Connect(deviceAddress)) {

            } else {
                throw new Exception("Failed To Connect " + deviceAddress);
            }

            if (WaitConnectionConnected(wait_millseconds)) {

            } else {
                throw new Exception("Connect Timeout " + deviceAddress);
            }

            // Probes again, so the result reflects the state after the wait, not the wait's own
            // return value.
            result = IsConnectionConnected();

            if (result) {
                Log.i(TAG, "Connected To " + deviceAddress);
            } else {
                Log.i(TAG, "Unable To Connect " + deviceAddress);
            }

            // The returned group is discarded; this only refreshes the cached group field.
            WifiP2pManager_RequestGroupInfo();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When already connected, it treats the target as connected if it is the group owner or one of
     * its clients; otherwise it disconnects and connects anew. If not connected, it goes straight
     * to ConnectDevice.
     */
    public static boolean ConnectDeviceV2(String deviceAddress, int wait_millseconds) {
        boolean result = false;
        if (IsDeviceConnected()) {
            if (IsGroupOwnerDevice(deviceAddress)) {
                Log.i(TAG, "Alerady Be Group Owner Device " + deviceAddress);
                result = true;
            } else if (IsGroupClientDevice(deviceAddress)) {
                Log.i(TAG, "Alerady Be Group Client Device " + deviceAddress);
                result = true;
            } else {
                Log.i(TAG, "Alerady Connected To Other Device. Disconnect First.");
                DisconnectDevice();
            }
        }
        if (!result) {
            // Also reached after DisconnectDevice; if that disconnect did not finish,
            // ConnectDevice fails its already-connected check.
            result = ConnectDevice(deviceAddress, wait_millseconds);
        }
        return result;
    }

    /**
     * Initializes, tries to connect and ignores that result; the returned group owner address, or
     * null, is what tells the caller whether a group is formed.
     */
    public static String ConnectDeviceV3(String deviceAddress, int wait_millseconds, Context context) {
        InitHandlerAndManager(context);
        ConnectDeviceV2(deviceAddress, wait_millseconds);
        return GetGroupOwnerHostAddress();
    }

    /**
     * Cancels a pending negotiation first, then removes a formed group, then waits up to 2 s for
     * the connection to drop. All three results are ignored and "Disconnected" is logged whatever
     * they were.
     */
    public static void DisconnectDevice() {
        try {
            WifiP2pManager_CancelConnect();
            WifiP2pManager_Disconnect();
            WaitConnectionDisconnected(2000);

            Log.i(TAG, "Disconnected");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Costs one connection-info round trip, up to 10 s.
     */
    public static boolean IsDeviceConnected() {
        return IsConnectionConnected();
    }

    /**
     * Returns the owner address as text from InetAddress.getHostAddress, or null when no info
     * arrives, no group is formed or the owner address is unknown.
     */
    public static String GetGroupOwnerHostAddress() {
        String szResult = null;
        try {
            WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
            if (info != null) {
                if (info.groupFormed && info.groupOwnerAddress != null) {
                    szResult = info.groupOwnerAddress.getHostAddress();
                } else {
                    szResult = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return szResult;
    }
}
