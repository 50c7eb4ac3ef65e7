package com.mitator.saas.fresh.domain.modelupdate;

import lombok.Getter;
import lombok.Setter;

/**
 * The newest recognition model for a device.
 */
@Getter
@Setter
public class LatestVersionDTO {
    private String version;
    private String platform;
    private String downloadUrl;
}
