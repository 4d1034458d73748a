/*
 * Tree node for the choice of exportable resources; its children start as an empty list rather
 * than null.
 */
package com.jd.jr.udsapi.dto.export;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 可导出资源树的节点
 */
@Data
@NoArgsConstructor
public class ResourceNodeDto {
    private String resourceId;
    private String title;
    private String parentId;
    private String resourceType;
    private List<ResourceNodeDto> childrenNode = new ArrayList<>();

    /**
     * Leaves parentId null; the caller links the node by setting parentId or adding it to a
     * parent's childrenNode.
     */
    public ResourceNodeDto(String resourceId, String title, String resourceType) {
        this.resourceId = resourceId;
        this.title = title;
        this.resourceType = resourceType;
    }
}
