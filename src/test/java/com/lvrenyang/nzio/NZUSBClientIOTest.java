/*
 * Builds a USB device with one interface holding a bulk OUT and a bulk IN endpoint of 64-byte
 * packets. It registers the device with the shadow UsbManager, then drives NZUSBClientIO through
 * Open, Write and Close. The bytes sent are read back from the shadow connection's outgoing
 * stream.
 */
package com.lvrenyang.nzio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NZUSBClientIOTest {

    @Test
    public void writesGoOutPaddedTo64Bytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // By the USB direction bit, 0x01 is the host-to-device endpoint and 0x81 the
        // device-to-host one; both report a maximum packet of 64 bytes.
        printer.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x4B43, 0x3830, 0, 0, 0, "", "Label printer",
                "1.0", new UsbConfiguration[] {configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Passing true grants permission up front, so Open needs no permission request.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        NZUSBClientIO io = new NZUSBClientIO();
        // Open needs both IDs to match a registered device; a wrong product ID returns false.
        assertFalse(io.Open(0x4B43, 0x9999, -1, context));
        assertTrue(io.Open(0x4B43, 0x3830, -1, context));
        // Write reports the 3 bytes given, although a full 64-byte packet goes out.
        assertEquals(3, io.Write(new byte[] {0x1B, 0x40, 0x0A}, 0, 3));

        // The private connection field is read by reflection to reach its shadow.
        UsbDeviceConnection connection = ReflectionHelpers.getField(io, "mUsbDeviceConnection");
        byte[] sent = new byte[64];
        new DataInputStream(shadowOf(connection).getOutgoingDataStream()).readFully(sent);
        // Expected packet: the three command bytes followed by 61 zero bytes of padding.
        byte[] expected = Arrays.copyOf(new byte[] {0x1B, 0x40, 0x0A}, 64);
        assertArrayEquals(expected, sent);
        io.Close();
        // After Close, Write returns -1.
        assertEquals(-1, io.Write(new byte[] {0}, 0, 1));
    }
}
