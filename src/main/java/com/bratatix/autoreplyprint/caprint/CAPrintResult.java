package com.bratatix.autoreplyprint.caprint;

/**
 * What a CAPrintCommon.printBitmap job did: image height in mm, the speed it set, whether it
 * printed, and how many bytes it wrote in how many ms at how many KB/s.
 */
public class CAPrintResult {
    public double sourceImageHeight;
    public int settedPrintSpeed;
    public boolean printResult;
    public int writeDataSize;
    public double writeTimeUsed;
    public double writeDataSpeed;
}
