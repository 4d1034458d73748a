/*
 * Pairs a resource type with its exported items; the list is raw, so items of any class fit.
 */
package com.jd.jr.udsapi.dto.export;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一类资源的导出内容
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceExportDto {
    private String resourceType;
    private List resourceList;
}
