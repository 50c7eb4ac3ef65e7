package com.mitator.saas.fresh.domain.modelupdate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The model a device runs, sent to ask for a newer one.
 */
@Getter
@Setter
@ToString
public class ModelVersionVO {
    private String deviceNo;
    private String version;
    private String platform;
}
