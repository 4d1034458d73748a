/*
 * Identifies one resource chosen for export by its type and id.
 */
package com.jd.jr.udsapi.dto.export;

import lombok.Data;

/**
 * 选中导出的资源
 */
@Data
public class ResourceMetaDto {
    private String resourceType;
    private String resourceId;
}
