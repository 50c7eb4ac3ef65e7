package com.mitator.saas.fresh.domain.modelupdate;

import lombok.Getter;
import lombok.Setter;

/**
 * A model update done on a device.
 */
@Getter
@Setter
public class ModelUpgradeRecordVO {
    private String deviceNo;
    private String platform;
    private String oldVersion;
    private String newVersion;
}
