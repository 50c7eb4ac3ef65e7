/*
 * Opens a bulk USB link to an attached device, chosen directly, by VID/PID, or by product name and
 * serial, and implements NZIO's Write and Read over its bulk OUT and IN endpoints. The ID and
 * string overloads look up a UsbDevice and hand it to Open(UsbDevice, int, Context). That method
 * finds an interface and endpoint pair, claims it, stores the handles and registers a receiver
 * that calls Close when that device is detached. IsOpened depends on those stored handles, Write
 * and Read check it before transferring, and Close releases the interface and unregisters the
 * receiver. Open, Close and the lookup overloads are synchronized on the instance; Write and Read
 * are not.
 */
package com.lvrenyang.nzio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Locale;

public class NZUSBClientIO extends NZIO{
	private static final String TAG = "NZUSBClientIO";
	
	/**
	 * Handles from a successful Open. IsOpened requires the endpoint, connection and interface
	 * fields to be non-null, and Close sets them back to null.
	 */
	private UsbDevice mUsbDevice = null;
	private UsbEndpoint mUsbEndpointOut = null;
	private UsbEndpoint mUsbEndpointIn = null;
	private UsbDeviceConnection mUsbDeviceConnection = null;
	private UsbInterface mUsbInterface = null;
	/**
	 * The detach receiver and its filter are built once and reused across opens. receiverContext
	 * records where the receiver was registered, so Close knows whether an unregister is due.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	private IntentFilter intentFilter = null;
	private Context receiverContext = null;
	
	/**
	 * USB写入数据对齐字节，用于解决某些数据一次性发送过多，而导致USB模块无法回复的问题 一些兼容性差的USB模块可能需要将此值设置为64(0x40,即每次发送的数据都为64的整数倍)
	 * 设置为0则不对齐。
	 */
	public int mUsbWriteAlignment = 0x40;
	
	public synchronized boolean Open(final UsbDevice usbDevice, int mi, Context context) {
		try
		{
			// On an instance that is already open, this throws, the catch logs it, and the final
			// IsOpened still returns true, so the existing connection is kept.
			if(IsOpened()) {
				throw new Exception("Already connected, Please disconnect first.");
			}
			
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if (null == usbManager) {
				throw new Exception("No UsbManager");
			}
			
			// The permission request is answered asynchronously; this call does not wait for the
			// answer and goes on to open the device.
			if ( !CheckUsbDevicePermission(usbDevice, context) ) {
				RequestUsbDevicePermission(usbDevice, context);
			}
			
			UsbInterface usbInterface = null;
			UsbEndpoint usbEpOut = null;
			UsbEndpoint usbEpIn = null;
			UsbDeviceConnection usbDeviceConnection = null;
			// An mi of -1 scans every interface, while any other value looks only at interface
			// index mi. An interface is accepted when the device has at most one interface, or
			// when it is printer class with subclass 1.
			for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
				if(mi!=-1 && i!=mi) continue;
				usbInterface = usbDevice.getInterface(i);
				if (usbInterface != null && (usbDevice.getInterfaceCount() <= 1 || (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && usbInterface.getInterfaceSubclass() == 1))) 
				{
					// The endpoints are reset for each accepted interface, so the OUT and IN
					// endpoints always come from the same interface. The first bulk OUT and the
					// first bulk IN found are kept.
					usbEpOut = null;
					usbEpIn = null;
					for (int ii = 0; ii < usbInterface.getEndpointCount(); ii++) 
					{
						UsbEndpoint usbEp = usbInterface.getEndpoint(ii);
						if (usbEp.getDirection() == UsbConstants.USB_DIR_OUT
								&& usbEp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) 
						{
							usbEpOut = usbEp;
						} 
						else if (usbEp.getDirection() == UsbConstants.USB_DIR_IN
								&& usbEp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) 
						{
							usbEpIn = usbEp;
						}
						if (usbEpOut != null && usbEpIn != null) 
						{
							break;
						}
					}
					if (usbEpOut != null && usbEpIn != null) {
						break;
					}
				}
			}
			// usbInterface may still hold a rejected interface here, but its endpoints are then
			// null, so this check still fails.
			if (usbInterface == null || usbEpOut == null || usbEpIn == null) {
				throw new Exception("No Endpoint");
			}

			usbDeviceConnection = usbManager.openDevice(usbDevice);
			if (usbDeviceConnection == null) {
				throw new Exception("Open Device Failed");
			}
			
			// force claim interface
			if (false == usbDeviceConnection.claimInterface(usbInterface, true)) {
				usbDeviceConnection.close();
				throw new Exception("ClaimInterface Failed");
			}

			// The fields are assigned only after every step has succeeded, so a failed Open leaves
			// a closed instance closed.
			mUsbDevice = usbDevice;
			mUsbEndpointOut = usbEpOut;
			mUsbEndpointIn = usbEpIn;
			mUsbDeviceConnection = usbDeviceConnection;
			mUsbInterface = usbInterface;
			
			if(IsOpened()){
				InitBroadcast(context);
			}
			
			if(IsOpened()){
				Log.i(TAG, "Opened " + usbDevice.getDeviceName());
			}
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
		
		// Any failure above is logged and swallowed; the caller learns the outcome only from this
		// return value.
		return IsOpened();
	}

	private synchronized void InitBroadcast(Context context){
		if(broadcastReceiver==null){
			broadcastReceiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					try{
						String action = intent.getAction();
						Log.i(TAG, "action:" + action);
		
						// The detached device is matched against the opened one by device name, so
						// detaches of other devices are ignored.
						if (0 == action.compareTo(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
							UsbDevice usbDevice = intent
									.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		
							if (usbDevice != null
									&& mUsbDevice != null
									&& 0 == usbDevice.getDeviceName().compareTo(
											mUsbDevice.getDeviceName())) {
								Close();
							}
						}
					}
					catch(Throwable t){
						t.printStackTrace();
					}
				}
			};
		}
		
		if(intentFilter==null){
			intentFilter = new IntentFilter();
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}
		
		// This registration happens on each successful Open, and Close undoes it, giving one
		// registration per open.
		if(context!=null&&broadcastReceiver!=null&&intentFilter!=null)
			try {
				context.registerReceiver(broadcastReceiver, intentFilter);
				receiverContext = context;
			} catch (Throwable t) {
				t.printStackTrace();
			}
	}
	
	/**
	 * Opens the first listed device whose vendor and product IDs both match. That Open's result is
	 * returned even when it is false, and later matching devices are not tried.
	 */
	public synchronized boolean Open(int vid, int pid, int mi, Context context) {
		Log.i(TAG, String.format(Locale.CHINA, "Open VID:0x%04X,PID:0x%04X,MI:%02d", vid,pid,mi));
		
		try
		{
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			
			for (UsbDevice tmpUsbDevice : usbManager.getDeviceList().values()) {
				if (tmpUsbDevice.getVendorId() != vid|| tmpUsbDevice.getProductId() != pid) {
					continue;
				}
				return Open(tmpUsbDevice, mi, context);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}
	
	public synchronized boolean Open(String productName, String serial, int mi, Context context)
	{
		Log.i(TAG, String.format(Locale.CHINA, "Open %s/%s,MI:%02d", productName,serial,mi));
		
		try
		{
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			
			for(UsbDevice tmpUsbDevice : usbManager.getDeviceList().values()){
				String strProductName = tmpUsbDevice.getProductName();
				// A null argument and a null device string both become "null", so passing null for
				// productName or serial matches devices that report no value. The comparison is
				// exact and case-sensitive.
				String strProductNameNull = productName!=null?productName:"null";
				String strSerial = tmpUsbDevice.getSerialNumber();
				String strSerialNull = serial!=null?serial:"null";
				String strProductNameOrNull = strProductName!=null?strProductName:"null";
				String strSerialOrNull = strSerial!=null?strSerial:"null";
				
				if(0!=strProductNameOrNull.compareTo(strProductNameNull) || 0!=strSerialOrNull.compareTo(strSerialNull))
					continue;
				
				return Open(tmpUsbDevice, mi, context);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean IsOpened() {
		// mUsbDevice is not part of this check; only the handles needed for transfers are.
		boolean bOpened = true;
		if ((null == mUsbEndpointOut)
				|| (null == mUsbEndpointIn)
				|| (null == mUsbDeviceConnection)
				|| (null == mUsbInterface))
		{
			bOpened = false;
		}
		return bOpened;
	}

	public synchronized void Close() {
		// Close acts only when a connection exists, so a repeated call, or a call after a failed
		// Open, does nothing.
		if (null != mUsbDeviceConnection) {
			try {
				mUsbDeviceConnection.releaseInterface(mUsbInterface);
			} catch (Throwable t) {
				Log.e(TAG, t.toString());
			}
			try {
				mUsbDeviceConnection.close();
			} catch (Throwable t) {
				Log.e(TAG, t.toString());
			}
			mUsbDeviceConnection = null;
			mUsbEndpointOut = null;
			mUsbEndpointIn = null;
			mUsbInterface = null;
			try {
				if (null != receiverContext) receiverContext.unregisterReceiver(broadcastReceiver);
			} catch (Throwable t) {
				Log.e(TAG, t.toString());
			}
			receiverContext = null;
			Log.i(TAG, "Closed");
		}
	}

	@Override
	public int Write(byte[] buffer, int offset, int count) {
		if (false == IsOpened()) {
			return -1;
		}

		// Data goes out in slices of at most 16384 bytes; a count of 40000 gives 16384, 16384 and
		// 7232. A failed slice makes the whole call return -1, which drops the count of bytes
		// already sent.
		int nWritten = 0;
		while (nWritten < count) {
			try {
				// This is rechecked for each slice because the detach receiver can call Close
				// between slices.
				if (false == IsOpened()) {
					throw new Exception("Write Failed... Closed");
				}
				
				int nWillWrite = Math.min(16 * 1024, count-nWritten);
				byte[] bufferWillWrite = new byte[nWillWrite];
				System.arraycopy(buffer, offset+nWritten, bufferWillWrite, 0, nWillWrite);

				int nSended = 0;
				// When mUsbWriteAlignment is above 0, each slice is padded to that multiple. At 0
				// the slice is sent as is, with an Integer.MAX_VALUE millisecond timeout.
				if(mUsbWriteAlignment>0)
					nSended = WriteBulkWithAlignment(bufferWillWrite, mUsbWriteAlignment);
				else
					nSended = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, bufferWillWrite, nWillWrite, Integer.MAX_VALUE);
				if (nSended < 0) {
					throw new Exception("Write Failed... bulkTransfer " + nSended);
				}
				else
				{
					nWritten += nSended;
				}
			} catch (Throwable t) {
				Log.e(TAG, t.toString());
				return -1;
			}
		}
		return nWritten;
	}
	
	/**
	 * 写入数据拓展，将数据按标准包大小打包写入以兼容某些低速USB模块(写入的数据都将为包大小的整数倍，包大小为一般的64，因此比正常写入的数据多一些，但通常为1KB以下)
	 */
	private int WriteBulkWithAlignment(byte[] buffer, int alignment){
		int nWillWrite = 0;
		if(alignment>0){
			// The length is rounded up to a multiple of alignment. For example, 100 bytes with
			// alignment 64 gives (100+63)/64*64 = 128, and the 28 extra bytes of the new array
			// stay zero.
			nWillWrite = (buffer.length+alignment-1)/alignment*alignment;
		}
		byte[] byteArray = buffer;
		if(alignment>0){
			byteArray = new byte[nWillWrite];
			System.arraycopy(buffer, 0, byteArray, 0, buffer.length);
		}
		nWillWrite = byteArray.length;
		int nSended = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, byteArray, nWillWrite, Integer.MAX_VALUE);
		//由于发送的是带有对齐的数据，所以返回发送成功的长度缩减到不对齐的原大小
		if(nSended>=buffer.length) nSended = buffer.length;
		return nSended;
	}
	
    @Override
	public int Read(byte[] buffer, int offset, int count, int timeout) {
    	if (false == IsOpened()) {
			return -1;
		}

    	int nRead = -1;
		try {
			// Reads at most one max-size packet per call with a fixed 10 ms transfer timeout, so
			// callers must loop to collect longer replies.
			int nWillRead = Math.min(mUsbEndpointIn.getMaxPacketSize(), count);
			byte[] bufferWillRead = new byte[nWillRead];
			nRead = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, bufferWillRead,nWillRead, 10);
			
			// When data arrives there is a 1 ms pause. A negative bulkTransfer result becomes 0
			// after a 200 ms pause, so callers see no data rather than an error, and a zero result
			// also waits 200 ms. Only an exception yields -1.
			if (nRead > 0) {
				System.arraycopy(bufferWillRead, 0, buffer, offset, nRead);
				Thread.sleep(1);
			} 
			else if(nRead < 0){
				Thread.sleep(200);
				nRead = 0;
			}
			else {
				Thread.sleep(200);
			}
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
			nRead = -1;
		}
		return nRead;
	}

    /**
     * Any exception, such as one from a null context, counts as no permission.
     */
    public static boolean CheckUsbDevicePermission(UsbDevice usbDevice, Context context){
    	try {
    		UsbManager usbms = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    		if(usbms.hasPermission(usbDevice)) return true;
		} catch (Throwable t) {
			Log.e(TAG, "" , t);
		}
    	return false;
    }
    
    public static boolean RequestUsbDevicePermission(UsbDevice usbDevice, Context context){
    	try {
    		UsbManager usbms = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    		// The PendingIntent broadcasts an Intent whose action is the package name. A true
    		// result only means the request was sent, not that access was granted.
    		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    		usbms.requestPermission(usbDevice, pi);
    		return true;
		} catch (Throwable t) {
			Log.e(TAG, "" , t);
		}
    	return false;
    }
}
