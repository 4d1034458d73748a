/*
 * Carries an exported API's current commit id, detail and remark.
 */
package com.jd.jr.udsapi.dto.export;

import lombok.Data;

/**
 * 导出的API当前版本
 */
@Data
public class ApiVersionExportDto {
    private String apiId;
    private String commitId;
    private String detail;
    private String remark;
}
