/*
 * Names a deleted API and the group it is restored into.
 */
package com.jd.jr.udsapi.dto;

import lombok.Data;

/**
 * 恢复已删除的API到指定分组
 */
@Data
public class ApiRecoveryDto {
    private String apiId;
    private String apiGroupId;
}
