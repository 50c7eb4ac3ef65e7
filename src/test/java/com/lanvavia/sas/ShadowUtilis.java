package com.lanvavia.sas;

import com.lanvavia.sas.utils.Utilis;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The machine's serial ports as the tests give them (none unless a test adds some), so no scale scan
 * in a test opens a port of this host. Set for all tests in robolectric.properties.
 */
@Implements(Utilis.class)
public class ShadowUtilis {
    public static final ArrayList<String> PORTS = new ArrayList<>();

    @Implementation
    protected static ArrayList<String> getSerialPort() {
        return new ArrayList<>(PORTS);
    }
}
