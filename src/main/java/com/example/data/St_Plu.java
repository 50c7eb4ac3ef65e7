package com.example.data;

/**
 * One PLU of the scale's price table: its index and its unit price in fen.
 */
public class St_Plu {
    public int m_iIndex;
    public int m_iPrice;

    /**
     * Hidden-string hook of the SDK: the callers' literals were blanked, so the text is returned
     * as it is.
     */
    public static String decode(String s) {
        return s;
    }
}
