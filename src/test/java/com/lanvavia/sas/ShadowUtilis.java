package com.lanvavia.sas;

import com.lanvavia.sas.utils.Utilis;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The machine's serial ports as the tests give them, so no test opens a port of this host. */
@Implements(Utilis.class)
public class ShadowUtilis {
    public static final ArrayList<String> PORTS = new ArrayList<>();

    @Implementation
    protected static ArrayList<String> getSerialPort() {
        return new ArrayList<>(PORTS);
    }
}
