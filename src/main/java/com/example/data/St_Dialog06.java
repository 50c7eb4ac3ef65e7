package com.example.data;

/**
 * A dialog message pushed by the scale (command 0x84, page 0x00 at bytes 5 and 6).
 */
public class St_Dialog06 {

    public boolean parseData(byte[] buf, int len) {
        return buf != null && len > 15 && buf[5] == (byte) 0x84 && buf[6] == 0;
    }
}
