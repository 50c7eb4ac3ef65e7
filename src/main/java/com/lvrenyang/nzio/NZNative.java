package com.lvrenyang.nzio;

/**
 * Calls back into the printer library: each Wi-Fi Direct peer NZWiFiP2PDeviceEnumerator finds is
 * handed to the C function pointer (with its private data) given to StartScan.
 */
public class NZNative {
	static {
		System.loadLibrary("autoreplyprint");
	}

	public static native void OnWiFiP2PDeviceScan(long function_ptr, long private_data, String name, String address, String primaryDeviceType);
}
