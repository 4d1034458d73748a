/*
 * Holds the structure rows found under one key, tagged with their type.
 */
package com.jd.jr.udsapi.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 一个key下的数据结构
 */
@Data
public class DataStructureBatchVo {
    private String type;
    private String key;
    private List<Map<String, Object>> data;
}
