package com.jd.jr.udsapi.dto;

import lombok.Data;

/**
 * 版本比对请求
 */
@Data
public class VersionCompareDto {
    private String currentApiId;
    /**
     * These are the two commits of currentApiId that are compared.
     */
    private String targetCommitId;
    private String sourceCommitId;
}
