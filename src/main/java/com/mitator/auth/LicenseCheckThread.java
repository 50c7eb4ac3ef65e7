package com.mitator.auth;

import com.mitator.auth.utils.LogUtils;
import com.mitator.saas.fresh.exception.ExceptionCode;
import com.mitator.saas.fresh.vm.AndroidDeviceVM;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Asks the server whether the licence is still in force. A failure adds nothing to the holder, so
 * the waiting check falls back to the local licence file.
 */
class LicenseCheckThread extends Thread {
    private final SFAuthManager manager;
    private final List<ExceptionCode> resultHolder;
    private final CountDownLatch latch;

    LicenseCheckThread(SFAuthManager manager, List<ExceptionCode> resultHolder, CountDownLatch latch) {
        this.manager = manager;
        this.resultHolder = resultHolder;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            AndroidDeviceVM deviceVM = new AndroidDeviceVM();
            manager.fillDeviceInfo(deviceVM, "");
            resultHolder.add(manager.saasClient.checkLicenseError(deviceVM));
        } catch (Throwable e) {
            LogUtils.print("sf license check thread exception:" + e.getMessage());
        } finally {
            latch.countDown();
        }
    }
}
