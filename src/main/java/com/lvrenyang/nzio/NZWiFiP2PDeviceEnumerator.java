/*
 * Discovers Wi-Fi Direct peers and reports each one's name, address and primary device type to a
 * native callback. initBroadcast obtains the WifiP2pManager, creates a channel and registers a
 * receiver, and StartScan stores the callback handle and starts discovery. When the system
 * broadcasts a peers change, the receiver requests the peer list, whose listener forwards each
 * device to NZNative. uninitBroadcast unregisters the receiver and, where the platform supports
 * it, closes the channel.
 */
package com.lvrenyang.nzio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

public class NZWiFiP2PDeviceEnumerator {
	private static final String TAG = "WiFiP2PDeviceEnumerator";

	/**
	 * An opaque native callback handle and its context, passed back unchanged to
	 * NZNative.OnWiFiP2PDeviceScan. A function_ptr of 0 means peers are only logged.
	 */
	private long function_ptr = 0;
	private long private_data = 0;
	
	private WifiP2pManager mManager = null;
	private WifiP2pManager.Channel mChannel = null;
	
	private WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener()
	{

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers)
		{
			// Every device in each delivered list is forwarded, so a peer that appears in several
			// lists is reported each time.
			for (WifiP2pDevice device : peers.getDeviceList())
			{
				Log.i(TAG, device.deviceName + " " + device.deviceAddress + " " + device.primaryDeviceType);
				if(function_ptr!=0){
					NZNative.OnWiFiP2PDeviceScan(function_ptr, private_data, device.deviceName, device.deviceAddress, device.primaryDeviceType);
				}
			}
		}
	};
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
			{
				// Determine if Wifi P2P mode is enabled or not
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
						-1);
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
				{
					Log.i(TAG, "Wifi P2P is enabled");
					
				}
				else
				{
					Log.i(TAG, "Wi-Fi P2P is not enabled");
					
				}
			}
			else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
			{
				// Call WifiP2pManager.requestPeers() to get a list of
				// current peers
				if(mManager != null){
					try
					{
						mManager.requestPeers(mChannel, mPeerListListener);
					}
					catch(SecurityException e)
					{
						e.printStackTrace();
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
			else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
					.equals(action))
			{
				// Connection changes are ignored

			}
			else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
					.equals(action))
			{
				// Changes of this device are ignored
			}
		}
	};
	
	private IntentFilter intentFilter = new IntentFilter();
	
	public void initBroadcast(Context context)
	{
		// This must run before StartScan or StopScan, which use mManager and mChannel without null
		// checks. The channel's callbacks run on the main looper.
		mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		mChannel = mManager.initialize(context, context.getMainLooper(), null);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// Pair this with uninitBroadcast on the same Context.
		context.registerReceiver(broadcastReceiver, intentFilter);
	}
	
	public void uninitBroadcast(Context context){
		context.unregisterReceiver(broadcastReceiver);
		// initBroadcast makes a new channel each time; Channel.close exists from Android 8.1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) mChannel.close();
	}
	
	public boolean StartScan(long function_ptr, long private_data)
	{
		// The callback is stored before discovery starts, so results from the peers-changed
		// broadcast reach the native callback straight away.
		this.function_ptr = function_ptr;
		this.private_data = private_data;
		
		try {
			// discoverPeers only starts discovery; peers arrive later through the peers-changed
			// broadcast and requestPeers. A failure to start is only logged, and this method still
			// returns true.
			mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener()
					{
						@Override
						public void onSuccess()
						{
							Log.i(TAG, "Start Discover Peers");
						}

						@Override
						public void onFailure(int reasonCode)
						{
							Log.i(TAG, "Failed To Start Discover Peers. reasonCode:" + reasonCode);
						}
					});
		} catch(SecurityException e) {
			e.printStackTrace();
		} catch(Throwable t) {
			t.printStackTrace();
		}
		
		return true;
	}
	
	public void StopScan()
	{
		// Stopping leaves function_ptr set and the receiver registered, so a late peers-changed
		// broadcast can still reach the native callback.
		mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener()
				{
					@Override
					public void onSuccess()
					{
						Log.i(TAG, "Stop Discover Peers");
					}

					@Override
					public void onFailure(int reasonCode)
					{
						Log.i(TAG, "Failed To Stop Discover Peers. reasonCode:" + reasonCode);
					}
				});
	}

	public boolean IsScanning()
	{
		return true;
	}
}
