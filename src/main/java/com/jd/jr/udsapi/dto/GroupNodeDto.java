/*
 * Tree node for a group; its children start as an empty, mutable list rather than null.
 */
package com.jd.jr.udsapi.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分组树节点
 */
@Data
public class GroupNodeDto {
    private String id;
    private String name;
    private String parentId;
    private String type;
    private List<GroupNodeDto> childrenNode = new ArrayList<>();
}
