/*
 * Connects to a Wi-Fi Direct peer through NZWiFiP2PDeviceManager, then carries data over a
 * NETClient opened to the group owner's host address on the given port. Write and Read forward to
 * netClient after an IsOpened check, and every exception is caught and printed.
 */
package com.lvrenyang.nzio;

import android.content.Context;
import android.util.Log;

import com.lvrenyang.io.NETClient;

public class NZWiFiP2PClientSocketIO extends NZIO{
	private static final String TAG = "NZWiFiP2PClientSocketIO";
	
	private NETClient netClient = new NETClient();
	
	@Override
	public boolean IsOpened() {
		try
		{
			return netClient.IsOpened();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	public boolean Open(final String strTarget, final int iPort, final int timeout, Context context) {
		boolean result = false;
		try {			
			NZWiFiP2PDeviceManager.InitHandlerAndManager(context);
			
			NZWiFiP2PDeviceManager.ConnectDeviceV2(strTarget, timeout);
			
			String strHostAddress = NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress();
			
			// Without a group owner address, netClient is not opened. Either way, IsOpened below
			// decides the result, and on failure Close resets netClient.
			if(strHostAddress!=null && !strHostAddress.isEmpty()){
				result = netClient.Open(strHostAddress, iPort, timeout);
			}
			
			result = IsOpened();
			
			if(result){
				Log.i(TAG, "Connected  to " + strTarget + " " + strHostAddress + " " + iPort);
			}
			else{
				Log.i(TAG, "Failed Connect to " + strTarget);
				Close();
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	public void Close() {
		try {
			netClient.Close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
    public int Write(byte[] buffer, int offset, int count) {
		if(false == IsOpened())
		{
			return -1;
		}
		
		// A closed link or an exception from netClient both leave the result at -1.
		int nSended = -1;
		try {
	        nSended = netClient.Write(buffer, offset, count);
		} catch (Throwable t) {
			t.printStackTrace();
		}
        return nSended;
    }

	@Override
	public int Read(byte[] buffer, int offset, int count, int timeout) {
		if(false == IsOpened())
		{
			return -1;
		}
		
		// An exception leaves this at 0, so a failed read looks like no data, while a closed link
		// gives -1.
		int nRead = 0;
		try {
	        nRead = netClient.Read(buffer, offset, count, timeout);
		} catch (Throwable t) {
			t.printStackTrace();
		}
        return nRead;
	}
}
