package com.mitator.saas.fresh.vm;

import lombok.Getter;
import lombok.Setter;

/**
 * An app update done on a device, from oldVersion to newVersion.
 */
@Getter
@Setter
public class AppUpdatedRecordVM {
    private AppUpdateVM oldVersion;
    private AppUpdateVM newVersion;
}
