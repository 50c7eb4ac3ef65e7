package com.mitator.saas.fresh.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * The newest app release; programId is what downloadProgram fetches.
 */
@Getter
@Setter
public class ProductVersion {
    private Integer majorVersion;
    private Integer minorVersion;
    private Integer buildNumber;
    private Long programId;
    private String description;
}
