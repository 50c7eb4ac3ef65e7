package com.mitator.cameralibrary.service;

import android.os.SystemClock;

import com.mitator.cameralibrary.config.SFCameraMethods;

/**
 * Rebuilds the service's camera from scratch: release, pause, then open, which creates a new
 * manager from the current settings.
 */
public class RecreateCameraThread extends Thread {

    private final SFCameraService service;

    public RecreateCameraThread(SFCameraService service) {
        this.service = service;
    }

    @Override
    public void run() {
        SFCameraMethods.printLogI("sf camera sv recreate");
        service.releaseCamera();
        SystemClock.sleep(300);
        service.openCamera();
    }
}
