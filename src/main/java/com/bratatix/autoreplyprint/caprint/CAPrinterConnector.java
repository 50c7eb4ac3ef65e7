package com.bratatix.autoreplyprint.caprint;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;

/**
 * Holds the port opened to the current printer and the device it was opened for; CAPrintCommon
 * sends every job through it.
 */
public class CAPrinterConnector {
    private Pointer currentPrinterHandle = Pointer.NULL;
    private CAPrinterDevice currentPrinterDevice = null;

    /**
     * Opens the device's USB port. On failure the previous printer stays current.
     */
    public synchronized boolean connectPrinter(CAPrinterDevice device) {
        Pointer handle = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb(device.port_address, 1);
        if (!AutoReplyPrint.INSTANCE.CP_Port_IsOpened(handle)) {
            return false;
        }
        currentPrinterHandle = handle;
        currentPrinterDevice = device;
        return true;
    }

    public Pointer getCurrentPrinterHandle() {
        return currentPrinterHandle;
    }

    public CAPrinterDevice getCurrentPrinterDevice() {
        return currentPrinterDevice;
    }
}
