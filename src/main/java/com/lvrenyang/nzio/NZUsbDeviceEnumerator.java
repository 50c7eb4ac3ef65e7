/*
 * Lists attached USB devices as strings, either as product name and serial or as formatted VID and
 * PID, with one entry per interface for devices that have several. If an exception stops the scan,
 * the entries gathered so far are returned.
 */
package com.lvrenyang.nzio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class NZUsbDeviceEnumerator {
	private static final String TAG = "NZUsbDeviceEnumerator";
	
	public static List<String> EnumUsbProductSerialNumber(Context context){
		List<String> productNameSerialNumberList = new ArrayList<>();
		try
		{
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			
			for(UsbDevice usbDevice : usbManager.getDeviceList().values()){
				String productName = usbDevice.getProductName();
				String serialNumber = usbDevice.getSerialNumber();
				int count = usbDevice.getInterfaceCount();
				// A device with one interface gets a plain entry, and one with more gets an entry
				// per index with a two-digit MI suffix, such as MI:00 and MI:01. Devices reporting
				// no interfaces are skipped, and a null name or serial appears as "null" through
				// string concatenation.
				if(count==1)
					productNameSerialNumberList.add(productName+"/"+serialNumber);
				else if(count>1){
					for(int i=0;i<count;++i)
						productNameSerialNumberList.add(productName+"/"+serialNumber+",MI:"+String.format("%02d", i));
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return productNameSerialNumberList;
	}
	
	public static List<String> EnumUsbVidPid(Context context){
		List<String> vidpidList = new ArrayList<>();
		try
		{
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			
			for(UsbDevice usbDevice : usbManager.getDeviceList().values()){
				int vid = usbDevice.getVendorId();
				int pid = usbDevice.getProductId();
				int count = usbDevice.getInterfaceCount();
				if(count==1){
					// For example, VID 0x0483 and PID 0x5740 with two interfaces produce
					// VID:0x0483,PID:0x5740,MI:00 and VID:0x0483,PID:0x5740,MI:01.
					vidpidList.add(String.format("VID:0x%04X,PID:0x%04X", vid,pid));
				}
				else if(count>1){
					for(int i=0;i<count;++i)
						vidpidList.add(String.format("VID:0x%04X,PID:0x%04X,MI:%02d", vid, pid, i));
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return vidpidList;
	};
}
