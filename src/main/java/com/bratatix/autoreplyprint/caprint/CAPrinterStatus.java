package com.bratatix.autoreplyprint.caprint;

/**
 * The printer's status words; 0 means online, no error and paper present.
 */
public class CAPrinterStatus {
    private final long offLineStatus;
    private final long errorStatus;
    private final long paperSensorStatus;

    public CAPrinterStatus(long offLineStatus, long errorStatus, long paperSensorStatus) {
        this.offLineStatus = offLineStatus;
        this.errorStatus = errorStatus;
        this.paperSensorStatus = paperSensorStatus;
    }
}
