package com.bratatix.autoreplyprint.caprint;

/**
 * A printer to connect to: its port type, its port address (for USB the port name, e.g.
 * "VID:0x4B43,PID:0x3830") and, for a serial port, its baud rate.
 */
public class CAPrinterDevice {
    public String port_type;
    public String port_address;
    public int comBaudrate;

    public CAPrinterDevice(String port_type, String port_address) {
        this.port_type = port_type;
        this.port_address = port_address;
    }
}
